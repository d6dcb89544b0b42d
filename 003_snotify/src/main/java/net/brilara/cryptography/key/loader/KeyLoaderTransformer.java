/*
 * Adapts a key loader to another ID type: each ID is mapped by the given function, and the result
 * is handed to the wrapped loader. Source, cryptography and text form come from that loader
 * unchanged. The private constructor leaves the static factory as the only entry point.
 */
package net.brilara.cryptography.key.loader;

import java.util.function.Function;

import net.brilara.cryptography.enums.ECryptographyType;
import net.brilara.cryptography.enums.EKeySource;
import net.brilara.cryptography.key.ICryptographyKey;

/**
 * Adapts a key loader to another ID type.
 */
public class KeyLoaderTransformer {

  private KeyLoaderTransformer() {
  }

  /**
   * @return a loader that maps each ID with the function and loads the key with the given loader.
   */
  public static <T extends ICryptographyKey<?>, U, V> IKeyLoader<T, U> create(final IKeyLoader<T, V> loader,
      final Function<? super U, ? extends V> function) {
    return new IKeyLoader<T, U>() {
      @Override
      public T loadKey(final U id) {
        // The function runs for every call, null IDs included.
        return loader.loadKey(function.apply(id));
      }

      @Override
      public EKeySource getKeySource() {
        return loader.getKeySource();
      }

      @Override
      public ECryptographyType getCryptography() {
        return loader.getCryptography();
      }

      @Override
      public String toString() {
        return loader.toString();
      }
    };
  }
}
