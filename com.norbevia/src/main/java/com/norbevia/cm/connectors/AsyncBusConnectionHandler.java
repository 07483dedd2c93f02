package com.norbevia.cm.connectors;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMConfigurationException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;

import io.prometheus.client.Gauge;
import io.prometheus.client.Summary;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class is used for communicating with Bibus servers in an asynchronous manner.
 * @see AsyncBusMethodProcessor
 * @see AsyncResponseProcessor
 * @see AsyncDOMResponseProcessor
 */
public class AsyncBusConnectionHandler {
    /**
     * The simple class name is built into both metric names, so each subclass-independent name is
     * registered once per class load; registering the same name twice fails at class
     * initialization.
     */
    private static final String CLASS_NAME = AsyncBusConnectionHandler.class.getSimpleName();
    private static final Gauge QUEUE_DEPTH_GAUGE = Gauge.build()
	    .name("p2pd_cm_asyncbus_queuedepth_" + CLASS_NAME)
	    .help("depth of cm async bus queue " + CLASS_NAME).register();
    private static final Summary EXECUTION_SUMMARY = Summary.build()
	    .name("p2pd_cm_asyncbus_operations_" + CLASS_NAME)
	    .help("summary of async bus operation execution " + CLASS_NAME)
	    .register();

    /**
     * Thread pool executor.
     */
    protected ThreadPoolExecutor executorPool;
    /**
     * Connection pool.
     */
    protected BusConnectionPool busPool;
    /**
     * URL of async dispatcher.
     */
    protected URL url;

    /**
     * Constructs a new <tt>AsyncBusConnectionHandler</tt> for the specified <tt>sUrl</tt>.
     * @param sUrl string containing URL for Bibus Dispatcher
     * @throws CMException if an exception occurred trying to instantiate
     */
    public AsyncBusConnectionHandler(String sUrl) throws CMException {
        // Settings come from AdvancedSettings, so every handler built this way shares the same
        // queue and thread limits.
        this(
                sUrl,
                AdvancedSettings.ASYNCSERVICEBLOCKINGQUEUECAPACITY,
                AdvancedSettings.ASYNCSERVICEMINTHREADS,
                AdvancedSettings.ASYNCSERVICEMAXTHREADS
                );
    }

    /**
     * Constructs a new <tt>AsyncBusConnectionHandler</tt> for the specified URL <tt>sUrl</tt>.
     * @param sUrl string containing URL for Bibus Dispatcher
     * @param queueCapacity blocking queue capacity
     * @param minThreads min threads in pool
     * @param maxThreads max threads in pool
     * @throws CMException if an exception occurred trying to instantiate
     */
    protected AsyncBusConnectionHandler(String sUrl, int queueCapacity, int minThreads, int maxThreads) throws CMException {
        // Order matters: the connection pool is built from the parsed URL, so setURL must run
        // before setBusConnectionPool.
        IConfiguration config = ConfigurationFactory.getConfig();
        setURL(config, sUrl);
        setBusConnectionPool(config);
        setThreadPoolExecutor(queueCapacity, minThreads, maxThreads);
    }

    private void setURL(IConfiguration config, String sUrl) throws CMException {
        // A null URL falls back to the configured internal dispatcher; a value that does not parse
        // either way becomes a CMException.
        if (sUrl == null) {
            sUrl = config.getNorbeviaProp("internalDispatcher");
        }
        try {
            url = new URL(sUrl);
        } catch (MalformedURLException e) {
            throw new CMException(e, "cmErrDispatcherURL");
        }
    }

    /**
     * Creates and sets connection pool based on configuration.
     * @param config configuration info
     * @throws CMException error in configuration or trying to configure
     */
    protected void setBusConnectionPool(IConfiguration config) throws CMException {
        try {
            // The pool starts with 2 open connections and grows on demand to at most 100.
            this.busPool = new BusConnectionPool(
                    url.getHost(), url.getPort(), url.getPath(),
                    config.isInternalSSL(),
                    2,
                    100, AdvancedSettings.ASYNCSERVICENOTIFICATIONTIMEOUT
                    );
        } catch (CMConfigurationException ex) {
            throw new CMException(ex, "cmUnexpectedError");
        }
    }

    /**
     * Sets up max and min threads for threadpool executor.
     * @param queueCapacity blocking queue capacity
     * @param minThreads min threads in pool
     * @param maxThreads max threads in pool
     */
    protected void setThreadPoolExecutor(int queueCapacity, int minThreads, int maxThreads) {
        // The queue is bounded; once it holds queueCapacity tasks and maxThreads threads are busy,
        // new tasks are rejected to the handler below.
        BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<Runnable>(queueCapacity);
        // Rejected tasks run on the submitting thread, so execute() can block the caller for a
        // full request instead of dropping it.
        RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.CallerRunsPolicy(); // run in caller if full
        // With a bounded queue, threads above minThreads are only created once the queue is full.
        executorPool = new ThreadPoolExecutor(
                minThreads, // core pool size
                maxThreads, // max pool size
                60L, TimeUnit.SECONDS, // idle thread keep alive
                blockingQueue, // queue
                rejectedExecutionHandler // reject handler
                );
        // Core threads are started now rather than on the first submissions.
        executorPool.prestartAllCoreThreads();
    }

    /**
     * Gets method processor.
     * @param method bus method to process
     * @param responseProcessor response processor
     * @return AsyncBusMethodProcessor
     */
    protected AsyncBusMethodProcessor getBusMethodProcessor(BusMethod method, AsyncResponseProcessor responseProcessor) {
        return new AsyncBusMethodProcessor(busPool, method, responseProcessor);
    }

    /**
     * Wraps a task so the queue-depth gauge is decremented and the run time recorded even when the
     * task throws.
     */
    static class MonitoredRunnable implements Runnable {
	private final Runnable delegate;
	private final Gauge depth_gauge;
	private final Summary counter;

	MonitoredRunnable(Runnable delegate, Gauge depth_gauge, Summary counter) {
	    this.delegate = delegate;
	    this.depth_gauge = depth_gauge;
	    this.counter = counter;
	}

	@Override
	public void run() {
	    Summary.Timer timer = null;
	    try {
		timer = counter.startTimer();
		delegate.run();
	    } finally {
		depth_gauge.dec();
		// startTimer is the first call in the try, so timer would only be null if it threw.
		timer.close();
	    }
	}
    }

    /**
     * Executes a bus method.
     * @param method bus method to execute
     * @param responseProcessor response processor
     */
    public void execute(BusMethod method, AsyncResponseProcessor responseProcessor)  {

        // Headers are set before the request is prepared, because prepareRequest adds
        // Content-Length to the same header set.
        method.addRequestHeaders(this.url.toString());
        AsyncBusMethodProcessor methodProcessor = getBusMethodProcessor(method, responseProcessor);

        try {
            method.prepareRequest();
            // The gauge is raised before submission; MonitoredRunnable lowers it when the task
            // finishes, including when CallerRunsPolicy runs it inline.
            QUEUE_DEPTH_GAUGE.inc();
            executorPool.execute(new MonitoredRunnable(methodProcessor, QUEUE_DEPTH_GAUGE, EXECUTION_SUMMARY));
        } catch (CMException e) {
	    // A failed prepare is recorded on the processor and logged, but the task is never
	    // submitted, so the response processor is not called.
	    methodProcessor.setException(e);
            logError(e);
        }
    }

    /**
     * Logs an exception. Since we are occurring in an async way this method
     * could be overridden to provide additional error handling.
     * @param e <tt>Exception</tt> that occurred
     */
    protected void logError(Exception e) {
        CMException cme = new CMException(e, "cmAsyncPostFailed");
        cme.setErrorLevel(CMIndications.IPF_LEVEL_ERROR);
        CMIndications.logException(cme);
    }

    /**
     * Used to terminate connection handler.
     */
    public void terminate() {
        if (null != executorPool) {
            // Queued tasks still run after shutdown; waiting up to 120 seconds lets them finish
            // before the connection pool is torn down below.
            executorPool.shutdown();
            try {
                executorPool.awaitTermination(120, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // ignore
            }
        }

        if (null != busPool) {
            try {
                // Only connections currently in the free list are terminated; ones still checked
                // out by running tasks are not reached.
                busPool.terminate();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
