package com.norbevia.cm.request;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMIndentedPrintStream;
import com.norbevia.cmutils.xml.XMLUtils;

import java.lang.reflect.Method;

/*
 * Handles a stackTrace request. This request provides stack traces for all threads
 * in the Java Virtual Machine (JVM) running Content Manager.
 *
 * To use this class, post a soap encoded request to the ContentManagerService bi2
 * service or the administration IServer service. The request message must be constructed as follows.
 *
 * <soapenv:Envelope xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:xsd="http://www.w3.org/2001/XMLSchema" xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/">
 *     <soapenv:Body>
 *         <stackTrace soapenv:encodingStyle="http://schemas.xmlsoap.org/soap/encoding/">
 *         </stackTrace>
 *     </soapenv:Body>
 * </soapenv:Envelope>
 */

public class stackTrace extends RequestHandler
{
  /*
   * The following member variables give access to the java.lang.management
   * thread functionality via reflection.
   * If objThreadMXBean is null, then either the JVM does not support
   * monitoring/management, or it does not have the classes and methods
   * needed to generate stack traces.
   */

  /* java.lang.management.ManagementFactory.getThreadMXBean() object. */

  private static Object objThreadMXBean = null;

  /* getAllThreadIds() method of the java.lang.management.ThreadMXBean class. */

  private static Method methodGetAllThreadIds = null;

  /* java.lang.management.ThreadMXBean.getThreadInfo(long, int) method */

  private static Method methodGetThreadInfo = null;

  /* java.lang.management.ThreadInfo.getThreadName() method. */

  private static Method methodGetThreadName = null;

  /* java.lang.management.ThreadInfo.getStackTrace() method. */

  private static Method methodGetStackTrace = null;

  /* Initialize the above member variables. */

  static
  {
    // Every lookup goes through reflection, so the class still loads on a JVM without
    // java.lang.management. Any failure here only disables thread dumps.
    try
    {
      Class<?> classManagementFactory = Class.forName("java.lang.management.ManagementFactory");
      if (classManagementFactory != null)
      {
        Method methodGetThreadMXBean = classManagementFactory.getMethod("getThreadMXBean");
        if (methodGetThreadMXBean != null)
        {
          objThreadMXBean = methodGetThreadMXBean.invoke(null);
          Class<?> classThreadMXBean = Class.forName("java.lang.management.ThreadMXBean");
          if (classThreadMXBean != null)
          {
            methodGetAllThreadIds = classThreadMXBean.getMethod("getAllThreadIds");
            methodGetThreadInfo = classThreadMXBean.getMethod("getThreadInfo", long.class, int.class);
          }
          Class<?> classThreadInfo = Class.forName("java.lang.management.ThreadInfo");
          if (classThreadInfo != null)
          {
            methodGetThreadName = classThreadInfo.getMethod("getThreadName");
            methodGetStackTrace = classThreadInfo.getMethod("getStackTrace");
          }
        }
      }
      // Thread dumps need all four methods. If any one is missing, objThreadMXBean is cleared, so
      // outputThreadDumps checks only that single field.
      if ((methodGetAllThreadIds == null) ||
          (methodGetThreadInfo == null) ||
          (methodGetThreadName == null) ||
          (methodGetStackTrace == null))
      {
        objThreadMXBean = null;
      }
    }
    catch (Exception e)
    {
      // If anything here fails, including a missing class, dumps are switched off quietly and
      // class loading does not fail.
      objThreadMXBean = null;
    }
  }

  /*
   * Constructor.
   * @param store CMStore object to use.
   */

  public stackTrace(CMStore store)
  {
    super(store);
  }

  /*
   * Output a dump of each thread's stack trace to the given CMIndentedPrintStream object.
   * This method does nothing if the current JVM doesn't support thread monitoring,
   * or doesn't support getting stack traces.
   * @param out The CMIndentedPrintStream object to write all output to.
   */

  private static void outputThreadDumps(CMIndentedPrintStream out)
  {
    if (objThreadMXBean == null)
      return;

    try
    {
      // Thread ids are taken once; threads that end before their info is read give a null
      // ThreadInfo and are skipped.
      long[] ids = (long[])methodGetAllThreadIds.invoke(objThreadMXBean);

      if (ids == null)
        return;

      Object objThreadInfo = null;
      Object[] stackTraceElements = null;
      String sThreadName = "";
      int nIds = ids.length;

      for (int i = 0; i < nIds; i++)
      {
        // A maxDepth of Integer.MAX_VALUE asks for each thread's whole stack instead of a
        // truncated one.
        objThreadInfo = methodGetThreadInfo.invoke(objThreadMXBean, new Long(ids[i]), new Integer(Integer.MAX_VALUE));
        if (objThreadInfo != null)
        {
          sThreadName = (String)methodGetThreadName.invoke(objThreadInfo);
          stackTraceElements = (Object[])methodGetStackTrace.invoke(objThreadInfo);
          // Threads with no name or with an empty stack are left out of the output entirely.
          if ((sThreadName == null) || (sThreadName.length() == 0) ||
              (stackTraceElements == null) || (stackTraceElements.length == 0))
          {
            continue;
          }
          out.println("<Thread>");
          out.indent();
          out.print("<Name>");
          // Thread names and frames may contain characters like < or &, so they are encoded to
          // keep the response well-formed XML.
          out.print(XMLUtils.encode(sThreadName));
          out.println("</Name>");
          out.println("<StackTrace>");
          out.indent();
          for (int j = 0; j < stackTraceElements.length; j++)
          {
            out.print("<StackTraceElement>");
            out.print(XMLUtils.encode(stackTraceElements[j].toString()));
            out.println("</StackTraceElement>");
          }
          out.unindent();
          out.println("</StackTrace>");
          out.unindent();
          out.println("</Thread>");
        }
      }
    }
    catch (Exception e)
    {
    }
  } // End of the outputThreadDumps(...) method.

  /* Output the response to the client. */

  private void printResponse()
  {
    CMIndentedPrintStream out = new CMIndentedPrintStream(oStream);
    out.indent();
    out.print("<");
    out.print(getCMPrefixString());
    out.print(":");
    out.print("stackTraceResponse");
    out.print(" xmlns:");
    out.print("cm");
    out.print("=\"");
    out.print(getBiBusNamespace());
    out.print("\"");
    // The cm prefix is hard-coded, while the element prefix comes from getCMPrefixString(). These
    // two only agree when that prefix is "cm".
    out.println(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">");
    out.indent();
    outputThreadDumps(out);
    out.unindent();
    out.print("</");
    out.print(getCMPrefixString());
    out.print(":");
    out.print("stackTraceResponse");
    out.print(">");
  }

  /*
   * Get parameters from the stackTrace request element. There are no parameters to get for this request.
   * @param requestElement The request element.
   */

  public void getParams(XMLElement requestElement) throws CMException
  {
  }

  /*
   * Handle a stackTrace request element. Only administrators may use it.
   * @param c Content Manager configuration.
   * @param r Request object of application servlet.
   * @return true once the response has been written.
   */

  public boolean handle(IConfiguration c, Request r) throws CMException
  {
    boolean rc = true;
    CMExecutionContext context = CMExecutionContext.get();
    boolean isAdmin = context.getCurrentUserIsAdministrator();
    // Non-administrators get "unknown request", so they learn nothing about whether the request
    // exists.
    if (isAdmin == false)
      throw new CMException("cmUnknownRequest", new CMException.Parm("Name", "stackTrace"));
    printResponse();
    return rc;
  }

  /*
   * Validate a stackTrace request. There is nothing to validate.
   * @param c Content Manager Configuration
   * @param r Request object of ContentManagerService.
   */

  public void validate(IConfiguration c, Request r) throws CMException
  {
  }

} // End of the stackTrace class.
