/*
 * Sends DELETE to a files endpoint placed directly under the base url, U/files, outside the
 * indices paths the other methods use.
 */
package com.norbevia.cm.connectors.rest.search;

import com.norbevia.cm.connectors.rest.BusRESTMethod;

public class DeleteObjectsFilesMethod extends BusRESTMethod {
	protected static final String FILES_ENDPOINT = "/files";

	public String getName() {
		return "DELETE";
	}

	@Override
	public void addRequestHeaders(String url) {
		StringBuilder objectsEndPoint = new StringBuilder(url).append(FILES_ENDPOINT);
		setPath(objectsEndPoint.toString());

	}

}
