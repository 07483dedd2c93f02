/*
 * Runs a query through the query base handler, taking the search path from the optional search
 * child and naming the result queryResult.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;

public class queryMultiple extends query {

	public queryMultiple( CMStore store ) {
		super( store );
	}

	protected XMLElement getSearchPath( XMLElement requestElement ){
		return requestElement.getOptionalChildWithName("search");
	}
	
	protected String getQueryResultString() {
		return "queryResult";
	}
}
