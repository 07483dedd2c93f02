/*
 * Answers a PerfReport request with an XML response written to the handler's output stream. handle
 * first rejects the request as unknown when the feature is off or, when authorization is required,
 * when the caller is not an administrator. It then reads an optional filter and resetPeriod flag
 * from the request element. The response opens with a namespaced PerfReportResponse element and a
 * timestamp. It then holds either the performance monitor's entries or one message when the
 * monitor is recording, and ends with the matching closing tag before the stream is flushed.
 */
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
import com.norbevia.perfMonitor.PerfMonitor;

import java.io.PrintStream;

/**
 * <h2>Handle PerfReport requests.</h2>
 */
public class PerfReport extends RequestHandler
{
	//***************************************************************************
	//*** Constructor
	//***************************************************************************
    public PerfReport(CMStore store)
		{ super(store); }
	

	//***************************************************************************
	//*** Request handler
	//***************************************************************************
	public boolean handle(IConfiguration c, Request rq)
			throws CMException
	{
		final CMExecutionContext ctx = CMExecutionContext.get();

		// Either condition throws cmUnknownRequest, so a disabled feature and a refused
		// non-administrator get the same error; administrators pass even when authorization is
		// required.
		if( !AdvancedSettings.ENABLECMPERFREQ ||
			(!ctx.getCurrentUserIsAdministrator() && AdvancedSettings.CMPERFREQAUTH)
		  )
			throw new CMException("cmUnknownRequest", new CMException.Parm("Name", "PerfReport"));

		XMLElement x = xmlElement_;
		
		// If null then no filter was passed.
		String sPerfFilter = "";
		sPerfFilter = x.getOptionalChildValueWithName("filter");
		// A missing filter child gives null, which is turned into an empty string so outputEntries
		// receives a non-null filter.
		if ( sPerfFilter == null )
		{
			sPerfFilter = "";
		}
	
		// Get reset period element
		boolean bResetPeriod = x.getOptionalChildBooleanValueWithName("resetPeriod", true);

		CMIndentedPrintStream o = new CMIndentedPrintStream(this.oStream);

		outputBeginResp(o);
		
		// If the Performance Monitor is recording, do not output the items, call outputMessage instead.
		if( ! PerfMonitor.isRecording() )
		{
			// The resetPeriod flag defaults to true when the child is absent and is passed on with
			// the filter.
			PerfMonitor.outputEntries(o,sPerfFilter, bResetPeriod);
		}
		else
		{
			outputMessage(o, "Performance Monitor is recording to the file system.");
		}
		
		outputEndResp(o);

		o.flush();

		return true;
	}
	
    public void validate(IConfiguration c, Request r)
			throws CMException
		{ }


	//***************************************************************************
	//*** Output functions
	//***************************************************************************
    private void outputBeginResp(PrintStream o)
		{
		//write opening tag
		o.print("<");
		o.print(getCMPrefixString());
		o.print(":");
		o.print("PerfReportResponse");
		
		//namespace declaration
		o.print(" xmlns:");
		o.print("cm");
		o.print("=\"");
		o.print(getBiBusNamespace());
		// With a second namespace, this prints the closing quote of the first attribute and adds a
		// cm1 declaration; the quote printed after the if closes whichever attribute came last,
		// giving xmlns:cm="A" xmlns:cm1="B">.
		if(getCMS_V1Namespace() != null)
			{
			o.print("\"");
			o.print(" xmlns:");
			o.print("cm1");
			o.print("=\"");
			o.print(getCMS_V1Namespace());
			}
		o.print("\">\r\n");

		// The timestamp is the first child, ahead of any entries or message.
		outputTimestamp(o);
		}

    private void outputTimestamp(PrintStream o)
		{
			o.print("<Timestamp>");
			o.print(CMDateUtils.getTime().toString());
			o.print("</Timestamp>\r\n");
		}

    private void outputMessage( PrintStream o, String message )
		{
			o.print("<Message>");
			o.print( message );
			o.print("</Message>\r\n");
		}

    private void outputEndResp(PrintStream o)
		{
			//write closing tag
			o.print("</");
			o.print(getCMPrefixString());
			o.print(":");
			// println ends the closing tag with the platform line separator rather than the \r\n
			// used for the other lines.
			o.println("PerfReportResponse>");
		}	

}
