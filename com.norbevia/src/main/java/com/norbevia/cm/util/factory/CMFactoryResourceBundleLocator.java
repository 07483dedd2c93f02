package com.norbevia.cm.util.factory;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Takes the class name from a key of a resource bundle in the given locale, looked up through the
 * thread's context class loader. A missing bundle or key gives no name.
 */
public class CMFactoryResourceBundleLocator implements CMFactory.Locator {
	private final String bundleName;
	private final String key;
	private final Locale locale;

	public CMFactoryResourceBundleLocator(String bundleName, String key, Locale locale) {
		this.bundleName = bundleName;
		this.key = key;
		this.locale = locale;
	}

	@Override
	public String locate() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = CMFactoryResourceBundleLocator.class.getClassLoader();
		}
		try {
			// getBundle falls back through parent locales and the default locale before it throws.
			ResourceBundle bundle = ResourceBundle.getBundle(bundleName, locale, loader);
			// getString would throw ClassCastException for a value that is not a String.
			return bundle.containsKey(key) ? bundle.getString(key) : null;
		} catch (MissingResourceException e) {
			return null;
		}
	}
}
