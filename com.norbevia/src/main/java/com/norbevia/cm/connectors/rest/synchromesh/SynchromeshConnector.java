/*
 * Provides one shared connector that sends JSON batch payloads synchronously through the batch
 * method and can start a named background task. getConnector creates the instance lazily under the
 * class lock, and terminate shuts it down and clears it, so a later getConnector call builds a
 * fresh one.
 */
package com.norbevia.cm.connectors.rest.synchromesh;

import com.norbevia.cm.backgroundTask.BackgroundTasksManager;
import com.norbevia.cm.backgroundTask.IBackgroundTasksManager;
import com.norbevia.cm.connectors.BusMethod;
import com.norbevia.cm.connectors.rest.search.Connector;
import com.norbevia.cm.search.indexing.TraceLogger;
import com.norbevia.cm.server.CMException;
import com.ibm.json.java.JSONObject;

/**
 * Singleton synchromesh connector
 */
public class SynchromeshConnector extends Connector {

    private static final TraceLogger LOG = new TraceLogger("Trace.CM.SYNCHROMESH");
    private static final String SYNCHROMESH_TASK = "synchromeshTask";
    private static SynchromeshConnector instance = null;

    private SynchromeshConnector() throws CMException {
    }

    public static synchronized SynchromeshConnector getConnector() throws CMException {
        if (instance == null) {
            instance = new SynchromeshConnector();
        }
        return instance;
    }

    public void startSynchromeshTask() throws CMException {
        IBackgroundTasksManager taskMgr = BackgroundTasksManager.getManager();
        // The running check keeps a repeat call from starting a second copy of the task and from
        // logging the startup audit again.
        if (!taskMgr.isTaskRunning(SYNCHROMESH_TASK)) {
            taskMgr.startTask(SYNCHROMESH_TASK, false);
            LOG.logStartupAudit("cmSynchromeshTaskStarted");
        }
    }

    public static synchronized void terminate() {
        if (instance != null) {
            instance.terminateConnector();
            // Clearing the field after shutdown makes getConnector build a new instance instead of
            // returning the terminated one.
            instance = null;
        }
    }

    @Override
    public void sendBatchRequest(JSONObject jsonPayload) {
        BusMethod method = new SynchromeshBatchMethod();
        method.setBody(jsonPayload);
        logRequest(jsonPayload);
        executeSynchronously(method);
    }

    private void logRequest(JSONObject payload) {
        // The guard skips building the payload string when debug tracing is off.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Sending batch request: " + payload);
        }
    }
}
