/*
 * Provides one shared query result that never has more items. Its objects cursor reports size
 * zero, returns false from next and null for every property.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repositoryPluginAPI.IQueryResult;
import com.norbevia.cm.repositoryPluginAPI.IQueryResultObjects;

public class EmptyQueryResult implements IQueryResult {
	private static final IQueryResultObjects EMPTY_QUERY_OBJECTS = new EmptyQueryObjects();
	public static final IQueryResult INSTANCE = new EmptyQueryResult();
	
	private EmptyQueryResult() {
		// disable public constructor for singleton
		super();
	}
	
	@Override
	public IQueryResultObjects getObjects() {
		return EMPTY_QUERY_OBJECTS;
	}

	@Override
	public boolean hasMoreItems() {
		return false;
	}

	@Override
	public void close() {
		// nothing to do
	}
	
	/**
	 * Holds no state, so reset and repeated next calls need no bookkeeping and the single instance
	 * can be shared by all callers.
	 */
	private static class EmptyQueryObjects implements IQueryResultObjects {

		@Override
		public boolean next() {
			return false;
		}

		@Override
		public Object getPropertyValue(String propertyName) {
			return null;
		}

		@Override
		public void reset() {
			// nothing to do
		}

		@Override
		public int size() {
			return 0;
		}
	}

}
