/*
 * Gives callers the Confluence API space service through a function or consumer, run as this
 * instance's user, if one is set, by the thread-local user switch inherited from
 * PermissionAwareService. The component is found under the key "apiSpaceService" and held softly
 * in a static field that every instance shares.
 */
package net.brilara.snotify.confluence.mailer.service.permission;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.sal.api.component.ComponentLocator;

import java.lang.ref.SoftReference;
import java.util.function.Consumer;
import java.util.function.Function;

public class SpaceService extends PermissionAwareService {

  private static SoftReference<com.atlassian.confluence.api.service.content.SpaceService> service;

  @SuppressWarnings("unchecked")
  private static com.atlassian.confluence.api.service.content.SpaceService getService() {
    // A fresh lookup happens when nothing is cached yet or when the garbage collector has cleared
    // the soft reference.
    if (service == null || service.get() == null) {
      service = new SoftReference<>(ComponentLocator
          .getComponent(com.atlassian.confluence.api.service.content.SpaceService.class, "apiSpaceService"));
    }

    return service.get();
  }

  public SpaceService() {
    super();
  }

  public SpaceService(ConfluenceUser user) {
    super(user);
  }

  public <T> T get(Function<com.atlassian.confluence.api.service.content.SpaceService, T> function) {
    return runPermissionAware(() -> {
      return function.apply(getService());
    });
  }

  public void run(Consumer<com.atlassian.confluence.api.service.content.SpaceService> consumer) {
    runPermissionAware(() -> {
      consumer.accept(getService());
    });
  }

}
