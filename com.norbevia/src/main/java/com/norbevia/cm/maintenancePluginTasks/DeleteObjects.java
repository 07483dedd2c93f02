/*
 * Maintenance task that deletes each search path listed in its task data, one request per path, in
 * list order. initialize must store the data before invoke. A null response or one containing a
 * SOAP fault throws CMException.
 */
package com.norbevia.cm.maintenancePluginTasks;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMMaintenancePluginTask;
import com.norbevia.cm.server.CMMaintenanceTaskData;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.util.CMDataUpgradeUtils;

import java.util.List;

public class DeleteObjects extends CMMaintenancePluginTask
{
	private CMMaintenanceTaskData data_;
	private List<String> searchPathsToDelete_;
	
	@Override
	public void initialize(CMMaintenanceTaskData data)
	{
		data_ = data;
	}
	
	@Override
	public void invoke() throws CMException 
	{
		searchPathsToDelete_ = data_.getSearchPaths();
		deleteSearchPaths();
	}
	
	private void deleteSearchPaths() throws CMException
	{
		// A failure on one path stops the loop, so later paths are not tried and earlier deletes
		// stay done.
		for(String sp : searchPathsToDelete_)
		{
			delete(sp);
		}
	}
	
	private void delete(String searchPath) throws CMException
	{
		String deleteRequest = CMDataUpgradeUtils.buildDelete(searchPath, false);
		ContentManager cm = ContentManager.getInstance();
		String response = cm.ExecuteStaticRequest(deleteRequest, false, true);
		if(response == null)
		{
			throw new CMException("The delete failed for " + searchPath);
		}
		
		// A fault is detected by a plain substring search of the response text.
		if(response.indexOf("<SOAP-ENV:Fault") != -1)
		{
			throw new CMException("Delete failed:\n" + response);
		}
	}
}
