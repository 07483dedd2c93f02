package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMLocalizedString;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.util.CMSOAPWriter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The array of CMDbStoreLocalizedString.
 *
 */
public class CMDbStoreLocalizedStringArray implements CMLocalizedStringArray
{
	
	/** Localized Strings. */
	private final List<CMLocalizedString> localizedStrings = new ArrayList<CMLocalizedString>();
	
	public Iterator<CMLocalizedString> iterator() {
		return localizedStrings.iterator();
	}
	
	public int getSize () {
		return localizedStrings.size();
	}


    public String getXMLItemContent(int index, CMProperty prop, int nTabs) {
		CMLocalizedString string = localizedStrings.get(index);
		return string.getXMLContent(prop);
    }

	public String getXMLItemContent(int index) {
		CMLocalizedString string = localizedStrings.get(index);
		return string.getXMLContent();
	}
	
	public void writeTo(CMSOAPWriter wrt, CMProperty prop) {
		CMPropertyTypes.Type itemType = null;
		if (prop != null)
			itemType = prop.getType().getEntryType();
		for (CMLocalizedString str: localizedStrings) {
			wrt.element("item");
			if (itemType != null)
				wrt.type(itemType);
			str.writeTo(wrt, prop);
			wrt.end();
		}
	}
	
	public Object getItem (int index) { return localizedStrings.get(index); }
	public Object removeItem (int index) { 
		return localizedStrings.remove(index);
	}


	public CMPropertyTypes.Type getType () {
		return CMPropertyTypes.BIBUS_PARAMETERVALUEARRAY;
	}

	/**
	 * Get the CMLocalizedString from the locale directly
	 */
	public CMLocalizedString get(CMStringLocale locale) {
		int strCount = localizedStrings.size();
		for (int strIdx=0; strIdx != strCount; ++strIdx) {
			CMLocalizedString str = localizedStrings.get(strIdx);
			// Locales are compared by reference, which depends on the same locale always being one
			// shared instance.
			if (str.getLocale() == locale)
				return str;
		}
		return null;
	}
	

	public CMLocalizedString get(int index) {
		return localizedStrings.get(index);
	}
		


	public void add (CMLocalizedString string) {
		localizedStrings.add(string);
	}
	
	/**
	 * @param string the localized string to check
	 * @return whether this localized string can be added to the set. Said differently it 
	 * 			checks whether the set already contains a localized string with the same locale 
	 * 			as the candidate.
	 */
	public boolean canAdd(CMLocalizedString string) {
		int strCount = localizedStrings.size();
		for (int strIdx=0; strIdx != strCount; ++strIdx) {
			CMLocalizedString str = localizedStrings.get(strIdx);
			// Uses the same reference comparison as get(CMStringLocale), so at most one string per
			// locale instance is allowed.
			if (str.getLocale() == string.getLocale())
				return false;
		}
		return true;
	}
	
	/**
	 * Compute the default string to be returned based on the requested locale and the server locale
	 *
	 * @param locale the requested locale
	 * @return the value of the best matching string, or null if there is none
	 */
	public String getDefault(CMStringLocale locale) {
		// The default string resolution order:
		int mappedLocaleExactMatch = -1;
		int mappedLocaleMappedMatch = -1;
		int indFirstAsServerLocale = -1;
		int indFirstAsServerLocaleMapped = -1;
		int indFirstMappedAsServerLocaleMapped = -1;
		// Computes the internal ID of the server locale -- should be cached
		// so that we do not have to walk the array every time.
		String serverLocale = ConfigurationFactory.getConfig().getServerLocale().toString();
		// -2 means no server locale was found; every server-locale match below requires an ID of 0
		// or more, so those checks are skipped.
		int serverLocaleID = -2;
		int serverLocaleIDMapped = -2;
		if (serverLocale != null) {
			CMDbStoreStringLocale sysLocale = (CMDbStoreStringLocale) CMDbStoreStringLocales.findLocale(serverLocale);
			serverLocaleID = sysLocale.getInternalID();
			serverLocaleIDMapped = sysLocale.getMappedID();
		}

		int strCount = localizedStrings.size();
		for (int strIdx=0; strIdx != strCount; ++strIdx) {
			CMLocalizedString str = localizedStrings.get(strIdx);
			CMStringLocale strLocale = str.getLocale();
			// An exact locale match returns at once; the other matches are only recorded for the
			// fallback.
			if (strLocale == locale)
				return str.getValue();
			// Preference order when there is no exact match: the requested locale's mapped locale,
			// then any string with the same mapped locale, then the server locale, then the
			// server's mapped locale as a locale, then a string whose mapped locale is the
			// server's mapped locale.
			if (locale.getMappedLocale() == strLocale)
				mappedLocaleExactMatch = strIdx;
			else if (locale.getMappedLocale() == strLocale.getMappedLocale()) 
				mappedLocaleMappedMatch = strIdx;

			CMDbStoreStringLocale dblocale = (CMDbStoreStringLocale) strLocale;
			int localeID = dblocale.getInternalID();
			int localeIDMapped = dblocale.getMappedID();
			// Each index keeps only its first hit because of the < 0 test.
			if (indFirstAsServerLocale < 0 && 
				serverLocaleID >=0 &&
			    localeID == serverLocaleID)
				indFirstAsServerLocale = strIdx;
			if (indFirstAsServerLocaleMapped < 0 && 
				serverLocaleIDMapped >=0 &&
				localeID == serverLocaleIDMapped)
				indFirstAsServerLocaleMapped = strIdx;
			if (indFirstMappedAsServerLocaleMapped < 0 && 
				serverLocaleIDMapped >=0 &&
				localeIDMapped == serverLocaleIDMapped)
				indFirstMappedAsServerLocaleMapped = strIdx;
		}
		
		// Otherwise, take the first string after sorting by locale:
		if (localizedStrings.isEmpty())
			return null;
		int defaultStringIndex = 0;
		if (mappedLocaleExactMatch >= 0)
			defaultStringIndex = mappedLocaleExactMatch;
		else if (mappedLocaleMappedMatch >= 0)
			defaultStringIndex = mappedLocaleMappedMatch;
		else if (indFirstAsServerLocale >= 0)
			defaultStringIndex = indFirstAsServerLocale;
		else if (indFirstAsServerLocaleMapped >= 0)
			defaultStringIndex = indFirstAsServerLocaleMapped;
		else if (indFirstMappedAsServerLocaleMapped >= 0)
			defaultStringIndex = indFirstMappedAsServerLocaleMapped;
		else {
			// With no match, the list is sorted and index 0 is used. The sort reorders the shared
			// list in place as a side effect of this lookup.
			Collections.sort(localizedStrings, new CMDbStoreLocalizedStringArraySortByLocale());
		}
		return localizedStrings.get(defaultStringIndex).getValue();
	}
	
	
	public void add(Object item) {
		localizedStrings.add((CMLocalizedString)item);
	}
	
	/**
	 * Compute the default flags for each string in the set. 
	 * 
	 * You can't call this before all the CMLocalizedStrings are added. 
	 *
	 *  There are several defaults that must be recomputed:
	 *      - the system locale (server locale from the config, 
	 *                 parameter's default language from the Advanced Parameters)
	 *     - the list of mapped locales
	 */
	public void computeDefaults()
	{
		// An empty set has no defaults to compute, and get(0) below would throw.
		if (localizedStrings.isEmpty())
			return;

		// 1.   (a) if the server's locale is defined, use it
		//      (b) if the parameter's default language from the Advanced Parameters
		//          is defined and matches, one of the strings, use that
		// Computes the internal ID of the server locale -- should be cached
		// so that we do not have to walk the array every time.
		String serverLocale = ConfigurationFactory.getConfig().getServerLocale().toString();
		int serverLocaleID = -2;
		int serverLocaleIDMapped = -2;
		int advSettingsDefaultLocaleID = -2;
		int advSettingsDefaultLocaleIDMapped = -2;
		if (serverLocale != null) {
			CMDbStoreStringLocale sysLocale = (CMDbStoreStringLocale) CMDbStoreStringLocales.findLocale(serverLocale);
			serverLocaleID = sysLocale.getInternalID();
			serverLocaleIDMapped = sysLocale.getMappedID();
		}

		String advSettingsDefLocale = AdvancedSettings.DEFAULTLOCALE;
		if (advSettingsDefLocale.length() != 0) {
			CMDbStoreStringLocale sysLocale = (CMDbStoreStringLocale) CMDbStoreStringLocales.findLocale(advSettingsDefLocale);
			advSettingsDefaultLocaleID = sysLocale.getInternalID();
			advSettingsDefaultLocaleIDMapped = sysLocale.getMappedID();
		}
		
		// In addition, we sort the strings by locale full string name. 
		// This has the benefit of putting tidy locales after non-tidy locales.
		Collections.sort(localizedStrings, new CMDbStoreLocalizedStringArraySortByLocale());
		// the first string is always a default for a the mapped locale. No matter the current locale.
		CMDbStoreLocalizedString firstString = (CMDbStoreLocalizedString)localizedStrings.get(0);
		firstString.isDefaultForMappedLocale(true);
		if (localizedStrings.size() == 1) {
			// If there's only one, we set it as the default string
			// No need to go further.
			firstString.isDefault(true);
			return;
		}
		// 2. We default by mapped locale, the first string of each mapped locale found
		CMStringLocale[] locales = new CMStringLocale[localizedStrings.size()];
		int mappedLocaleCount = 0;

		int indFirstAsServerLocale = -1;
		int indFirstAsServerLocaleMapped = -1;
		int indFirstMappedAsServerLocaleMapped = -1;
		int indFirstAsAdvSettingDefaultLocaleID = -1;
		int indFirstAsAdvSettingDefaultLocaleIDMapped = -1;
		int indFirstMappedAsAdvSettingDefaultLocaleMapped = -1;
		int strCount = localizedStrings.size();
		for (int strIdx=0; strIdx != strCount; ++strIdx) {
			CMDbStoreLocalizedString str = (CMDbStoreLocalizedString)localizedStrings.get(strIdx);
			CMStringLocale mappedLocale = str.getMappedLocale();
			CMStringLocale strLocale = str.getLocale();
			CMDbStoreStringLocale dblocale = (CMDbStoreStringLocale) strLocale;
			int localeID = dblocale.getInternalID();
			int localeIDMapped = dblocale.getMappedID();
			if (indFirstAsServerLocale < 0 && 
					serverLocaleID >=0 &&
				    localeID == serverLocaleID)
					indFirstAsServerLocale = strIdx;
				if (indFirstAsServerLocaleMapped < 0 && 
					serverLocaleIDMapped >=0 &&
					localeID == serverLocaleIDMapped)
					indFirstAsServerLocaleMapped = strIdx;
				if (indFirstMappedAsServerLocaleMapped < 0 && 
					serverLocaleIDMapped >=0 &&
					localeIDMapped == serverLocaleIDMapped)
					indFirstMappedAsServerLocaleMapped = strIdx;

					if (indFirstAsAdvSettingDefaultLocaleID < 0 && 
						advSettingsDefaultLocaleID >=0 &&
						localeID == advSettingsDefaultLocaleID)
						indFirstAsAdvSettingDefaultLocaleID = strIdx;
					if (indFirstAsAdvSettingDefaultLocaleIDMapped < 0 && 
						advSettingsDefaultLocaleIDMapped >=0 &&
						localeID == advSettingsDefaultLocaleIDMapped)
						indFirstAsAdvSettingDefaultLocaleIDMapped = strIdx;
					if (indFirstMappedAsAdvSettingDefaultLocaleMapped < 0 && 
						advSettingsDefaultLocaleIDMapped >=0 &&
						localeIDMapped == advSettingsDefaultLocaleIDMapped)
						indFirstMappedAsAdvSettingDefaultLocaleMapped = strIdx;

			// A linear search by reference; the first string found for each new mapped locale
			// becomes the default for that mapped locale.
			int localeIdx = 0;
			for ( ; localeIdx != mappedLocaleCount; ++localeIdx) {
				if (locales[localeIdx] == mappedLocale)
					break;
			}
			if (localeIdx == mappedLocaleCount) {
				str.isDefaultForMappedLocale(true);
				locales[mappedLocaleCount++] = mappedLocale;
			}
		}
		// Exactly one string gets isDefault. Server-locale matches take priority over the Advanced
		// Settings default locale, and the first sorted string is the last resort. Flags left from
		// earlier calls are not cleared.
		if (indFirstAsServerLocale >= 0)
			((CMDbStoreLocalizedString)localizedStrings.get(indFirstAsServerLocale)).isDefault(true);
		else if (indFirstAsServerLocaleMapped >= 0)
			((CMDbStoreLocalizedString)localizedStrings.get(indFirstAsServerLocaleMapped)).isDefault(true);
		else if (indFirstMappedAsServerLocaleMapped >= 0)
			((CMDbStoreLocalizedString)localizedStrings.get(indFirstMappedAsServerLocaleMapped)).isDefault(true);
		else if (indFirstAsAdvSettingDefaultLocaleID >= 0)
			((CMDbStoreLocalizedString)localizedStrings.get(indFirstAsAdvSettingDefaultLocaleID)).isDefault(true);
		else if (indFirstAsAdvSettingDefaultLocaleIDMapped >= 0)
			((CMDbStoreLocalizedString)localizedStrings.get(indFirstAsAdvSettingDefaultLocaleIDMapped)).isDefault(true);
		else if (indFirstMappedAsAdvSettingDefaultLocaleMapped >= 0)
			((CMDbStoreLocalizedString)localizedStrings.get(indFirstMappedAsAdvSettingDefaultLocaleMapped)).isDefault(true);
		else
			firstString.isDefault(true);
	}


	/** 
	* @param compareTo the array to compare with this one
	* @return true whenever all elts of this are in the dest and vice versa.
	*/
	public boolean isIdenticalTo(CMLocalizedStringArray compareTo)
	{
		// Equal sizes plus every element of this having a match in compareTo means identical; with
		// duplicates, two different sets could still pass.
		if (getSize() != compareTo.getSize())
			return false;
		else {
			for (int i = 0; i < getSize(); i++) {
				boolean foundIdentical = false;
				for (int j = 0; j < compareTo.getSize(); j++) {
					if (get(i).isIdenticalTo(compareTo.get(j))) {
						foundIdentical = true;
						break;
					}
				}
				if (foundIdentical == false)
					return false;
			} 
		}
		return true;
	}
}
