/*
 * Presents a list of search paths as one result set: each call to next runs the stored query for
 * the following path and stops at the first path that yields an object.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.path.CMStoreXPath;

import java.util.List;
import java.util.ListIterator;

public class CMDbStoreSearchPathResults
	extends QueryResultsWrapperQueryResults {

	private List<String> searchPaths_;
	private CMDbStore store_;
	private CMProperty[] properties_;
	private OrderByField orderBy_[];
	private int action_;
	private int permissionFlags_;
	private List<String> appPerms_;
	
    ListIterator<String> searchPathsIter_;
	
    public CMDbStoreSearchPathResults(List<String> searchPaths, CMDbStore store, CMProperty[] properties, OrderByField[] orderBy, int action, int permissionFlags,String AccManPassportID,List<String> appPerms) {
        searchPaths_ = searchPaths;
        store_ = store;
        properties_ = properties;
        orderBy_ = orderBy;
        action_ = action;
        permissionFlags_ = permissionFlags;
        appPerms_=appPerms;
    }
    
	@Override
	public boolean next() throws CMException {
		if (searchPathsIter_ == null) {
			searchPathsIter_ = searchPaths_.listIterator();
		}

		while(searchPathsIter_.hasNext()) {
			String searchPath = searchPathsIter_.next();
			release();
			baseResults_ = store_.executeQuery(new CMStoreXPath(searchPath), properties_, orderBy_, action_, permissionFlags_, appPerms_ );
			if (baseResults_.next()) {
				return true;
			}
		}
		return false;
		
	}
    
	@Override
	public int getObjectID() {
		// An id of -1 is reported as 0.
		int id = super.getObjectID();
		return id == -1 ? 0 : id;
	}

    @Override
    public void reset() {
		searchPathsIter_ = null;
		release();
	}

    @Override
    public void release() {
	    super.release();
	    baseResults_ = null;
	}

	@Override
	public void rewind() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean supportsRewind() {
		return false;
	}

	@Override
	public CMAncestors getAncestors() {
		return null;

	}


	@Override
	public boolean supportsSkipObjects() {
		return false;
	}


}
