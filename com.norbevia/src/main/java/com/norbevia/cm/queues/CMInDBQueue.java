/*
 * Keeps a named work queue as rows of one database table, each row holding an object id, a
 * generated item id, the queue name, a workflow, a consumer name, an integer state and an
 * insertion time. init must run before anything else: it reads the table name, builds the
 * dialect-specific SQL in the inner helper and registers a depth gauge. A consumer takes the
 * oldest AVAILABLE row by selecting it and then switching it to HOLD under its own name, and later
 * removes it or changes its state; the reconcile methods put held or failed rows back to
 * AVAILABLE. Each public operation borrows the store's connection and closes its statement and
 * releases the connection in a finally block. Every writing operation except clean runs inside a
 * store transaction, which is rolled back if an exception skips the commit.
 */
package com.norbevia.cm.queues;

import com.norbevia.cm.backgroundTaskPluginAPI.CMQueueItemState;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueItem;
import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStoreUtil;
import com.norbevia.cm.dbstore.ICMDbConnection;
import com.norbevia.cm.dbstore.ICMDbStore;
import com.norbevia.cm.dbstore.binders.CMDbStoreIntBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreStringBinder;
import com.norbevia.cm.dbstore.binders.CMDbStoreTimestampBinder;
import com.norbevia.cm.search.indexing.TraceLogger;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMUUID;
import com.norbevia.cm.util.IPluginLoader;
import com.norbevia.cm.util.PluginLoader;

import io.prometheus.client.Gauge;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class CMInDBQueue {

	/**
	 * The three column indexes follow the select order OBJID, ITEMID, WORKFLOW in every dialect
	 * query; INSERTIONTIME, at index 4, is selected only for ordering and never read.
	 */
	protected static final int CMQUEUE_OBJID_COLUMNINDEX = 1;
	protected static final int CMQUEUE_ITEMID_COLUMNINDEX = 2;
	protected static final int CMQUEUE_WORKFLOW_COLUMNINDEX = 3;
	/**
	 * The COUNT query returns a single column, so its value is read at index 1.
	 */
	protected static final int CMQUEUE_COUNT_COLUMNINDEX = 1;
	/**
	 * Also bound as the QUEUEID value in most statements, so several queues can share one table.
	 */
	protected String queueName = null;
	/**
	 * Concatenated straight into the SQL text, not bound as a parameter.
	 */
	protected String queueTable = null;
	protected CMQUEUEUTIL utils;
	protected CMDbStoreStringBinder stringBinder;
	protected CMDbStoreIntBinder intBinder;
	protected CMDbStoreTimestampBinder timestampBinder;

	/**
	 * Goes up once per insert and down once per delete statement, and is overwritten by size for
	 * AVAILABLE and by clean; get and state updates leave it unchanged.
	 */
	protected Gauge depthGauge;
	private TraceLogger logger;

	/**
	 * Maps each dbms code to the SQL text for that dialect. The strings capture queueTable when
	 * the helper is constructed, so later changes to queueTable are not reflected.
	 */
	protected class CMQUEUEUTIL {
		// Dialect specific Select Top 1 Records Sql segments.
		private static final String getSqlForSqlServerStart = "SELECT TOP 1 OBJID, ITEMID, WORKFLOW, INSERTIONTIME FROM ";
		private static final String getSqlForSqlServerEnd = " where STATE = ? and QUEUEID = ? ORDER BY INSERTIONTIME";
		private static final String getSqlForDB2Start = "SELECT OBJID, ITEMID, WORKFLOW, INSERTIONTIME FROM ";
		/**
		 * DB2 limits the result with FETCH FIRST and hints the optimizer to expect a single row.
		 */
		private static final String getSqlForDB2End = " where STATE = ? and QUEUEID = ? ORDER BY INSERTIONTIME FETCH FIRST 1 ROWS ONLY OPTIMIZE FOR 1 ROWS";
		private static final String getSqlForInformixStart = "SELECT FIRST 1 OBJID, ITEMID, WORKFLOW, INSERTIONTIME from ";
		private static final String getSqlForInformixEnd = " where STATE = ? and QUEUEID=? order by INSERTIONTIME";
		private static final String getSqlForDerbyStart = "SELECT OBJID, ITEMID, WORKFLOW, INSERTIONTIME from ";
		/**
		 * This form has no ORDER BY or row limit, so get takes whichever matching row Derby
		 * returns first, not necessarily the oldest.
		 */
		private static final String getSqlForDerbyEnd = " where STATE = ? and QUEUEID=?";
		private static final String getSqlForOracleStart = "select * from (select OBJID, ITEMID, WORKFLOW, INSERTIONTIME from ";
		/**
		 * Oracle assigns rownum before ORDER BY is applied, so the ordering happens in the inner
		 * query and the outer query keeps its first row.
		 */
		private static final String getSqlForOracleEnd = " where STATE = ? and QUEUEID = ? order by INSERTIONTIME) where rownum <=1";
		protected Map<Integer, String> CMQUEUEGetSQLMap;

		// Dialect specific Delete All Records Sql segments.
		private static final String DeleteAllSqlForSqlServerDB2DerbyOracleSybaseStart = "delete from  ";
		private static final String DeleteAllSqlForInformixStart = "truncate table ";
		protected Map<Integer, String> CMQUEUEDeleteAllSQLMap;

		public CMQUEUEUTIL() {
			cmQUEUEGetSQLMapInit();
			cmQUEUEDeleteAllSQLMapInit();
		}

		protected void cmQUEUEGetSQLMapInit() {
			// For different database dialect, must use different sql to retrieve first
			// record from the underline table. So we need to use a map to hold those sql,
			// keyed by the connection's dbms code.
			CMQUEUEGetSQLMap = new HashMap<Integer, String>();
			// The keys are the connection's dbms codes as returned by getDbms(). A code with no
			// entry makes getSelectTopSql return null, and preparing that statement fails. SQL Server
			// and Sybase share the TOP 1 form.
			CMQUEUEGetSQLMap.put(CMDbConnection.DBMS_MSSQLSERVER, new String(getSqlForSqlServerStart + queueTable + getSqlForSqlServerEnd));
			CMQUEUEGetSQLMap.put(CMDbConnection.DBMS_DB2, new String(getSqlForDB2Start + queueTable + getSqlForDB2End));
			CMQUEUEGetSQLMap.put(CMDbConnection.DBMS_INFORMIX, new String(getSqlForInformixStart + queueTable + getSqlForInformixEnd));
			CMQUEUEGetSQLMap.put(CMDbConnection.DBMS_SYBASE, new String(getSqlForSqlServerStart + queueTable + getSqlForSqlServerEnd));
			CMQUEUEGetSQLMap.put(CMDbConnection.DBMS_DERBY, new String(getSqlForDerbyStart + queueTable + getSqlForDerbyEnd));
			CMQUEUEGetSQLMap.put(CMDbConnection.DBMS_ORACLE, new String(getSqlForOracleStart + queueTable + getSqlForOracleEnd));
		}

		protected void cmQUEUEDeleteAllSQLMapInit() {
			// For different database dialect, must use different sql to delete all
			// records out of the underline table. So we need to use a map to hold those
			// sql, keyed by the connection's dbms code.
			CMQUEUEDeleteAllSQLMap = new HashMap<Integer, String>();
			// Informix uses truncate table, while every other mapped code uses a plain delete over
			// the whole table.
			CMQUEUEDeleteAllSQLMap.put(CMDbConnection.DBMS_DB2, new String(DeleteAllSqlForSqlServerDB2DerbyOracleSybaseStart + queueTable));
			CMQUEUEDeleteAllSQLMap.put(CMDbConnection.DBMS_INFORMIX, new String(DeleteAllSqlForInformixStart + queueTable));
			CMQUEUEDeleteAllSQLMap.put(CMDbConnection.DBMS_SYBASE, new String(DeleteAllSqlForSqlServerDB2DerbyOracleSybaseStart + queueTable));
			CMQUEUEDeleteAllSQLMap.put(CMDbConnection.DBMS_DERBY, new String(DeleteAllSqlForSqlServerDB2DerbyOracleSybaseStart + queueTable));
			CMQUEUEDeleteAllSQLMap.put(CMDbConnection.DBMS_ORACLE, new String(DeleteAllSqlForSqlServerDB2DerbyOracleSybaseStart + queueTable));
			CMQUEUEDeleteAllSQLMap.put(CMDbConnection.DBMS_MSSQLSERVER, new String(DeleteAllSqlForSqlServerDB2DerbyOracleSybaseStart + queueTable));
		}

		public String getSelectTopSql(int dbms) {
			return CMQUEUEGetSQLMap.get(Integer.valueOf(dbms));

		}

		/**
		 * An unmapped code yields null, and clean then passes that null to prepareStatement.
		 */
		public String getDeleteAllSql(int dbms) {
			return CMQUEUEDeleteAllSQLMap.get(Integer.valueOf(dbms));
		}

	}

	/**
	 * Creates its own logger; the protected constructor lets a subclass supply one.
	 */
	public CMInDBQueue() {
		this(new TraceLogger());
	}

	protected CMInDBQueue(TraceLogger logger) {
		this.logger = logger;
	}

	public void init(String queueName, Element definitionParameters) throws CMException {

		IPluginLoader loader = PluginLoader.get();

		this.queueName = queueName;

		// A missing "table" attribute gives null, which the next check turns into a CMException
		// naming the queue.
		queueTable = loader.getOptionalAttribute(definitionParameters, "table", "/WEB-INF/cm/queues/config/queueManager.xml");
		if (queueTable == null) {
			throw new CMException("cmErrorQueueTableIsNotConfigured", new CMException.Parm("Name", queueName));
		}

		// Must come after queueTable is set, because the helper's constructor builds its SQL
		// strings from it.
		utils = new CMQUEUEUTIL();
		stringBinder = new CMDbStoreStringBinder();
		intBinder = new CMDbStoreIntBinder();
		timestampBinder = new CMDbStoreTimestampBinder();
		// For a queue named "index" the metric is "p2pd_cm_indbqueue_index_depth". Registering the
		// same name twice in the default Prometheus registry throws, so init can succeed only once
		// per queue name in a process.
		depthGauge = Gauge.build()
				.name("p2pd_cm_indbqueue_" + queueName + "_depth")
				.help("depth of cm in-DB queue named " + queueName)
				.register();
	}

	/**
	 * Returns null when no AVAILABLE row exists, or when the chosen row was claimed by someone
	 * else before this consumer's HOLD update ran.
	 */
	public ICMQueueItem get(CMStore store, String consumerId) throws Exception {

		ICMDbConnection connection = getConnection(store);
		PreparedStatement stmt = null;
		try {
			store.beginTransaction();
			stmt = prepareGetItemStatement(connection);
			ResultSet rs = stmt.executeQuery();
			CMInMemoryQueueItem item = null;
			if (rs.next()) {
				item = buildItemFromDBRecord(consumerId, rs);
				rs.close();
				// Selecting a row does not claim it. The conditional update only succeeds while
				// the row is still AVAILABLE, so a lost race changes zero rows and the item is
				// dropped.
				if (!tryUpdateToHoldState(item, consumerId, connection)) {
					item = null;
				}
			}

			// Also commits when nothing was found, so the transaction is always closed on the
			// normal path.
			store.commitTransaction();
			return item;
		} finally {
			CMDbStoreUtil.safeCloseStatement(stmt);
			// If an exception skipped the commit, safeRelease rolls the transaction back before
			// releasing the connection.
			safeRelease(store);
		}
	}

	/**
	 * Returns true only if at least one row moved from AVAILABLE to HOLD and now carries taskName
	 * as its consumer name.
	 */
	private boolean tryUpdateToHoldState(CMInMemoryQueueItem item, String taskName, ICMDbConnection connection) throws SQLException {
		PreparedStatement stmt = null;
		try {
			String itemID = item.getQItemID();
			stmt = prepareUpdateToHoldStateStatement(taskName, connection, itemID);
			return stmt.executeUpdate() > 0;
		} finally {
			CMDbStoreUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * A transaction is still open here only when an exception skipped the commit, so the rollback
	 * discards partial writes.
	 */
	protected void safeRelease(CMStore store) throws CMException {
		if (store.inTransaction()) {
			store.rollbackTransaction();
		}
		releaseConnection(store);
	}

	/**
	 * Each item is claimed in its own transaction, so a failure part way through leaves the
	 * earlier items held. The loop stops at the first null. A maxItems of 0 returns an empty list,
	 * and a negative value makes the ArrayList constructor throw IllegalArgumentException.
	 */
	public List<ICMQueueItem> get(CMStore store, String consumerId, int maxItems) throws Exception {

		List<ICMQueueItem> items = new ArrayList<ICMQueueItem>(maxItems);

		for (int i = 0; i < maxItems; i++) {
			ICMQueueItem item = get(store, consumerId);
			if (item == null) {
				break;
			}
			items.add(item);
		}
		return items;
	}

	public boolean put(CMStore store, ICMQueueItem item) throws Exception {
		return put(store, Collections.singletonList(item));
	}

	/**
	 * All inserts share one transaction, so they are committed together or rolled back together.
	 * The method returns true whenever no exception is thrown.
	 */
	public boolean put(CMStore store, List<ICMQueueItem> items) throws Exception {

		ICMDbConnection connection = getConnection(store);
		try {
			store.beginTransaction();
			for (ICMQueueItem item : items) {
				putItem(item, connection);
			}
			store.commitTransaction();
			return true;
		} finally {
			safeRelease(store);
		}
	}

	private void putItem(ICMQueueItem item, ICMDbConnection connection) throws SQLException {
		PreparedStatement stmt = null;
		try {
			// Each row gets a fresh UUID-based item id, and any id already on the item is not
			// used.
			String itemID = new CMUUID().toStoreID();
			stmt = prepareInsertStatement(item, itemID, connection);
			stmt.execute();
			// Runs as each insert executes, before the transaction commits.
			depthGauge.inc();
		} finally {
			CMDbStoreUtil.safeCloseStatement(stmt);
		}
	}

	public void remove(CMStore store, ICMQueueItem item) throws Exception {
		remove(store, Collections.singletonList(item));
	}

	/**
	 * Rows are matched by the item's QItemID within this queue, and all deletes share one
	 * transaction.
	 */
	public void remove(CMStore store, List<ICMQueueItem> items) throws Exception {

		ICMDbConnection connection = getConnection(store);
		try {
			store.beginTransaction();
			for (ICMQueueItem item : items) {
				removeItem(item, connection);
			}
			store.commitTransaction();
		} finally {
			safeRelease(store);
		}
	}

	private void removeItem(ICMQueueItem item, ICMDbConnection connection) throws SQLException {
		PreparedStatement stmt = null;
		try {
			stmt = prepareRemoveStatement(item, connection);
			stmt.execute();
			// Runs once per delete statement, whether or not a row matched.
			depthGauge.dec();
		} finally {
			CMDbStoreUtil.safeCloseStatement(stmt);
		}
	}

	/**
	 * Counts rows of this queue in the given state without opening a transaction.
	 */
	public int size(CMStore store, CMQueueItemState state) throws Exception {
		ICMDbConnection connection = getConnection(store);
		PreparedStatement stmt = null;
		try {
			int result = 0;

			stmt = prepareCountWithStateStatement(state, connection);
			ResultSet rs = stmt.executeQuery();
			if (rs.next()) {
				result = rs.getInt(CMQUEUE_COUNT_COLUMNINDEX);
			}
			rs.close();
			// Only the AVAILABLE count resyncs the gauge; for example, 5 AVAILABLE rows set it to
			// 5.
			if (state == CMQueueItemState.AVAILABLE) {
				depthGauge.set(result);
			}
			return result;
		} finally {
			CMDbStoreUtil.safeCloseStatement(stmt);
			releaseConnection(store);
		}
	}

	/**
	 * Returns the number of rows changed. Every row of this queue held under consumerId goes back
	 * to AVAILABLE whatever its current state, and its consumer name stays as it was.
	 */
	public int reconcileAllItemsForConsumer(CMStore store, String consumerId) throws Exception {
		return updateStateOfAllConsumerItems(store, CMQueueItemState.AVAILABLE, consumerId);
	}

	private int updateStateOfAllConsumerItems(CMStore store, CMQueueItemState state, String consumerId) throws Exception {
		ICMDbConnection connection = getConnection(store);
		PreparedStatement stmt = null;
		try {
			store.beginTransaction();
			stmt = prepareAllTaskItemsStateUpdateStatement(state, connection, consumerId);
			int updated = stmt.executeUpdate();
			store.commitTransaction();
			return updated;
		} finally {
			CMDbStoreUtil.safeCloseStatement(stmt);
			safeRelease(store);
		}
	}

	public boolean updateState(CMStore store, CMQueueItemState state, ICMQueueItem item) throws Exception {
		return updateState(store, state, Collections.singletonList(item));
	}

	/**
	 * Returns true only if every item matched at least one row: with 3 items of which 2 are
	 * updated, updateCount is 2 and the result is false. An empty list gives 0 == 0, which is
	 * true.
	 */
	public boolean updateState(CMStore store, CMQueueItemState state, List<ICMQueueItem> items) throws Exception {

		ICMDbConnection connection = getConnection(store);
		PreparedStatement stmt = null;
		try {
			store.beginTransaction();
			int updateCount = 0;

			for (ICMQueueItem item : items) {
				// close the statement of the previous item before preparing the next one
				CMDbStoreUtil.safeCloseStatement(stmt);
				stmt = prepareItemStateUpdateStatement(state, connection, item.getQItemID());
				if (stmt.executeUpdate() > 0) {
					updateCount++;
				}
			}

			store.commitTransaction();
			return updateCount == items.size();
		} finally {
			CMDbStoreUtil.safeCloseStatement(stmt);
			safeRelease(store);
		}
	}

	private PreparedStatement prepareUpdateToHoldStateStatement(String taskName, ICMDbConnection connection, String itemID) throws SQLException {
		// The STATE = AVAILABLE condition is what makes the claim conditional: a row already moved
		// to HOLD or another state is left untouched.
		String updateStateSql = "UPDATE " + queueTable + " SET CONSUMERNAME = ?, STATE = ? WHERE ITEMID = ? AND STATE = ?";
		PreparedStatement stmt = connection.prepareStatement(updateStateSql);
		stringBinder.bindData(stmt, 1, taskName);
		// States are stored as enum ordinals, so reordering CMQueueItemState would change the
		// meaning of rows already stored.
		intBinder.bindData(stmt, 2, CMQueueItemState.HOLD.ordinal());
		stringBinder.bindData(stmt, 3, itemID);
		intBinder.bindData(stmt, 4, CMQueueItemState.AVAILABLE.ordinal());
		return stmt;
	}

	/**
	 * The item keeps the consumer name passed in, not the value in the table's CONSUMERNAME
	 * column.
	 */
	protected CMInMemoryQueueItem buildItemFromDBRecord(String taskName, ResultSet rs) throws SQLException {
		CMInMemoryQueueItem item = new CMInMemoryQueueItem();
		item.setObjectID(rs.getString(CMQUEUE_OBJID_COLUMNINDEX));
		item.setQItemID(rs.getString(CMQUEUE_ITEMID_COLUMNINDEX));
		item.setQName(queueName);
		item.setWorkFlow(rs.getString(CMQUEUE_WORKFLOW_COLUMNINDEX));
		item.setconsumerName(taskName);
		return item;
	}

	private PreparedStatement prepareGetItemStatement(ICMDbConnection connection) throws SQLException {
		String getSelectTopSql = utils.getSelectTopSql(connection.getDbms());
		PreparedStatement stmt = connection.prepareStatement(getSelectTopSql);
		intBinder.bindData(stmt, 1, CMQueueItemState.AVAILABLE.ordinal());
		stringBinder.bindData(stmt, 2, queueName);
		return stmt;
	}

	protected PreparedStatement prepareInsertStatement(ICMQueueItem item, String itemID, ICMDbConnection connection) throws SQLException {
		// New rows start AVAILABLE with an empty consumer name, so no consumer holds them.
		String insertSql = "INSERT INTO " + queueTable + " (OBJID, ITEMID, QUEUEID, WORKFLOW, CONSUMERNAME," + " STATE, INSERTIONTIME) VALUES (?, ?, ?, ?, ?, ?, ?)";
		PreparedStatement stmt = connection.prepareStatement(insertSql);
		stringBinder.bindData(stmt, 1, item.getObjectID());
		stringBinder.bindData(stmt, 2, itemID);
		stringBinder.bindData(stmt, 3, queueName);
		stringBinder.bindData(stmt, 4, item.getWorkFlow());
		stringBinder.bindData(stmt, 5, "");
		intBinder.bindData(stmt, 6, CMQueueItemState.AVAILABLE.ordinal());
		// The timestamp form depends on whether the dbms is Derby. That value is read from the static
		// CMDbConnection.dbms_, not from the connection passed in.
		boolean isDerby = CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY;
		timestampBinder.bindData(stmt, 7, CMDateUtils.getTimestamp(isDerby));
		return stmt;
	}

	private PreparedStatement prepareRemoveStatement(ICMQueueItem item, ICMDbConnection connection) throws SQLException {
		String removeitemSql = "DELETE FROM " + queueTable + " WHERE ITEMID = ? AND QUEUEID = ?";
		PreparedStatement stmt = connection.prepareStatement(removeitemSql);
		stringBinder.bindData(stmt, 1, item.getQItemID());
		stringBinder.bindData(stmt, 2, queueName);
		return stmt;
	}

	private PreparedStatement prepareCountWithStateStatement(CMQueueItemState state, ICMDbConnection connection) throws SQLException {
		String countStateSql = "SELECT COUNT(ITEMID) FROM " + queueTable + " WHERE STATE = ? AND QUEUEID = ?";
		PreparedStatement stmt = connection.prepareStatement(countStateSql);
		intBinder.bindData(stmt, 1, state.ordinal());
		stringBinder.bindData(stmt, 2, queueName);
		return stmt;
	}

	/**
	 * Matches every row of this queue whose consumer name equals consumerId, whatever its state.
	 */
	private PreparedStatement prepareAllTaskItemsStateUpdateStatement(CMQueueItemState state, ICMDbConnection connection, String consumerId) throws SQLException {
		String updateStateSql = "UPDATE " + queueTable + " SET STATE = ?  WHERE CONSUMERNAME = ?  AND QUEUEID = ?";
		PreparedStatement stmt = connection.prepareStatement(updateStateSql);
		intBinder.bindData(stmt, 1, state.ordinal());
		stringBinder.bindData(stmt, 2, consumerId);
		stringBinder.bindData(stmt, 3, queueName);
		return stmt;
	}

	private PreparedStatement prepareItemStateUpdateStatement(CMQueueItemState state, ICMDbConnection connection, String itemID) throws SQLException {
		String updateStateSql = "UPDATE " + queueTable + " SET STATE = ? WHERE ITEMID = ?  AND QUEUEID = ?";
		PreparedStatement stmt = connection.prepareStatement(updateStateSql);
		intBinder.bindData(stmt, 1, state.ordinal());
		stringBinder.bindData(stmt, 2, itemID);
		stringBinder.bindData(stmt, 3, queueName);
		return stmt;
	}

	/**
	 * The store must implement ICMDbStore; any other store makes the cast throw
	 * ClassCastException.
	 */
	protected ICMDbConnection getConnection(CMStore store) throws CMException {
		return ((ICMDbStore) store).getICMDbConnection();
	}

	protected void releaseConnection(CMStore store) throws CMException {
		((ICMDbStore) store).releaseICMDbConnection();
	}

	/**
	 * Runs outside a transaction. The dialect SQL has no WHERE clause, so it empties the whole
	 * table, including rows of other queues that share it, and then sets the gauge to zero.
	 */
	public void clean(CMStore store) throws Exception {

		ICMDbConnection connection = getConnection(store);
		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement(utils.getDeleteAllSql(connection.getDbms()));
			stmt.execute();
			depthGauge.set(0);
		} finally {
			CMDbStoreUtil.safeCloseStatement(stmt);
			releaseConnection(store);
		}
	}

	public int reconcileFailedItems(CMStore store) throws Exception {
		ICMDbConnection connection = getConnection(store);
		PreparedStatement stmt = null;
		try {
			store.beginTransaction();
			stmt = prepareReconcileFailedItemsStatement(connection);
			int updated = stmt.executeUpdate();
			store.commitTransaction();
			return updated;
		} finally {
			CMDbStoreUtil.safeCloseStatement(stmt);
			safeRelease(store);
		}
	}

	private PreparedStatement prepareReconcileFailedItemsStatement(ICMDbConnection connection) throws SQLException {
		// The condition has no QUEUEID term, so FAILED rows of every queue in this table go back
		// to AVAILABLE.
		String updateStateSql = "UPDATE " + queueTable + " SET STATE = ? WHERE STATE = ?";
		PreparedStatement stmt = connection.prepareStatement(updateStateSql);
		intBinder.bindData(stmt, 1, CMQueueItemState.AVAILABLE.ordinal());
		intBinder.bindData(stmt, 2, CMQueueItemState.FAILED.ordinal());
		return stmt;
	}
}
