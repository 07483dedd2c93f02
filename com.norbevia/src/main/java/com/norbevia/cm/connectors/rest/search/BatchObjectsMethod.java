/*
 * POSTs to the batch objects endpoint; for base url U the path becomes U/indices/cm/objects/batch.
 */
package com.norbevia.cm.connectors.rest.search;

import com.norbevia.cm.connectors.rest.BusRESTMethod;

public class BatchObjectsMethod extends BusRESTMethod {

    public String getName() {
        return "POST";
    }

    @Override
    public void addRequestHeaders(String url) {
        setPath(url + INDICES_ENDPOINT + CM_INDEX_ENDPOINT + OBJECTS_ENDPOINT + BATCH_ENDPOINT);
    }
}
