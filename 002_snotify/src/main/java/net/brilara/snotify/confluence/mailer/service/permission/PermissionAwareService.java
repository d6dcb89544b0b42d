/*
 * Runs work either as the thread's current user or, when this instance has a user, as that user by
 * swapping Confluence's thread-local authenticated user for the duration of the call. Subclasses
 * reach it from their get and run methods. The user belongs to the instance and may be changed
 * with setUser between calls.
 */
package net.brilara.snotify.confluence.mailer.service.permission;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;

import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionAwareService {

  private ConfluenceUser user;

  public PermissionAwareService() {
    this(null);
  }

  public PermissionAwareService(ConfluenceUser user) {
    setUser(user);
  }

  public ConfluenceUser getUser() {
    return user;
  }

  public void setUser(ConfluenceUser user) {
    this.user = user;
  }

  protected <T> T runPermissionAware(Supplier<T> supplier) {
    Logger log = LoggerFactory.getLogger(PermissionAwareService.class);

    if (this.getUser() == null) {
      log.trace("No user given. Executing without permission awareness.");
      return supplier.get();
    }

    log.trace("Executing with permission awareness of user: {}", this.getUser());

    // The previous user is kept so the finally block can restore it even if the work throws;
    // otherwise the swapped user would stay on the thread for later work.
    ConfluenceUser oldUser = AuthenticatedUserThreadLocal.get();
    try {
      AuthenticatedUserThreadLocal.set(this.getUser());

      return supplier.get();
    } finally {
      AuthenticatedUserThreadLocal.set(oldUser);
    }
  }

  /**
   * A block lambda with no return value, such as the subclasses' run bodies, binds to this
   * overload rather than the Supplier one.
   */
  protected void runPermissionAware(Runnable runnable) {
    Logger log = LoggerFactory.getLogger(PermissionAwareService.class);

    if (this.getUser() == null) {
      log.trace("No user given. Executing without permission awareness.");
      runnable.run();
      return;
    }

    log.trace("Executing with permission awareness of user: {}", this.getUser());

    ConfluenceUser oldUser = AuthenticatedUserThreadLocal.get();
    try {
      AuthenticatedUserThreadLocal.set(this.getUser());

      runnable.run();
    } finally {
      AuthenticatedUserThreadLocal.set(oldUser);
    }
  }

}
