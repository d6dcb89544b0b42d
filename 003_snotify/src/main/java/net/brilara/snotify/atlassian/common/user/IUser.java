package net.brilara.snotify.atlassian.common.user;

/**
 * T is the underlying user type. Virtual users use Void.
 */
public interface IUser<T> {
  /**
   * Returns user's display name.
   *
   * @return user's display name
   */
  String getDisplayName();

  /**
   * Returns user's email address.
   *
   * @return user's email address
   */
  String getEmail();

  /**
   * Returns the actual user, or <code>null</code> if this is a virtual user.
   *
   * @return the actual user, or <code>null</code> if this is a virtual user
   */
  T getActualUser();

  /**
   * False for virtual users, which are known only by an email address.
   */
  default boolean isActualUser() {
    return getActualUser() != null;
  }
}
