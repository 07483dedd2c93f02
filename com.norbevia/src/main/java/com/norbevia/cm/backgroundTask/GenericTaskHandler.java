/*
 * GenericTaskHandler runs a background task that is driven by a queue. initialize reads the run
 * options (the required queueName, the transaction flag and the batch size) and initializes the
 * action; it must run before execute, or execute throws IllegalStateException. execute loops: it
 * fetches items from the queue manager, runs the action on them inside a store transaction unless
 * that is disabled, marks them completed or failed, and reports each failure to the context's
 * reporter handler. The loop ends on an empty fetch, on an interrupt seen between batches, or when
 * the store is unavailable; tearDownExecution runs in every case.
 */
package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.backgroundTaskPluginAPI.BackgroundTaskMessage;
import com.norbevia.cm.backgroundTaskPluginAPI.CMQueueItemState;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskAction;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskExectutionContext;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskHandler;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueItem;
import com.norbevia.cm.backgroundTaskPluginAPI.ICMQueueManager;
import com.norbevia.cm.diagnostics.AllInOneCounter;
import com.norbevia.cm.diagnostics.Counter;
import com.norbevia.cm.diagnostics.Timer;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.util.PluginLoader;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.dom4j.Element;

/**
 * Manages the execution of a background task by marking the retrieved items from the task queue 
 * with respect to success or failure, reporting exceptions and running the action.
 * 
 * Whether the action runs in a transaction is set by the executeActionInTransaction run option.
 * 
 * executeActionInTransaction=true (default)
 * The processing of each batch of items is enclosed by a transaction. The transaction is committed if the
 * action is performed successfully, it is rolled back on failures (if applicable).
 * 
 * executeActionInTransaction=false
 * The action is not enclosed by a transaction started by this handler.
 * 
 * 
 */
public class GenericTaskHandler implements IBackgroundTaskHandler {
    
    public static final String  RUN_OPTION_EXECUTE_ACTION_IN_TRANSACTION = "executeActionInTransaction";
    
    public static final String RUN_OPTION_MAX_ITEMS_TO_HANDLE_PER_TRANSACTION = "maxItemsToHandlePerTransaction";
    
    private static final int DEFAULT_MAX_ITEMS_PER_TRANSACTION = 1;

    /**
     * Returned when the blocking get yields null, so the execute loop sees an empty list and
     * stops.
     */
    private static final List<ICMQueueItem> NO_ITEMS = Collections.emptyList();
    
    private String queueName;
    
    private Element runOptions;
    
    private final IBackgroundTaskAction taskAction;

    private int maxItemsPerTransaction;
    
    private boolean isInitialized;

    private String taskName;

    private CMStore store;

    private ICMQueueManager queueManager;

    private IBackgroundTaskExectutionContext context;
    
    /**
     * Starts true and changes only when a non-empty executeActionInTransaction value is
     * configured; Boolean.parseBoolean turns any text other than "true" (in any case) into false.
     */
    protected boolean executeActionInTransaction; // running action in transaction is the default

    /*
     * Diagnostics data collection members 
     */

    // The super all in one counter for this task
    public static Counter inGenericTask;
    // A timer to moderate when the collection of data happens for this task
    private static Timer timer;

    static {
        // Static, so every handler instance shares this counter, and the static timer below is
        // built on it.
        inGenericTask = new AllInOneCounter().makeThreadLocal();
        timer = new Timer(GenericTaskHandler.inGenericTask);
    }

    /**
     * Constructor.
     * 
     * @param taskAction the action to run
     */
    public GenericTaskHandler(IBackgroundTaskAction taskAction) {
        this.taskAction = taskAction;
        this.isInitialized = false;
        executeActionInTransaction = true;
        maxItemsPerTransaction = DEFAULT_MAX_ITEMS_PER_TRANSACTION;
    }
    
    /**
     * {@inheritDoc}
     */
    public void initialize(IBackgroundTaskExectutionContext context, Element runOptionsElement) throws Exception {
        
        // The context is saved first so that taskName is set for the configuration error the null
        // check may raise.
        saveContext(context);
        // A missing run options element is reported as a missing queueName, because queueName is
        // the one option without a default.
        validateElementIsNotNull(runOptionsElement);
        initializeQueueName(runOptionsElement);
        initializeExecuteActionInTransaction(runOptionsElement);
        initializeMaxItemsPerTransaction(runOptionsElement);
        // isInitialized is set only after all parsing and the action's initialize succeed, so a
        // failure at any step leaves execute refusing to run.
        this.runOptions = runOptionsElement;
        getTaskAction().initialize(context, runOptionsElement);
        this.isInitialized = true;
    }
    
    private void saveContext(IBackgroundTaskExectutionContext context) {
        this.context = context;
        this.taskName = context.getTaskName();
        this.queueManager = context.getQueueManager();
    }
    
    private void validateElementIsNotNull(Element runOptionsElement) throws CMException {
        if (runOptionsElement == null) {
            PluginLoader.get().throwConfigurationParsingException(this.taskName, "queueName");
        }
    }
    
    private void initializeQueueName(Element runOptionsElement) throws CMException {
        Element element = runOptionsElement.element("queueName");
        validateElementIsNotNull(element);
        this.queueName = element.getTextTrim();
        // An element holding only whitespace trims to an empty string and is rejected like a
        // missing one.
        if (queueName == null || queueName.isEmpty()) {
            PluginLoader.get().throwConfigurationParsingException(this.taskName, "queueName");
        }
    }
    
    private void initializeExecuteActionInTransaction(Element runOptionsElement) {
        Element element = runOptionsElement.element(RUN_OPTION_EXECUTE_ACTION_IN_TRANSACTION);
        if (element != null) {
            String value = element.getTextTrim();
            if (value != null && !value.isEmpty()) {
                this.executeActionInTransaction = Boolean.parseBoolean(value);
            }
        }
    }

    private void initializeMaxItemsPerTransaction(Element runOptionsElement) {
        RunOptionsReader reader = new RunOptionsReader(runOptionsElement);
        // With the default of 1, each batch comes from a single blocking get; a value of 50 lets
        // getNextItems fetch up to 50 available items per transaction.
        this.maxItemsPerTransaction = reader.getIntValue(RUN_OPTION_MAX_ITEMS_TO_HANDLE_PER_TRANSACTION, DEFAULT_MAX_ITEMS_PER_TRANSACTION);
    }
    
    /**
     * {@inheritDoc}
     */
    public void execute(IBackgroundTaskExectutionContext context) throws Exception {
        
        // This uses the context passed here, which replaces the one saved by initialize. It also
        // sets up the store, the action and the counters, and tears itself down on failure because
        // the try block below is not yet entered.
        initializeExecution(context);
        
        try {
            List<ICMQueueItem> items = getNextItems();
            while (!items.isEmpty()) {
                
                try {
                    try {
                        executeActionOnItems(items);
                        // Items are marked completed only after executeActionOnItems returns, by
                        // which point the transaction has already been committed; if marking
                        // fails, the generic catch marks the same items failed.
                        markAsCompleted(items);
                    } catch (InterruptedException e) {
                        // Restores the interrupt flag before rethrowing; the generic catch then
                        // marks the batch failed and reports it, and stopTaskRequested sees the
                        // flag and ends the loop.
                        Thread.currentThread().interrupt();
                        throw e;
                    }
                } catch (CMStoreNotAvailable e) {
                	// An unavailable store is not treated as a per-item failure: the items are not
                	// marked and the exception leaves execute, after the finally blocks have
                	// stopped the counters and torn down the action.
                	throw e;
                } catch (Exception e) {
                    // Any other failure marks the whole batch failed and reports the same
                    // exception once per item, then the loop goes on to the next batch.
                    markAsFailed(items);
                    reportExceptionOnItems(items, e);
                } finally {
                    // Counters are stopped after each batch and restarted before the next fetch,
                    // so each batch's diagnostics are reported under taskName.
                    stopCounters();
                }

                // Thread.interrupted clears the flag, so an interrupt is acted on here once and no
                // further items are fetched.
                if (stopTaskRequested()) {
                    break;
                }
                
                startCounters();
                items = getNextItems();
            }
        } finally {
            tearDownExecution();
        }
    }
    
    protected void initializeExecution(IBackgroundTaskExectutionContext context) throws Exception {

        saveContext(context);
        failIfNotInitialized();
        try {
            initializeExecution();
        } catch (Exception e) {
            // Cleans up the action and counters when setup fails partway, because execute's
            // finally block does not cover this call.
            tearDownExecution();
            throw e;
        }
    }
    
    protected void initializeExecution() throws Exception {
        setStore(getContext().getCMExecutionContext().getStore());
        getTaskAction().setupExecute(getContext());
        // Reconciliation runs once per execute call, before the first fetch.
        getContext().getReconcileSynchronizer().reconcile();
        startCounters();
    }
    
    protected void tearDownExecution() {
        getTaskAction().tearDown();
        stopCounters();
    }
    
    private void failIfNotInitialized() {
        if (!isInitialized) {
            throw new IllegalStateException("The task has not been initialized");
        }
    }

    private List<ICMQueueItem> getNextItems() throws CMException {
        // Any configured value of 1 or less, including zero or a negative number, falls back to
        // the single blocking get.
        if (this.maxItemsPerTransaction > 1) {
            return getMultipleItems();
        }
        return getSingleItem();
    }

    private List<ICMQueueItem> getMultipleItems() throws CMException {
        // Example: with 120 items available and a limit of 50, 50 are requested. With none
        // available, the handler waits on a blocking single get instead of polling again.
        int numOfItemsAvailable = getQueueSize();
        if (numOfItemsAvailable == 0) {
            return blockWaitingForNextItem();
        } 

        return getItemsFromQueue(Math.min(numOfItemsAvailable, this.maxItemsPerTransaction));
    }
    
    private int getQueueSize() throws CMException {
        return getQueueManager().getQueueSize(getStore(), getQueueName(), CMQueueItemState.AVAILABLE);
    }

    private List<ICMQueueItem> blockWaitingForNextItem() throws CMException {
        ICMQueueItem item = getNextItem();
        // A null item is taken as an interruption and yields NO_ITEMS, which ends the execute
        // loop.
        return wasThreadInterrupted(item) ? NO_ITEMS : Arrays.asList(item);
    }
    
    private ICMQueueItem getNextItem() throws CMException {
       return getQueueManager().get(getStore(),
               getQueueName(),
               this.taskName); // worker ID        
    }
    
    private boolean wasThreadInterrupted(ICMQueueItem item) {
        return item == null;
    }
    
    private List<ICMQueueItem> getItemsFromQueue(int maxItems) throws CMException {
        return getQueueManager().get(getStore(), getQueueName(), this.taskName, maxItems);
    }
    
    private List<ICMQueueItem> getSingleItem() throws CMException {
        return blockWaitingForNextItem();
    }
    
    private void reportExceptionOnItems(List<ICMQueueItem> items, Exception e) {
        for (ICMQueueItem item : items) {
            reportExceptionOnItem(item, e); 
        }
    }
    
    /**
     * Rollback happens only if the store still reports an open transaction, so a failure before
     * beginTransaction takes effect is rethrown without a rollback.
     */
    private void executeActionOnItems(List<ICMQueueItem> items) throws CMException, Exception {
        try {
            if (executeActionInTransaction) {
                getStore().beginTransaction();
            }
            
            // A single item goes to the per-object execute with its object ID as the search path.
            // Larger batches go to the list form, which an action may reject; DeleteTaskAction
            // throws UnsupportedOperationException there.
            if (items.size() == 1) {
                executeActionOnSingleItem(items.get(0));
            } else {
                executeActionOnMultipleItems(items);
            }

            if (executeActionInTransaction) {
                getStore().commitTransaction();
            }
        } catch (Exception e) {
            if (executeActionInTransaction && getStore().inTransaction()) {
                getStore().rollbackTransaction();
            }
            throw e;
        }
    }

    private void executeActionOnSingleItem(ICMQueueItem item) throws Exception {
        getTaskAction().execute(item.getObjectID(), getContext(), item);
    }
    
    private void executeActionOnMultipleItems(List<ICMQueueItem> items) throws Exception {
        getTaskAction().execute(getContext(), items);
    }
    
    private void reportExceptionOnItem(ICMQueueItem item, Exception e) {
        // The message carries the exception's localized text at ERROR severity, and the item's
        // workflow and object ID are passed as the objectType and objectPath arguments.
        BackgroundTaskMessage msg = new BackgroundTaskMessage(e.getLocalizedMessage(), null, BackgroundTaskMessage.SEVERITY_ERROR);
        getContext().getReporterHandler().reportActionException(e, msg, item.getWorkFlow(), item.getObjectID());      
    }
    
    private void markAsCompleted(List<ICMQueueItem> items) throws CMException {
        getQueueManager().markAsCompleted(getStore(), items);
    }
    
    private void markAsFailed(List<ICMQueueItem> items) throws CMException {
        getQueueManager().markAsFailed(getStore(), items);
    }
    
    /**
     * {@inheritDoc}
     */
    public Element getRunOptions() {
        return this.runOptions;
    }
    
    /**
     * Determine if the task has been requested to stop.
     * 
     * @return true of the task should stop.
     */
    private boolean stopTaskRequested() {
        // Also clears the thread's interrupt status, so a second call returns false unless the
        // thread is interrupted again.
        return Thread.interrupted(); 
    }
    
    /**
     * @return the queueName
     */
    protected String getQueueName() {
        return queueName;
    }

    private void startCounters() {
        // Reset diagnostics collection
        ContentManager.diagnosticsManager.reset();

        // Initiate the timer to manage the collection of data for this task
        timer.start();
    }

    private void stopCounters() {
        // Stop the timer, and report data for this task
        timer.stop(this.taskName);

        // Aggregate collected data in the diagnostics global data structures
        ContentManager.diagnosticsManager.update();
    }

    /**
     * @return the queueManager
     */
    protected ICMQueueManager getQueueManager() {
        return this.queueManager;
    }

    /**
     * @return the store
     */
    protected CMStore getStore() {
        return this.store;
    }
    
    protected void setStore(CMStore store) {
        this.store = store;
    }

    /**
     * @return the taskAction
     */
    protected IBackgroundTaskAction getTaskAction() {
        return this.taskAction;
    }
    
    /**
     * @return the context
     */
    protected IBackgroundTaskExectutionContext getContext() {
        return this.context;
    } 
}
