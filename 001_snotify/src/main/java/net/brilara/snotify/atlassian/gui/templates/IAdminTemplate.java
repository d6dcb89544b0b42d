/*
 * Lists the read-only values an admin page template exposes to its view: the guide link, whether
 * the mailer library and a default mail server exist, the two version strings, and the add-on's
 * disabled and frozen flags. Only isVersionMatch has a body, and it is derived from the two
 * version getters.
 */
package net.brilara.snotify.atlassian.gui.templates;

/**
 * The values every admin page shows in its banner: the link to the installation guide and the state
 * of the mailer library, the mail server and the add-on.
 */
public interface IAdminTemplate {

	/**
	 * Gets the link to the installation guide.
	 *
	 * @return the link, or null when no link is shown
	 */
	String getGetStartedLink();

	/**
	 * Checks if the mailer library is present.
	 *
	 * @return true, if the mailer library is present
	 */
	boolean isMailerLibPresent();

	/**
	 * Checks if a default SMTP mail server is configured.
	 *
	 * @return true, if a mail server is present
	 */
	boolean isMailServerPresent();

	/**
	 * Checks if the versions of the GUI and the mailer library match. Both must be known and equal.
	 *
	 * @return true, if both versions are set and equal
	 */
	default boolean isVersionMatch() {
		// Example: "4.1.0" and "4.1.0" match. A null GUI version fails the first test and a null
		// mailer version fails equals, so an unknown version never matches.
		final String guiVersion = getGuiVersion();
		return guiVersion != null && guiVersion.equals(getMailerVersion());
	}

	/**
	 * Gets the version of the GUI add-on.
	 *
	 * @return the GUI version, or null if unknown
	 */
	String getGuiVersion();

	/**
	 * Gets the version of the mailer library.
	 *
	 * @return the mailer version, or null if unknown
	 */
	String getMailerVersion();

	/**
	 * Checks if the add-on is disabled.
	 *
	 * @return true, if disabled
	 */
	boolean isDisabled();

	/**
	 * Checks if the add-on is frozen.
	 *
	 * @return true, if frozen
	 */
	boolean isFrozen();
}
