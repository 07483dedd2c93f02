/*
 * Supplies the shared delete request with the version 1 contentManagerService namespace, the cm1
 * prefix and int as its result type string.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.store.CMStore;

public class delete extends com.norbevia.cm.request.delete
{
	public delete( CMStore store_ )
	{
        	super( store_ );
	}

	protected String getCMS_V1Namespace(){return "http://developer.norbevia.com/schemas/contentManagerService/1";}
	protected String getCMPrefixString() { return "cm1"; }
	protected String getResultTypeString() { return "int"; }


}
