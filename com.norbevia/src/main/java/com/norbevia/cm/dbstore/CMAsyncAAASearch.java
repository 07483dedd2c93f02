package com.norbevia.cm.dbstore;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMServlet;

/**
 * Class to make asynchronous calls to AAA.Search().
 */
public class CMAsyncAAASearch extends Thread
{
	private String passportID;
	private String request;

	/**
	 * executionComplete is set inside a synchronized block and notifyAll is called, so callers may
	 * wait on this object until it turns true.
	 */
	private String result;

    private boolean executionComplete;
    private CMException executionStatus;

	// Constructor caller is expected to call isExecutionComplete()
	// until it return true.
	CMAsyncAAASearch( String passportID,  String request )
	{
		this.passportID = passportID;
		this.request = request;
		start();
	}
	
	@Override
	public void run()
	{
		try
		{
            // These are reset at the start of run, so the completion flag only becomes true in
            // finally once the search ends.
            executionStatus = null;
            executionComplete = false;
            
			// call the AAA.Search() and get the indentifiers
			result = CMServlet.AAA.Search(passportID, request);
		}
		catch (AAAException ex)
		{
			// Only AAAException becomes a status; other runtime errors leave the status null but
			// still mark execution complete.
			executionStatus = new CMException(ex, "cmNameSpaceQueryErr");
		}
		finally
		{
            synchronized (this)
            {
                executionComplete = true;
                // Notify any threads waiting on the AAA result 
                notifyAll();
    		}
        }
    }
    
    /**
     * Read without synchronization; a caller polling this may see a stale value unless it
     * synchronizes on this object.
     */
    public boolean isExecutionComplete()
    {
        return executionComplete;
    }
    
    public CMException getStatus()
    {
        return executionStatus;
    }

    public String getResult()
    {
        return result;
    }
}
