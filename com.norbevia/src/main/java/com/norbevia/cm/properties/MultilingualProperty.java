/*
 * Parses an XML element whose children each hold a locale and a value into a localized string
 * array. All four public wrappers call read, choosing whether values are tokens or plain strings
 * and whether unrecognised locales are mapped. Each locale is normalised and validated through the
 * configuration. Accepted locales go straight into the result, where a duplicate is an error.
 * Unrecognised ones either fail at once or are set aside, then mapped to a supported locale by
 * addMappedLocalizedStrings after all direct entries are in.
 */
package com.norbevia.cm.properties;

import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMStringUtils;

import java.util.HashMap;
import java.util.Map;

public class MultilingualProperty
{
	private static final String	ELEM_LOCALE	= "locale";
	private static final String	ELEM_VALUE	= "value";

	/**
	 * fullLocaleMapping becomes read's mapLocale, so false turns any unrecognised locale into an
	 * error.
	 */
	public static CMDbStoreLocalizedStringArray readToken(XMLElement xmlElValue, boolean fullLocaleMapping) 
			throws CMException
	{
		return read(xmlElValue, true, fullLocaleMapping);
	}

	public static CMDbStoreLocalizedStringArray readTokenWithLocaleMapping(XMLElement xmlElValue)
			throws CMException
	{
		return read(xmlElValue, true, true);
	}

	public static CMDbStoreLocalizedStringArray readString(XMLElement xmlElValue, boolean fullLocaleMapping) 
			throws CMException
	{
		return read(xmlElValue, false, fullLocaleMapping);
	}
	
	public static CMDbStoreLocalizedStringArray readStringWithLocaleMapping(XMLElement xmlElValue)
			throws CMException
	{
		return read(xmlElValue, false, true);
	}

	/**
	 * Returns null, not an empty array, when the element is null or has no children.
	 */
	public static CMDbStoreLocalizedStringArray read(XMLElement xmlElValue, boolean token, boolean mapLocale) 
			throws CMException
	{
		if (!hasItems(xmlElValue))
			return null;

		CMDbStoreLocalizedStringArray localizedStrings = new CMDbStoreLocalizedStringArray();
		// Keyed by the raw locale ID, so if two items share an unrecognised ID the later value
		// replaces the earlier one before any mapping.
		HashMap<String, String> localesToMap = new HashMap<String, String>();

		for (XMLElement item : xmlElValue.getChildren())
		{
			String localeID = item.getChildNonNullValueWithName(ELEM_LOCALE);
			String value = getValue(item, token);

			// Null both when the configuration rejects the locale and when no locale info is found
			// for it.
			CMStringLocale locale = getLocale(localeID);

			if (locale == null)
			{
				if (mapLocale)
					localesToMap.put(localeID, value);
				else
					throw badLocaleException(localeID);

				continue;
			}

			CMDbStoreLocalizedString locString = new CMDbStoreLocalizedString(locale, value);

			// Duplicates are judged on the resolved locale, not on the raw ID text.
			CMLocalizedString existingString = localizedStrings.get(locString.getLocale());
			if (existingString != null)
				throw duplicateLocaleException(existingString, locString);

			localizedStrings.add(locString);
		}

		// Done after the loop, so a mapped entry can never displace a locale that was given
		// directly.
		addMappedLocalizedStrings(localizedStrings, localesToMap, mapLocale);

		return localizedStrings;
	}

	private static void addMappedLocalizedStrings(CMDbStoreLocalizedStringArray localizedStrings, 
			HashMap<String, String> localesToMap, boolean fullLocaleMapping) 
			throws CMException
	{
		for (Map.Entry<String, String> entry : localesToMap.entrySet())
		{
			String localeID = entry.getKey();
			String value = entry.getValue();

			// A locale that cannot be mapped fails with cmFailedLocaleMapping, carrying the
			// bad-locale error as cause.
			String mappedLocaleID = mapContentLocale(localeID, fullLocaleMapping);
			if (mappedLocaleID == null)
				throw new CMException(badLocaleException(localeID), "cmFailedLocaleMapping",
						new CMException.Parm[] { new CMException.Parm("Locale", localeID) });

			CMStringLocale locale = CMDbStoreStringLocales.findLocale(mappedLocaleID);
			if (locale == null)
				throw new CMException("cmFailedToLoadLocaleInfo");

			CMDbStoreLocalizedString locString = new CMDbStoreLocalizedString(locale, value);
			CMLocalizedString existing = localizedStrings.get(locString.getLocale());
			// A mapped entry that lands on a locale already present is silently dropped, unlike
			// direct duplicates, which throw. If two unknown IDs map to one locale, the one kept
			// follows HashMap iteration order, which is unspecified.
			if (existing == null)
				localizedStrings.add(locString);
		}

	}

	private static final boolean hasItems(XMLElement element)
	{
		return element != null && element.getChildren() != null && element.getChildren().size() > 0;
	}

	/**
	 * Token values must be present and have their whitespace collapsed; plain string values
	 * default to an empty string when missing.
	 */
	private static String getValue(XMLElement item, boolean token) throws CMException
	{
		String value = item.getChildValueWithName(ELEM_VALUE);
		if (token)
		{
			if (value == null)
				throw new CMException("cmExpectedElementEmpty", new CMException.Parm("Name", ELEM_VALUE));

			value = CMStringUtils.collapseWhitespace(value);
		}
		else
		{
			if (value == null)
				value = "";
		}
		return value;
	}

	private static CMStringLocale getLocale(String localeID) throws CMException
	{
		IConfiguration config = ConfigurationFactory.getConfig();
		try
		{
			// The normalised ID is used only for validation and lookup; the caller keeps the raw
			// ID for mapping and error messages.
			localeID = config.normalizeLocale(localeID);
			if (!config.validateContentLocaleStrict(localeID))
				return null;
		}
		catch (CMConfigurationException ex)
		{
			throw new CMException(ex, "cmFailedToParseLocaleInfo");
		}

		return CMDbStoreStringLocales.findLocale(localeID);
	}

	/**
	 * Chooses between the configuration's full and strict mapping; both calls pass false as the
	 * second argument.
	 */
	private static String mapContentLocale(String localeID, boolean fullLocaleMapping) throws CMException
	{
		IConfiguration config = ConfigurationFactory.getConfig();
		if (fullLocaleMapping)
			return config.mapContentLocale(localeID, false);
		else
			return config.mapContentLocaleStrict(localeID, false);
	}

	private static CMException badLocaleException(String localeID)
	{
		return new CMException("cmBadContentLocale", new CMException.Parm("Locale", localeID));
	}

	private static CMException duplicateLocaleException(CMLocalizedString existingStr,
			CMLocalizedString locString)
	{
		// The error carries both conflicting values and the shared locale ID.
		return new CMException("cmDuplicateLocale", new CMException.Parm("Value1", existingStr.getValue()), new CMException.Parm(
				"Value2", locString.getValue()), new CMException.Parm("Locale", existingStr.getLocale().getLocaleID()));
	}
}
