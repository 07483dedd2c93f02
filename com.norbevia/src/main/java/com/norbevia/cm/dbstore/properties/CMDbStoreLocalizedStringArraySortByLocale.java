/*
 * Orders localized strings by the natural order of their locale IDs. The localized string array
 * sorts with it before picking its first string.
 */
package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMLocalizedString;

import java.util.Comparator;

/** 
 * Sorts by locale Id
 * 
 */
public class CMDbStoreLocalizedStringArraySortByLocale implements Comparator<CMLocalizedString> {
	
	
	public int compare(CMLocalizedString s1, CMLocalizedString s2) {
		return s1.getLocale().getLocaleID().compareTo(s2.getLocale().getLocaleID());
	}
	
}
