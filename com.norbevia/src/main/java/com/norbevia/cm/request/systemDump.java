/*
 * Handles a systemDump request. An administrator, with ENABLESYSTEMSTATEREQ set, triggers three
 * JVM dumps through reflection on com.ibm.jvm.Dump and gets a systemDumpResponse listing each dump
 * taken. prepareRequest runs first and marks the request internal when SYSTEMSTATEREQAUTH is off.
 * Any failure to find or run a dump method ends the request with cmRequestNotSupported.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMIndentedPrintStream;

import java.lang.reflect.Method;

public class systemDump
  extends RequestHandler 
{

  public systemDump(CMStore store) 
  {
    super(store);
  } 

  protected String getActionString()
  {
    return "systemDump" ;
  }

  protected String getResponseString()
  {
    return "systemDumpResponse";
  }

  public void prepareRequest(IConfiguration c, Request rq) throws CMException 
  {
    
    // When system state requests don't require authentication, the request is flagged as internal
    // on the inherited manager.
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
      // Both the setting and administrator rights are required; failing either falls through to
      // the cmUnknownRequest throw at the end.
      if (context.getCurrentUserIsAdministrator())
      {
        boolean rc = true;
        
        // This local indented stream wraps oStream and shadows the inherited out field within
        // handle.
        CMIndentedPrintStream out = new CMIndentedPrintStream(oStream);
        
        out.indent();
        
        out.print(baLT);
        out.print(s2ba(getCMPrefixString()));
        out.print(baColon);
        out.print("systemDumpResponse");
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

        // The quote closes the cm attribute, or the cm1 attribute when a V1 namespace exists, and
        // the '>' opens the element.
        out.print("\">\r\n");

        out.indent();
        out.indent();
        out.println("<dump message='The dumps will be written into the JVM working directory.'>");
        out.indent();
        
        final String JVMDUMP = "com.ibm.jvm.Dump";
        
        // The dumps run in the order HeapDump, JavaDump, SystemDump. If JavaDump throws, the heap
        // dump has already been taken, yet the whole request still fails with
        // cmRequestNotSupported.
        try 
        {
          // The JVM is expected to be an IBM JVM 
          // The com.ibm.jvm.Dump class should be available
          executeMethodIfAvailableOrThrow(JVMDUMP, "HeapDump");
          executeMethodIfAvailableOrThrow(JVMDUMP, "JavaDump");
          executeMethodIfAvailableOrThrow(JVMDUMP, "SystemDump");
        }
        catch (Throwable t) 
        {
          // This might be either a ClassNotFoundException if we don't have the correct JVM
          // or any InvocationTargetException wrapping an unlikely RuntimeException
          throw new CMException("cmRequestNotSupported", new CMException.Parm("Name", (Object) "JVM Dumps"));
        }
        
        out.unindent();
        out.println("</dump>");
        out.unindent();
        
        out.print(baLT_Slash);
        out.print(s2ba(getCMPrefixString()));
        out.print(baColon);
        out.print("systemDumpResponse");
        out.print(baGT);
        out.unindent();
        
        out.flush();
        
        return rc;
      }
    }
      
    throw new CMException("cmUnknownRequest", new CMException.Parm("Name", "systemDump"));
  
  }
  
  /**
   * Looks up the class by name and invokes its public no-argument static method, as the null
   * parameter list and null target require. It then writes an empty element named after the method
   * through the inherited out stream, not the local stream in handle.
   */
  private void executeMethodIfAvailableOrThrow(String clazz, String methodName) throws Throwable
  {
    Class<?> cls = Class.forName(clazz);
    Method meth = cls.getMethod(methodName, (Class[]) null);
    meth.invoke(null, (Object[]) null);
    out.println("<" + methodName + "/>");
  }

  public void validate(IConfiguration c, Request r) throws CMException {}
}
