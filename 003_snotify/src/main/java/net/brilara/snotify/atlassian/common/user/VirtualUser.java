package net.brilara.snotify.atlassian.common.user;

import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

/**
 * User known only by an email address. getActualUser is always null, so isActualUser is always
 * false.
 */
public class VirtualUser implements IUser<Void> {
  private final InternetAddress address;

  /**
   * Creates new virtual user with given email address. Email address may have
   * display name: {@code Jane Doe <jane.doe@mail.example>}.
   *
   * @param email email address
   * @throws AddressException in case of invalid email address
   */
  public VirtualUser(final String email) throws AddressException {
    if (email == null) {
      throw new IllegalArgumentException("Email must not be null.");
    }

    // InternetAddress parses an optional display name and throws AddressException for invalid
    // syntax.
    this.address = new InternetAddress(email);
  }

  /**
   * Creates new virtual user with given internet address.
   *
   * @param address internet address
   */
  public VirtualUser(final InternetAddress address) {
    if (address == null) {
      throw new IllegalArgumentException("Address must not be null.");
    }

    this.address = address;
  }

  @Override
  public String getDisplayName() {
    // Null when the address was given without a display name.
    return address.getPersonal();
  }

  @Override
  public String getEmail() {
    return address.getAddress();
  }

  @Override
  public Void getActualUser() {
    return null;
  }

  public InternetAddress getAddress() {
    return address;
  }
}
