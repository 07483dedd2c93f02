/*
 * Sends DELETE to the objects collection of the cm index, U/indices/cm/objects for base url U; any
 * body comes from the caller through setBody.
 */
package com.norbevia.cm.connectors.rest.search;

import com.norbevia.cm.connectors.rest.BusRESTMethod;

public class DeleteObjectsMethod extends BusRESTMethod {

    public String getName() {
        return "DELETE";
    }

    @Override
    public void addRequestHeaders(String url) {
        StringBuilder objectsEndPoint = new StringBuilder(url).append(INDICES_ENDPOINT).append(CM_INDEX_ENDPOINT).append(OBJECTS_ENDPOINT);
        setPath(objectsEndPoint.toString());

    }

}
