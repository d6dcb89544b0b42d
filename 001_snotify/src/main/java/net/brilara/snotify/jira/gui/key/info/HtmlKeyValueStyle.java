/*
 * Renders one label/value pair as an HTML definition list fragment ending in a newline. build
 * appends the dt label and then the dd value to one shared builder. Label, value and id are all
 * HTML-escaped.
 */
package net.brilara.snotify.jira.gui.key.info;

import net.brilara.snotify.atlassian.gui.key.info.IKeyValueStyle;

import org.apache.commons.text.StringEscapeUtils;

public class HtmlKeyValueStyle implements IKeyValueStyle {
  @Override
  public String build(final String label, final Object value, final String id) {
    final StringBuilder builder = new StringBuilder(150);
    builder.append("<dl>");

    buildLabel(label, id, builder);
    buildValue(value, id, builder);

    builder.append("</dl>\n");
    return builder.toString();
  }

  private void buildLabel(final String label, final String id, final StringBuilder builder) {
    // Without an id the dt has no attribute; with id "fp" it becomes a dt with id "fp-key", and
    // the dd below gets "fp-value", so both halves share one prefix.
    if (id == null) {
      builder.append("<dt>");
    } else {
      builder.append("<dt id=\"");
      builder.append(StringEscapeUtils.escapeHtml4(id));
      builder.append("-key\">");
    }

    builder.append(StringEscapeUtils.escapeHtml4(label));
    builder.append(":</dt>");
  }

  private void buildValue(final Object value, final String id, final StringBuilder builder) {
    if (id == null) {
      builder.append("<dd>");
    } else {
      builder.append("<dd id=\"");
      builder.append(StringEscapeUtils.escapeHtml4(id));
      builder.append("-value\">");
    }

    // A null value is written as the literal N/A instead of calling toString on it.
    if (value == null) {
      builder.append("N/A");
    } else {
      builder.append(StringEscapeUtils.escapeHtml4(value.toString()));
    }

    builder.append("</dd>");
  }
}
