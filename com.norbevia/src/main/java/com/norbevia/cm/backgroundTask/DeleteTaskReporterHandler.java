package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskMessage;
import com.norbevia.cmutils.config.ConfigurationException;
import com.norbevia.pogo.util.NameValuePair;

import java.util.ArrayList;
import java.util.Arrays;

import org.dom4j.Element;

/**
 * A reporter for the DeleteTask.  
 * <br>
 * The reporter logs to the audit log every (X) number of delete successes and every (Y) number of delete attempts that fail.  
 * The thresholds are configurable.
 * <br>
 * Configuration:
 * <br>
 * <successThreshold>2000</successThreshold> - Log the number of successful deletes after they reach this thresh hold.  Defaults to 100.
 * <br>
 * <failureThreshold>50</failureThreshold> - Log the number of failed deletes after they reach this thresh hold.  Defaults to 10.
 * <br>
 * The delete reporter class can be configured with the following options:
 * <br>
 * <options>
 * <br>
 * <successThreshold>2000</successThreshold>
 * <br>
 * <failureThreshold>50</failureThreshold>
 * <br>
 * </options>
 * 
 */
public class DeleteTaskReporterHandler extends LogOnceReporterHandler {
    
    private static final String FAILURE_THRESHOLD = "failureThreshold";
    private static final String SUCCESS_THRESHOLD = "successThreshold";
    /**
     * Passed to the parent so that failures wrapped under this code by DeleteTaskAction are
     * recognised.
     */
    private static final ArrayList<String> WRAPPER_EXCEPTION_CODES = new ArrayList<String>(
                                                    Arrays.asList("cmDeleteFailureMessage"));
    private int successThreshold;
    private int failureThreshold;
    private int successCount;
    private int failureCount;

    /**
     * constructor
     * 
     * @param taskName the background task that uses this reporter handler
     * @param options option elements relating to this reporter
     * @throws ConfigurationException invalid options detail
     */
    public DeleteTaskReporterHandler(String taskName, Element options) throws ConfigurationException {
        this(taskName, options, null);
    }

    /**
     * constructor
     * 
     * @param taskName The background task that uses this reporter handler
     * @param options Option elements relating to this reporter
     * @param logSys A pre mocked logging system for unit test.  Default is null.
     * @throws ConfigurationException Invalid options detail
     */
    public DeleteTaskReporterHandler(String taskName, Element options, TaskLoggingSystemWrapper logSys) 
            throws ConfigurationException {
        super(taskName, options, logSys, WRAPPER_EXCEPTION_CODES, null);
        // Thresholds come from options; a missing or non-numeric value falls back to the default.
        this.successThreshold = getSuccessThreshold(options);
        this.failureThreshold = getFailureThreshold(options);
        // Both counters start at zero and are reset after every totals message.
        successCount = 0;
        failureCount = 0;        
    }
    
    private int getSuccessThreshold(Element options) {
        // assume bad data at start
        int successThreshold = 100;
        if(options != null)
        {
            Element successThresholdElement = options.element(SUCCESS_THRESHOLD);
            if (successThresholdElement != null) {
                try {
                    // A value such as "2000" is trimmed and parsed; zero or negative values are
                    // accepted and cause a totals message on every success.
                    successThreshold = Integer.valueOf(successThresholdElement.getTextTrim()).intValue();
                } catch (NumberFormatException e) {}
            }
        }
        
        return successThreshold;
    }
    
    private int getFailureThreshold(Element options) {
        // assume bad data at start
        int failureThreshold = 10;
        if(options != null)
        {
            Element failureThresholdElement = options.element(FAILURE_THRESHOLD);
            if (failureThresholdElement != null) {
                try {
                    // Same parsing as the success threshold: "abc" keeps 10 and "50" gives 50.
                    failureThreshold = Integer.valueOf(failureThresholdElement.getTextTrim()).intValue();
                } catch (NumberFormatException e) {}
            }
        }
        
        return failureThreshold;
    }
    
    /**
     * Increment the error count.
     * 
     * @param throwable The throwable being logged
     * @return true if the number errors has reached the configured threshold
     */
    protected boolean logThrowableToAudit(Throwable throwable) {
        // Counts every failure, printed or not; with threshold 10 the tenth failure triggers a
        // totals message and the counts reset.
        failureCount++;
        if (failureCount >= failureThreshold) {
            // return true if the number of fails has reached the threshold 
            return true;       
        }    
        return false;
    } 
    
    /**
     * Increment the success count
     * @return true if the number of successes has reached the configured threshold
     */
    protected boolean logSuccessToAudit() {
        // With threshold 100 the hundredth success prints totals such as 100 successes and 3
        // errors, then both counts go back to zero.
        successCount++;
        if (successCount >= successThreshold) {
            // return true if the number of successes has reached the threshold 
            return true;
        }
        return false;
    }  
    
    /**
     * Prints combined totals, not the throwable, so individual errors are not written to the audit
     * log here.
     */
    protected void printThrowableToAudit(Throwable throwable) {
        printTotalsMessage();
    }
    
    protected void printSuccessToAudit(IBackgroundTaskMessage msg) {
        printTotalsMessage();
    }
    
    private void printTotalsMessage() {
        // The message always carries both counts, so a failure-triggered message also reports the
        // successes collected since the last reset.
        logSys_.Audit_Warning("cmDeletionStatusMessage",
                new NameValuePair[] {new NameValuePair("NUMBERSUCCESS", String.valueOf(successCount)),
        new NameValuePair("NUMBERERROR", String.valueOf(failureCount))}, null);
        successCount = 0;
        failureCount = 0;
    }

    /**
     * Report the status immediately.  This is used to make the reporter forget about thresholds, and write out the log mesage.
     */
    @Override
    public boolean reportStatus() {
        // Flushes partial totals regardless of thresholds, even when both counts are zero.
        printTotalsMessage();
        return true;
    }
}
