/*
 * Store id that doubles as a bucket node for StoreIDMap, holding its mapped cache entry and a link
 * to the next id in the same bucket; the single link means one instance can sit in only one chain
 * at a time.
 */
package com.norbevia.cm.cache.storeid;

import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.store.InternalStoreId;

public class CacheStoreId extends InternalStoreId
{
 private CacheEntry	entry_;
 private CacheStoreId	next_;
 
 public CacheStoreId( InternalStoreId	sid )
 {
   super( sid );
 }
 
 public CacheStoreId( long hi, long lo )
 {
   super( hi, lo );
 }
 
 public CacheStoreId( String sid ) throws IllegalArgumentException
 {
   super (sid );
 }
 
 public CacheEntry getEntry( )
 {
   return entry_;
 }
 
 public void setEntry( CacheEntry entry )
 {
   entry_ = entry;
 }
 
 public CacheStoreId getNext( )
 {
   return next_;
 }
 
 public void setNext( CacheStoreId storeId )
 {
   next_  = storeId;
 }
}
