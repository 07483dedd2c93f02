package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.server.ASyncRequestManager;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.AsyncThreadPool;
import com.norbevia.cm.util.CMIndentedPrintStream;

/**
 * Handler for cancel requests of asynchronous requests.
 */

public class cancel extends AsyncRequestHandler
{
	
	/**
	 * Standard constructor used for this class.
	 */
	public cancel(CMStore store)
	{
		super(store);
	}
	
	/**
	 * Process the request to cancel an asynchronous request.
	 *
	 * @param c
	 * @param rq
	 * @return indicates if system should close down
	 * @throws CMException
	 */
	public boolean handle(IConfiguration c, Request rq) throws CMException
	{
		ASyncRequestManager asm = ASyncRequestManager.getInstance();
		String hashedId = asm.getHashedId(id_);
		AsyncThreadPool tp = asm.getThreadPool();
		// Cancelling first stops a queued request from starting; removing the status afterwards
		// makes later status queries find nothing.
		tp.cancelWorkerThread(hashedId);  // This prevents it from executing if its queued.
		asm.removeRequestStatus(hashedId); // This prevents future status requests

		setConversationContext("conversationComplete");
		
		// Writes an empty cm1:cancelResponse element with its namespace declaration.
		CMIndentedPrintStream out = new CMIndentedPrintStream(oStream);
		out.indent();
		out.print(baLT);
		out.print("cm1");
		out.print(baColon);
		out.print("cancelResponse");
		out.print(baPropNSDecl_Seg1);
		out.print("cm1");
		out.print(baEqualsQuote);
		out.print("http://developer.norbevia.com/schemas/contentManagerService/1");
		out.print(baElemLone_Seg1);
		
		return true;
	}

	/**
	 * Validate the request. Does not do anything during cancel
	 *
	 * @param c
	 * @param r
	 * @throws CMException
	 */
	public void validate(IConfiguration c, Request r) throws CMException {}
}
