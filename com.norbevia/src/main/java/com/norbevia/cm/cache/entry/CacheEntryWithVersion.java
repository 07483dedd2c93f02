package com.norbevia.cm.cache.entry;

import com.norbevia.cm.cache.ICache;

/**
 * Versioned entries.
 */
public class CacheEntryWithVersion extends LinkedCacheEntry {

    private int outputLocale;

    public CacheEntryWithVersion(final int tenantId, final ICache cache, final String name, final int localeId,
                                    final int objectId, final int type) {
        super(tenantId, cache, name, localeId, objectId, type);
    }

    /**
     * This method used to set locale with version information
     * 
     * @param localeId - locale value
     */
    @Override
    public void setLocale(int localeId) {
        // Bit 0x10000 is always set on the stored value, so a caller can never store a locale
        // without it.
        outputLocale = (localeId | 0x10000);
    }

    /**
     * This method used to get locale with version information
     * 
     * @return locale
     */
    @Override
    public int getLocale() {
        // The flag is ORed again on read, so the result carries it even before setLocale is
        // called, when the field is still zero.
        return (outputLocale | 0x10000);
    }

}
