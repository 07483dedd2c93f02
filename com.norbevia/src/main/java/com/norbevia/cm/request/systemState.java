/*
 * Handles a systemState request. For an administrator with ENABLESYSTEMSTATEREQ set, it writes a
 * systemStateResponse holding an info block, the lock manager's state and a jvm block, in that
 * order. prepareRequest runs first and marks the request internal when SYSTEMSTATEREQAUTH is off.
 * info reads static CMServlet fields for build, start time, current time and run state; jvm reads
 * Runtime memory figures and every system property. Callers who fail the checks get
 * cmUnknownRequest.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.cmInfo;
import com.norbevia.cm.locking.CMLockManager;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMIndentedPrintStream;
import com.norbevia.cmutils.xml.XMLUtils;

import java.util.Iterator;

public class systemState
  extends RequestHandler 
{

  public systemState(CMStore store) 
  {
    super(store);
  } 

  protected String getActionString()
  {
    return "systemState" ;
  }

  protected String getResponseString()
  {
    return "systemStateResponse";
  }

  public void prepareRequest(IConfiguration c, Request rq) throws CMException 
  {
    
    if (!AdvancedSettings.SYSTEMSTATEREQAUTH)
    {
      manager.setInternalRequest(true);
    }
    
  }

  public boolean handle(IConfiguration c, Request rq) throws CMException 
  {

    // check if systemState system properties is enabled
    if (AdvancedSettings.ENABLESYSTEMSTATEREQ)
    {
      CMExecutionContext context = CMExecutionContext.get();
      // A disabled setting or a non-administrator caller skips this whole block and reaches the
      // cmUnknownRequest throw.
      if (context.getCurrentUserIsAdministrator())
      {
        boolean rc = true;
        
        CMIndentedPrintStream out = new CMIndentedPrintStream(oStream);
        
        out.indent();
        
        out.print(baLT);
        out.print(s2ba(getCMPrefixString()));
        out.print(baColon);
        out.print("systemStateResponse");
        out.print(" xmlns:");
        out.print("cm");
        out.print("=\"");
        out.print(getBiBusNamespace());
    
        if ( getCMS_V1Namespace() != null ) 
        {
          out.print("\"");
          out.print(" xmlns:");
          out.print("cm1");
          out.print("=\"");
          out.print(getCMS_V1Namespace());
        }

        // The quote closes the cm attribute, or the cm1 attribute when a V1 namespace exists,
        // before the tag ends.
        out.print("\">\r\n");
        
        out.println();
        out.indent();
        
        info(out);
        
        // The lock manager writes its own XML fragment into the same indented stream, between the
        // info and jvm blocks.
        CMLockManager.outputStateXML(out);
    
        jvm(out);
    
        out.unindent();
    
        out.print(baLT_Slash);
        out.print(s2ba(getCMPrefixString()));
        out.print(baColon);
        out.print("systemStateResponse");
        out.print(baGT);
    
        out.unindent();
    
        out.flush();
        
        return rc;
      }
    }
      
    throw new CMException("cmUnknownRequest", new CMException.Parm("Name", "systemState"));
  
  }

  /**
   * Writes total, free and max memory from Runtime, in bytes, then one property element per system
   * property. Each name comes from the key set, and its value is fetched again by that name.
   */
  private void jvm(CMIndentedPrintStream out)
  {
    Runtime run = Runtime.getRuntime();
    
    out.println("<jvm>");
    out.indent();
    
    out.println("<memory>");
    out.indent();
    
    out.print("<total>");
    out.print(run.totalMemory());
    out.println("</total>");
    out.print("<free>");
    out.print(run.freeMemory());
    out.println("</free>");
    out.print("<max>");
    out.print(run.maxMemory());
    out.println("</max>");
    
    out.unindent();
    out.println("</memory>");
    
    out.println("<properties>");
    out.indent();
    
    Iterator keys = System.getProperties().keySet().iterator();
    while (keys.hasNext())
    {
      Object curKey = keys.next();
      // A property removed between reading the key and reading its value would give null here.
      // Names and values are written XML-escaped.
      Object curVal = System.getProperty(curKey.toString());
      out.println("<property>");
      out.indent();
      
      out.print("<name>");
      out.print(XMLUtils.escape(curKey.toString()));
      out.println("</name>");
      
      out.print("<value>");
      out.print(XMLUtils.escape(curVal.toString()));
      out.println("</value>");
      
      out.unindent();
      out.println("</property>");
    }
    out.unindent();
    out.println("</properties>");
    
    out.unindent();
    out.println("</jvm>");
  }

  /**
   * Maps CMServlet.CMRunningMode_ and CMisSuspended_ to a state word. Mode 1 gives running and
   * mode 2 gives running-standby; suspension appends -suspended to either, so mode 2 while
   * suspended gives running-standby-suspended.
   */
  public void info(CMIndentedPrintStream out)
  {
    String state = null;
    
    out.println("<info>");
    out.indent();
    
    // build string
    out.println("<build>"+cmInfo.getVersion()+"</build>");
    
    // start time string
    out.println("<startTime>"+CMServlet.TimeStartedString_+"</startTime>");
    
    // Current time string
    out.println("<currentTime>" + CMServlet.getCurrentWebPageTimeString() + "</currentTime>");

    // running mode 1 is active, 2 is standby
    if (CMServlet.CMRunningMode_ == 1)
    {
      if (CMServlet.CMisSuspended_)
      {
        state = "running-suspended";
      }
      else
      {
        state = "running";
      }
    }
    else if (CMServlet.CMRunningMode_ == 2)
    {
      if (CMServlet.CMisSuspended_)
      {
        state = "running-standby-suspended";
      }
      else
      {
        state = "running-standby";
      }
    }
    else
    {
      // Reached for any mode other than 1 or 2, whatever the suspend flag says.
      state = "not-running";
    }
    
    out.println("<state>"+state+"</state>");
    
    out.unindent();
    out.println("</info>");
  }
  
  /**
   * Every systemState request passes validation; the enable and administrator checks happen in
   * handle.
   */
  public void validate(IConfiguration c, Request r) throws CMException {}
}
