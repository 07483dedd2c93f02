/*
 * Wraps an IPFLoggingSystem for one task and passes every logging, tracing and audit call on to it
 * unchanged, while caching the level of the task's own trace category. The delegate comes either
 * from CMIndications or from the caller, and the cached level is read at construction. initialize
 * then registers an observer with LogIPFControl so that each configuration change calls
 * reconfigure and refreshes the cache. Only that trace level is cached; getLogLevel asks the
 * delegate every time. isInitialized holds only after this wrapper's initialize has run and while
 * the delegate also reports itself initialized.
 */
package com.norbevia.cm.backgroundTask;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.indications.IPFLoggingSystem;
import com.norbevia.cm.indications.LoggingSystem;
import com.norbevia.cmutils.config.ConfigurationException;
import com.norbevia.indications.LogIPFControl;
import com.norbevia.pogo.util.NameValuePair;

import java.util.Observable;
import java.util.Observer;

/**
 * This class provides cached access to the log levels for a task. 
 */
public class TaskLoggingSystemWrapper implements LoggingSystem
{
	/**
	 * Receives every forwarded call; replacing it through setLoggingSystem does not refresh the
	 * cached level.
	 */
	protected IPFLoggingSystem cmLogSys;
	/**
	 * Cached level of the category from getTraceCategory; only setup, reconfigure and initialize
	 * assign it.
	 */
	private int taskTraceLogLevels;
	private boolean isInitialized = false;
	private String taskName;
	
	public TaskLoggingSystemWrapper(String theTaskName) {
		/*
		 * Uses the shared CM logging system instance rather than a separate one.
		 */
		LoggingSystem loggingSystem = createLoggingSystem();
		// createLoggingSystem throws IllegalStateException for any other type, so the cast in
		// setup cannot fail on this path.
		setup( theTaskName, loggingSystem );
	}

	private void setup( String theTaskName, LoggingSystem loggingSystem )
	{
		// The delegate and task name must both be set before the level is read, since
		// getTraceCategory uses the name and getLogLevel uses the delegate.
		setLoggingSystem( (IPFLoggingSystem)loggingSystem );
		taskName = theTaskName;
		taskTraceLogLevels = getTaskTraceLoggingLevel();
	}

	/**
	 * Protected so a subclass can supply another delegate; it runs from the constructor, before
	 * any subclass field is initialised.
	 */
	protected LoggingSystem createLoggingSystem()
	{
		LoggingSystem loggingSystem = CMIndications.getLoggingSystem();
		if(!(loggingSystem instanceof IPFLoggingSystem)) {
			throw new IllegalStateException( "CMIndications.getLoggingSystem() is not an IPFLoggingSystem" );
		}
		return loggingSystem;
	}

	public TaskLoggingSystemWrapper(String theTaskName, IPFLoggingSystem logSys) {
        // setup queries the passed delegate for the level at once, so logSys must not be null
        // here.
        setup( theTaskName, logSys );
	}
	
	public void setLoggingSystem(IPFLoggingSystem logSys) {
		cmLogSys = logSys;
	}
	
	private Integer getTaskTraceLoggingLevel()
	{
		String category = getTraceCategory();
		return getLogLevel(category);
	}

	public String getTraceCategory() {
		// For a task named Sync this yields Trace.CM.TASK.Sync.
		String category = "Trace.CM.TASK."+taskName;
		return category;
	}
	
	@Override
	public void reconfigure() {
		taskLogLevelsUpdate();
	}

	private void taskLogLevelsUpdate() 
	{
		Integer level = getTaskTraceLoggingLevel();
		// Reads the level afresh from the delegate and stores it; the comparison only skips
		// assigning an equal value.
		if(level.intValue() != taskTraceLogLevels) {
			taskTraceLogLevels = level;
		}
	}

	public int getTaskTraceLogLevels() {
		return taskTraceLogLevels;
	}
   
	@Override
	public void initialize() throws ConfigurationException {
		// Each call registers a new observer; the cache is then refreshed and the flag set, which
		// isInitialized combines with the delegate's own state.
		registerObserver();
		
		taskLogLevelsUpdate();
		
		isInitialized = true;
	}

	protected void registerObserver()
	{
		LogIPFControl.addConfigObserver( new ConfigObserver() );
	}

	public void logThrowable( Throwable t )
	{
		cmLogSys.logThrowable( t );
	}
	
	public void logException( Throwable t, String targetSuffix )
	{
		cmLogSys.logException( t, targetSuffix );
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.indications.LoggingSystem#logException(
	 * java.lang.Throwable, java.lang.String, java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
    public void logException(Throwable t, String targetSuffix, String operation, String objectType, String objectPath)
	{
		cmLogSys.logException(t, targetSuffix, operation, objectType, objectPath);
	}
	
	/* (non-Javadoc)
	 * @see com.norbevia.cm.indications.LoggingSystem#logData(java.lang.String)
	 */
	@Override
	public void logData( String xml )
	{
		cmLogSys.logData( xml );
		
	}
	
	public boolean logEnabled( String cat )
	{
		return cmLogSys.logEnabled( cat );
	}

	public void CMTraceText( String category, int level, String msg )
	{
		cmLogSys.CMTraceText( category, level, msg );
	}
	
	public void CMDebugTrace( String msg )
	{
		cmLogSys.CMDebugTrace( msg );
	}
	
	public void CMTempDebugTrace( String msg )
	{
		cmLogSys.CMTempDebugTrace( msg );
	}
	
	public void CMTrace( String msg )
	{
		cmLogSys.CMTrace( msg );
	}
	
	public void CMTrace( String msg, NameValuePair parm1 )
	{
		// The one- and two-pair overloads wrap their pairs in an array before forwarding.
		cmLogSys.CMTrace( msg, new NameValuePair[]{parm1} );
	}
	
	public void CMTrace( String msg, NameValuePair parm1, NameValuePair parm2 )
	{
		cmLogSys.CMTrace( msg, new NameValuePair[]{parm1, parm2} );
	}
	
	public void CMTrace( String msg, NameValuePair[] param )
	{
		cmLogSys.CMTrace( msg, param );
	}
	
	public void Audit_Info( String msg, NameValuePair[] parm, String area )
	{
		cmLogSys.Audit_Info( msg, parm, area );
	}
	
	public void Audit_Warning( String msg, NameValuePair[] parm, String area )
	{
		cmLogSys.Audit_Warning( msg, parm, area );
	}
	
	public void Audit_Message( String msg )
	{
		cmLogSys.Audit_Message( msg );
	}
	
	public void Audit_Request( String req )
	{
		cmLogSys.Audit_Request( req );
	}
	
	public void Audit_Response( String res )
	{
		cmLogSys.Audit_Response( res );
	}

	/**
	 * Write a log record with the specified content.
	 * 
	 * @param AuditAccessStatus				audit access status
	 * @param log							log category
	 * @param level							log level
	 * @param operation						operation string
	 * @param logDataXML					log data XML
	 * @param ObjectType					IPF object type string
	 * @param ObjectPath					IPF object path string
	 * @param Status						status string
	 * @param URLs							messages to include
	 */
	@Override
	public void audit( boolean AuditAccessStatus, String log, int level, String operation, String logDataXML, String ObjectType, String ObjectPath, String Status, String[] URLs )
	{
		// Passes every argument through unchanged; no filtering by the cached trace level happens
		// here.
		cmLogSys.audit( AuditAccessStatus, log, level, operation, logDataXML, ObjectType, ObjectPath, Status, URLs );
	}

	@Override
	public void audit_Fmt1( boolean bAuditAccess, String sCategory, int nLevel, String sOperation, String sObjectType, String sObjectPath, String sStatus, String[] vErrorMessages, 
			String sMsgCode, String sMsgText, String sRequest, String sRequester, NameValuePair[] listExceptionParms )
	{
		cmLogSys.audit_Fmt1( bAuditAccess, sCategory, nLevel, sOperation, sObjectType, sObjectPath, sStatus, vErrorMessages,
				sMsgCode, sMsgText, sRequest, sRequester, listExceptionParms );
	}

	@Override
	public void audit_Fmt4( String category, String operation, String messageBody, String objectType, String objectPath, String status, String[] errorMessages )
	{
		cmLogSys.audit_Fmt4( category, operation, messageBody, objectType, objectPath, status, errorMessages );
	}
	
	@Override
	public void audit_Message_FreeFormText( String msgCode, NameValuePair[] parms, int level, String category, String objectType, String objectPath, String status, String[] errorMessages )
	{
		cmLogSys.audit_Message_FreeFormText( msgCode, parms, level, category, objectType, objectPath, status, errorMessages );
	}
	
	/**
	 * Inner class so it can reach the enclosing wrapper; the observed object and argument are
	 * ignored, and every notification triggers a full reconfigure.
	 */
	protected class ConfigObserver implements Observer {
		/**
		 * Refreshes the cached log levels whenever the logging configuration changes.
		 */
		@Override
		public void update( Observable o, Object arg )
		{
			TaskLoggingSystemWrapper.this.reconfigure();
		}	}

	@Override
	public boolean CMMessageEnabled( String msg )
	{
		return cmLogSys.CMMessageEnabled( msg );
	}


	@Override
	public int getLogLevel( String category )
	{
		// Not cached: LogOnceReporterHandler reads its audit level through here on every check,
		// unlike the cached trace level.
		return cmLogSys.getLogLevel( category );
	}

	@Override
	public boolean isInitialized()
	{
		return cmLogSys.isInitialized() && isInitialized;
	}

	@Override
	public void log( Throwable exception )
	{
		cmLogSys.log( exception );
	}

	@Override
	public void log( Throwable exception, String category, int level, String operation, String objectType, String objectPath, String status, boolean putErrorDetails )
	{
		cmLogSys.log( exception, category, level, operation, objectType, objectPath, status, putErrorDetails );
	}

	@Override
	public boolean logEnabled( String category, int severity )
	{
		return cmLogSys.logEnabled( category, severity );
	}	

	@Override
	public void shutdown()
	{
		// Shuts down the delegate itself, not merely this wrapper.
		cmLogSys.shutdown();
	}


	@Override
	public void trace( int level, String msgStringID, NameValuePair[] variableBindings )
	{
		cmLogSys.trace( level, msgStringID, variableBindings );
	}


	@Override
	public void traceText( String category, int level, String traceMessage )
	{
		cmLogSys.traceText( category, level, traceMessage );
	}
}
