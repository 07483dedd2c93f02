/*
 * Writes performance entries as comma-separated rows, either to a caller's stream or appended to
 * perfOutput.csv under a given directory. initialize writes the header row, then each reporting
 * pass runs beforeOutput, outputToSystem once per entry, and afterOutput, and close ends the
 * output. beforeOutput must run before a pass's rows, because it sets the timestamp that every row
 * of that pass shares.
 */
package com.norbevia.perfMonitor.impl;

import com.norbevia.perfMonitor.PerfEntry;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.TimeZone;

public class PerfOutputCsv implements PerfOutput
{
	private PrintStream out;
	/**
	 * Stays null when the stream constructor is used, so initialize then always writes the header.
	 */
	private String sFileName;
	private String timestampString;
	
	public PerfOutputCsv(OutputStream oStream)	{	out = new PrintStream(oStream);		}
	
	public PerfOutputCsv(String sOutputLocation) throws PerfException
	{
		sFileName = sOutputLocation + File.separator + "perfOutput.csv";
		try
		{
			// Opened in append mode so earlier rows survive, which is why initialize checks the
			// file length before writing a header.
			out = new PrintStream(new BufferedOutputStream(new FileOutputStream(sFileName, true)));
		}
		catch (FileNotFoundException e)
		{
			throw new PerfException("Unable to open file " + sFileName);
		}
	}

	public void initialize()
	{
		boolean bOutputFirstRow = true;
		if (sFileName != null)
		{
			File file = new File(sFileName);
			// File.length() is 0 both for a new file and for a missing one, so the header is
			// written only when the file has no content yet.
			if (file.length() > 0) 	{	bOutputFirstRow = false;	}
		}
		if (bOutputFirstRow)
		{
			out.print("Time,");
			out.print("Name,");
			out.print("Description,");
			out.print("LASTPERIOD,");
			out.print("CountLASTPERIOD,");
			out.print("ValueLASTPERIOD,");
			out.print("minLASTPERIOD,");
			out.print("maxLASTPERIOD,");
			out.print("avgLASTPERIOD,");
			out.print("stdLASTPERIOD,");
			out.print("pctLASTPERIOD,");
			out.print("TOTAL,");
			out.print("CountTOTAL,");
			out.print("ValueTOTAL,");
			out.print("minTOTAL,");
			out.print("maxTOTAL,");
			out.print("avgTOTAL,");
			out.print("stdTOTAL,");
			out.println("pctTOTAL");
		}
	}
	
	public void beforeOutput()
	{
		timestampString = Calendar.getInstance(TimeZone.getTimeZone("GMT-0")).getTime().toString(); 
		out.println();
	}
	
	public void outputToSystem(String sEntry, PerfEntry entry, boolean bLastPeriod)
	{
		out.print(timestampString);
		out.print(",");
		// Names longer than 250 characters are cut, so a 300-character name keeps characters 0 to
		// 249, and the quotes keep commas in the name inside one field.
		out.print("\"" + (sEntry.length() <= 250 ? sEntry : sEntry.substring(0,250)) + "\",");
		entry.outputToCsv(out);
	}
	
	public void afterOutput()
	{
	}
	
	/**
	 * Closing the PrintStream flushes the buffer and closes the underlying file or stream.
	 */
	public void close()	{	out.close();	}
}
