package com.norbevia.cm.connectors.rest.search;

import com.norbevia.cm.backgroundTask.BackgroundTasksManager;
import com.norbevia.cm.backgroundTask.IBackgroundTasksManager;
import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStoreSysProperties;
import com.norbevia.cm.dbstore.ICMDbStore;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.notification.NotificationManager;
import com.norbevia.cm.notification.NotificationObserver;
import com.norbevia.cm.notification.Subscription;
import com.norbevia.cm.notification.SubscriptionManager;
import com.norbevia.cm.search.indexing.TraceLogger;
import com.norbevia.cm.search.indexing.indexers.AddIndexer;
import com.norbevia.cm.search.indexing.initialSync.IndexTree;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMUUID;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.commons.lang.StringUtils;

/**
 * 
 * 1. Check to see if index 'needs' to be rebuilt
 * 2. If cm index needs to be recreated, then recreate it 
 * 		and index all objects, starting cm indexing immediately
 * 3. Start all background tasks.<br><br>
 * 
 */
public class IndexSynchronizationThread extends Thread
{      
	/**
	 * The REST api connector to the search bus
	 */
	private IndexConnector connector;
	
	private AddIndexer indexer = new AddIndexer();
	
	/**
	 * The background task names
	 */
	public static final String INDEX_BACKGROUND_TASK = "indexTask";
	public static final String CRAWLER_TASK = "crawlerTask";

	/**
	 * CMIndexUID (UUID) is used to uniquely identify CM instances indexing objects in a single search service.
	 * It is created in the first startup of CM, and stored in the CM db.
	 */
	private static final String CM_INDEX_UID = "CMIndexUID";
	
	/**
	 * Logging helper
	 */
	private static final TraceLogger logger = new TraceLogger();
	
	/**
	 * Create server thread
	 */
	public IndexSynchronizationThread() throws CMException
	{
		// The thread name appears in thread dumps and traces.
		super("CM.IndexSynchronization");
		debug("CM.IndexSynchronization thread created.");
	}
	
	public void run() {
		debug("CM.IndexSynchronization.run: ENTERED.");
	
		try {
			// Must run before synchronizeIndex, which reads the store from the thread's execution
			// context.
			setThreadExecutionContext();
			synchronizeIndex();
			debug("CM.IndexSynchronization.run: SUCCESS.");
		} catch (Throwable th) {
			String stackTrace = CMIndications.getStacktraceText_Complete(th);
			CMIndications.Audit_Message(
				"CM.IndexSynchronization.run: FAILED." +
				stackTrace
			);
		}
		
		debug("CM.IndexSynchronization.run: EXITED.");		
	}
		
	/**
	 * 1. Check to see if index 'needs' to be rebuilt<br>
	 * 2. If cm index needs to be recreated, then<br>
	 * 		- Delete the existing cmindex if required<br>
	 * 		- Create the cmindex (with a new id if none exists) and index all objects<br>
	 * 3. Start all background tasks.
	 * @throws InterruptedException 
	 */
	private void synchronizeIndex() throws CMException, InterruptedException
	{
		long startTime = System.currentTimeMillis();
		try
		{
			CMDbConnection con;

			connector = IndexConnector.getConnector();
			
			// get connection for database
			CMStore store = CMExecutionContext.get().getStore();
			
			con = (CMDbConnection)((ICMDbStore)store).getICMDbConnection();
						
			String cmIndexID;
			// Schema version this code expects; it must match the "1.20" literals used in
			// shouldReIndex and getIndexUID.
			String cmIndexVersion = "1.20";
			
			GetIndexSchemaResponseProcessor responseProcessor = new GetIndexSchemaResponseProcessor();
			
			// Retries with no delay or limit until the search service returns the schema, so
			// startup indexing waits for the service to be reachable. An answer without a readable
			// schema will not change, so it ends the synchronization.
			while (!responseProcessor.success()) {
				connector.getIndexSchema(responseProcessor);
				if (responseProcessor.invalid()) {
					((ICMDbStore)store).releaseICMDbConnection();
					throw new CMException("cmFailToSyncSearchIndex");
				}
			}
			
			cmIndexID = getIndexUID(con);	
			// An empty or missing stored id means this CM has never completed an initial index.
			boolean isNewCM = StringUtils.isEmpty(cmIndexID);
			
			if (shouldReIndex(cmIndexID, responseProcessor, con)) {
				logger.logStartupAudit("cmIndexRecreation");
				
				// prevent unnecessary traffic of index notifications
				enableIndexNotificationObserver(false);
				try {
				
				if (responseProcessor.shouldDeleteIndex()) {
					// delete index
					connector.deleteCMIndex();
					logger.logStartupAudit("cmIndexDeleted");
				}
				
				// create index
				if (isNewCM) {
					// A new id is made only for a new CM; an existing id is reused so the search
					// service still links it to this CM.
					cmIndexID = new CMUUID().toStoreID();
				}
				
				connector.createCMIndex(cmIndexID, cmIndexVersion);
				logger.logStartupAudit("cmIndexCreated");
				
				// index objects
				indexObjects();
				} finally {
					enableIndexNotificationObserver(true);
				}
				
				// The id is stored only after indexing finishes, so an interrupted first run is
				// treated as new again on the next start.
				if (isNewCM) {
					// store the id after successful indexing
					updateIndexUID(con, cmIndexID);
				}
			} else {
				logger.logStartupAudit("cmIndexPerserved");
			}

			// release connection
			((ICMDbStore)store).releaseICMDbConnection();
		}
		finally {
			// Background tasks start even if synchronization throws, so indexing and crawling
			// still run after a failed rebuild.
			startBackgroundTasks();
			
			long duration = System.currentTimeMillis()-startTime;

			debug("CM.IndexSynchronization EXITED. Duration=" + duration + " (ms)");
		}	
	}
	
	private String getIndexUID(CMDbConnection con) {
		String uid = null;
		
		try {
			uid = CMDbStoreSysProperties.getSysProp(con, CM_INDEX_UID);

			// Traces the stored id next to the schema version this code expects.
			debug("CM.IndexSynchronization: CM uid, version = " + uid + ", " + "1.20");

		} catch(CMException e) {
			
			CMIndications.logException(e);
		}
		
		return uid;
	}
	
	/**
	 * Store the given index UID in the CM db
	 * @param con
	 * @param newUID
	 */
    private void updateIndexUID(CMDbConnection con, String newUID) {
    	
		try {
			con.beginTransaction();
			
			// Delete then add inside one transaction replaces any earlier value without leaving
			// duplicates.
			CMDbStoreSysProperties.deleteSysProp(con, CM_INDEX_UID);
			CMDbStoreSysProperties.addSysProp(con, CM_INDEX_UID, newUID);
			
			con.commitTransaction();
		}
		catch ( SQLException sqlEx ) {
			sqlEx.printStackTrace();
		}
		catch (CMException cmEx){
			CMIndications.logException(cmEx);
		}
		finally {				
			// Still in a transaction here means the commit was not reached, so the partial change
			// is rolled back.
			if (con.inTransaction()) {
				try { 
					con.rollbackTransaction(); 
				} catch (Exception inner) {
				}
			}
		}
    }
	
	/**
	 * Check if new cm Index needs to be created
	 * @param responseProcessor 
	 * @return true if cmIndexid is missing, OR index id or schema version does not match the search index.
	 */
	private boolean shouldReIndex(String indexIDInCM, GetIndexSchemaResponseProcessor respProcessor, 
								  CMDbConnection con) {
		
		// The table sizes are used only for the audit message and do not affect the decision.
		int indexQueueSize = getDbTableSize(con, "CMINDEXQUEUE"); 
		int objectsTableSize = getDbTableSize(con, "CMOBJECTS"); 
		
		String indexIDInSearch = respProcessor.getIndexUID();
		String schemaVersionInSearch = respProcessor.getSchemaVersion();
			
		if (!StringUtils.isEmpty(indexIDInSearch) &&
			!StringUtils.isEmpty(schemaVersionInSearch)) {
			
			logger.logStartupAudit("cmIndexInfo", new CMException.Parm[] {
					new CMException.Parm("indexIDInCM", indexIDInCM),
					new CMException.Parm("indexIDInSearch", indexIDInSearch),
					new CMException.Parm("schemaVersionInCM", "1.20"),
					new CMException.Parm("schemaVersionInSearch", schemaVersionInSearch),
				});
			
		} else {
			logger.logStartupAudit("cmReIndexInfo", new CMException.Parm[] {
					new CMException.Parm("indexIDInCM", indexIDInCM),
					new CMException.Parm("schemaVersionInCM", "1.20"),
				});
		}
			
		logger.logStartupAudit("cmIndexNotificationInfo", new CMException.Parm[] {
			new CMException.Parm("indexQueueName", "CMINDEXQUEUE"), 
			new CMException.Parm("indexQueueSize", Integer.valueOf(indexQueueSize)),
			new CMException.Parm("objectsTableName", "CMOBJECTS"),
			new CMException.Parm("objectsTableSize", Integer.valueOf(objectsTableSize)),
		});
		
		// No stored id means this CM has no index yet.
		if (indexIDInCM == null)
		{
			return true;
		}
		
		// The index is kept only when both the index id and the schema version match the search
		// service; a null value from search fails the match.
		if (indexIDInCM.equals(respProcessor.getIndexUID()) &&
			"1.20".equals(respProcessor.getSchemaVersion())) {
			// no need to reindex
			return false;
		}

		// indexIDInSearch == null || schemaVersionInSearch == null || schemaMismatch
		return true;
	}
	
	private int getDbTableSize(CMDbConnection con, String tableName) {
		// Returns -1 if the query fails or produces no row.
		int count = -1;
		
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = con.createStatement();
			rs = stmt.executeQuery("select count(*) from " + tableName);
			
			if (rs.next()) {
				count = rs.getInt(1);
			}
		}
		catch (SQLException e) {
			debug(e.toString());
		}
		finally {				
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					debug(e.toString());
				}
			}
		}			
		
		return count;
	}
	
	private boolean doDebug() {
		// Checks the trace level before the debug text is built and written.
		return CMIndications.logEnabled("Trace.CM.INDEX", 10000);
	}
	
	private void debug(String text) {
		if (doDebug()) 
			CMIndications.CMTraceText("Trace.CM.INDEX", 10000, text);
	}
	
	private void enableIndexNotificationObserver(boolean enable) {
		SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();
		Subscription subscription = subscriptionManager.getSubscription("searchIndexing");
		String notificationImplementation = subscription.getNotificationImplementation();
		NotificationManager notificationManager = NotificationManager.getInstance();
		NotificationObserver indexingObserver = notificationManager.getObserver(notificationImplementation);
		// Turning the observer off while rebuilding avoids sending object-change notifications
		// that the full index would cover anyway.
		indexingObserver.enable(enable);
	}

	/**
	 * Index CM objects 
	 * @throws InterruptedException 
	 */
	private void indexObjects() throws CMException, InterruptedException {
		logger.logStartupAudit("cmIndexingObjects");
		
		long startTime = System.currentTimeMillis();
	
		// The tree is built before notifications are re-enabled, so changes made after this point
		// reach the queue and are not lost.
		IndexTree tree = indexer.buildIndexTree("/", AdvancedSettings.INDEX_MAXRETRIES);
		
		// allow notification once index tree is built
		enableIndexNotificationObserver(true);	
		
		// start indexing task
		startIndexingTask();
		
		int count = indexer.index(tree);
		
		long duration = (System.currentTimeMillis() - startTime) / 1000;
		
		logger.logStartupAudit("cmIndexInitialSyncResults", new CMException.Parm[]{
			new CMException.Parm("objectsIndexed", Integer.valueOf(count)),
			new CMException.Parm("duration", Long.valueOf(duration))
		});
	}
	
	/**
	 * Start both crawler task and indexing task
	 * @throws CMException 
	 */
	private void startBackgroundTasks() throws CMException {
		startIndexingTask();
		
		startCrawlerTask();
	}

	/**
	 * Start indexing background tasks. The tasks will only be started only once
	 * @throws CMException 
	 */
	private void startIndexingTask() throws CMException {
		startBackgroundTask(INDEX_BACKGROUND_TASK, "cmBackgroundIndexTaskStarted");
	}
	
	/**
	 * Start crawler background tasks. The tasks will only be started only once
	 * @throws CMException 
	 */
	private void startCrawlerTask() throws CMException {
		startBackgroundTask(CRAWLER_TASK, "cmCrawlerTaskStarted");
	}
	
	protected void startBackgroundTask(String taskName, String msgCode) throws CMException {
		IBackgroundTasksManager taskMgr = BackgroundTasksManager.getManager();
		// This check makes the start idempotent; startIndexingTask can be called from both
		// indexObjects and startBackgroundTasks.
		if (!(taskMgr.isTaskRunning(taskName))) {			
			taskMgr.startTask(taskName, false);

			logger.logStartupAudit(msgCode);
		}
	}
	/**
	 * Set up the thread's execution context.
	 * Content and product locales are set to the server locale
	 * returned by ConfigurationFactory.getConfig().getServerLocale().
	 */
	private void setThreadExecutionContext() {
		CMExecutionContext.setUp();
		
		CMExecutionContext ctx = CMExecutionContext.get();
		
		// Content and product locale are both set to the server locale.
		String serverLocale = ConfigurationFactory.getConfig().getServerLocale().toString();
		
		ctx.setPreference(CMPreference.CONTENTLOCALE, serverLocale);	
		ctx.setPreference(CMPreference.PRODUCTLOCALE, serverLocale);
		
		ctx.setBIBUSheader(
				CMExecutionContext.getDefaultBIBUSheader(
						serverLocale, 
						serverLocale, 
						"IndexSynchronization_SESS", 
						"IndexSynchronization_REQ"));
		ctx.setRequestContext("IndexSynchronization_REQ");
		ctx.setSessionContext("IndexSynchronization_SESS");
	}
}
