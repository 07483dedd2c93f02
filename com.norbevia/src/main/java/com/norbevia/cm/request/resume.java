/*
 * Resumes the content manager when the caller has the administration portal capability and answers
 * with an empty resumeResponse element.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.store.CMStore;

public class resume extends RequestHandler
{

	public resume(CMStore store)
	  {
	      super(store);
	  }

	  public boolean handle(IConfiguration c, Request rq) throws CMException
	  {
	    CMExecutionContext currContext = CMExecutionContext.get();
	    // Without the capability nothing is resumed, yet the same response is still written and
	    // true returned.
	    if( currContext.hasCapability( "canUseAdministrationPortal"))
	    {
	    	ContentManager.resume();
	    }
	    out.print("\t<");
	    out.print(getCMPrefixString());
	    out.print(":");
	    out.print("resumeResponse");
	    out.print(" xmlns:");
	    out.print("cm");
	    out.print("=\"");
	    out.print(getBiBusNamespace());
	    if(getCMS_V1Namespace() != null)
	    {
	      out.print("\"");
	      out.print(" xmlns:");
	      out.print("cm1");
	      out.print("=\"");
	      out.print(getCMS_V1Namespace());
	    }
	    // The element is self-closing; this quote ends whichever namespace declaration came last.
	    out.print("\"/>\r\n");            
	    return true;
	  }

		public void validate(IConfiguration c, Request r) throws CMException
		{
		}	  
}
