package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.backgroundTaskPluginAPI.BackgroundTaskMessage;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskExectutionContext;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskHandler;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.diagnostics.AllInOneCounter;
import com.norbevia.cm.diagnostics.Counter;
import com.norbevia.cm.diagnostics.Timer;
import com.norbevia.cm.queues.CMQueueManager;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.store.CMStoreNotAvailable;

import org.dom4j.Element;

/**
 * this class is responsible for running a background task handler with a thread within the execution context of the content manager
 */
public class BackgroundTaskWorker implements IBackgroundTaskWorker {
	private String id;
	private String taskName;
	private IBackgroundTaskHandler taskHandler;
	private IBackgroundTaskExectutionContext context;
	private IBackgroundTaskReporter reporter;
	private BackgroundTaskWorkerSynchronizer synchronizer;
	private boolean isRunning;

    /*
     * Diagnostics
     * This is a counter to keep track of time spent inside Background tasks.
     * Note: This counter keeps track of time spent inside run() ONLY;
     * initialization is not taken into account for this metric.
     */

    public static Counter inBackgroundTasks = new AllInOneCounter().makeThreadLocal();

    private static Timer timer = new Timer(inBackgroundTasks);

	public BackgroundTaskWorker(String id, String taskName, IBackgroundTaskHandler taskHandler){
		// Without an explicit reporter, one is created named by the worker id rather than the task
		// name.
		this(id, taskName, taskHandler, new BackgroundTaskReporter(id));
	}
	
	public BackgroundTaskWorker(String id, String taskName, IBackgroundTaskHandler taskHandler, IBackgroundTaskReporter reporter){
		this.id = id;
		this.taskName = taskName;
		this.taskHandler = taskHandler;
		this.reporter = reporter;
	}
	
	/**
	 * Worker does the task's initialize
	 */
	@Override
	public void initialize(BackgroundTaskWorkerSynchronizer synchronizer, Element runOptionsElement ) throws Exception{
		this.synchronizer = synchronizer;
		// The context must exist before the handler is initialized, because the handler receives
		// it.
		setupTaskExecutionContext();
		getTaskHandler().initialize(context, runOptionsElement);
	}
	
	/**
	 * Method executed when the worker is run
	 */
	@Override
	public void run() {
		onStarted();
		boolean notComplete = true;
		try {
			// Only store unavailability retries; any other exception ends the run after one
			// rollback attempt.
			while (notComplete){
				try {
					getTaskHandler().execute(context);
					notComplete = false;
				} catch (CMStoreNotAvailable e){
					// store unavailable: report, wait and retry with a fresh execution context
					reporter.reportTaskError(e, new BackgroundTaskMessage(e.getMessage(), null, 2));
					// The broken execution context is torn down before the wait, and a fresh one
					// is set up before the retry.
					tearDownExecutionContext();
					String message = CMError.getMessage("cmBackgroundTaskUnableConnect", null); //$NON-NLS-1$
					reporter.reportInformation(new BackgroundTaskMessage(message, null, BackgroundTaskMessage.SEVERITY_INFO));
					// An interrupt during this wait escapes to the outer catch and ends the run as
					// a task error.
					Thread.sleep(getDelay());
					setupTaskExecutionContext();
				}
			}
		} catch (Exception e) {
			reporter.reportTaskError(e, new BackgroundTaskMessage(e.getMessage(), null, 2));
			rollbackTransaction();
		} finally {
			onCompleted();
		}
	}
	
	private void rollbackTransaction()
	{
		try {
			context.getStore().rollbackOpenTransaction();
		} catch (CMException ex) {
			reporter.reportTaskError(ex, new BackgroundTaskMessage(ex.getMessage(), null, 2));
		}
	}
	
	long getDelay(){
		// 60000 ms, so a run retries an unavailable store once a minute.
		return 60000;
	}

	protected void onStarted() {
		// onStarted sets up a new context even though initialize already did, so each run starts
		// with a fresh one.
		setupTaskExecutionContext();
		startTimer();
    	logInformation("cmBackgroundTaskStarted"); //$NON-NLS-1$
		// Joins the task's current execution before the worker is marked running, so
		// awaitCompletion waits for this worker.
		synchronizer.startExecution();
		setRunning(true);
	}
	
	protected void onCompleted(){
		context.getReporterHandler().reportStatus();
		logInformation("cmBackgroundTaskCompleted"); //$NON-NLS-1$
		stopTimer();
		tearDownExecutionContext();
		// The read lock is released after the context is torn down, so a waiter sees this worker
		// fully finished; it must pair with startExecution.
		synchronizer.finishExecution();
		setRunning(false);
	}
	
	private void setupTaskExecutionContext(){
		setupExecutionContext();
		context = createBackgroundTaskContext();
	}
	
	protected void setupExecutionContext(){
		CMExecutionContext.setUp();
	}
	
	protected IBackgroundTaskExectutionContext createBackgroundTaskContext(){
		return new BackgroundTaskExecutionContext(CMExecutionContext.get(), CMQueueManager.getManager(), taskName, reporter, synchronizer);
	}
	
	protected void tearDownExecutionContext(){
		CMExecutionContext.tearDown();
	}

	private void startTimer() {
		//reset landmark metrics so we start clean
		ContentManager.diagnosticsManager.reset();
		timer.start();
	}

	private void stopTimer() {
		timer.stop(getId());
		ContentManager.diagnosticsManager.update();
	}
	
    /**
     * log information messages.
     * 
     * @param cmMessageCode The message which describes the information.
     */
    private void logInformation(String cmMessageCode)
    {
    	CMException cmException = new CMException(cmMessageCode);
    	
    	BackgroundTaskMessage taskMessage = new BackgroundTaskMessage
    			(cmException.getLocalizedMessage(), cmException.getListExceptionParms_(), 4);
    	reporter.reportInformation(taskMessage);
    }
    
    private synchronized void setRunning(boolean isRunning){
		this.isRunning = isRunning;
    }

	@Override
	public synchronized boolean isRunning() {
		return isRunning;
	}

	@Override
	public IBackgroundTaskHandler getTaskHandler() {
		return taskHandler;
	}

	@Override
	public String getId() {
		return id;
	}
}
