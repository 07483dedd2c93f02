/*
 * Exposes the generic import request under the v1 content-manager service, changing only its XML
 * prefix and namespace.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.store.CMStore;

public class importRequest extends com.norbevia.cm.request.importRequest 
{
	public importRequest(CMStore store) 
	{
		super(store);
	}

	/**
	 * 
	 * @see com.norbevia.cm.request.importRequest#getCMPrefixString()
	 */
	protected String getCMPrefixString()
	{
		// Returns the same prefix as the other v1 handlers.
		return "cm1";
	}

	/**
	 * 
	 * @see com.norbevia.cm.request.importRequest#getCMS_V1Namespace()
	 */
	protected String getCMS_V1Namespace()
	{
		return "http://developer.norbevia.com/schemas/contentManagerService/1";
	}

}
