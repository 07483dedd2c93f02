package com.norbevia.cm.connectors;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.AsyncRequestState;
import com.norbevia.cm.server.CMException;

import java.io.InputStream;

/**
 * This class is used for communicating with Bibus servers in an asynchronous
 * fashion.
 */
public class AsyncBusMethodProcessor implements Runnable {

    /**
     * Pool of connections to Bibus server.
     */
    protected BusConnectionPool busConnectionPool;

    /**
     * Bibus SOAP method to be processed.
     */
    protected BusMethod asyncMethod;

    /**
     * <tt>AsyncResponseProcessor</tt> to be used.
     */
    protected AsyncResponseProcessor responseProcessor;

    /**
     * Exception set during processing.
     */
    protected Exception exception;

    /**
     * Constructor.
     * @param connectionPool connection pool to use
     * @param method async method to be called
     * @param responseProcessor response processor to use
     */
    public AsyncBusMethodProcessor(BusConnectionPool connectionPool, BusMethod method, AsyncResponseProcessor responseProcessor) {
        this.busConnectionPool = connectionPool;
        this.asyncMethod = method;
        this.responseProcessor = responseProcessor;
    }

    /**
     * run thread.
     */
    public void run() {
        // Runs on an executor thread, or on the caller when the executor queue is full.
        execute();
    }

    /**
     * Executes the method and processes the response.
     */
    public void execute() {
        BusConnectionPool.BusConnection busConnection = null;
        AsyncRequestState response = null;
        try {

            // get() returns null if the waiting thread is interrupted; the resulting
            // NullPointerException is caught and recorded below.
            busConnection = this.busConnectionPool.get();
            busConnection.execute(asyncMethod);
            responseProcessor.processStatusCodes(asyncMethod);
            InputStream resultStream = asyncMethod.getResponseBodyAsStream();
            response = responseProcessor.processResponse(resultStream);
            // need to handle errors separately
            Exception e = response.getException();
            // A fault reported in the SOAP response is treated like a thrown exception, but only
            // after the full response was parsed.
            if (null != e) {

                setException(e);
                logError(e);
            }

        } catch (Exception e) {
            setException(e);
            logError(e);
        } finally {
            if (busConnection != null) {
                // The method is recycled and the connection returned to the pool on every path,
                // including failures, so pool slots are not lost.
                busConnection.release(asyncMethod);
            }
        }

    }

    /**
     * Sets exception into processor.
     * @param e Exception to set
     */
    public void setException(Exception e) {
        exception = e;
    }

    /**
     * Gets exception.
     * @return exception found during processing
     */
    public Exception getException() {
        return exception;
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

}
