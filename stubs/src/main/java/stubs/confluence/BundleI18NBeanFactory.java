/*
 * Implementation of the host interface com.atlassian.confluence.util.i18n.I18NBeanFactory (and I18NBean)
 * over message bundles the set-up names, so the code runs outside the host.
 */
package stubs.confluence;

import com.atlassian.confluence.util.i18n.I18NBean;
import com.atlassian.confluence.util.i18n.I18NBeanFactory;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Texts from the named resource bundles (e.g. "i18n/mailer"; the first bundle holding a key wins)
 * for the bean's locale, formatted with {@link MessageFormat}; a missing key gives the key.
 */
public class BundleI18NBeanFactory implements I18NBeanFactory {

  private final List<String> baseNames;

  public BundleI18NBeanFactory(final String... baseNames) {
    this.baseNames = List.of(baseNames);
  }

  @Override
  public I18NBean getI18NBean(final Locale locale) {
    final List<ResourceBundle> bundles = new ArrayList<>();
    for (final String baseName : baseNames) {
      bundles.add(ResourceBundle.getBundle(baseName.replace('/', '.'), locale));
    }
    return new I18NBean() {
      @Override
      public String getText(final String key) {
        return getText(key, new Object[0]);
      }

      @Override
      public String getText(final String key, final Object[] args) {
        for (final ResourceBundle bundle : bundles) {
          if (bundle.containsKey(key)) {
            return new MessageFormat(bundle.getString(key), locale).format(args == null ? new Object[0] : args);
          }
        }
        return key;
      }
    };
  }
}
