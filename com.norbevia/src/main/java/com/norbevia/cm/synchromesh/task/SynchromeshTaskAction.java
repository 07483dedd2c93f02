/*
 * Adapts a background task to the synchromesh batch indexer. Initialize builds the indexer from
 * the factory, and each execute call casts the queued items and hands them, with the context's
 * store, to that indexer in one batch. Initialize must run before either execute method, since the
 * indexer field is only set there.
 */
package com.norbevia.cm.synchromesh.task;

import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskAction;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskExectutionContext;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueItem;
import com.norbevia.cm.search.indexing.TraceLogger;
import com.norbevia.cm.search.indexing.indexers.BatchIndexer;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Element;

public class SynchromeshTaskAction implements IBackgroundTaskAction {
	
	private static final TraceLogger logger = new TraceLogger("Trace.CM.SYNCHROMESH");
	private BatchIndexer batchIndexer;
	private SynchromeshFactory factory;

	public SynchromeshTaskAction(){
		this(new SynchromeshFactory());
	}
	
	/**
	 * Lets a subclass or test pass a factory that supplies a different batch indexer.
	 */
	protected SynchromeshTaskAction(SynchromeshFactory factory){
		this.factory=factory;
	}

	@Override
	public void initialize(IBackgroundTaskExectutionContext context, Element runOptionsElement)
			throws Exception {		
		batchIndexer = factory.createBatchIndexer(logger);
	}

	@Override
	public void setupExecute(IBackgroundTaskExectutionContext context) throws Exception {
		// Not used for synchromesh task action.
	}

	@Override
	public void execute(IBackgroundTaskExectutionContext context,List<?> items) throws Exception {
		// An empty list sends nothing, so the indexer is never called with an empty batch.
		if (!items.isEmpty()) {
			List<ICMQueueItem> batchItems = createBatchItems(items);
			sendBatch(batchItems, context.getStore());
		}	
	}

	private List<ICMQueueItem> createBatchItems(List<?> items) {
		List<ICMQueueItem> batchItems = new ArrayList<ICMQueueItem>();
		for(Object o : items){
			// Any item that is not an ICMQueueItem throws a ClassCastException here, before
			// anything in the batch is sent.
			ICMQueueItem item = (ICMQueueItem) o;
			batchItems.add(item);
		}
		return batchItems;
	}

	private void sendBatch(List<ICMQueueItem> batchItems, CMStore store) throws CMException{
		batchIndexer.sendBatchItems(batchItems, store);
	}

	@Override
	public void execute(String storeID, IBackgroundTaskExectutionContext context, Object item) throws Exception {
		// The store ID is not used; the single item is sent as a one-element batch with the
		// context's store.
		execute(context, Arrays.asList(item));
	}

	@Override
	public void tearDown() {

	}
	
	BatchIndexer getBatchIndexer(){
		return batchIndexer;	
	}

}
