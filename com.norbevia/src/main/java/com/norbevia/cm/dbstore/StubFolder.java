package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreDuplicateObject;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStoreXPath;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Stub Folder.  This class handles the stub objects kept for deleted objects.
 * Stubs are stored as deleted objects under the deleted object folder.
 */
public class StubFolder {

    /**
     * Singleton stub folder object id. Used in cache.
     */
    private static int stubFolderId_ = -1;

    /**
     * Mutex object to lock on when obtaining the stub folder id
     * and when updating stubs in the cache.
     */
    private static Object stubFolderMutex_ =  new Object();

    /*
     * This static class is a Transaction Action object.  On commit it moves the
     * stubs under the stub folder in the cache, marks them as deleted and sets
     * their default names.
     */
    private static class CreateStubsTA implements CMDbStoreTransactionAction {
        /**
         * Both fields are only read in commit; the id array is held as given, so later changes by
         * the caller would show here.
         */
        CMDbStore store_;
        int[] objectIDs_;

        CreateStubsTA(CMDbStore store, int[] objectIDs) {
            store_ = store;
            objectIDs_ = objectIDs;
        }

         /* (non-Javadoc)
          * @see com.norbevia.cm.dbstore.CMDbStoreTransactionAction#commit()
          */
         @Override
         public void commit() {
             CMCache cache = store_.getCache();
             try {
                 // The folder id is fetched before taking the mutex, because getStubFolderID may
                 // itself lock the same mutex on its first call.
                 int parent_id = StubFolder.getStubFolderID(store_);
                 // Holding the mutex keeps these cache updates apart from the stub removals in
                 // deleteObjects' commit action.
                 synchronized(stubFolderMutex_) {
                    for (int i = 0; i < objectIDs_.length; i++) {
                      // property 5 is the parent id
                      cache.CMCacheUpdateIntProperty(objectIDs_[i], 5, parent_id);

                      // The object is marked deleted after it is re-parented, so it is marked only
                      // once it sits under the stub folder.
                      cache.markObjectDeleted(objectIDs_[i]);

                     // Store the object id as the name in the content locale in the cache.
                      String contentLocalePref = CMExecutionContext.get().getPreference(CMPreference.CONTENTLOCALE);
                      // The name is the decimal object id, the same text addObjects stores; object
                      // 1234 is named "1234" in the content locale.
                      CMDbStoreLocalizedString defaultName = new CMDbStoreLocalizedString(CMDbStoreStringLocales.findLocale(contentLocalePref), String.valueOf(objectIDs_[i]));
                      List<String> namesForCache = new ArrayList<>();
                      List<Integer> localesForCache = new ArrayList<>();
                      namesForCache.add(defaultName.getValue());
                      // Each name's locale goes at the same index in the second list, so the two
                      // lists stay the same length.
                      localesForCache.add(new Integer(defaultName.getLocaleIDForCache()));
                      cache.CMCacheSetAllNames(objectIDs_[i], namesForCache, localesForCache);
                    }
                 }
              }
              catch (CMException e) {
                  // just log it and quit.
                  CMException cmex = new CMException(e, "cmErrCommitMoveOp");
                  // A failure is logged and not rethrown, so the commit of the other work still
                  // goes ahead and the cache may be left partly updated.
                  CMIndications.logException(cmex);
              }
         }

         /* (non-Javadoc)
          * @see com.norbevia.cm.dbstore.CMDbStoreTransactionAction#rollback()
          */
         @Override
         public void rollback() {
             // don't need to do anything.
         }

    } // end of CMDbStoreTransactionAction class

     /**
     * Creates a stub under the stub folder for each object id, ignoring
     * objects that already exist, and registers a transaction action that
     * updates the cache on commit.
     */
     public static void addObjects(CMStore cmStore, int[] objectIDs)
                                                      throws CMException {
         CMDbStore store = (CMDbStore)cmStore;
         // The folder id is resolved once before the loop; if the folder cannot be found, no stub
         // is created.
         int pid = getStubFolderID(store);
         for (int i = 0; i < objectIDs.length; i++) {
            CMDbStoreString name = new CMDbStoreString(String.valueOf(objectIDs[i]));
            CMStoreQueryResults results = null;
            try {
               // A stub that already exists raises CMStoreDuplicateObject and is skipped, so
               // adding the same ids twice is harmless.
               results = store.createObject(pid, objectIDs[i], name, CMObjectClass._DELETEDOBJECT, null, null, false);
               results.release();
            }
            catch (CMStoreDuplicateObject ex) {
                // we can ignore this.
            }
         }
         // The action gets the full id array, duplicates included, so on commit the cache is
         // updated for every id.
         store.addTransactionAction(new CreateStubsTA(store, objectIDs));
     }

    /**
     * Deletes the stubs of the given objects from the store tables and
     * registers a transaction action that removes them from the cache.
     */
     public static  void deleteObjects(CMStore cmStore, int[] objectIDs) throws CMException
     {
        // if objectIDs is null, don't do anything
         if (objectIDs == null) {
             // A null array is a no-op; an empty array still goes on and registers a commit
             // action.
             return;
         }

         CMDbStore store = (CMDbStore)cmStore;
         CMDbConnection con = store.getConnection();

         try {
           String[] delQueries = CMDbStorePrepStmtCache.deletePropsStmts_;
           // Only the tables in the deleted object class's mask are cleared.
           BitSet tableMask = ((CMDbObjectClass)CMObjectClass._DELETEDOBJECT).getTableMask();
            CMDbStoreUtil.deleteFromTables(con, delQueries, tableMask, objectIDs, null, null, false);

            // The cache is changed only on commit, so a rollback leaves the cached stubs in place.
            store.addTransactionAction(new CMDbStoreDelCacheObjects(store, objectIDs) {
                @Override
                public void commit() {
                    // Locks the same mutex as CreateStubsTA so that creating and removing stubs in
                    // the cache do not interleave.
                    synchronized(stubFolderMutex_) {
                       super.commit();
                    }
                }
            });

         } catch (SQLException ex) {
           // SQL errors are handled here, so no cache action is registered for a delete that
           // failed.
           CMDbStoreExceptionUtil.handleSQLException(con, ex, "cmStoreUnexpectedErrDeleteObjs");
         }
    }


    /**
     * Get the stub folder object id.  Used in cache.
     */
    private static int getStubFolderID(CMStore store) throws CMException {
        // only query for it once.
        // this is only set once and it won't be dirty.
        if (stubFolderId_ == -1) {
            // Double-checked lock: the unlocked test skips locking once the id is known, and the
            // second test stops two threads from both running the query.
            synchronized(stubFolderMutex_) {
                if (stubFolderId_ == -1) {
                    // query for the deleted object folder.
                    // if not found, its an internal error.
                    CMStoreQueryResults results = null;
                    try {
                        CMStoreXPath path = new CMStoreXPath("/_deletedObjectFolder");
                        // The query must return at least one row; the first row's object id is
                        // used.
                        results = store.executeQuery(path, null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
                        if (! results.next()) {
                            // not found, can't go on....
                            throw new CMStoreUnexpected(null, "cmStoreUnexpectedCacheQuery");
                        }

                        // The field is set only after the query succeeds, so a failure leaves -1
                        // and the query is tried again on the next call.
                        stubFolderId_ = results.getObjectID();
                    }
                    finally {
                        if (results != null) {
                            // Results are released even when the not-found exception is thrown.
                            results.release();
                        }
                    }
                }
            }
        }

        return stubFolderId_;
    }

} // end of class StubFolder
