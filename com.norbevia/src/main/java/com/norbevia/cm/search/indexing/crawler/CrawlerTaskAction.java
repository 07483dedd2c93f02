/*
 * Runs one crawl that checks the content store against the search index. IdBlockReader splits all
 * crawlable CMIDs into blocks; for each block, CmObjectsReader loads the stored objects and
 * SearchReader queries the index over the same CMID range. ConsistencyChecker then compares the
 * two, and NotificationSender queues any notifications it returns. The task framework must call
 * initialize to read run options, then setupExecute to hand them to the collaborators, before
 * execute. Run time and mismatch counts go to static Prometheus metrics that all instances share.
 */
package com.norbevia.cm.search.indexing.crawler;

import com.norbevia.cm.backgroundTask.RunOptionsReader;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskAction;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskExectutionContext;
import com.norbevia.cm.search.indexing.TraceLogger;
import com.norbevia.cm.server.CMException;

import io.prometheus.client.Counter;
import io.prometheus.client.Gauge;
import io.prometheus.client.Summary;

import java.sql.SQLException;
import java.util.List;

import org.dom4j.Element;

public class CrawlerTaskAction implements IBackgroundTaskAction {
    private static final String RUN_OPTION_NUM_OF_CM_OBJECTS_PER_CHECK = "numOfCmObjectsPerCheck";
    /**
     * Block size in objects; setupExecute also passes it to NotificationSender as the queue size
     * above which sending backs off.
     */
    private static final int DEFAULT_NUM_OF_CM_OBJECTS_PER_CHECK = 500;
    private static final String RUN_OPTION_THROTTLING_DELAY_IN_MILLIS = "throttlingDelayInMillis";
    /**
     * Sleep between queue size checks while NotificationSender is backing off.
     */
    private static final int DEFAULT_THROTTLING_DELAY_IN_MILLIS = 10 * 1000; // 10 seconds
    private static final String RUN_OPTION_MAX_ATTEMPTS_TO_RECONCILE = "maxAttemptsToReconcile";
    /**
     * Upper bound on reconcile passes for one block in checkConsistency.
     */
    private static final int DEFAULT_MAX_ATTEMPTS_TO_RECONCILE = 100;
    private static final String RUN_OPTION_PAUSE_BETWEEN_ATTEMPTS_IN_MILLIS = "pauseBetweenAttemptsInMillis";
    /**
     * Wait before re-querying the index after a response hit its result cap.
     */
    private static final int DEFAULT_PAUSE_BETWEEN_ATTEMPTS_IN_MILLIS = 15 * 1000; // 15 seconds

    /**
     * Static, so registration with the default Prometheus registry happens once per class load;
     * durations are observed in seconds.
     */
    private static final Summary PROCESSING_TIME = Summary.build().name("p2pd_cm_crawler_task_action_time").help("time spent running the crawler, includes querying content store and updating search").register();
    private static final Counter TOTAL_MISMATCHES_DETECTED = Counter.build().name("p2pd_cm_crawler_task_total_mismatches_detected").help("cummulative count of mismatches detected").register();
    /**
     * Cleared when each run starts, so it holds the mismatches of the current or latest run while
     * the counter above keeps the running total.
     */
    private static final Gauge CURRENT_MISMATCHES_DETECTED = Gauge.build().name("p2pd_cm_crawler_task_last_mismatches_detected").help("last count of mismatches detected").register();

    private final IdBlockReader idBlockReader;
    private final CmObjectsReader cmObjectsReader;
    private final SearchReader searchReader;
    private final ConsistencyChecker consistencyChecker;
    private final NotificationSender notificationSender;
    private final TraceLogger logger;

    private int numOfCmObjectsPerCheck;
    private int throttlingDelayInMillis;
    private int maxAttemptsToReconcile;
    private long pauseBetweenAttemptsInMillis;

    public CrawlerTaskAction() {
        this(
            new IdBlockReader(),
            new CmObjectsReader(),
            new SearchReader(),
            new ConsistencyChecker(),
            new NotificationSender(),
            new TraceLogger("Trace.CM.CRAWLER"));
    }

    /**
     * Collaborators are passed in so tests can supply their own; the public constructor builds the
     * defaults.
     */
    protected CrawlerTaskAction(
            IdBlockReader idBlockReader,
            CmObjectsReader cmObjectsReader,
            SearchReader searchReader,
            ConsistencyChecker consistencyChecker,
            NotificationSender notificationSender,
            TraceLogger logger) {
        this.idBlockReader = idBlockReader;
        this.cmObjectsReader = cmObjectsReader;
        this.searchReader = searchReader;
        this.consistencyChecker = consistencyChecker;
        this.notificationSender = notificationSender;
        this.logger = logger;
    }

    @Override
    public void initialize(IBackgroundTaskExectutionContext context, Element runOptionsElement) throws Exception {
        RunOptionsReader reader = new RunOptionsReader(runOptionsElement);
        numOfCmObjectsPerCheck = reader.getIntValue(RUN_OPTION_NUM_OF_CM_OBJECTS_PER_CHECK, DEFAULT_NUM_OF_CM_OBJECTS_PER_CHECK);
        throttlingDelayInMillis = reader.getIntValue(RUN_OPTION_THROTTLING_DELAY_IN_MILLIS, DEFAULT_THROTTLING_DELAY_IN_MILLIS);
        maxAttemptsToReconcile = reader.getIntValue(RUN_OPTION_MAX_ATTEMPTS_TO_RECONCILE, DEFAULT_MAX_ATTEMPTS_TO_RECONCILE);
        pauseBetweenAttemptsInMillis = reader.getIntValue(RUN_OPTION_PAUSE_BETWEEN_ATTEMPTS_IN_MILLIS, DEFAULT_PAUSE_BETWEEN_ATTEMPTS_IN_MILLIS);
    }

    public int getNumOfCmObjectsPerCheck() {
        return numOfCmObjectsPerCheck;
    }

    public int getThrottlingDelayInMillis() {
        return throttlingDelayInMillis;
    }

    @Override
    public void setupExecute(IBackgroundTaskExectutionContext context) throws Exception {
        // SearchReader and ConsistencyChecker get no per-run setup here; the other three need the
        // context and the options read in initialize.
        idBlockReader.initialize(context, numOfCmObjectsPerCheck);
        cmObjectsReader.initialize(context, numOfCmObjectsPerCheck);
        // The block size doubles as the throttling threshold, so sending waits while more than
        // that many items are available in the index queue.
        notificationSender.initialize(context, numOfCmObjectsPerCheck, throttlingDelayInMillis);
    }

    @Override
    public void execute(IBackgroundTaskExectutionContext context, List<?> items) throws Exception {
        // The finally block records the duration and logs the finish line even when a block
        // throws.
        Summary.Timer timer = logCrawlerStarted();
        try {
            runCrawler();
        } finally {
            logCrawlerFinished(timer);
        }
    }

    /**
     * Resets the per-run gauge before starting the timer; the returned timer must reach
     * logCrawlerFinished to be recorded.
     */
    private Summary.Timer logCrawlerStarted() {
        logger.logInfo("Started crawling");
        CURRENT_MISMATCHES_DETECTED.clear();
        return PROCESSING_TIME.startTimer();
    }

    private void logCrawlerFinished(Summary.Timer timer) {
        // observeDuration both records and returns the elapsed seconds, so the timer is observed
        // exactly once on either branch.
        if (logger.isInfoEnabled()) {
            final double mismatchesDetected = CURRENT_MISMATCHES_DETECTED.get();
            logger.logInfo(
                    "Finished crawling in " + Math.round(timer.observeDuration()) + " seconds, "
                    + (Math.round(mismatchesDetected) + " potential mismatches detected."));
        } else {
            // close records the duration when it was not observed for the log message.
            timer.close();
        }
    }

    /**
     * Blocks are handled one at a time in ascending CMID order; an exception from any block ends
     * the run and leaves later blocks unchecked.
     */
    private void runCrawler() throws CMException, SQLException, InterruptedException {
        final IdBlocks idBlocks = idBlockReader.findBlocks();
        for (IdBlock idBlock : idBlocks) {
            logObjectsRetrieved(idBlock);

            final CmObjects cmObjects = getCmObjects(idBlock);
            checkConsistency(idBlock, cmObjects);
        }
    }

    private CmObjects getCmObjects(IdBlock idBlock) throws CMException, SQLException {
        final CmObjects cmObjects = cmObjectsReader.getNextBlock(idBlock);
        logObjectsRetrieved(cmObjects);
        return cmObjects;
    }

    /**
     * Takes Object because it logs blocks, object sets and search results alike through their
     * toString; the string is only built at debug level.
     */
    private void logObjectsRetrieved(Object objects) {
        if (logger.isDebugEnabled()) {
            logger.logDebug("Retrieved " + objects);
        }
    }

    private void checkConsistency(IdBlock idBlock, CmObjects cmObjects) throws CMException, InterruptedException {
        SearchResults results = queryObjects(idBlock);
        boolean hasMoreResultsAhead = results.hasMaxResults();
        int attempt = 0;
        // attempt++ compares before incrementing, so at most maxAttemptsToReconcile passes run:
        // with a maximum of 3 and every response capped, three reconciles and three re-queries
        // happen and the third re-query's results go unused. Results that are not valid stop the
        // loop without reconciling.
        while (attempt++ < maxAttemptsToReconcile && results.hasValidResults()) {
            logObjectsRetrieved(results);
            reconcile(cmObjects, results);
            // A response below the cap is complete, so one pass is enough.
            if (!hasMoreResultsAhead) {
                break;
            }
            // The same CMID range is queried again, not a following page.
            results = queryForMoreResults(idBlock);
            hasMoreResultsAhead = results.hasMaxResults();
        }
    }

    private SearchResults queryForMoreResults(IdBlock idBlock) throws CMException, InterruptedException {
        // try again because results are incomplete
        logger.logDebug("Search returned max results. Querying for more documents.");
        // Sleeping can throw InterruptedException, which ends the run and is logged by
        // CrawlerTaskHandler.
        Thread.sleep(pauseBetweenAttemptsInMillis);

        return queryObjects(idBlock);
    }

    private SearchResults queryObjects(IdBlock idBlock) throws CMException {
        // The bounds come from IdBlock, which widens the first block to FIRST_ID and the last to
        // Integer.MAX_VALUE.
        return searchReader.queryByCmid(idBlock.getStartId(), idBlock.getEndId());
    }

    private void reconcile(CmObjects cmObjects, SearchResults searchResults) throws CMException, InterruptedException {
        final List<CrawlerNotification> notifications = consistencyChecker.reconcile(cmObjects, searchResults);
        // An empty list skips NotificationSender entirely, so consistent blocks cause no
        // throttling wait and no metric update.
        if (!notifications.isEmpty()) {
            notificationSender.send(notifications);
            logNotificationsSent(notifications);
        }
    }

    private void logNotificationsSent(List<CrawlerNotification> notifications) {
        final int count = notifications.size();
        // Both metrics grow by notifications sent, not by objects checked.
        TOTAL_MISMATCHES_DETECTED.inc(count);
        CURRENT_MISMATCHES_DETECTED.inc(count);
        if (logger.isDebugEnabled()) {
            logger.logDebug("Sent " + count + " notifications: " + notifications);
        }
    }

    @Override
    public void execute(String storeID, IBackgroundTaskExectutionContext context, Object item) throws Exception {
        // Only the list form of execute is supported; CrawlerTaskHandler calls that one with an
        // empty list.
        throw new UnsupportedOperationException();
    }

    @Override
    public void tearDown() {
    }
}
