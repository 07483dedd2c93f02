/*
 * Queries the search index through IndexConnector for documents in a CMID range and wraps the
 * reply in SearchResults.
 */
package com.norbevia.cm.search.indexing.crawler;

import com.norbevia.cm.connectors.rest.search.IndexConnector;
import com.norbevia.cm.server.CMException;

public class SearchReader {
    public SearchResults queryByCmid(int startId, int endId) throws CMException {
        final SearchResults searchResults = new SearchResults();
        final SearchResponseProcessor processor = searchDocumentsByCmid(startId, endId);
        // An unsuccessful response returns a SearchResults with nothing saved instead of throwing.
        if (processor.hasSuccessfulResponse()) {
            searchResults.saveSearchResponse(processor.getJsonResponse());
        }
        return searchResults;
    }

    private SearchResponseProcessor searchDocumentsByCmid(int startId, int endId) throws CMException {
        final IndexConnector connector = IndexConnector.getConnector();
        SearchResponseProcessor responseProcessor = new SearchResponseProcessor();
        connector.searchDocumentsByCmid(startId, endId, responseProcessor);
        return responseProcessor;
    }
}
