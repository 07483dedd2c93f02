/*
 * Declares the operations a logging backend offers: logging throwables, auditing with category,
 * level, operation, object type, path and status, tracing by level, checks on whether logging is
 * enabled per category, level or message ID, and lifecycle control. The interface fixes no call
 * order, and initialize is the only member declared with a checked exception.
 */
package com.norbevia.cm.indications;

import com.norbevia.cmutils.config.ConfigurationException;
import com.norbevia.pogo.util.NameValuePair;

public interface LoggingSystem {
    public void log(Throwable t);

    public void log(Throwable ex, String sCategory, int nLevel, 
        String sOperation, String sObjectType, String sObjectPath, String sStatus,
        boolean putErrorDetails);

    public void audit(boolean bAuditAccess, String sCategory, int nLevel, String sOperation,
        String sLogDataXML, String sObjectType, String sObjectPath, String sStatus, String[] vErrorMessages);

    public void reconfigure();
        
    public void initialize() throws ConfigurationException;
    public boolean isInitialized();
    public void shutdown();

    public void logException( Throwable ex, String request, 
        String sOperation, String sObjectType, String sObjectPath);
    public void logData( String text);    
    public int getLogLevel( String sCategory);
    /**
     * Takes the same category and numeric level pair that log, audit and traceText accept.
     */
    public boolean logEnabled(String sCategory, int nLevel);
    public boolean CMMessageEnabled(String msgID);
    public void traceText( String sCategory, int nLevel, String sMsgText);
    /**
     * Unlike traceText, this takes no category or ready-made text, only a message code with
     * name-value parameters.
     */
    public void trace( int nLevel, String sMsgCode, NameValuePair[] listExceptionParms);   
    public void audit_Message_FreeFormText(String sMsgCode, NameValuePair[] listParms, 
         int level, String sCategory, String sObjType, String sObjPath, String sStatus, 
         String[] sErrors);            
   public void audit_Fmt1( boolean bAuditAccess, String sCategory, int nLevel, 
        String sOperation, String sObjectType, String sObjectPath, String sStatus, String[] vErrorMessages,
        String sMsgCode, String sMsgText, String sRequest,
        String sRequester, com.norbevia.pogo.util.NameValuePair listExceptionParms[]);            
    public void audit_Fmt4(String sCategory, String sOperation, String sMessageBody, String sObjectType, 
         String sObjectPath, String sStatus, String [] vErrorMessages);            
}
