/*
 * Looks up resource messages by key for a locale written as text such as en-us, which toLocale
 * turns into a Locale.
 */
package com.norbevia.cm.plugin.cps.upgrade;

import com.norbevia.cm.constants.CMError;

import java.util.Locale;

public class PortalMessages {

    public PortalMessages() {
    }

    public String getValue(String key, String locale) {
        return CMError.getRLMessage(key, toLocale(locale));
    }

    private Locale toLocale(String locale) {
        if (locale == null)
            return null;
        locale = locale.trim();
        if (locale.length() == 0) {
            return null;
        } else {
            // Splits at the first hyphen: en-us becomes language en, country US; fr becomes
            // language fr with an empty country; null or blank text gives a null Locale.
            int index = locale.indexOf('-');
            return index == -1 ? new Locale(locale.toLowerCase(), "") : new Locale(locale.substring(0, index).toLowerCase(), locale.substring(index + 1).toUpperCase());
        }
    }
}
