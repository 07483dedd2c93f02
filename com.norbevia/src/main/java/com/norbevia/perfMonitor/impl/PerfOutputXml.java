/*
 * Writes performance entries as one XML document, either to a caller's stream or to a new file in
 * a given directory. initialize opens the root element, each pass wraps its entries in an Output
 * element stamped with the current time, and each entry becomes an entry element whose body the
 * entry writes itself. close writes the closing root tag, so the document is complete only after
 * close.
 */
package com.norbevia.perfMonitor.impl;

import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.perfMonitor.PerfEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.TimeZone;

public class PerfOutputXml implements PerfOutput
{
	private PrintStream out;
	
	public PerfOutputXml(OutputStream oStream)	{	out = new PrintStream(oStream);		}

	public PerfOutputXml(String sOutputLocation) throws PerfException
	{
		// Epoch milliseconds give each construction its own file name unless two fall in the same
		// millisecond.
		long time = Calendar.getInstance(TimeZone.getTimeZone("GMT-0")).getTime().getTime();
		String sFileName = sOutputLocation + File.separator + "perfOutput_" + time + ".xml";
		try
		{
			// Without append mode an existing file of the same name is truncated.
			out = new PrintStream(new BufferedOutputStream(new FileOutputStream(sFileName)));
		}
		catch (FileNotFoundException e)
		{
			throw new PerfException("Unable to open file " + sFileName);
		}
	}

	public void initialize()	{	out.println("<PERF_OUTPUT>");	}

	public void beforeOutput()
	{
		out.print("<Output time='");
		out.print(Calendar.getInstance(TimeZone.getTimeZone("GMT-0")).getTime().toString());
		out.println("'>");
	}

	public void outputToSystem(String sEntry, PerfEntry entry, boolean bLastPeriod)
	{
		out.print("<entry name='");
		// The name is passed through CMXMLUtils.encode before it goes inside the single-quoted
		// attribute.
		out.print(CMXMLUtils.encode(sEntry));
		out.println("'>");
		// bLastPeriod is passed on unchanged to the entry's own XML writer.
		entry.outputToXml(out, bLastPeriod);
		out.println("</entry>");
	}

	public void afterOutput() {	out.println("</Output>");	}
	
	public void close()
	{
		out.flush();
		out.println("</PERF_OUTPUT>");
		out.close();
	}
}
