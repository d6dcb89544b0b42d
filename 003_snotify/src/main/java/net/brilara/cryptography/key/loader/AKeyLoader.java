package net.brilara.cryptography.key.loader;

import net.brilara.cryptography.enums.EKeyValidity;
import net.brilara.cryptography.key.ICryptographyKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract base implementation of the {@link IKeyLoader}.
 * <p>
 * This implementation has built in error handling to catch any exception and will return an
 * error key in such a case.
 * </p>
 *
 */
public abstract class AKeyLoader<T extends ICryptographyKey<?>, U> implements IKeyLoader<T, U> {
  // The logger of this class.
  private static final Logger log = LoggerFactory.getLogger(AKeyLoader.class);

  /**
   * A null result and any Exception from loadInternalKey both end as an ERROR validity key, so a
   * failed load does not surface null from here.
   */
  @Override
  public T loadKey(final U id) {
    T key = null;

    try {
      // Only Exception is caught; an Error thrown by the subclass propagates to the caller
      // unchanged.
      key = this.loadInternalKey(id);
    } catch (final Exception e) {
      log.error("Could not load key. Error message: " + e.getMessage(), e);
    }

    // If no key could be loaded, return an error key.
    if (key == null) {
      // A thrown exception and a null result look the same to callers, since both carry ERROR.
      key = this.getValidityKey(EKeyValidity.ERROR);
    }

    return key;
  }

  /**
   * This method needs to be implemented by each implementation of this class and needs to load the
   * actual key.
   *
   * @return the loaded key
   * @throws Exception
   *           any exception that occurred during the loading of the key and which should not be
   *           handled gracefully (logged or sent to UI). The returned Exception will be logged with
   *           Error level.
   */
  protected abstract T loadInternalKey(U id) throws Exception;

  /**
   * Method to get an empty instance of the {@link ICryptographyKey} with a specified {@link EKeyValidity}
   * and the {@link EKeySource} specified by {@link #getKeySource()}.
   *
   * @param validity
   *          the default validity to set if no key can be found by {@link #loadInternalKey(Object)}.
   * @return an empty instance of an {@link ICryptographyKey}
   */
  protected abstract T getValidityKey(EKeyValidity validity);
}
