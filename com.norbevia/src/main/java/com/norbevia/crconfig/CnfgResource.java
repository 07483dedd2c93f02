package com.norbevia.crconfig;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The tool's own messages, from the resource bundle "cogconfig" (keys: see ResourceIdentifiers).
 * A '&amp;' in a message marks the mnemonic of the character after it; the marker is taken out
 * of the returned text and the mnemonic is kept for getLastAccelerator / getLastAcceleratorIndex
 * ("&amp;&amp;" stands for a plain '&amp;'). A key missing from the bundle is returned as it is.
 */
public class CnfgResource
{
	private static final String BUNDLE_NAME = "cogconfig";

	/**
	 * The locale the JVM started with, kept before anything changes the default.
	 */
	private static final Locale m_jvmInitialLocale = Locale.getDefault();

	private static ResourceBundle m_bundle;
	private static boolean m_bBundleLoaded;
	private static char m_lastAccelerator;
	private static int m_lastAcceleratorIndex = -1;

	public static String getMessage(String key)
	{
		return getMessage(key, getBundle());
	}

	public static String getMessage(String key, Object[] args)
	{
		String pattern = getMessage(key);
		// Arguments are formatted for the locale of the messages, so numbers follow the bundle's
		// language.
		MessageFormat format = new MessageFormat(pattern, getLocale());
		return format.format(args);
	}

	public static String getMessage(String key, Locale locale)
	{
		ResourceBundle bundle;
		try
		{
			bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
		}
		catch (MissingResourceException e)
		{
			bundle = null;
		}
		return getMessage(key, bundle);
	}

	/**
	 * The locale of the messages: the locale of the bundle found, else the default locale.
	 */
	public static Locale getLocale()
	{
		ResourceBundle bundle = getBundle();
		// A base bundle has an empty language, so it falls back to the default locale.
		if (bundle != null && bundle.getLocale() != null && bundle.getLocale().getLanguage().length() > 0)
			return bundle.getLocale();
		return Locale.getDefault();
	}

	public static Locale getJVMInitialLocale()
	{
		return m_jvmInitialLocale;
	}

	public static char getLastAccelerator()
	{
		return m_lastAccelerator;
	}

	public static int getLastAcceleratorIndex()
	{
		return m_lastAcceleratorIndex;
	}

	private static synchronized ResourceBundle getBundle()
	{
		if (!m_bBundleLoaded)
		{
			// Set before loading, so a missing bundle is logged once and not retried; m_bundle
			// then stays null and keys come back unchanged.
			m_bBundleLoaded = true;
			try
			{
				m_bundle = ResourceBundle.getBundle(BUNDLE_NAME);
			}
			catch (MissingResourceException e)
			{
				CnfgLog.error(e);
			}
		}
		return m_bundle;
	}

	private static String getMessage(String key, ResourceBundle bundle)
	{
		String text = key;
		if (bundle != null && key != null)
		{
			try
			{
				text = bundle.getString(key);
			}
			catch (MissingResourceException e)
			{
				if (CnfgLog.isDebugEnabled())
					CnfgLog.debug("CnfgResource::getMessage() - missing key '" + key + "'.");
			}
		}
		int[] index = new int[1];
		text = stripAccelerator(text, index);
		m_lastAcceleratorIndex = index[0];
		// Shared static state: every lookup overwrites it, so read it right after the getMessage
		// call it belongs to.
		m_lastAccelerator = (index[0] >= 0) ? text.charAt(index[0]) : '\0';
		return text;
	}

	/**
	 * Takes the mnemonic markers out of a message.
	 * @param index receives the position of the mnemonic in the returned text, or -1
	 */
	static String stripAccelerator(String text, int[] index)
	{
		index[0] = -1;
		if (text == null || text.indexOf('&') < 0)
			return text;
		StringBuffer sb = new StringBuffer(text.length());
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			// A trailing '&' has no next character and is kept as it is.
			if (c == '&' && i + 1 < text.length())
			{
				i++;
				c = text.charAt(i);
				// Only the first marker sets the mnemonic, and "&&" gives a plain '&' with none;
				// e.g. "Save &As" becomes "Save As" with index 5.
				if (c != '&' && index[0] < 0)
					index[0] = sb.length();
			}
			sb.append(c);
		}
		return sb.toString();
	}
}
