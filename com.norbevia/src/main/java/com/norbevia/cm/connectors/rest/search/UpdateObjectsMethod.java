package com.norbevia.cm.connectors.rest.search;

import com.norbevia.cm.connectors.rest.BusRESTMethod;

/**
 * Sends a PUT with a batch of property updates to the cm index objects endpoint.
 */
public class UpdateObjectsMethod extends BusRESTMethod {

	public UpdateObjectsMethod() {
		super();
	}

	public String getName() {
		return "PUT";
	}

	/**
	 * Example body:
	 * 
	 * 	body = {
	 * 		"batch": [
	 * 			{"op": "set", "id": "1", "props": {"topic": "galaxy"}},
	 * 			{"op": "set", "id": "3", "props": {"topic": "universe"}},
	 * 		]
	 * }
	 */
	@Override
	public void addRequestHeaders(String url) {
		// For base url U the path is U/indices/cm/objects.
		String objectsEndPoint = new StringBuilder(url).
			append("/indices").append("/cm").append("/objects")
			.toString();
		
		setPath(objectsEndPoint);
	}	
}
