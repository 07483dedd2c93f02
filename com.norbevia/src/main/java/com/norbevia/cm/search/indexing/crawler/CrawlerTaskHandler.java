/*
 * Drives one crawl through the generic task lifecycle: initializeExecution, then the action's
 * list-based execute with no items, then tearDownExecution in every case. Only CMStoreNotAvailable
 * escapes to the caller; an interruption or any other exception is logged and the run ends
 * quietly.
 */
package com.norbevia.cm.search.indexing.crawler;

import com.norbevia.cm.backgroundTask.GenericTaskHandler;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskAction;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskExectutionContext;
import com.norbevia.cm.search.indexing.TraceLogger;
import com.norbevia.cm.store.CMStoreNotAvailable;

import java.util.Collections;
import java.util.List;

public class CrawlerTaskHandler extends GenericTaskHandler {
    /**
     * The crawler builds its own work, so no queued items are passed.
     */
    private static final List<?> NO_ITEMS = Collections.emptyList();

    private final TraceLogger logger;

    public CrawlerTaskHandler(IBackgroundTaskAction taskAction) {
        this(taskAction, new TraceLogger("Trace.CM.CRAWLER"));
    }

    protected CrawlerTaskHandler(IBackgroundTaskAction taskAction, TraceLogger logger) {
        super(taskAction);
        this.logger = logger;
    }

    @Override
    public void execute(IBackgroundTaskExectutionContext context) throws Exception {
        initializeExecution(context);
        try {
            runCrawlerTask();
        } catch (CMStoreNotAvailable e) {
            // Rethrown so the caller sees the store outage; IdBlockReader raises this when the
            // database connection fails.
            throw e;
        } catch (InterruptedException e) {
            // crawler has been interrupted
            logger.logInfo("Crawler was interrupted.");
        } catch (Exception e) {
            logger.logException(e);
        } finally {
            tearDownExecution();
        }
    }

    private void runCrawlerTask() throws Exception {
        getTaskAction().execute(getContext(), NO_ITEMS);
    }
}
