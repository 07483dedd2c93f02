package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskMessage;
import com.norbevia.cm.backgroundTaskPluginAPI.IBackgroundTaskReporterHandler;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cmutils.config.ConfigurationException;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.dom4j.Element;

/**
 * A default reporter handler base class.  It logs nothing on success cases except for exceptions.  It 
 * logs errors to both the audit log and the trace log on all error cases.  The facilitators to the 
 * different logging systems can be easily configured in sub classes through override methods.  
 *
 */
public class DefaultBackgroundTaskReporterHandler implements IBackgroundTaskReporterHandler {
    
    /**
     * logging system
     */
    protected TaskLoggingSystemWrapper logSys_;
        
    private String taskName;

    
    /**
     * constructor
     * 
     * @param taskName the background task that uses this reporter handler
     * @param options option elements relating to this reporter
     * @throws ConfigurationException
     */
    public DefaultBackgroundTaskReporterHandler(String taskName, Element options) 
            throws ConfigurationException {
        // Passing null makes initialize build its own TaskLoggingSystemWrapper for this task name.
        this.initialize(taskName, options, null);
    }

    /**
     * constructor
     * 
     * @param taskName the background task that uses this reporter handler
     * @param options option elements relating to this reporter
     * @param logSys A pre mocked logging system for unit test.  Default is null.
     * @throws ConfigurationException
     */
    public DefaultBackgroundTaskReporterHandler(String taskName, Element options, TaskLoggingSystemWrapper logSys) 
            throws ConfigurationException {
        this.initialize(taskName, options, logSys);
    }
    
    private void initialize(String taskName, Element options, TaskLoggingSystemWrapper logSys) 
            throws ConfigurationException {
        this.taskName = taskName;
        // A supplied logging system is used as given, but it is still initialized here, so a test
        // double must tolerate initialize().
        if(logSys == null)
            logSys_ = new TaskLoggingSystemWrapper(taskName);
        else
            logSys_ = logSys; 
        // Runs for both the created and the supplied wrapper, before any report method can touch
        // logSys_.
        logSys_.initialize();
    }

    /** 
     * {@inheritDoc}
     */
    public boolean reportActionException(Throwable t, IBackgroundTaskMessage msg, String objectType, String objectPath) {
        // Action exceptions take the same path as task errors; objectType and objectPath are not
        // used in this default.
        return reportTaskError(t, msg);
    }

    /**
     * {@inheritDoc}
     * Reports success to audit log based on the return value of {@link logSuccessToAudit()}.
     * Reports success to the trace log based on the return value of {@link logSuccessToTrace(IBackgroundTaskMessage)}.
     */
    public boolean reportActionSuccess(IBackgroundTaskMessage msg) {
        // Each check is made before its print, so a subclass whose check counts calls sees one
        // call per success even when nothing is printed.
        if(logSuccessToAudit())
            printSuccessToAudit(msg);
        if(logSuccessToTrace(msg))
            printSuccessToTrace(msg);
        
        // Always true, whether or not anything was written.
        return true;
    }
    
    /**
     * @return true if an successful background task message will be logged to the audit log; false otherwise.
     */
    protected boolean logSuccessToAudit() {
        return false;
    }
    
    /**
     * Log a successful background task message to the audit log.  Off by default.
     * 
     */
    protected void printSuccessToAudit(IBackgroundTaskMessage msg) {
    }

    /**
     * @param msg the background task message
     * @return true if an successful background task message will be logged to the trace log; false otherwise.
     */    
    protected boolean logSuccessToTrace(IBackgroundTaskMessage msg) {
        return false;
    }
    
    /**
     * Log a successful background task message to the trace log.  Off by default.
     * 
     * @param msg the successful background task message.
     */
    protected void printSuccessToTrace(IBackgroundTaskMessage msg) {
        // Writes the message's own text at the level mapped from its severity, not a formatted
        // error block.
        this.printMessageToTrace(msg);
    }
    
    
    /**
     * Set up the Logging system in the case where it is made already.
     * @param logSys
     */
    public  void setLoggingSystem(TaskLoggingSystemWrapper logSys) {
        // Replaces the wrapper without calling initialize() on it, so the caller must pass one
        // that is already initialized.
        logSys_ = logSys;
    }
    
    /** 
     * {@inheritDoc}
     * Reports a task error to the audit log based on the return value of {@link logThrowableToAudit(Throwable)}.
     * Reports a task error to the trace log based on the return value of {@link logThrowableToTrace(Throwable)}.
     */
    public boolean reportTaskError(Throwable t, IBackgroundTaskMessage msg){
        // Audit and trace are decided independently; an error can go to both, either or neither.
        if(logThrowableToAudit(t))
            printThrowableToAudit(t);
        if(logThrowableToTrace(t))
            printThrowableToTrace(t, msg);

        return true;
    }
    
    /**
     * @param throwable the throwable to be logged
     * @return true if the throwable will be logged to the audit log; false otherwise.  Default is true.
     */
    protected boolean logThrowableToAudit(Throwable throwable) {
        return true;
    }
    
    /**
     * Log audit errors.  Default implementation is to call the Logging System's log method and let it determine
     * the basic error message to be reported.  If a simple user friendly error message is required then 
     * override this method.
     * 
     * @param throwable The throwable to be logged
     */
    protected void printThrowableToAudit(Throwable throwable) {
        logSys_.log(throwable);        
    }
    
    /**
     * @param throwable the throwable to be logged
     * @return true if the throwable will be logged to the trace log; false otherwise.
     */
    protected boolean logThrowableToTrace(Throwable throwable) {
        // Only levels 20000 and 10000 are checked, and 10000 is the level severity 5 maps to, so
        // errors reach the trace only when those more detailed levels are on.
        String category = logSys_.getTraceCategory();
        
        // log the error if either of these trace levels is enabled.
        return ((logSys_.logEnabled(category, 20000)) ||
                (logSys_.logEnabled(category, 10000)));
    }
    
    /**
     * Log trace errors.  Default implementation is to call logSys_.traceText(category, traceLevel, msg)
     * 
     * @throwable the throwable to be logged
     * @msg the task message that contains the throwable being logged
     */
    protected void printThrowableToTrace(Throwable t, IBackgroundTaskMessage msg) {
        String category = logSys_.getTraceCategory();
        
        // create trace message
        StringWriter stringWriter = new StringWriter();
        PrintWriter pw = new PrintWriter(stringWriter);
        // The text is wrapped in CDATA markers so stack-trace characters survive inside the trace
        // output.
        CMIndications.printCDATABegin(pw);
        // msg is dereferenced here, so callers of reportTaskError that reach the trace branch must
        // pass a non-null message.
        CMIndications.printErrorMessage(msg.getMessage(), pw);
        CMIndications.printThrowableMessage(t, pw);
        CMIndications.printStackTrace(t, pw);
        CMIndications.printCDATAEnd(pw);
        String retMsg = stringWriter.toString();
        
        // The level follows the message severity; severity 2, as GenericTaskHandler uses for
        // failures, gives 40000.
        int traceLevel = getTraceMessageLevel(msg);
        logSys_.traceText(category, traceLevel, retMsg);
    }
    
    /** 
     * {@inheritDoc}
     * Always reports the message to the trace log
     */
    public boolean reportInformation(IBackgroundTaskMessage msg) {
        // Unlike successes, information is always traced, with no on/off check.
        traceTaskMessage(msg);
        return true;
    }
    
    /** 
     * {@inheritDoc}
     * Always reports the message to the trace log
     */
    public boolean traceTaskMessage(IBackgroundTaskMessage msg) {
        this.printMessageToTrace(msg);
        return true;
    }
    
    private void printMessageToTrace(IBackgroundTaskMessage msg) {
        int severity = msg.getSeverity();
        int traceLevel = this.convertSeverityToLogLevel(severity);
        String category = logSys_.getTraceCategory();
        logSys_.traceText(category, traceLevel, msg.getMessage());
    }
    
    /**
     * Maps severities 1 to 5 onto 50000 down to 10000 in steps of 10000; severity 6 shares 30000
     * with severity 3, and any other value gives Integer.MAX_VALUE.
     */
    private int convertSeverityToLogLevel(int severity) {
        int retSev = Integer.MAX_VALUE;
        switch(severity) {
            case IBackgroundTaskMessage.SEVERITY_FATAL:
                retSev = CMIndications.IPF_LEVEL_FATAL;
                break;
            case IBackgroundTaskMessage.SEVERITY_ERROR:
                retSev = CMIndications.IPF_LEVEL_ERROR;
                break;
            case IBackgroundTaskMessage.SEVERITY_WARNING:
                retSev = CMIndications.IPF_LEVEL_WARN;
                break;
            case IBackgroundTaskMessage.SEVERITY_INFO:
                retSev = CMIndications.IPF_LEVEL_INFO;
                break;
            case IBackgroundTaskMessage.SEVERITY_DEBUG:
                retSev = CMIndications.IPF_LEVEL_DEBUG;
                break;
            case IBackgroundTaskMessage.SEVERITY_SUCCESS:
                retSev = CMIndications.IPF_LEVEL_WARN;
                break;
            default:
                retSev = Integer.MAX_VALUE;         
        }
        
        return retSev;
    }
    
    /**
     * @return the message level for the tracelevelLevel
     */
    protected int getTraceMessageLevel(IBackgroundTaskMessage msg) {
        return this.convertSeverityToLogLevel(msg.getSeverity());
    }

    /**
     * @return the message level for auditLevel
     */
    protected int getAuditMessageLevel(IBackgroundTaskMessage msg) {
        return this.convertSeverityToLogLevel(msg.getSeverity());
    }
    
    /**
     * Nothing to do here, subclasses implement their own.
     */
    public boolean reportStatus() {
        // false tells callers that no status was written.
        return false;
    }
    
}
