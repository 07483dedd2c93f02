package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;

/**
 * Converts the current user's mapped locales to internal locale IDs in the same order, ready for
 * cache lookups that depend on locale.
 */
public class CMDbStoreCacheUtil {
    
    /*
     * Method to convert the current user mapped locales (return value of
     * CMExecutionContext.get().getCurrentUserMappedLocales) into an int array of
     * internal locale IDs.
     */
    public static int[] getCacheSearchLocales() throws CMException {
        CMStringLocale userLocales[];
        userLocales = CMExecutionContext.get().getCurrentUserMappedLocales();

        int cacheLocales[] = new int[userLocales.length];

        for ( int i = 0; i < userLocales.length; i++ ) {
            // Each mapped locale is assumed to be a CMDbStoreStringLocale. Any other type causes a
            // ClassCastException.
            cacheLocales[i] = (( CMDbStoreStringLocale )userLocales[i]).getInternalID();
        }

        return cacheLocales;
    }
}
