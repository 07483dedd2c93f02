/*
 * Sends DELETE for the cm index itself; for base url U the path is U/indices/cm, and no body is
 * set here.
 */
package com.norbevia.cm.connectors.rest.search;

import com.norbevia.cm.connectors.rest.BusRESTMethod;

public class DeleteCMIndexMethod extends BusRESTMethod {

	public String getName() {
		return "DELETE";
	}

	@Override
	public void addRequestHeaders(String url) {
		StringBuilder cmIndexEndPoint = new StringBuilder(url).append(INDICES_ENDPOINT).append(CM_INDEX_ENDPOINT);
		setPath(cmIndexEndPoint.toString());

	}
}
