/*
 * Ends an asynchronous request: it cancels the worker thread behind id_, removes the stored
 * status, marks the conversation complete and writes the releaseResponse element's opening tag.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.server.ASyncRequestManager;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.AsyncThreadPool;
import com.norbevia.cm.util.CMIndentedPrintStream;

public class release extends AsyncRequestHandler
{
	public release( CMStore store ) {
		super( store );
	}

	public void validate( IConfiguration c, Request r ) throws CMException {
	}

	@Override
	public boolean handle( IConfiguration c, Request rq ) throws CMException
	{
		ASyncRequestManager asm = ASyncRequestManager.getInstance();

		// The same hashed key addresses both the thread pool and the status store.
		String hashedId = asm.getHashedId( id_ );

		AsyncThreadPool tp = asm.getThreadPool();

		// The worker is cancelled before its status is removed.
		tp.cancelWorkerThread( hashedId );

		asm.removeRequestStatus( hashedId );
		setConversationContext( "conversationComplete" );

		// The response tag is assembled from byte segments and binds the cm1 prefix to the service
		// namespace.
		CMIndentedPrintStream out = new CMIndentedPrintStream( oStream );
		out.indent();
		out.print( baLT );
		out.print( "cm1" );
		out.print( baColon );
		out.print( "releaseResponse" );
		out.print( baPropNSDecl_Seg1 );
		out.print( "cm1" );
		out.print( baEqualsQuote );
		out.print( "http://developer.norbevia.com/schemas/contentManagerService/1" );
		out.print( baElemLone_Seg1 );

		return true;
	}
}
