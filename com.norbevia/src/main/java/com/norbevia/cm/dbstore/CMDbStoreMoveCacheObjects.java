/*
 * Mirrors a committed move into the cache. On commit each moved object's parent property is
 * pointed at the new parent, and when a new name was supplied the object's cached names are
 * replaced by the supplied localized strings. Rollback changes nothing, so the cache is touched
 * only once the transaction commits.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheException;

import java.util.ArrayList;
import java.util.List;

public class CMDbStoreMoveCacheObjects implements CMDbStoreTransactionAction {

	CMDbStore store_;
	int[] objectsMoved_;
	int	parent_objid_;
	CMDbStoreLocalizedStringArray newName_;
	
	CMDbStoreMoveCacheObjects(CMDbStore store, int[] objectsMoved, int parent_objid, CMDbStoreLocalizedStringArray newName)
	{
		store_ = store;
	    objectsMoved_ = objectsMoved;
	    newName_ = newName;
	    parent_objid_ = parent_objid;
	}	
	
	/* (non-Javadoc)
	 * @see com.norbevia.cm.dbstore.CMDbStoreTransactionAction#commit()
	 */
	public void commit() {
		CMCache cache = store_.getCache();
		
		try {
			for (int i = 0; i < objectsMoved_.length; i++) {
				if (newName_ != null) {
					// Names and locale IDs are added in step, so the two lists pair up by
					// position; they are rebuilt identically for every moved object.
					List<String> namesForCache = new ArrayList<String>();
					List<Integer> localesForCache = new ArrayList<Integer>();
					int strCount = newName_.getSize();
					for (int strIdx = 0; strIdx != strCount; strIdx++) {
				        CMDbStoreLocalizedString str = (CMDbStoreLocalizedString)newName_.get(strIdx);
						namesForCache.add(str.getValue());
						localesForCache.add(new Integer(str.getLocaleIDForCache()));
					}
					cache.CMCacheSetAllNames(objectsMoved_[i], namesForCache, localesForCache);
				}
				// 5 is the parent id property in the cache
				cache.CMCacheUpdateIntProperty(objectsMoved_[i], 5,
						parent_objid_);
			}
		} catch (CMCacheException e) {
			// A cache failure stops the loop, leaving later objects unchanged, and is only logged,
			// so commit still returns normally.
			CMException cmex = new CMException(e, "cmErrCommitMoveOp");
			CMIndications.logException(cmex);
		}
	}
	/* (non-Javadoc)
	 * @see com.norbevia.cm.dbstore.CMDbStoreTransactionAction#rollback()
	 */
	public void rollback() {
		//nothing
	}

}
