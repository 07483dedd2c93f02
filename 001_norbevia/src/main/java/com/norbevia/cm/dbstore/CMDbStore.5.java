package com.norbevia.cm.dbstore;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.indications.CMPerfIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreDuplicateObject;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMIntList;
import java.sql.SQLException;
import java.util.ArrayList;

public class CMDbStore implements CMStore {

	private CMDbConnection connection_;

    /*
     * Copy the given objects under the parent object
     * 
     * sNewFileName new name for the copies, or null to keep the names
     * 
     */
    public CMStoreQueryResults copy(CMStoreQueryResults objects, int objectCount, 
                                    int parent_objid, String sNewFileName, boolean bRecursive, boolean checkNameUniqueness, 
                                    CMIntList sourceIds,
                                    CMIntList targetIds,
                                    CMIntList correctOwnerIds)
    		throws CMException {
        int iCopied = 0;
        int[] copiedObjects = null;

        try {
            // Copying requires a transaction because the cache update is registered as a
            // transaction action in the finally block rather than done here.
            if (!inTransaction()) {
                throw new IllegalStateException("The copy operation must be called within a transaction");
            }

            CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_COPY_ENTER, "copy"); //$NON-NLS-1$
            // The array holds exactly objectCount ids, and the loop stops once iCopied reaches
            // objectCount.
            copiedObjects = new int[objectCount];  
            // An empty result returns null, and the finally block still releases the results and
            // stops the counter.
            if (!objects.next()) {
                return null; // Nothing to do.
            }
            
            CMDbStoreLocalizedStringArray names = null;
            // An empty name keeps the original names, so children copied recursively, which pass
            // null, also keep theirs.
            if ((sNewFileName != null) && (sNewFileName.length() > 0)) {
                names = new CMDbStoreLocalizedStringArray();
                
                String userLocale = CMExecutionContext.get().getPreference(CMPreference.CONTENTLOCALE).toString();
                names.add(new CMDbStoreLocalizedString(CMDbStoreStringLocales.findLocale(userLocale), sNewFileName));
                names.computeDefaults();               
            }
            
            // The parent is locked only when the first object is created; later siblings in the
            // same call pass false.
            boolean lockParent = true;
            
            do {

            	
                // ask createCopyObject that handles all the necessary actions.
            	
            	int sourceId = objects.getObjectID();
            	
            	int targetId = createCopyObject(sourceId, parent_objid, names, checkNameUniqueness, lockParent);
            	
            	
            	//set the new object
                copiedObjects[iCopied] = targetId;
                iCopied++;
                lockParent = false;
                
                // Add source id, target id, and owner id to the three input lists
                sourceIds.add(sourceId);
        		targetIds.add(targetId);
        		correctOwnerIds.add(targetId);
        		
                // If we were copying with a new name, update the name in the cache too. 
                if (names != null) {
                	 try {
                         ArrayList namesForCache = new ArrayList();
                         ArrayList localesForCache = new ArrayList();
 						int strCount = names.getSize();
 						 for (int strIdx = 0; strIdx != strCount; ++strIdx) {
 							                                                                                                 
 							CMDbStoreLocalizedString str = (CMDbStoreLocalizedString) names.get(strIdx);                                                                        
                             namesForCache.add(str.getValue());
                             localesForCache.add(new Integer(str.getLocaleIDForCache()));                                                            
                         }
 						 
                         // Slot iCopied-1 holds the target id created in this pass.
                         getCache().CMCacheSetAllNames(copiedObjects[iCopied-1], namesForCache, localesForCache);
                        
                     } catch (CMCacheException ex) {
                         throw new CMStoreUnexpected(ex, "cmStoreUnexpected"); //$NON-NLS-1$
                     }
                }
                
                // If recursive copy requested, recursively copy this node's children.
                if (bRecursive) {
                    // Children are copied under the new object. That nested copy registers its own
                    // cache action and fills the same three id lists.
                    copyChildObjects(objects.getSearchPath(), copiedObjects[iCopied - 1], checkNameUniqueness,
                    		sourceIds, targetIds, correctOwnerIds);
                }

            } while (objects.next() && (iCopied < objectCount));

            // The cursor is rewound so the cache action registered in the finally block sees the
            // results from the start.
            objects.reset();
            return new CMDbStoreAddResults(this, copiedObjects);
        } finally {
            // Once anything is copied, the transaction action takes over the results object, so it
            // is released here only when nothing was copied. This includes an early return or a
            // failure before the first copy.
            if (iCopied > 0) {
            	// register a transaction action that updates the cache for the copied objects
                addTransactionAction(new CMDbStoreCopyCacheObjects(this, objects, copiedObjects, parent_objid));
            } else if (objects != null) {
            	// we don't have anything to copy then we should clean the resource for objects
                objects.release();
            }
            CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_COPY_ENTER, "copy"); //$NON-NLS-1$
        }
    }

    
	public void copyChildObjects(String srcPath, int destID, boolean checkNameUniqueness,
			CMIntList sourceIds, CMIntList targetIds, CMIntList correctOwnerIds) throws CMException {
		CMStoreQueryResults resultsSrc = null;
 
         CMStorePath childQuery = null;
		try {
			childQuery = new CMStoreXPath(srcPath + "/*", 16); //$NON-NLS-1$
		} catch (CMStoreParseException e) {
			throw new CMStoreUnexpected(e, "cmStoreUnexpectedNoCopyChildrenBadPath");		// $NON-NLS-1$
		}
          
         CMProperty[] srcprops = new CMProperty[2];
         srcprops[0] = CMProperty.DEFAULTNAME;
         srcprops[1] = CMProperty.OBJECTCLASS;

         int objectCount = 0;
         try {
             resultsSrc = executeQuery(childQuery,
                             srcprops,
                             null,
                             3,
                             1024,
                             null);
             
             // obtain object count and exclude the objects that cannot be copied
             while (resultsSrc.next()) {
            	 // Index 1 matches srcprops[1], the object class.
            	 CMObjectClass objectClass = (CMObjectClass) resultsSrc.getValue(1);
            	 int srcObjectID = resultsSrc.getObjectID();
            	 // Exclude objects which will throw an error upon copy:                 	 
            	 // 1. external objects outside the Norbevia namespace
            	 if (objectClass != null 
            			 && ((objectClass.isExternal() && !objectInNorbeviaNamespace(srcObjectID))
            					 // 2. Schedules and histories should never be copied
            					 || (objectClass == CMObjectClass.SCHEDULE) 
            					 || (objectClass== CMObjectClass.HISTORY)))
            	{
            		 // Excluded rows are not counted, so objectCount covers only the objects that
            		 // copy will create.
            		 resultsSrc.exclude();	// do not copy these objects
            	 }
            	 else {
            	    objectCount++;	// we have something to copy
            	 }
             }
             // now reset resultsSrc and do the copy
             resultsSrc.reset();
             // A null name keeps the child names, and true makes the copy descend through the
             // whole subtree.
             copy(resultsSrc, objectCount, destID, null, true, checkNameUniqueness,
                     sourceIds, targetIds, correctOwnerIds);
         } catch (CMStoreObjectNotFound e) {
             // Do nothing.
         } catch (CMException ex) {
         	// The results are released here only on failure. On success, copy has already released
         	// them or handed them to a transaction action.
         	if (resultsSrc != null) {
         		resultsSrc.release();
         	}
         	throw ex;
         }
	}

	/*
     * Moves the objects of the query under the parent object, renaming
     * the moved object when a new name is given.
     */

    public CMStoreQueryResults move(CMCacheQueryInstance query, int parent_objid, String sNewFileName)
            throws CMException {
    	
        // Database changes are made here, while the cache is updated only when the registered
        // transaction action runs.
        if (!inTransaction()) {
            throw new IllegalStateException("The move operation must be called within a transaction");
        }

        // Consider query cancel
        CMExecutionContext.checkCancelOrTimeOut();

        try {
            CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_MOVE_ENTER, "move"); //$NON-NLS-1$

            int[] objectsToMove = query.resultObjects();

            CMDbStoreUpdateDef updateNames = null;
            CMDbStoreLocalizedStringArray names = null;

             //	handle a rename
            if ((sNewFileName != null) && (sNewFileName.trim().length() > 0)) {
                // A single new name given to several objects would make them share one name, so
                // this is rejected up front.
                if (objectsToMove.length > 1) {
                    throw new CMStoreDuplicateObject();
                }

                // CMOBJNAMES is an array table
                names = new CMDbStoreLocalizedStringArray();
               
                String userLocale = CMExecutionContext.get().getPreference(CMPreference.CONTENTLOCALE);
                names.add(new CMDbStoreLocalizedString(CMDbStoreStringLocales.findLocale(userLocale), sNewFileName));
                names.computeDefaults();
                updateNames = new CMDbStoreArrayTableUpdateDef("CMOBJNAMES"); //$NON-NLS-1$
                updateNames.addColumn((CMDbProperty) CMProperty.NAME, names);
            }
                                    
            // don't move an object into itself or one of its children
            for (int i = 0; i < objectsToMove.length; i++) {
                // An object cannot be placed under itself or its own descendants, which would
                // break the tree.
                if (getCache().CMCacheIsChild(parent_objid, objectsToMove[i])) {
                    throw new CMStoreUnexpected(null, "cmStoreUnexpectedBadSelMovedChild"); //$NON-NLS-1$
                }
            }

            // Check for uniqueness in same location and rename newName conflict
            boolean checkNameUniqueness = true;

            CMDbStoreUpdateDef updateDef = new CMDbStoreBaseTableUpdateDef(false);
            // One statement sets the parent column of every moved object.
            updateDef.execute(connection_, "PCMID = " + parent_objid, objectsToMove);

            if (updateNames != null) {
                updateNames.execute(connection_, objectsToMove);
            }

            // Uniqueness is checked after the parent and name rows are written, so the check sees
            // the objects in their final place with their final names.
            if (checkNameUniqueness) {
            	// check name uniqueness of the moved objects in the new parent
                CMDbStoreUtil.checkObjectsNameUniqueness(connection_, objectsToMove, parent_objid);
            }

            // The names are passed so the cache also picks up a rename.
            addTransactionAction(new CMDbStoreMoveCacheObjects(this, objectsToMove, parent_objid, names));
            return new CMDbStoreAddResults(this, objectsToMove);
        } catch (SQLException ex) {
            CMDbStoreExceptionUtil.handleSQLExceptionForNewObject(connection_, ex,
                    "cmStoreUnexpectedNoMove", false, -1, null, null); //$NON-NLS-1$
            return null;
        } catch (CMCacheException e) {
            throw new CMStoreUnexpected(e, "cmStoreUnexpectedNoMove"); //$NON-NLS-1$
        } finally {

            CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_MOVE_ENTER, "move"); //$NON-NLS-1$
        }
    }
}
