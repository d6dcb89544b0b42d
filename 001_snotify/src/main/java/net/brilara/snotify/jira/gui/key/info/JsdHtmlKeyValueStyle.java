/*
 * Renders one label/value pair as an HTML table row ending in a newline, with no table element
 * around it. build appends a right-aligned, non-wrapping th for the label and a top-aligned td for
 * the value to one shared builder. Text and ids are HTML-escaped, and ids get the same "-key" and
 * "-value" suffixes as the definition list style.
 */
package net.brilara.snotify.jira.gui.key.info;

import net.brilara.snotify.atlassian.gui.key.info.IKeyValueStyle;

import org.apache.commons.text.StringEscapeUtils;

public class JsdHtmlKeyValueStyle implements IKeyValueStyle {
  @Override
  public String build(final String key, final Object value, final String id) {
    final StringBuilder builder = new StringBuilder(150);
    builder.append("<tr>");

    buildLabel(key, id, builder);
    buildValue(value, id, builder);

    builder.append("</tr>\n");
    return builder.toString();
  }

  private void buildLabel(final String key, final String id, final StringBuilder builder) {
    // The opening tag is left unclosed here so the optional id attribute can be inserted before
    // the closing bracket.
    builder.append("<th align=\"right\" valign=\"top\" style=\"white-space:nowrap;\"");

    if (id != null) {
      builder.append(" id=\"");
      builder.append(StringEscapeUtils.escapeHtml4(id));
      builder.append("-key\"");
    }

    builder.append(">");

    builder.append(StringEscapeUtils.escapeHtml4(key));
    builder.append(":</th>");
  }

  private void buildValue(final Object value, final String id, final StringBuilder builder) {
    builder.append("<td valign=\"top\"");

    if (id != null) {
      builder.append(" id=\"");
      builder.append(StringEscapeUtils.escapeHtml4(id));
      builder.append("-value\"");
    }

    builder.append(">");

    // A null value is written as lowercase n/a, whereas the definition list style writes N/A.
    if (value == null) {
      builder.append("n/a");
    } else {
      builder.append(StringEscapeUtils.escapeHtml4(value.toString()));
    }

    builder.append("</td>");
  }
}
