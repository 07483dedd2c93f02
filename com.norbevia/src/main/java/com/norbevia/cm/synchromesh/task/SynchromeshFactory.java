package com.norbevia.cm.synchromesh.task;

import com.norbevia.cm.connectors.rest.synchromesh.SynchromeshConnector;
import com.norbevia.cm.search.indexing.TraceLogger;
import com.norbevia.cm.search.indexing.indexers.BatchIndexer;
import com.norbevia.cm.server.CMException;

/**
 * The factory to create the components required by the synchromesh task.
 *
 */
public class SynchromeshFactory {
    /**
     * Creates the batch indexer for the synchromesh connector.
     * Can be extended for testing.
     */
    public BatchIndexer createBatchIndexer(TraceLogger logger) throws CMException {
        // Each call builds a new indexer bound to the connector returned here; subclasses override
        // this to supply a different indexer.
        return new BatchIndexer(SynchromeshConnector.getConnector(), new SynchromeshSubscriptionChecker(), logger);
    }
}
