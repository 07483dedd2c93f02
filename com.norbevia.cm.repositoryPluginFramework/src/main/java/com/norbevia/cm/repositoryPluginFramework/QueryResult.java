/*
 * Pairs a result-objects cursor with a flag saying whether more items exist beyond it, and both
 * are fixed at construction. Calling close releases nothing.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repositoryPluginAPI.IQueryResult;
import com.norbevia.cm.repositoryPluginAPI.IQueryResultObjects;

public class QueryResult implements IQueryResult {
	
	private IQueryResultObjects objects;
	private boolean hasMoreItems;
	
	public QueryResult(IQueryResultObjects resultObjects,boolean hasMoreItems) {
		this.objects = resultObjects;
		this.hasMoreItems = hasMoreItems;
	}

	@Override
	public IQueryResultObjects getObjects() {
		return this.objects;
	}

	@Override
	public boolean hasMoreItems() {
		return this.hasMoreItems;
	}

	@Override
	public void close() {
		// nothing to do
	}

}
