/*
 * Sends GET to the indices collection with a trailing slash, U/indices/ for base url U;
 * GetIndexSchemaResponseProcessor parses the response.
 */
package com.norbevia.cm.connectors.rest.search;

import com.norbevia.cm.connectors.rest.BusRESTMethod;

public class GetIndexSchemaMethod extends BusRESTMethod {

    public String getName() {
        return "GET";
    }

    @Override
    public void addRequestHeaders(String url) {
        StringBuilder cmIndexEndPoint = new StringBuilder(url).append(INDICES_ENDPOINT).append("/");
        setPath(cmIndexEndPoint.toString());

    }
}
