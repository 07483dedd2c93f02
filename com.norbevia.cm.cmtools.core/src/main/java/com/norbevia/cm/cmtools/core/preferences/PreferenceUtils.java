package com.norbevia.cm.cmtools.core.preferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;

/**
 * Keeps a list of strings (such as the URLs used before) in one preference, separated by '|',
 * which URLs and SOAP actions never contain.
 */
public class PreferenceUtils {

	private static final String SEPARATOR = "|";

	private PreferenceUtils() {
	}

	public static String encodeListPreference(List<String> values) {
		// Values must not contain the separator, because nothing is escaped.
		return String.join(SEPARATOR, values);
	}

	/**
	 * @return a list the caller may change; empty if the preference is empty
	 */
	public static List<String> getListPreference(IPreferenceStore store, String name) {
		String value = store.getString(name);
		if (value.length() == 0) {
			return new ArrayList<String>();
		}
		// The backslash makes split treat '|' literally rather than as regex alternation. split
		// drops trailing empty values, so "a|b|" reads as [a, b].
		return new ArrayList<String>(Arrays.asList(value.split("\\" + SEPARATOR)));
	}

	public static void setListPreference(IPreferenceStore store, String name, List<String> values) {
		store.setValue(name, encodeListPreference(values));
	}
}
