/*
 * Hands out a new, empty DefaultQueryParameters on each call to get. The constructor is
 * package-private.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repositoryPluginAPI.IQueryParameters;

public class IQueryParametersFactory {
	
	IQueryParametersFactory() {
		super();
	}
	
	public static IQueryParameters get() {
		return new DefaultQueryParameters();
	}

}
