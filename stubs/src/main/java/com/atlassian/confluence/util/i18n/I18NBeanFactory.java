/*
 * Stand-in for the host type com.atlassian.confluence.util.i18n.I18NBeanFactory,
 * so the code compiles and runs outside the host; the host supplies the real type at run time.
 */
package com.atlassian.confluence.util.i18n;

import java.util.Locale;

public interface I18NBeanFactory {

  I18NBean getI18NBean(Locale locale);
}
