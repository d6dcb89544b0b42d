package net.brilara.snotify.atlassian.gui.templates;

/**
 * A page that can tell whether its settings were just stored, so the view shows an "updated" notice.
 */
public interface IUpdatedTemplate {

	/**
	 * Checks if the updated notice is shown.
	 *
	 * @return true, if the settings were stored by the current request
	 */
	boolean isShowUpdated();
}
