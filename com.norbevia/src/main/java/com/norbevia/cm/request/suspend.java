/*
 * Handles a suspend request. When the caller's context holds the canUseAdministrationPortal
 * capability, it calls ContentManager.suspend(). It then writes an empty suspendResponse element
 * to the inherited out stream.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.store.CMStore;

public class suspend
  extends RequestHandler
{

  public suspend(CMStore store) {
    super(store);
  } 

  public boolean handle(IConfiguration c, Request rq) throws CMException 
  {
    final CMExecutionContext currContext = CMExecutionContext.get();

    // Without the capability nothing is suspended and no error is raised, but the same response
    // below is still written.
    if (currContext.hasCapability("canUseAdministrationPortal")) {
      ContentManager.suspend();
    }

    out.print("\t<");
    out.print(getCMPrefixString());
    out.print(":");
    out.print("suspendResponse");
    out.print(" xmlns:");
    out.print("cm");
    out.print("=\"");
    out.print(getBiBusNamespace());
    // With a V1 namespace, the element declares both the cm and cm1 prefixes; the final print
    // closes whichever attribute came last.
    if ( getCMS_V1Namespace() != null ) 
    {
      out.print("\"");
      out.print(" xmlns:");
      out.print("cm1");
      out.print("=\"");
      out.print(getCMS_V1Namespace());
    }
    out.print("\"/>\r\n");

    return true;
  }

  public void validate(IConfiguration c, Request r) throws CMException {}
}
