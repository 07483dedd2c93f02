/*
 * On transaction commit, increments the cache version number of the given objects; rollback does
 * nothing, so the cache stays unchanged.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.store.CMCache;

public class UpdateCacheVersionNumbersTransactionAction implements CMDbStoreTransactionAction {

    private CMCache cache;
    private int[] objectIDs;
    
    public UpdateCacheVersionNumbersTransactionAction(CMCache cache, int[] objectIds) {
      this.cache = cache;
      this.objectIDs = objectIds;
    }
    
    @Override
    public void commit() {
      cache.incrementVersionNumber(objectIDs);
    }
    
    @Override
    public void rollback() {
    }
    
  }
