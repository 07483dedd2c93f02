/*
 * Defines a POST batch request whose path is the given gateway base with a fixed batch suffix
 * appended, set when request headers are added.
 */
package com.norbevia.cm.connectors.rest.synchromesh;

import com.norbevia.cm.connectors.rest.BusRESTMethod;

/**
 * The Rest method for the Synchromesh Batch API
 */
public class SynchromeshBatchMethod extends BusRESTMethod {

    private static final String SYNCHROMESH_ENDPOINT = "/sync/resources/batch";

    public String getName() {
        return "POST";
    }

    @Override
    public void addRequestHeaders(String notificationGateway) {
        setPath(notificationGateway + SYNCHROMESH_ENDPOINT);
    }
}
