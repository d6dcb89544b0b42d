/*
 * Stand-in support (no host type): an i18n helper of the stand-in host over message bundles and one locale.
 */
package stubs.jira;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.atlassian.jira.util.I18nHelper;

/**
 * Texts are formatted with {@link MessageFormat} for the helper's locale, with or without arguments
 * (so an apostrophe is written {@code ''} in the bundle). The first bundle holding the key gives its
 * text; a key no bundle holds gives the key itself.
 */
public class BundleI18nHelper implements I18nHelper {

    private final List<ResourceBundle> bundles = new ArrayList<>();
    private final Locale locale;

    public BundleI18nHelper(List<String> bundleNames, Locale locale) {
        this.locale = locale;
        for (String bundleName : bundleNames) {
            ResourceBundle bundle = load(bundleName, locale);
            if (bundle != null) {
                bundles.add(bundle);
            }
        }
    }

    private static ResourceBundle load(String bundleName, Locale locale) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = BundleI18nHelper.class.getClassLoader();
        }
        try {
            return ResourceBundle.getBundle(bundleName, locale, loader,
                    ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES));
        } catch (MissingResourceException e) {
            return null;
        }
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public String getText(String key) {
        return format(key, new Object[0]);
    }

    @Override
    public String getText(String key, Object parameters) {
        Object[] args;
        if (parameters instanceof Object[] array) {
            args = array;
        } else if (parameters instanceof List<?> list) {
            args = list.toArray();
        } else {
            args = new Object[] { parameters };
        }
        return format(key, args);
    }

    @Override
    public String getText(String key, String value1, String value2) {
        return format(key, new Object[] { value1, value2 });
    }

    private String format(String key, Object[] args) {
        if (key != null) {
            for (ResourceBundle bundle : bundles) {
                if (bundle.containsKey(key)) {
                    return new MessageFormat(bundle.getString(key), locale).format(args);
                }
            }
        }
        return key;
    }
}
