/*
 * Keeps indexing notifications in a database table, building on the table-backed queue base class
 * for the connection, table name, binders and depth gauge. put rows are written with an index
 * action, class and properties, and get reads AVAILABLE rows oldest-first into in-memory items
 * carrying a CMIndexQueueData payload. remove deletes rows by item ID in JDBC batches. Both get
 * and remove record Prometheus timings, so init must run before them to create the metrics.
 */
package com.norbevia.cm.queues;

import com.norbevia.cm.backgroundTaskPluginAPI.CMQueueItemState;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueItem;
import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbStoreUtil;
import com.norbevia.cm.dbstore.ICMDbConnection;
import com.norbevia.cm.search.indexing.TraceLogger;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMDateUtils;

import io.prometheus.client.Gauge;
import io.prometheus.client.Summary;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/*
 * Index queue implementation that uses a database table
 */
public class CMIndexQueue extends CMInDBQueue {

    /**
     * Column order here fixes the indexes read in buildItemFromDBRecord; INSERTIONTIME at index 4
     * is selected but not read.
     */
    private static final String SELECT_CLAUSE = "SELECT OBJID, ITEMID, WORKFLOW, INSERTIONTIME, INDEXACTION, INDEXCLASS, INDEXPROPS FROM ";
    /**
     * The leading space separates this clause from the table name appended before it; ordering by
     * insertion time returns the oldest rows first.
     */
    private static final String WHERE_CLAUSE = " WHERE STATE = ? ORDER BY INSERTIONTIME";
    private static final int MILLIS_PER_SEC = 1000;

    private Summary removeItemsSummary;
    private Summary getItemsSummary;
    protected Gauge msPerGet;
    protected Gauge msPerRemove;

    public CMIndexQueue() {
    }

    protected CMIndexQueue(TraceLogger logger) {
        super(logger);
    }

    @Override
    public void init(String queueName, Element definitionParameters) throws CMException {
        super.init(queueName, definitionParameters);
        // Metric names embed the queue name and register in the default Prometheus registry, which
        // rejects duplicate names, so init runs only once per queue name per process.
        createMetrics(queueName);
    }

    private void createMetrics(String queueName) {
        getItemsSummary = Summary.build()
                .name("p2pd_cm_index_queue_" + queueName + "_getItems")
                .help("summary of time taken getting items from the indexing notification queue")
                .register();
        msPerGet = Gauge.build()
                .name("p2pd_cm_index_queue_" + queueName + "_getsPerSec")
                .help("how many millis it takes to get each item from " + queueName)
                .register();

        removeItemsSummary = Summary.build()
                .name("p2pd_cm_index_queue_" + queueName + "_removeItems")
                .help("summary of time taken removing items from the indexing notification queue")
                .register();
        msPerRemove = Gauge.build()
                .name("p2pd_cm_index_queue_" + queueName + "_removesPerSec")
                .help("how many millis it takes to remove each item from " + queueName)
                .register();
    }

    @Override
    protected CMInMemoryQueueItem buildItemFromDBRecord(String taskName, ResultSet rs) throws SQLException {
        final CMInMemoryQueueItem item = new CMInMemoryQueueItem();
        // Indexes 1-3 and 5-7 follow the SELECT_CLAUSE column order; reordering either one breaks
        // this mapping.
        item.setObjectID(rs.getString(1));
        item.setQItemID(rs.getString(2));
        item.setQName(queueName);
        item.setWorkFlow(rs.getString(3));
        item.setconsumerName(taskName);
        final CMIndexQueueData data = new CMIndexQueueData(rs.getString(5));
        data.setObjectClass(rs.getString(6));
        data.setProperties(rs.getString(7));
        item.setData(data);
        return item;
    }

    @Override
    protected PreparedStatement prepareInsertStatement(ICMQueueItem item, String itemID, ICMDbConnection connection) throws SQLException {
        // Ten placeholders bind in the column order listed here. CONSUMERNAME is stored as an
        // empty string and STATE as the enum ordinal, so changing the order of CMQueueItemState
        // changes stored values.
        final String insertSql = "INSERT INTO "
                + queueTable
                + " (OBJID, ITEMID, QUEUEID, WORKFLOW, CONSUMERNAME,"
                + " STATE, INSERTIONTIME, INDEXACTION, INDEXCLASS, INDEXPROPS) "
                +"VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        final PreparedStatement stmt = connection.prepareStatement(insertSql);
        stringBinder.bindData(stmt, 1, item.getObjectID());
        stringBinder.bindData(stmt, 2, itemID);
        stringBinder.bindData(stmt, 3, queueName);
        stringBinder.bindData(stmt, 4, item.getWorkFlow());
        stringBinder.bindData(stmt, 5, "");
        intBinder.bindData(stmt, 6, CMQueueItemState.AVAILABLE.ordinal());
        boolean isDerby = (CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY);
        timestampBinder.bindData(stmt, 7, CMDateUtils.getTimestamp(isDerby));
        // The item payload must be a CMIndexQueueData; any other type throws ClassCastException,
        // and null data throws NullPointerException on getOperation.
        final CMIndexQueueData data = (CMIndexQueueData)item.getData();
        stringBinder.bindData(stmt, 8, data.getOperation());
        stringBinder.bindData(stmt, 9, data.getObjectClass());
        stringBinder.bindData(stmt, 10, data.getProperties());
        return stmt;
    }

    @Override
    public ICMQueueItem get(CMStore store, String consumerId) throws Exception {
        // Delegates with a limit of one and turns an empty result into null.
        final List<ICMQueueItem> items = get(store, consumerId, 1);
        return items.isEmpty() ? null : items.get(0);
    }

    @Override
    public List<ICMQueueItem> get(CMStore store, String consumerId, int maxItems) throws Exception {
        // Rows are only read: their state is not changed and consumerId is set only on the
        // returned objects. The finally block closes the statement, releases the store and records
        // the timing even if the query throws.
        final ICMDbConnection connection = getConnection(store);
        final Summary.Timer getTimer = getItemsSummary.startTimer();
        final List<ICMQueueItem> items = new ArrayList<ICMQueueItem>(maxItems);
        PreparedStatement stmt = null;
        int count = 0;
        try {
            store.beginTransaction();
            stmt = prepareGetItemsStatement(connection);
            final ResultSet rs = stmt.executeQuery();
            // next() runs before the limit check, so the cursor advances one row beyond the last
            // one taken. With maxItems 2 and five rows, rows 1 and 2 are added, then row 3 is
            // fetched, 2<2 fails and the loop stops.
            while(rs.next() && (count++<maxItems)) {
                final ICMQueueItem item = buildItemFromDBRecord(consumerId, rs);
                items.add(item);
            }
            rs.close();
            store.commitTransaction();
        } finally {
            CMDbStoreUtil.safeCloseStatement(stmt);
            safeRelease(store);
            closeTimerAndGauge(getTimer, msPerGet, maxItems);
        }

        return items;
    }

    private PreparedStatement prepareGetItemsStatement(final ICMDbConnection connection) throws SQLException {

        final String getSelectTopSql = SELECT_CLAUSE + queueTable + WHERE_CLAUSE;
        final PreparedStatement stmt = connection.prepareStatement(getSelectTopSql);
        intBinder.bindData(stmt, 1, CMQueueItemState.AVAILABLE.ordinal());
        return stmt;
    }

    private void closeTimerAndGauge(final Summary.Timer timer, final Gauge msPerItem, final int numOfItems) {
        // observeDuration returns seconds; e.g. 0.5 s with 100 items sets 500/100 = 5 ms per item.
        // The divisor is the requested maxItems in get, not the number of rows returned.
        final double seconds = timer.observeDuration();
        msPerItem.set((seconds * MILLIS_PER_SEC) / numOfItems);
    }

    @Override
    public void remove(CMStore store, List<ICMQueueItem> items) throws Exception {
        // Returning early skips the timer and keeps closeTimerAndGauge from dividing by a zero
        // size.
        if (items.isEmpty()) {
            return;
        }
        final Summary.Timer removeTimer = removeItemsSummary.startTimer();
        final ICMDbConnection connection = getConnection(store);
        PreparedStatement stmt = null;
        try {
            store.beginTransaction();
            stmt = prepareRemoveStatement(connection);
            int count = 0;
            for (final ICMQueueItem item: items) {
                stringBinder.bindData(stmt, 1, item.getQItemID());
                stmt.addBatch();
                count++;
                // The mask 0x3FF keeps the low ten bits, so this is true each time count reaches a
                // multiple of 1024.
                if ((count & 0x3FF) == 0) { //execute the batch every 1024 statements
                    stmt.executeBatch();
                }
            }
            // With 2500 items, batches run at 1024 and 2048 and this call sends the last 452; with
            // exactly 2048 it is skipped, avoiding an empty batch.
            if ((count & 0x3FF) != 0) { //do last remaining batch statements
                stmt.executeBatch();
            }
            // The depth gauge drops by the list size, not by the number of rows the batches
            // actually deleted. All batches commit in the single transaction below.
            depthGauge.dec(items.size());
            store.commitTransaction();
        } finally {
            CMDbStoreUtil.safeCloseStatement(stmt);
            safeRelease(store);
            closeTimerAndGauge(removeTimer, msPerRemove, items.size());
        }
    }

    private PreparedStatement prepareRemoveStatement(final ICMDbConnection connection) throws SQLException {
        final String removeitemSql = "DELETE FROM " + queueTable + " WHERE ITEMID = ?";
        return connection.prepareStatement(removeitemSql);
    }
}
