package com.norbevia.cm.request;

import com.norbevia.cm.connectors.MSConnector.MSConnector;
import com.norbevia.cm.connectors.MSConnector.MonitorServiceDelegate;
import com.norbevia.cm.constants.ContentTaskOption;
import com.norbevia.cm.contentTasks.CMRunnableErrorsReporter;
import com.norbevia.cm.contentTasks.MSRunnableErrorsReporter;
import com.norbevia.cm.contentTasks.RunnableErrorsReporter;
import com.norbevia.cm.contentTasks.Task;
import com.norbevia.cm.contentTasks.TaskFactory;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePairArray;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.properties.CMTypedNameValuePairArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;

public class contentTask extends RequestHandler
{
	//***************************************************************************
	//*** Constructor
	//***************************************************************************
	public contentTask(CMStore store)
		{ super(store); }
	
	//***************************************************************************
	//*** Constants
	//***************************************************************************
	/**
	 * <code>OPTION_ENUM_NAME</code> option enum.
	 */
	public static final String OPTION_ENUM_NAME = "contentTaskOptionEnum"; 
	
	/**
	 * Run option key under which the runnable object's search path is stored.
	 */
	public static final String OBJECT_SEARCH_PATH = "objectPath";
	
	// default primary wait, in milliseconds
	private static final int DEFAULT_TIMEOUT = 1000;
	
	//***************************************************************************
	//*** Private variables
	//***************************************************************************
	protected boolean bSucceeded_  = true;
	
	protected TaskFactory taskFactory = new TaskFactory();
	
	RunnableErrorsReporter errorsReporter;
	

	/**
	 * Initializes the task factory for this object.
	 * 
	 * Used for unit testing.
	 * 
	 * @param taskFactory the <code>TaskFactory</code> this object uses for creating
	 *        <code>Task</code>s
	 */
	protected void setTaskFactory(TaskFactory taskFactory)
	{
		this.taskFactory = taskFactory;
	}
	
	
	/**
	 * Sets the errors reporter for this task.  The error reporter
	 * can be a MS error reporter or a CM error reporter depending on
	 * whether we are in a MS call or a server call.  The decision is made
	 * based on whether this is an asychronous call or not.
	 * 
	 * In detail, looks to see if the input arguments contain the <code>spRunHistory</code>.
	 * If they do, this call is asynchronous so CM reports errors to the run history.
	 * Otherwise, use MS to report errors.
	 * 
	 * @throws CMException
	 */

	private void setErrorsReporter() throws CMException
	{
	    // Without a run history path, errors go to the monitor service under the event id; with
	    // one, they are written to the run history object. The same rule chooses where effective
	    // options are recorded.
	    if( spRunHistory_ == null )
	    {
				String eventId = getEventId();
				if(null == eventId) {
					throw new CMException("cmMissingEventId");
				}
	
				errorsReporter = new MSRunnableErrorsReporter(eventId);
		    }
			else
			{		
				if( spRunHistoryStorePath_ == null )
				{
					spRunHistoryStorePath_ = new CMStoreXPath(spRunHistory_);
				}
			
				// This check runs after the assignment above, so it can only be reached with a
				// path already set.
				if( spRunHistoryStorePath_ == null )
				{
					throw new CMException("cmMissingRunHistory");
				}

				errorsReporter = new CMRunnableErrorsReporter(store_,lockMgr_,spRunHistoryStorePath_);
			}
	}
	
	
	/**
	 * Returns the primary timeout to use for this call.  If a timeout was specified in a runOption, that value 
	 * will be used.  Otherwise, a default value of 1 second is used.
	 * 
	 * @return the primary timeout value to use for this call
	 */
	
	private int getPrimaryTimeout()

	{
		int nPrimaryTimeout = DEFAULT_TIMEOUT;
		String primaryWaitThreshold = (String)runOptions_.get( "primaryWaitThreshold" );
		
		if( primaryWaitThreshold != null )
		{
			// The option is given in seconds and converted to milliseconds, e.g. "5" gives 5000;
			// zero falls back to the one second default. A non-numeric value throws
			// NumberFormatException, which handle wraps as cmUnexpectedError.
			nPrimaryTimeout = Integer.parseInt( primaryWaitThreshold ) * 1000;
			if( 0 == nPrimaryTimeout )
			{
				nPrimaryTimeout = DEFAULT_TIMEOUT;
			}
		}
	
		return nPrimaryTimeout;
	}
	
	public boolean handle(IConfiguration c, Request rq) throws CMException
	{
		try
		{
			doAction();
			
			if( spRunHistory_ == null )
			{
				int primaryTimeout = getPrimaryTimeout();
				
				MonitorServiceDelegate msd = MSConnector.getMSConnector();
				
				// In a monitor service call the request does not return until the monitor reports
				// completion, polling once per primary timeout; there is no upper bound on the
				// wait.
				while( ! msd.isComplete() )
				{
					Thread.sleep( primaryTimeout );
				}
			}
		}
		catch (CMException ex)
		{
			CMIndications.logException(ex);

			throw ex;
		}
		catch (Throwable ex)
		{
			CMIndications.logException(ex);

			throw new CMException(ex, "cmUnexpectedError");
		}

		// A task that fails without throwing only clears the success flag, so every task still
		// runs before the request is reported as failed.
		if (!bSucceeded_)

			throw new CMException("cmContentTaskError");
		return true;
	}
	
	/**
	 * Creates and runs all the tasks for this object.
	 *  
	 * @throws CMException if any errors occur
	 */
	public void doAction() throws CMException
	{	
		setErrorsReporter();
		
		getOptions();
		
		// The tasks run in the order the factory returns them, each under its own lock.
		Task[] tasks = taskFactory.getTasks(store_, lockMgr_, runOptions_);
		for (int i = 0; i < tasks.length; i++)
		{
			executeTask(tasks[i]);
		}

		addEffectiveOptionsToDetail();
	}
	
	/**
	 * Performs the given task.  Lineage is ensured by locking the objects
	 * the task needs to access.  
	 * 
	 * @param task the task to execute
	 */
	protected void executeTask(Task task) throws CMException 
	{
		Task.Lock lock = task.getLock();
		// If a lock cannot be acquired, the whole request stops with this exception, and the tasks
		// that follow are not run.
		if (!lock.aquire())
		{
			throw new CMException("cmContentTaskSkipped");
		}
		try
		{
			task.initialize();
			// The reporter is set after initialize and before execute, so a task can report errors
			// only during execution.
			task.setErrorsReporter(errorsReporter);
			task.execute();
			
			if( ! task.isSucceeded() )
				bSucceeded_ = false;
		}
		finally
		{
			// The lock is released even when initialization or execution throws.
			lock.release();
		}
	}
	
	/**
	 * Retrieve the <code>ContentTaskOptions</code> for this runnable object.
	 */
	protected void getOptions() throws CMException 
	{
		if (runnableObjStorePath_ == null)
		{
			// This must have run object(deObject or jobObject) input parameter.
			throw new CMException("cmMissingRunnableObj",
					new CMException.Parm("path", ""));
		}

		if(runOptions_ != null) {
			// The object's search path is stored as an option, so tasks can read it from the same
			// map.
			runOptions_.put(contentTask.OBJECT_SEARCH_PATH, runnableObjSearchPath_);
		}
		
		CMStoreQueryResults results = null;
		if (store_ == null)
		{
			store_ = CMExecutionContext.get().getStore();
		}
		CMProperty[] queryProps = { CMProperty.OPTIONS };

		try
		{
			results = store_.executeQuery(runnableObjStorePath_, queryProps,
					null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
			if (results != null && results.next())
			{
				CMTypedNameValuePairArray arrayValue = (CMTypedNameValuePairArray) results
						.getValue(0);

				if (arrayValue != null)
				{
					for (int i = 0; i < arrayValue.getSize(); i++)
					{
						CMTypedNameValuePair pair = arrayValue.getPair(i);
						if (pair != null)
						{
							String sName = pair.getName();
							// Options given with the request take precedence over those stored on
							// the object, and names that are not valid options are ignored.
							if (ContentTaskOption.isValidOption(sName) && !runOptions_.containsKey(sName))
							{
								runOptions_.put(sName, pair.getValue());
							}
						}
					}
				}
			}
		}
		finally
		{
			// If the query returned nothing to release, the store itself is released.
			if (results == null)
			{
				store_.release();
			}
			else
			{
				results.release();
			}
		}
	}
	
	/**
	 * Adds the effective options that were used in the contentTask request to 
	 * the run history detail, either through MS or the run history object.
	 */
	private void addEffectiveOptionsToDetail() throws CMException
	{     
		CMDbStoreTypedNameValuePairArray propValue = new CMDbStoreTypedNameValuePairArray();
		
		if (runOptions_ != null)
		{  
			for (String optionName : runOptions_.keySet())
			{
				// Somehow we can get the option value of "primaryWaitThreshold"
				// Find out where - until it's remedied add check here
				ContentTaskOption option = ContentTaskOption.forString(optionName);
				// Only keys that map to a known option are reported, which keeps entries such as
				// the object path out of the detail.
				if (option != null) {
					String propValueXML = runOptions_.get(optionName).toString();
					String propEnumXsiType = OPTION_ENUM_NAME;
					String propTypeXsiType = option.getOptionType();
					propValue.add(option.name(), 
							propEnumXsiType, 
							propValueXML, 
							propTypeXsiType);		
				}
			}
		}
		
		// Nothing is sent when no option qualifies.
		if (propValue.getSize() != 0) {
			if (spRunHistory_ == null )
			{
				MonitorServiceDelegate msd = MSConnector.getMSConnector();
				String eventId = getEventId();
				if(null == eventId) {
					throw new CMException("cmMissingEventId");
				}
	
				msd.addRunOptionDetail(propValue, eventId);			
			}
			else
			{
				addHistoryDetailReqArgs(propValue, null);
			}
		}
	}

	public void validate(IConfiguration c, Request r)
			throws CMException
	{ }
    	
    
}
