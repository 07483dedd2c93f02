/*
 * Runs a bus method through the inherited processor and reports completion to a ResponseManager
 * whenever one has been set.
 */
package com.norbevia.cm.connectors.rest.search;

import com.norbevia.cm.connectors.AsyncBusMethodProcessor;
import com.norbevia.cm.connectors.AsyncResponseProcessor;
import com.norbevia.cm.connectors.BusConnectionPool;
import com.norbevia.cm.connectors.BusMethod;

public class BusMethodProcessor extends AsyncBusMethodProcessor {

    private ResponseManager responseManager;
    
    public BusMethodProcessor(BusConnectionPool connectionPool, BusMethod method, AsyncResponseProcessor responseProcessor) {
        super(connectionPool, method, responseProcessor);
        
    }
    
    @Override
    public void run() {
       
        // Any Throwable from the run is swallowed, so completion is still reported and the
        // exception does not propagate out of run; with no manager set, nothing is reported.
        try {
            super.run();
        } catch (Throwable t) {
        } finally {
            if (responseManager != null) {
                responseManager.methodProcessorCompleted();
            }
        }
    }
    
    public void setResponseManager(ResponseManager responseManager) {
        this.responseManager = responseManager;
    }
    
}
