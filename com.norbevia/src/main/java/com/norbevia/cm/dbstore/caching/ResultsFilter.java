package com.norbevia.cm.dbstore.caching;

import com.norbevia.cm.dbstore.CMDbStoreObjects;
import com.norbevia.cm.server.CMException;

/**
 * a filter that allows only objects that get 'accepted' to the 
 * returned result set.
 *
 */
abstract class ResultsFilter extends CMDbStoreObjectsProxy {
	
	public ResultsFilter(CMDbStoreObjects source) {
		super(source);
	}

	/**
	 * @see com.norbevia.cm.dbstore.CMDbStoreObjects#next()
	 */
	@Override
	public boolean next() throws CMException {
		boolean hasNext;
		// Rejected rows are skipped until one is accepted or the source runs out.
		do {
			hasNext = source.next();
		} while (hasNext && !accepted());
		return hasNext;
	}

	/**
	 * Override this method to perform filtering logic
	 * @return true if the current object is considered a valid object for the
	 * result set
	 * @throws CMException
	 */
	protected abstract boolean accepted() throws CMException;
}
