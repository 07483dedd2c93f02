/*
 * Stand-in for the maker's internationalisation library (com.norbevia.i18n), which is not to be
 * had: locale, currency and time zone facts, from the JDK.
 */
package com.norbevia.i18n;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

public class ToolkitResources {

	private static final Set<String> languages = new HashSet<String>(Arrays.asList(Locale.getISOLanguages()));
	private static final Set<String> countries = new HashSet<String>(Arrays.asList(Locale.getISOCountries()));

	public static String getDefaultEncoding() {
		return Charset.defaultCharset().name();
	}

	/**
	 * The name of the locale id ("fr-ca") in the language of the display locale id.
	 */
	public static String getLocaleDescription(String localeId, String displayLocaleId) {
		return toLocale(localeId).getDisplayName(toLocale(displayLocaleId));
	}

	/**
	 * The name of the ISO 4217 currency code in the language of the display locale id; the code
	 * itself when the JDK does not know it.
	 */
	public static String getCurrencyDescription(String currencyCode, String displayLocaleId) {
		try {
			return Currency.getInstance(currencyCode.trim().toUpperCase(Locale.ROOT)).getDisplayName(toLocale(displayLocaleId));
		} catch (IllegalArgumentException e) {
			return currencyCode;
		}
	}

	/**
	 * An ISO 639 language, then optionally an ISO 3166 country (or UN M.49 region), then variants,
	 * separated by '-' or '_'.
	 */
	public static boolean validateLocaleId(String localeId) {
		if (localeId == null) {
			return false;
		}
		String[] parts = localeId.trim().toLowerCase(Locale.ROOT).split("[-_]", -1);
		if (!languages.contains(parts[0]) && !parts[0].matches("[a-z]{3}")) {
			return false;
		}
		for (int i = 1; i < parts.length; i++) {
			if (i == 1 && parts[i].length() == 2) {
				if (!countries.contains(parts[i].toUpperCase(Locale.ROOT))) {
					return false;
				}
			} else if (!parts[i].matches("[a-z0-9]{1,8}")) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The zone id itself when the JDK knows it, else (a custom id such as "GMT+05:30") the first
	 * area/city zone with the same offset and daylight saving rules, else the id unchanged.
	 */
	public static String getEquivalentTimeZoneID(String timeZoneId) {
		if (Arrays.asList(TimeZone.getAvailableIDs()).contains(timeZoneId)) {
			return timeZoneId;
		}
		TimeZone zone = TimeZone.getTimeZone(timeZoneId);
		for (String id : TimeZone.getAvailableIDs(zone.getRawOffset())) {
			if (id.matches("(Africa|America|Antarctica|Asia|Atlantic|Australia|Europe|Indian|Pacific)/.+")
					&& TimeZone.getTimeZone(id).hasSameRules(zone)) {
				return id;
			}
		}
		return timeZoneId;
	}

	private static Locale toLocale(String localeId) {
		return Locale.forLanguageTag(localeId.trim().replace('_', '-'));
	}
}
