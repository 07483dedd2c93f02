package com.norbevia.cm.request;

import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMIndentedPrintStream;
import com.norbevia.cmutils.xml.XMLUtils;
import com.norbevia.perfMonitor.PerfMonitor;
import com.norbevia.perfMonitor.impl.PerfException;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * This handler lets a client enable performance monitor categories and start or stop
 * recording of the performance monitor output.
 * <p/>
 * <b>Example XML:</b>
 * <pre>
 * &lt;ns1:PerfConfig&gt;
 *   &lt;enable&gt;catname1,catname2&lt;/enable&gt;
 *   &lt;resetPeriod&gt;[true, false]&lt;/resetPeriod&gt; ** optional (default=true)**
 *   &lt;output&gt; ** optional **
 *     &lt;action&gt;[start, stop]&lt;/action&gt;
 *     &lt;interval&gt;1000&lt;/interval&gt;
 *     &lt;intervalUnit&gt;[second, minute]&lt;/intervalUnit&gt;
 *     &lt;format&gt;...&lt;/format&gt;
 *     &lt;location&gt;...&lt;/location&gt;
 *     &lt;filter&gt;...&lt;/filter&gt;
 *   &lt;/output&gt;
 * &lt;/ns1:PerfConfig&gt;
 * </pre>
 */
public class PerfConfig extends RequestHandler
{
  public PerfConfig(CMStore store)
  {
    super(store);
  }

  @Override
  public boolean handle(IConfiguration c, Request rq) throws CMException
  {
    CMExecutionContext ctx = CMExecutionContext.get();
    if (!AdvancedSettings.ENABLECMPERFREQ ||
        (!ctx.getCurrentUserIsAdministrator() && AdvancedSettings.CMPERFREQAUTH))
      throw new CMException("cmUnknownRequest",
          new CMException.Parm("Name", "PerfConfig"));

    CMIndentedPrintStream o = new CMIndentedPrintStream(oStream);
    XMLElement x = xmlElement_;

    // output proper response beginning
    outputBeginResp(o);

    // enable the given categories
    enableAndDisableEntries(o, x);

    // control output of entries to a file
    handleOutputToFile(o, x);

    // add final base-element tag to end response
    outputEndResp(o);

    o.flush();
    return true;
  }

  /**
   * Enable entries for performance test based on categories
   *
   * @param o The PrintStream to use for output.
   * @param x The xml Element.
   */
  private void enableAndDisableEntries(PrintStream o, XMLElement x) throws CMException
  {
    XMLElement enable = x.getChildWithName("enable");
    if (enable.value_ != null) {
      String enableValues = enable.value_;
      StringTokenizer toker = new StringTokenizer(enableValues, ",; \t");
      String[] enableArray = new String[toker.countTokens()];
      for (int i = 0; i < enableArray.length; i++) {
        enableArray[i] = toker.nextToken();
      }

      // should we reset the period?
      boolean bResetPeriod = x.getOptionalChildBooleanValueWithName("resetPeriod", true);

      // enable the given categories
      PerfMonitor.enableCategory(enableArray, bResetPeriod);

      // list the categories which should be enabled now
      outputEnabledCategories(o, enableArray);

      // list the names of the active entries
      outputActiveEntries(o);
    }
  }

  /**
   * Handle output to file.
   *
   * @param o The PrintStream to use for output.
   * @param x The xml Element.
   */
  private void handleOutputToFile(PrintStream o, XMLElement x) throws CMException
  {
    XMLElement output = x.getOptionalChildWithName("output");
    if (output != null) {
      String sAction = output.getOptionalChildValueWithName("action");
      if ("start".equals(sAction)) {
        int nPerfOutputInterval = output.getOptionalChildIntValueWithName("interval", 1000);
        String sUnit = output.getOptionalChildValueWithName("intervalUnit");
        if ("second".equals(sUnit))
          nPerfOutputInterval *= 1000;
        else if ("minute".equals(sUnit))
          nPerfOutputInterval = nPerfOutputInterval * 60 * 1000;

        String sPerfOutputFormat = output.getOptionalChildValueWithName("format");
        String sPerfOutputLocation = output.getOptionalChildValueWithName("location");
        String sPerfFilter = output.getOptionalChildValueWithName("filter");
        if (sPerfFilter == null)
          sPerfFilter = "";

        if (sPerfOutputFormat != null && sPerfOutputLocation != null) {
          try {
            boolean bStarted = PerfMonitor.startRecording(nPerfOutputInterval, sPerfOutputFormat,
                sPerfOutputLocation, sPerfFilter);
            if (bStarted)
              outputRecordingStatus(o, "Performance Monitoring Tool has started recording");
            else
              outputRecordingStatus(o, "Performance Monitoring Tool is already recording");
          } catch (PerfException e) {
            outputRecordingStatus(o, e.getMessage());
          }
        }
      } else if ("stop".equals(sAction)) {
        boolean bStopped = PerfMonitor.stopRecording();
        if (bStopped)
          outputRecordingStatus(o, "Performance Monitoring Tool has stopped recording");
        else
          outputRecordingStatus(o, "Performance Monitoring Tool is not recording");
      }
    }
  }

  /**
   * Writes the response prolog to the output stream
   *
   * @param o The PrintStream
   */
  private void outputBeginResp(PrintStream o)
  {
    o.print("<");
    o.print(getCMPrefixString());
    o.print(":");
    o.print("PerfConfigResponse");

    o.print(" xmlns:");
    o.print("cm");
    o.print("=\"");
    o.print(getBiBusNamespace());
    if (getCMS_V1Namespace() != null) {
      o.print("\"");
      o.print(" xmlns:");
      o.print("cm1");
      o.print("=\"");
      o.print(getCMS_V1Namespace());
    }
    o.print("\">\r\n");

    // output the timestamp to the stream
    outputTimestamp(o);
  }

  /**
   * Writes the timestamp to the output stream
   *
   * @param o The PrintStream
   */
  private void outputTimestamp(PrintStream o)
  {
    o.print("<Timestamp>");
    o.print(CMDateUtils.getTime().toString());
    o.print("</Timestamp>\r\n");
  }

  /**
   * Outputs the given categories which are enabled
   *
   * @param o        The PrintStream
   * @param enableArray The list of enabled category names
   */
  private void outputEnabledCategories(PrintStream o, String enableArray[])
  {
    o.println("<Enabled>");
    for (int i = 0; i < enableArray.length; i++) {
      o.print("<category>");
      o.print(XMLUtils.encode(enableArray[i]));
      o.println("</category>");
    }
    o.println("</Enabled>");
  }

  /**
   * Outputs the names of active entries
   *
   * @param o The PrintStream
   */
  private void outputActiveEntries(PrintStream o)
  {
    o.println("<Active>");
    ArrayList names = PerfMonitor.getEnabledEntryKeys();
    for (int i = 0; i < names.size(); i++)
      if (PerfMonitor.getEntry((String) names.get(i)).isEnabled()) {
        o.print("<entry>");
        o.print(XMLUtils.encode((String) names.get(i)));
        o.println("</entry>");
      }
    o.println("</Active>");
  }

  /**
   * Output the message to the stream about performance output status.
   *
   * @param o       The PrintStream to use for output.
   * @param message The status information
   */
  private void outputRecordingStatus(PrintStream o, String message)
  {
    o.print("<Recording>");
    o.print(message != null ? XMLUtils.encode(message) : message);
    o.print("</Recording>\r\n");
  }

  /**
   * Writes the response epilog to the output stream
   *
   * @param o The PrintStream
   */
  private void outputEndResp(PrintStream o)
  {
    o.print("</");
    o.print(getCMPrefixString());
    o.print(":");
    o.println("PerfConfigResponse>");
  }

  /**
   * Nothing to validate for this request.
   */
  @Override
  public void validate(IConfiguration c, Request r) throws CMException
  {
  }

}
