/*
 * A single shared connector turns search-index management and object or permission change calls
 * into REST method objects, and runs each one through executeSynchronously, inherited from
 * Connector. Change calls attach the caller's JSON payload as the request body first, while schema
 * and cmid-range queries hand their results to a response processor. getConnector creates the
 * instance on first use, terminate discards it, and runIndexSynchronization starts the background
 * thread that prepares the index.
 */
package com.norbevia.cm.connectors.rest.search;

import com.norbevia.cm.search.indexing.crawler.SearchResponseProcessor;
import com.norbevia.cm.server.CMException;
import com.ibm.json.java.JSONObject;

/**
 * The index connector for REST API with search bus.
 * Note: 
 * 
 *  1.	Index creation, index deletion, initial index and index updates are
 *		separate calls.
 *
 * 2. 	Requests are executed synchronously.
 */
public class IndexConnector extends Connector {
	
	private IndexSynchronizationThread indexSyncThread;
	/**
	 * Both getConnector overloads fill this only while it is null, so the first call decides
	 * whether a connection handler is used; terminate sets it back to null.
	 */
	private static IndexConnector instance = null;
		
	public static synchronized IndexConnector getConnector() throws CMException { 
		if (instance == null) {
			instance = new IndexConnector();
		}
		return instance;
	}
	
	/* Creates the connector with the given connection handler */
	protected static synchronized IndexConnector getConnector(BusConnectionHandler connectionHandler) {
		// If an instance already exists, the given handler is ignored and that instance is
		// returned.
		if (instance == null) {
			instance = new IndexConnector(connectionHandler);
		}
		return instance;
	}
	
	private IndexConnector() throws CMException {
	}
	
	private IndexConnector(BusConnectionHandler connectionHandler) {
		super(connectionHandler);
	}
	
	/**
	 * Start separate thread for
	 * 1. Create index if necessary
	 * 2. Delete existing index if necessary
	 * 3. Perform initial index
	 */
	public synchronized void runIndexSynchronization() throws CMException {
		// The field is never cleared, so each connector starts its sync thread at most once; a
		// connector built after terminate gets its own.
		if (indexSyncThread == null) {
			indexSyncThread = new IndexSynchronizationThread();
			indexSyncThread.start();
		}
	}
	
	public static synchronized void terminate() {
		if (instance != null) {
			instance.terminateConnector();
			// Clearing the instance after terminateConnector lets the next getConnector call build
			// a new connector.
			instance = null;
		}
	}
	
	/**
	 * Index management API calls
	 */
	
	public void createCMIndex(String unigueIndexId, String version) {
	    CreateCMIndexMethod method = new CreateCMIndexMethod
	    		(unigueIndexId, version); 
	    
	    executeSynchronously(method);
	}

	public void deleteCMIndex() {
	    DeleteCMIndexMethod method = new DeleteCMIndexMethod();
		executeSynchronously(method);
	}
	
	public void getIndexSchema(GetIndexSchemaResponseProcessor responseProcessor) {
		GetIndexSchemaMethod method = new GetIndexSchemaMethod();
		executeSynchronously(method, responseProcessor);
	}
	
	public void searchDocumentsByCmid(int startId, 
								      int endId,
								      SearchResponseProcessor responseProcessor) {
		// For startId 0 and endId 100, the query matches cmids 0 through 99, because the start is
		// included and the end is excluded.
		SearchByCmidMethod method = new SearchByCmidMethod(startId, endId);
		executeSynchronously(method, responseProcessor);
	}

	/**
	 * Object and permission update API calls.
	 */
	@Override
	public void sendBatchRequest(JSONObject jsonPayload) {
		BatchObjectsMethod method = new BatchObjectsMethod();
		method.setBody(jsonPayload);
		executeSynchronously(method);
	}

	public void cmObjectsAdded(JSONObject jsonPayload) {
		CreateObjectsMethod method = new CreateObjectsMethod();
		method.setBody(jsonPayload);
		executeSynchronously(method);
	}
	
	public void cmObjectsUpdated(JSONObject jsonPayload) {
		UpdateObjectsMethod method = new UpdateObjectsMethod();
		method.setBody(jsonPayload);
		executeSynchronously(method);
	}
	
	public void cmPermissionsUpdated(JSONObject jsonPayload) {
		UpdatePermissionsMethod method = new UpdatePermissionsMethod();
		method.setBody(jsonPayload);
		executeSynchronously(method);
	}
	
	public void cmObjectsDeleted(JSONObject jsonPayload) {
		DeleteObjectsMethod method = new DeleteObjectsMethod();
		method.setBody(jsonPayload);
		executeSynchronously(method);
		
		// The same payload is sent again to remove the objects' files, only after the first
		// request has returned.
		DeleteObjectsFilesMethod method2 = new DeleteObjectsFilesMethod();
		method2.setBody(jsonPayload);
		executeSynchronously(method2);
	}	
}
