/*
 * Splits the CMOBJECTS table into consecutive CMID ranges, each holding a set number of crawlable
 * objects, for CrawlerTaskAction to check one at a time. findBlocks borrows the store's database
 * connection, runs the scan inside CMWhileDeadlockExecutor, and then releases the connection and
 * records the time whatever the outcome. initialize must run first to set the store and the block
 * size.
 */
package com.norbevia.cm.search.indexing.crawler;

import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskExectutionContext;
import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.ICMDbConnection;
import com.norbevia.cm.dbstore.ICMDbStore;
import com.norbevia.cm.search.indexing.TraceLogger;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.CMWhileDeadlockExecutor;

import io.prometheus.client.Summary;

import java.sql.SQLException;

public class IdBlockReader {
    /**
     * Shared empty result for failures other than SQLException; its hasLastBlock is false, unlike
     * any list findIdBlocks builds.
     */
    private static final IdBlocks NO_ID_BLOCKS = new IdBlocks();

    private static final Summary PROCESSING_TIME = Summary.build().name("p2pd_cm_crawler_id_block_reader_time").help("time spent by the crawler looking for ID blocks").register();

    private final QueryFactory factory;
    private final TraceLogger logger;
    private final CMWhileDeadlockExecutor deadlockExecutor;

    private CMStore store;
    private int numOfCmObjectsPerCheck;

    public IdBlockReader() {
        this(new QueryFactory(), new TraceLogger("Trace.CM.CRAWLER"));
    }

    protected IdBlockReader(QueryFactory factory, TraceLogger logger) {
        this(factory, logger, new CMWhileDeadlockExecutor());
    }

    protected IdBlockReader(
            QueryFactory factory,
            TraceLogger logger,
            CMWhileDeadlockExecutor deadlockExecutor) {
        this.factory = factory;
        this.logger = logger;
        this.deadlockExecutor = deadlockExecutor;
    }

    public void initialize(IBackgroundTaskExectutionContext context, int numOfCmObjectsPerCheck) throws CMStoreNotAvailable, CMStoreUnexpected {
        this.numOfCmObjectsPerCheck = numOfCmObjectsPerCheck;
        store = context.getCMExecutionContext().getStore();
    }

    /**
     * A connection-level SQLException becomes CMStoreNotAvailable, which CrawlerTaskHandler
     * rethrows, and any other SQLException becomes a CMException. Every other exception is only
     * logged and yields NO_ID_BLOCKS, so the run checks nothing. getConnection runs before the
     * try, so if it fails the release is skipped.
     */
    public IdBlocks findBlocks() throws CMException {
        final Summary.Timer timer = PROCESSING_TIME.startTimer();
        final ICMDbConnection connection = getConnection();
        try {
            return findIdBlocksInDeadlockLoop(connection);
        } catch (SQLException e) {
            throw wrapSQLException(e, connection);
        } catch (Exception e) {
            logger.logException(e);
        } finally {
            releaseConnection();
            logProcessingTime(timer);
        }
        return NO_ID_BLOCKS;
    }

    private void logProcessingTime(Summary.Timer timer) {
        if (logger.isDebugEnabled()) {
            logger.logDebug(
                    "Finished looking for ID blocks in "
                    + Math.round(timer.observeDuration()) + " seconds.");
        } else {
            timer.close();
        }
    }

    private ICMDbConnection getConnection() throws CMException {
        return ((ICMDbStore)store).getICMDbConnection();
    }

    private IdBlocks findIdBlocksInDeadlockLoop(final ICMDbConnection connection) throws CMException, SQLException {
        return deadlockExecutor.exec(
            () -> findIdBlocks(connection),
            connection,
            "cmDatabaseDeadlock");
    }

    /**
     * With numOfCmObjectsPerCheck 2 and crawlable CMIDs 5, 7, 9, the first block takes 5 and 7. At
     * 9 that block is full, so it ends at 9 and a new block starts at 9 and takes it. The final
     * block is flagged last, giving ranges 0 to 9 and 9 to Integer.MAX_VALUE. An empty table still
     * yields one block that is both first and last, with size 0.
     */
    private IdBlocks findIdBlocks(ICMDbConnection connection) throws SQLException {
        final IdBlocks idBlocks = new IdBlocks();
        IdBlock idBlock = new IdBlock();
        idBlock.makeFirstBlock(true);
        try (IdBlockQuery query = factory.createIdBlockQuery(connection)) {
            final IdBlockQuery.Results results = query.getObjectsStartingAt(IdBlock.FIRST_ID);
            while (results.next()) {
                final CmObject currentObject = results.getCmObject();
                // Skipped rows add no count but still lie inside the current range, so they never
                // start or end a block.
                if (!currentObject.isCrawlable()) {
                    continue;
                }
                // The check runs before adding, so a block closes only when the next crawlable
                // object arrives, and its end equals the next block's start.
                if (hasEnoughObjects(idBlock)) {
                    idBlock.setEndId(currentObject.getCmId());
                    idBlocks.add(idBlock);
                    idBlock = new IdBlock();
                    idBlock.setStartId(currentObject.getCmId());
                }
                idBlock.add(currentObject);
            }
        }
        idBlock.makeLastBlock(true);
        idBlocks.add(idBlock);
        return idBlocks;
    }

    private boolean hasEnoughObjects(IdBlock idBlock) {
        return idBlock.size() >= numOfCmObjectsPerCheck;
    }

    private CMException wrapSQLException(SQLException e, ICMDbConnection connection) {
        logger.logException(e);
        // The connection is closed here only for connection problems, before the finally block in
        // findBlocks releases it to the store.
        if (CMDbConnection.isConnectionProblem(e)) {
            try {
                connection.close();
            } catch (SQLException ex) {
                logger.logException(ex);
            }
            return new CMStoreNotAvailable(e);
        }
        return new CMException(e, "cmErrorQueueOperationFailure");
    }

    private void releaseConnection() throws CMException {
        ((ICMDbStore)store).releaseICMDbConnection();
    }
}
