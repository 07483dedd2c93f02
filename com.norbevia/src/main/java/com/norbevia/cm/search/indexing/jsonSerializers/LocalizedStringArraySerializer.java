/*
 * Flattens a localized string array into one JSON object keyed by locale ID, plus a defaultLocale
 * entry naming the default locale.
 */
package com.norbevia.cm.search.indexing.jsonSerializers;

import com.norbevia.cm.properties.CMLocalizedString;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.ibm.json.java.JSONObject;

public class LocalizedStringArraySerializer implements JSONSerializer {
    public static final String DEFAULT_LOCALE_KEY = "defaultLocale";

    @Override
    public Object getJSON(CMObjectClass objClass, CMProperty prop, Object value) {
        return getJSON((CMLocalizedStringArray)value);
    }

    private static JSONObject getJSON(CMLocalizedStringArray localizedStrings) {
        JSONObject json = new JSONObject();

        for (CMLocalizedString s : localizedStrings) {
            String locale = s.getLocale().getLocaleID();
            json.put(locale, s.getValue());
            // Example: en "Sales" and fr "Ventes" marked default give
            // {"en":"Sales","fr":"Ventes","defaultLocale":"fr"}; if several are default, the last
            // one read wins.
            if (s.isDefault()) {
                json.put(DEFAULT_LOCALE_KEY, locale);
            }
        }

        return json;
    }
}
