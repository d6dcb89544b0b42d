/*
 * Stand-in for the host type com.atlassian.confluence.util.i18n.I18NBean,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.confluence.util.i18n;

public interface I18NBean {

  String getText(String key);

  String getText(String key, Object[] args);
}
