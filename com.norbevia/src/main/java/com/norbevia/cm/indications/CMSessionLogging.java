package com.norbevia.cm.indications;

import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.util.CMEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Static-only session logger: log entries are appended to one shared fragment file, and a separate
 * wrapper file includes that fragment as an external entity so the result can be read as one XML
 * document.
 */
public class  CMSessionLogging  {

    /**
     * The fragment file has no root element, and the wrapper's entity declaration refers to it by
     * this name, so renaming it means changing the wrapper content too.
     */
    private final static String SESSION_LOGGING_FILE = "cm-session-log.dat";
    
    // XML wrapper that pulls the raw log fragments in through an external entity
    private final static String SESSION_LOG_XML_FILE_CONTENT =

"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
"<!DOCTYPE logs\n"+
"[\n"+
"\t<!ENTITY data SYSTEM \""+SESSION_LOGGING_FILE+"\">\n"+
"\t<!ELEMENT log ANY>\n"+
"\t<!ELEMENT logs (log)*>\n"+
"]>\n"+
"<logs>\n"+
"\t&data;\n"+
"</logs>";

    
    //////////////////////////////////////////////////////////////////////////////
    // Static members
    //////////////////////////////////////////////////////////////////////////////

    private static SortedSet /*<String>*/ m_trqUsers = new TreeSet/*<String>*/(); //sorted set of user search paths to log TRQ data for
    private static SortedSet /*<String>*/ m_sqlUsers = new TreeSet/*<String>*/(); //sorted set of user search paths to log SQL data for
    /**
     * The flag is volatile so that every logging call can skip the lock cheaply when nobody is
     * being logged. The user set itself is only read while holding its own monitor.
     */
    private static volatile boolean m_trqLogging; //are we logging TRQ data for any set of users
    private static volatile boolean m_sqlLogging; //are we logging SQL data for any set of users
    /**
     * This writer is null whenever logging is off. The log methods use it while holding a user-set
     * monitor, and create and close replace it under the class monitor.
     */
    private static java.io.FileWriter m_fileWriter; //cache this so we don't have to create it dynamically all the time
    /**
     * SimpleDateFormat is not thread-safe. Each format call here runs while holding one of the
     * user-set monitors, but TRQ and SQL writers can still use it at the same time.
     */
    private static DateFormat m_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static File logsDir = CMEnvironment.getCRNLogsDir();
    private static PrintStream errorStream = System.err;
    
    
    /**
     * Reset repeatable parameters, designed to be used by test cases.
     */
    
    public static void reset() {
        // This re-reads only the directory and the error stream. The user sets, the flags and any
        // open writer are left as they are.
        logsDir = CMEnvironment.getCRNLogsDir();
        errorStream = System.err;
    }

    
    
    
    /**
     * Is this user being logged for TRQ.
     * @return true if this user is being logged for TRQ.
     */
    public static boolean isLoggingTRQ() {
        // Fast path: when the flag is false, no lock is taken and the current execution context is
        // never looked up.
        if (m_trqLogging) {
            synchronized(m_trqUsers) {
                CMExecutionContext ctx = CMExecutionContext.get();
                String userSearchPath = ctx.getCurrentUserSearchPath();
                // A context with no user search path is never logged, even if the set has entries.
                return (null == userSearchPath) ? false : m_trqUsers.contains(userSearchPath); 
            }
        }

        return false;
    }

    /**
     * Is this user being logged for SQL.
     * @return true if this user is being logged for SQL.
     */
    public static boolean isLoggingSQL() {
        if (m_sqlLogging) {
            synchronized(m_sqlUsers) {
                CMExecutionContext ctx = CMExecutionContext.get();
                String userSearchPath = ctx.getCurrentUserSearchPath();
                return (null == userSearchPath) ? false : m_sqlUsers.contains(userSearchPath); 
            }
        }

        return false;
    }
    

    /**
     * Called to log a fragment of the SOAP request.
     * @param soapAction - the SOAP action being processed
     * @param request - the incoming request as either XML or null
     */
    public static void logRequest(String soapAction, String request) {
        //check if this user is being monitored
        if (m_trqLogging) {

            // Holding the user-set monitor covers both the membership check and the file write, so
            // two TRQ entries never interleave inside the file.
            synchronized(m_trqUsers) {
                CMExecutionContext ctx = CMExecutionContext.get();
                try {
                    String userSearchPath = ctx.getCurrentUserSearchPath();

                    if ((null != userSearchPath) && m_trqUsers.contains(userSearchPath)) {
                        StringBuffer buffer = new StringBuffer( 200); //use string buffer to try to avoid too many allocations
                        
                        buffer.append("<log type=\"TRQ\"><time value=\"");
                        buffer.append(m_format.format(new java.util.Date(System.currentTimeMillis())));
                        buffer.append("\"/><session id=\"");
                        buffer.append(ctx.getAccManPassportID());
                        buffer.append("\"/><thread id=\"");
                        buffer.append(Thread.currentThread().getName());
                        // The SOAP action is appended without escaping, so a quote inside it would
                        // end the attribute early.
                        buffer.append("\"/><request soapAction=\"").append(soapAction).append('"');
                        
                        if (null == request) {
                            buffer.append(" xsi:nil=\"true\"/>");
                        }
                        else {
                            buffer.append('>');
                            //if the request starts with an XML header then extract the XML out and write it as XML
                            if (request.startsWith("<?xml")) {
                                int pos = request.indexOf("?>");

                                if (-1 != pos) {
                                    buffer.append(request.substring(pos + 2));
                                }
                                else {//write it as CDATA
                                    buffer.append("<!-- ERROR: The response XML is malformed. See the following CDATA section. --><![CDATA[");
                                    buffer.append(request);
                                    buffer.append("]]>");
                                }
                            }
                            else {
                                buffer.append(request);
                            }

                            buffer.append("</request>");
                        }
                        buffer.append("</log>\n");
                        // If no writer could be created, m_fileWriter is null here and nothing is written.
                        if (null != m_fileWriter) {
                            m_fileWriter.write(buffer.toString());
                            m_fileWriter.flush();
                        }
                    }
                }
                catch (IOException e) {
                    logException(e, "IOException while writing to the session logging file.");
                }
            }
        }
    }

    /**
     * Called to log a fragment of the SOAP response.
     * @param response - the outgoing response as either XML or null
     */
    public static void logResponse(String response) {
        
        if (m_trqLogging) {

            synchronized(m_trqUsers) {
                CMExecutionContext ctx = CMExecutionContext.get();
                
                try {
                    String userSearchPath = ctx.getCurrentUserSearchPath();

                    if ((null != userSearchPath) && m_trqUsers.contains(userSearchPath)) {
                        StringBuffer buffer = new StringBuffer( 200); //use string buffer to try to avoid too many allocations
                        
                        buffer.append("<log type=\"TRQ\"><time value=\"");
                        buffer.append(m_format.format(new java.util.Date(System.currentTimeMillis())));
                        buffer.append("\"/><session id=\"");
                        buffer.append(ctx.getAccManPassportID());
                        buffer.append("\"/><thread id=\"");
                        buffer.append(Thread.currentThread().getName());
                        buffer.append("\"/><response");
                        
                        if (null == response) {
                            buffer.append(" xsi:nil=\"true\"/>");
                        }
                        else {
                            buffer.append('>');
                            //if the result starts with an XML header then extract the XML out and write it as XML
                            if (response.startsWith("<?xml ")) {
                                int pos = response.indexOf("?>");
                    
                                if (-1 != pos) {
                                    buffer.append(response.substring(pos + 2));
                                }
                                else {//write it as CDATA
                                    buffer.append("<!-- ERROR: The response XML is malformed. See the following CDATA section. --><![CDATA[");
                                    buffer.append(response);
                                    buffer.append("]]>");
                                }
                            }
                            else {
                                buffer.append(response);
                            }

                            buffer.append("</response>");
                        }
                        buffer.append("</log>\n");
                        if (null != m_fileWriter) {
                            m_fileWriter.write(buffer.toString());
                            m_fileWriter.flush();
                        }
                    }
                }
                catch (IOException e) {
                    logException(e, "IOException while writing to the session logging file.");
                }
            }
        }
    }

    /**
	 * Called to log the SQL about to be performed.
	 * @param sql - the SQL about to be executed
	 * @param params - the parameters to the SQL about to be executed.
	 * @param connectionID - the ID of the connection on which this SQL will be going to
	 * @param statementID - the ID of the statement that will be used for this SQL
	 */
    public static void logSQLStart(String sql, String params, String connectionID, String statementID) {
        if (m_sqlLogging) {

            synchronized(m_sqlUsers) {
                
                CMExecutionContext ctx = CMExecutionContext.get();
                
                try {
                    String userSearchPath = ctx.getCurrentUserSearchPath();

                    if ((null != userSearchPath) && m_sqlUsers.contains(userSearchPath) && null != m_fileWriter) {
                        // The SQL text goes inside CDATA and a null becomes the literal text
                        // "null". The params are inserted raw, as XML that has already been built.
                        m_fileWriter.write("<log type=\"SQL\"><time value=\"" + m_format.format(new java.util.Date(System.currentTimeMillis()))
                        + "\"/><session id=\"" + ctx.getAccManPassportID() + "\"/><SQL><![CDATA[" + ((null == sql) ? "null" : sql)
                        + "]]></SQL>" + ((null != params) ? params : "") + "<connection id=\"" + connectionID + "\"/><statement id=\"" + statementID
                        + "\"/><thread id=\"" + Thread.currentThread().getName() + "\"/></log>\n");
                        m_fileWriter.flush();
                    }
                }
                catch (IOException e) {
                    logException(e, "IOException while writing to session logging file.");
                }
            }
        }
    }
    

    /**
     * Called to log an exception for this logging system.  Writes it to the error stream
     * (System.err by default) as we don't want any error here to stop any actual work.
     * @param e - the exception that occurred.
     * @param msg - the message about the exception to be reported.
     */
    private static void logException(Exception e, String msg) {
        // Errors go only to errorStream and are never rethrown, so a failure to write the log
        // never interrupts the request being served.
        errorStream.println(msg);
        errorStream.println(e.getMessage());
        e.printStackTrace(errorStream);
        errorStream.flush();
    }

    /**
     * Called once a statement has finished.  Used specifically to compute how long this SQL took.
     * @param duration - the duration of the SQL statement that was executed.
     * @param connectionID - the ID of the connection the SQL ran on
     * @param statementID - the ID of the statement used in the SQL
     */
    public static void logSQLFinish(long duration, String connectionID, String statementID) {
        if (m_sqlLogging) {
            
            synchronized(m_sqlUsers) {
                CMExecutionContext ctx = CMExecutionContext.get();
                
                try {
                    String userSearchPath = ctx.getCurrentUserSearchPath();

                    if ((null != userSearchPath) && m_sqlUsers.contains(userSearchPath) && null != m_fileWriter) {
                        m_fileWriter.write("<log type=\"SQL\"><time value=\"" + m_format.format(new java.util.Date(System.currentTimeMillis()))+ "\"/><session id=\"" + ctx.getAccManPassportID()
                        + "\"/><connection id=\"" + connectionID +"\"/><statement id=\"" + statementID + "\"/><duration value=\"" + String.valueOf(duration)
                        + "\"/><thread id=\"" + Thread.currentThread().getName() + "\"/></log>\n");
                        m_fileWriter.flush();
                    }
                }
                catch (IOException e) {
                    logException(e, "IOException while writing to the session logging file.");
                }
            }
        }
    }
    
    /**
     * Create the FileWriter object if not yet created, and the XML wrapper file
     * if it doesn't exist yet.
     */
    private static synchronized void createLogFiles(){
        
        if (null == m_fileWriter) {

            try {
                // If opening the writer fails, it stays null, and the log methods then skip
                // writing while their flag is true.
                m_fileWriter = new java.io.FileWriter(logsDir + "/" + SESSION_LOGGING_FILE, true);

                //create the XML wrapper file
                File xmlFile = new File(logsDir + "/CMSessionLogs.xml");

                if (!xmlFile.exists()) {
                    FileWriter fw = new java.io.FileWriter(xmlFile);
                    fw.write(SESSION_LOG_XML_FILE_CONTENT);
                    fw.close();
                } 

            }
            catch (IOException e) {
                logException(e, "IOException while creating the Writer for the session logging file.");
            }
        }
    }

    /**
     * Close the files that have been opened.
     */
    private static synchronized void closeLogFiles() {
        if (null != m_fileWriter) {

            try {
                m_fileWriter.close();
            }
            catch (IOException e) {
                logException(e, "IOException while closing the Writer for the session logging file.");
            }

            // This is reset to null even when close fails, so the next createLogFiles call opens a
            // new writer.
            m_fileWriter = null;
        }

    }

    /**
     * Get a list of the users for which SOAP logging is currently enabled.
     * @return String[] - the users for which SOAP logging is currently enabled.
     */
    public static String[] getSOAPUsers() {
        synchronized(m_trqUsers) {
            // Because the set is a TreeSet, the array is returned sorted and without duplicates.
            return (String[])m_trqUsers.toArray(new java.lang.String[0]);
        }
    }

    /**
     * Get a list of the users for which SQL logging is currently enabled.
     * @return String[] - the users for which SQL logging is currently enabled.
     */
    public static String[] getSQLUsers() {
        synchronized(m_sqlUsers) {
            return (String[])m_sqlUsers.toArray(new java.lang.String[0]);
        }
    }

    /**
     * Called to set the SOAP and SQL users.
     *
     * @param soapUsers - the SOAP users to be logging
     * @param sqlUsers - the SQL users to be logging
     */
    public static void setUsers(String[] soapUsers, String[] sqlUsers) {
        //check if we need to create the files yet or not.
        if (0 < (soapUsers.length + sqlUsers.length)) {
            // The file is opened before either flag can become true, so no logging call sees the
            // flag set while the writer is still missing.
            createLogFiles();
        }

        //first the soap side
        synchronized(m_trqUsers) {
            m_trqUsers.clear();

            for(int i=0;i<soapUsers.length;i++) {
                m_trqUsers.add(soapUsers[i]);
            }

            m_trqLogging = soapUsers.length > 0;
        }

        //next, the sql side
        synchronized(m_sqlUsers) {
            m_sqlUsers.clear();

            for(int i=0;i<sqlUsers.length;i++) {
                m_sqlUsers.add(sqlUsers[i]);
            }

            m_sqlLogging = sqlUsers.length > 0;
        }
        
        // The file is closed only when both kinds of logging are off. Another thread that is
        // already past its flag check may still reach the writer after it has been set to null.
        if (false == m_trqLogging && false == m_sqlLogging) {
            closeLogFiles();
        }
    }
    
    
    /**
     * This method sets the location of logsDir if the default is wrong, or during testing  
     * @param newDir - the logs directory.
     */
    public static void setLogsDir( java.io.File newDir) {
        // This takes effect only the next time the writer is created. A writer that is already
        // open keeps writing to the old directory.
        logsDir = newDir;
    }
    
    /**
     * This method gets the location of logsDir.
     * @return the logs directory.
     */
    public static File getLogsDir() {
        return logsDir;
    }

    /**
     * This method sets the stream for logging exceptions if the default of 'System.err' not wanted.
     * @param stream - the stream for log exceptions.
     */
    public static void setErrorStream(PrintStream stream) {
        errorStream = stream;
    }

	
}
