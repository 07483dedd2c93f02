package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.request.contentTask;
import com.norbevia.cm.server.AsyncRequest;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.path.CMStorePath;

/**
 * @lis.implementation
 *  cci.startInclude.CCI-CCL-AsyncCode
 *  This class ducks a number of the generic APIs on the contentTask class to give a syncronous
 *  feel to the API.
 * cci.endInclude.CCI-CCL-AsyncCode
 *
 */
public class AsyncContentTask 
extends contentTask
implements AsyncRequest
{
	/**
	 * The path of the runnable object is given here rather than read from the request.
	 */
	public AsyncContentTask(CMStore store, CMStorePath runnableObjStorePath, String runnableObjSearchPath) 
	{
		super(store);
		
		runnableObjStorePath_ = runnableObjStorePath;
		runnableObjSearchPath_ = runnableObjSearchPath;
	}
	
	@Override
	public void prepareRequest(IConfiguration c,Request rq) throws CMException {
		// Only the request parameters are recorded now; the work is done later by doAsyncRequest.
		setReqParams(c, rq);
	}
	
	@Override
	public void doAsyncRequest() throws CMException {
		// The config and request saved by setReqParams are replayed through the normal handle
		// path.
		this.handle(cmConfig_, req_);
	}
	
}
