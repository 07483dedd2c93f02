/*
 * Trace helper bound to one category, which defaults to the index trace category. It forwards
 * messages to CMIndications at fixed levels: 10000 for debug, 20000 for info, 30000 for warn,
 * 40000 for error and 50000 for fatal.
 */
package com.norbevia.cm.search.indexing;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;
import com.ibm.json.java.JSONArtifact;

public class TraceLogger {

    private static final String DEFAULT_CATEGORY = "Trace.CM.INDEX"; //$NON-NLS-1$

    private String category;

    public TraceLogger() {
        this(DEFAULT_CATEGORY);
    }

    public TraceLogger(String category) {
        this.category = category;
    }

    public void logStartupAudit(String msgCode) {
        logStartupAudit(msgCode, null);
    }

    /**
     * Startup audits go through the audit call rather than the trace category, and a null
     * parameter list is passed on unchanged.
     */
    public void logStartupAudit(String msgCode, CMException.Parm[] listOfParms) {
        CMIndications.Audit_Message_FreeFormText(msgCode, listOfParms, 50000,
                "StartService", "ContentManagerService", "", "Info", null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    public boolean isInfoEnabled() {
        return CMIndications.logEnabled(category, 20000);
    }

    public boolean isDebugEnabled() {
        return CMIndications.logEnabled(category, 10000);
    }

    public void fatal(String text) {
        CMIndications.CMTraceText(category, 50000, text);
    }

    public void error(String text) {
        CMIndications.CMTraceText(category, 40000, text);
    }

    public void warn(String text) {
        CMIndications.CMTraceText(category, 30000, text);
    }

    /**
     * Writes without checking whether the level is enabled; logInfo and logDebug perform that
     * check first.
     */
    public void info(String text) {
        CMIndications.CMTraceText(category, 20000, text);
    }

    public void debug(String text) {
        CMIndications.CMTraceText(category, 10000, text);
    }

    /**
     * A null payload is skipped, so nothing is written.
     */
    public void debug(JSONArtifact payload) {
        if (payload != null) {
            debug(payload.toString());
        }
    }

    public void logInfo(String text) {
        if (isInfoEnabled()) {
            info(text);
        }
    }

    public void logDebug(String text) {
        if (isDebugEnabled()) {
            debug(text);
        }
    }

    /**
     * Checking the level first avoids building the payload's string when debug tracing is off.
     */
    public void logDebug(JSONArtifact payload) {
        if (isDebugEnabled()) {
            debug(payload);
        }
    }

    public void logException(Exception exception) {
        CMIndications.logException(exception);
    }

    public void logException(CMException cmException) {
        CMIndications.logException(cmException);
    }
}
