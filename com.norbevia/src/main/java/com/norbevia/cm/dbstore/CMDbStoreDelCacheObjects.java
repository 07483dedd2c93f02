/*
 * Transaction action that, after commit, removes deleted objects from the cache along with their
 * cached policies, capability policy state and temporary files. Rollback leaves everything
 * unchanged.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.archiving.ArchivalTempFileCache;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheException;

public class CMDbStoreDelCacheObjects implements CMDbStoreTransactionAction 
{ 
  CMDbStore store_;
  int[] objectsToDelete_;

  CMDbStoreDelCacheObjects(CMDbStore store, int[] objectsToDelete)
  {
    store_ = store;
    objectsToDelete_ = objectsToDelete;
  }

  /*
   * Called after a commit. Removes each object from the cache once it
   * has no children, repeating while objects are still being removed.
   */
  @Override
  public void commit()
  {
    CMCache cache = store_.getCache();
    boolean[] deleted = new boolean[objectsToDelete_.length];

    boolean bDeleted = false;

    try {

      int numWithChildren;
      // Passes repeat while objects still have children and the last pass removed something, so
      // parents go after their children. For example, a parent at index 0 with its child at index
      // 1 takes two passes.
      do {
        numWithChildren = 0;
        bDeleted = false;

        for (int i = 0; i < objectsToDelete_.length; i++) {

          if ( !deleted[i] ) {
            // An object the cache no longer holds counts as done and also as progress for this
            // pass.
            if ( !cache.CMCacheIsObjectValid(objectsToDelete_[i])){
              deleted[i] = true;
              bDeleted = true;
            }
          }

          if (!deleted[i]) {
            if (cache.CMCacheGetHasChildren(objectsToDelete_[i]))
              numWithChildren++;
            else {

              // Side caches keyed by the object ID are cleared before the object is deleted from
              // the cache itself.
              CMDbStoreFactory.policyCache_.remove(new Integer(objectsToDelete_[i]));
              CMUserCapabilityPoliciesHandler.policyUpdated(new Integer(objectsToDelete_[i]), true);
              CMDbStoreFactory.tempfileCache_.removeCachedFilesForObjectId(objectsToDelete_[i]);
              ArchivalTempFileCache.get().removeCachedFilesForObjectId(objectsToDelete_[i]);

              deleted[i] = true;
              bDeleted = true;
              cache.CMCacheDeleteObject(objectsToDelete_[i]);
            }
          }
        }
      } while (numWithChildren > 0 && bDeleted);

      // Objects still holding children after a pass with no progress are logged, not thrown; cache
      // exceptions are also only logged.
      if ( numWithChildren > 0 ) {
        CMException cmex = new CMException("cmErrCommitDelete");
        CMIndications.logException(cmex);      
      }

    }catch (CMCacheException e) {
      CMException cmex = new CMException(e, "cmErrCommitDelete");
      CMIndications.logException(cmex);
    }
  }

  @Override
  public void rollback()
  {
  }


 
}
