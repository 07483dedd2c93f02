/*
 * Connection handler for the search service that runs bus methods on the calling thread and tracks
 * them in a per-thread ResponseManager. Each processor created here is registered with the calling
 * thread's manager. executeSynchronously reports completion in a finally block, so isProcessing
 * and clear see only the calling thread's outstanding count.
 */
package com.norbevia.cm.connectors.rest.search;

import com.norbevia.accman.jcam.crypto.CAMFactory;
import com.norbevia.cm.connectors.AsyncBusConnectionHandler;
import com.norbevia.cm.connectors.AsyncBusMethodProcessor;
import com.norbevia.cm.connectors.AsyncResponseProcessor;
import com.norbevia.cm.connectors.BusMethod;
import com.norbevia.cm.server.CMException;

public class BusConnectionHandler extends AsyncBusConnectionHandler {
    
    /**
     * One manager per thread, so counts from different threads never mix.
     */
    private static ThreadLocal<ResponseManager> responseManager = new ThreadLocal<ResponseManager>() {
        @Override
        protected synchronized ResponseManager initialValue() {
            return new ResponseManager();
        }
    };
    
    public BusConnectionHandler(String searchUrl) throws CMException {
        super(searchUrl);
    }
    
    protected BusConnectionHandler(String searchUrl, int queueCapacity, int minThreads, int maxThreads) throws CMException {
        super(searchUrl, queueCapacity, minThreads, maxThreads);
    }
    
    private ResponseManager getResponseManager() {
        return responseManager.get();
    }
    
    public boolean isProcessing() {
        if (getResponseManager().getOustandingRequests() != 0) {
            return true;
        }
        return false;
    }
    
    @Override
    protected AsyncBusMethodProcessor getBusMethodProcessor(BusMethod method, AsyncResponseProcessor responseProcessor) {
        BusMethodProcessor processor = new BusMethodProcessor(busPool, method, responseProcessor);
        getResponseManager().registerProcessor(processor);
        return processor;
    }
    
    /**
     * Order matters: the path is set from the base url and the processor is registered, then
     * headers are prepared and the trust token is added before execute. A CMException from any of
     * these steps is stored on the processor and logged, not thrown.
     */
    public void executeSynchronously(BusMethod method, AsyncResponseProcessor responseProcessor) {
     
        method.addRequestHeaders(url.toString());
       
        AsyncBusMethodProcessor methodProcessor = getBusMethodProcessor(method, responseProcessor);
        try {
            method.prepareRequest();
            method.makeRequestTrusted(getCAMFactory());
            methodProcessor.execute();
        } catch (CMException e) {
           methodProcessor.setException(e);
           logError(e);
        } finally {
           // execute() bypasses run(), so the completion registered above is reported here.
           getResponseManager().methodProcessorCompleted();
        }
    }
    
    /**
     * Resets only the calling thread's manager.
     */
    public void clear() {
        getResponseManager().reset();
    }
    
    protected CAMFactory getCAMFactory() {
        return this.busPool.getCAMFactory();
    }

}
