/*
 * Base class for search-service connectors. The default constructor derives a base url from the
 * configured internal dispatcher url and builds a BusConnectionHandler sized by the advanced
 * settings; subclasses may instead inject their own handler. Requests go through
 * executeSynchronously, which falls back to a body-ignoring response processor. After
 * terminateConnector drops the handler, requests are silently skipped and isComplete reports true.
 */
package com.norbevia.cm.connectors.rest.search;

import com.norbevia.cm.connectors.AsyncResponseProcessor;
import com.norbevia.cm.connectors.BusMethod;
import com.norbevia.cm.connectors.rest.AsyncRESTResponseProcessor;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;
import com.ibm.json.java.JSONObject;

import java.net.MalformedURLException;
import java.net.URL;

public abstract class Connector {

    private static final String BI_V1_ENDPOINT = "/bi/v1";
    private BusConnectionHandler connectionHandler;

    protected Connector() throws CMException {
        IConfiguration config = ConfigurationFactory.getConfig();
        // get internal dispatcher url from the configuration.
        // it returns something like http://<host>:<port>/bi/v1/dispatcher
        String dispatcherUrl = config.getNorbeviaProp("internalDispatcher");
        // build a url for the search service using internal dispatcher url.
        // it returns something like http://<host>:<port>/bi/v1
        String url = buildConnectionURL(dispatcherUrl, BI_V1_ENDPOINT);
        this.connectionHandler = new BusConnectionHandler(url, AdvancedSettings.INDEX_ASYNCSERVICEBLOCKINGQUEUECAPACITY,
                AdvancedSettings.INDEX_ASYNCSERVICEMINTHREADS, AdvancedSettings.INDEX_ASYNCSERVICEMAXTHREADS);
    }

    /**
     * Protected constructor for use by subclasses that want to use a custom connection handler.
     * 
     * @param connectionHandler
     */
    protected Connector(BusConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    public abstract void sendBatchRequest(JSONObject batchRequest);

    /**
     * Constructs the url for the search rest endpoint
     * @param dispatcherUrl
     *            - dispatcher url
     * @param suffix
     * @return url - It returns something like protocol://<host>:<port><suffix>
     */
    private String buildConnectionURL(String dispatcherUrl, String suffix) {
        StringBuilder retUrl = new StringBuilder();
        try {
            URL dispatcher = new URL(dispatcherUrl);
            String protocol = dispatcher.getProtocol();
            String host = dispatcher.getHost();
            int port = dispatcher.getPort();
            
            retUrl.append(protocol);
            retUrl.append("://");
            retUrl.append(host);
            if (port != -1) {
                retUrl.append(":");
                retUrl.append(port);
            }
            retUrl.append(suffix);
        } catch (MalformedURLException e) {
            CMIndications.logException(e);
        }

        return retUrl.toString();
    }

    public synchronized boolean isComplete() {
        // A null handler means terminated and counts as complete; otherwise the result follows the
        // handler's per-thread count, so it covers only requests made on the calling thread.
        return (connectionHandler != null ? !connectionHandler.isProcessing() : true);
    }

    public synchronized void clear() {
        if (connectionHandler != null) {
            connectionHandler.clear();
        }
    }

    protected synchronized void terminateConnector() {
        if (connectionHandler != null) {
            connectionHandler.terminate();
            // Nulling the field makes later calls through this connector no-ops.
            connectionHandler = null;
        }
    }

    protected synchronized void executeSynchronously(BusMethod method) {
        executeSynchronously(method, new AsyncRESTResponseProcessor());
    }


    protected synchronized void executeSynchronously(BusMethod method, AsyncResponseProcessor responseProcessor) {
        if (this.connectionHandler != null) {
            this.connectionHandler.executeSynchronously(method, responseProcessor);
        }
    }

}
