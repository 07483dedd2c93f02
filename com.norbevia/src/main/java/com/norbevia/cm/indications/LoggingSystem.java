package com.norbevia.cm.indications;

import com.norbevia.cmutils.config.ConfigurationException;
import com.norbevia.pogo.util.NameValuePair;

/**
 * Logging, tracing and audit operations grouped behind one interface, so callers do not depend on
 * any particular implementation.
 */
public interface LoggingSystem {
    public void log(Throwable t);

    public void log(Throwable t, String location, int level, 
        String eventLog, String appName, String subsystem, String code,
        boolean includeErrorReportingLink);

    public void audit(boolean level, String sPrefix, int eventLog, String sSuffix,
        String type, String s1, String s2, String action, String[] asParms);

    public void reconfigure();
        
    /**
     * Setup can fail with a ConfigurationException. isInitialized lets a caller check whether that
     * setup has already taken place.
     */
    public void initialize() throws ConfigurationException;
    public boolean isInitialized();
    public void shutdown();

    public void logException( Throwable ex, String msg, 
        String source, String context, String outNamespace);
    public void logData( String text);    
    public int getLogLevel( String name);
    /**
     * Lets a caller check whether an event log is enabled at a given level before building text to
     * send to traceText.
     */
    public boolean logEnabled(String eventLog, int level);
    public boolean CMMessageEnabled(String msgID);
    public void traceText( String eventLog, int level, String text);
    public void trace( int id, String messageID, NameValuePair[] specifics);   
    public void audit_Message_FreeFormText(String freeformtext, NameValuePair[] data, 
         int level, String sc1, String cam1, String sc2, String cam2, 
         String[] arguments);            
   public void audit_Fmt1( boolean success, String sc1, int opend_op, 
        String cam1, String sc2, String cam2, String user, String[] arguments,
        String format, String type1, String type2,
        String name, com.norbevia.pogo.util.NameValuePair data[]);            
    public void audit_Fmt4(String type1, String type2, String attributes, String info, 
         String cam1, String cam2, String [] arguments);            
}
