/*
 * Maps a content locale to the Short internal ID kept in the database and back. serialize takes
 * either a locale name, as a String or CMString, looked up through CMDbStoreStringLocales, or a
 * CMStringLocale that is cast directly. Any other type throws IllegalStateException. An empty name
 * or a name with no matching locale gives null. deserialize looks the locale up again by its Short
 * ID.
 */
package com.norbevia.cm.dbstore.serializers;

import com.norbevia.cm.dbstore.CMDbStoreDataSerializer;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.properties.CMString;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.server.CMException;

/**
 * Serialize/Deserialize the content locale
 * 
 */
public class CMDbStoreContentLocaleSerializer implements
        CMDbStoreDataSerializer {

    @Override
    public Object serialize(Object input) throws CMException {
        CMDbStoreStringLocale locale = null;

        if (input == null) {
            return null;
        }
        else if (input.getClass() == String.class
                || input instanceof CMString) {
            // we have been passed the locale as a string
            String data = input.toString();
            if (data.length() > 0) {
                // The lookup result is cast to CMDbStoreStringLocale. If no locale matches, locale
                // stays null and the method returns null.
                locale = (CMDbStoreStringLocale) CMDbStoreStringLocales
                        .findLocale(input.toString());
            }
        }
        else if (!(input instanceof CMStringLocale)) {
            throw new IllegalStateException(
                    "CMDbStoreContentLocaleSerializer"); //$NON-NLS-1$
        }
        else {
            // we have been passed the CMStringLocale itself
            locale = (CMDbStoreStringLocale) input;
        }

        // return the Short
        if (locale != null) {
            // The ID is boxed as a Short, the type deserialize casts the stored value to.
            return (new Short(locale.getInternalID()));
        }

        // no matching locale
        return null;
    }

    @Override
    public Object deserialize(Object input) {
        if (input == null) {
            return null;
        }

        // return the CMDbStoreStringLocale
        return CMDbStoreStringLocales.findLocale(((Short) input).shortValue());
    }

    @Override
    public boolean lobIsNull(Object input) {
        // An empty locale name counts as null, the same case that makes serialize store no ID.
        return input == null
                || ((input.getClass() == String.class || input instanceof CMString) && input
                        .toString().length() == 0);
    }

}
