/*
 * Builds a PUT request that sends a batch of permission changes to the cm index of the search
 * service.
 */
package com.norbevia.cm.connectors.rest.search;

import com.norbevia.cm.connectors.rest.BusRESTMethod;

public class UpdatePermissionsMethod extends BusRESTMethod {

	protected static final String PERMISSIONS_ENDPOINT = "/permissions";
	
	public UpdatePermissionsMethod() {
		super();
	}

	public String getName() {
		return "PUT";
	}

	/**
	 * Example body:
	 * 
	 * 		body = {"batch": [
     *					{"op": "set", "id": "3", security: {view: ["XIEveryoneX"]}},
      *			]
      *	}
	 */
	@Override
	public void addRequestHeaders(String url) {
		// For a base url, the path becomes base/indices/cm/permissions; the caller sets the JSON
		// body separately.
		String objectsEndPoint = new StringBuilder(url).
				append("/indices").append("/cm").append(PERMISSIONS_ENDPOINT).toString();
		
		setPath(objectsEndPoint);
	}	
}
