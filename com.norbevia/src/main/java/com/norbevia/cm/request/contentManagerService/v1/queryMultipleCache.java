/*
 * Behaves like queryMultiple: it reads the search path from the optional search child and names
 * the result element queryResult.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

public class queryMultipleCache extends query {

	public queryMultipleCache( CMStore store ) {
		super( store );
	}
	
	protected XMLElement getSearchPath( XMLElement requestElement ){
		return requestElement.getOptionalChildWithName("search");
	}
	
	protected String getQueryResultString() {
		return "queryResult";
	}
}
