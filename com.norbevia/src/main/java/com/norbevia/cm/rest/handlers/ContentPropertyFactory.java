/*
 * Names a property and the property array to query, and builds a ContentProperty from query
 * results.
 */
package com.norbevia.cm.rest.handlers;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStoreQueryResults;

public interface ContentPropertyFactory {

	String getPropertyName();
	CMProperty[] getPropertyArray();
	ContentProperty create(CMStoreQueryResults results) throws CMException;
}
