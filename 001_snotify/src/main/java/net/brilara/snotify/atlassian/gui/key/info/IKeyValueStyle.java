package net.brilara.snotify.atlassian.gui.key.info;

/**
 * Renders one labelled entry of a key or certificate description (for example as a <dl> or a
 * table row).
 */
public interface IKeyValueStyle {

	/**
	 * @param label the entry's label (plain text)
	 * @param value the entry's value, may be <code>null</code>
	 * @param id    the id the rendered entry carries, may be <code>null</code>
	 * @return the rendered entry
	 */
	String build(String label, Object value, String id);
}
