/*
 * Weighs every value as zero bytes; AbstractCMCache falls back to it when given no scale, which
 * leaves byte totals at zero.
 */
package com.norbevia.cm.util.caching;

public class CMDefaultCacheEntryScale implements CMCacheEntryScale
{
    public long weigh(Object entry)
    {
        return 0L;
    }
}
