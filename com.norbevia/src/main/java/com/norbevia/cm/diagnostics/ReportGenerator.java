/*
 * Base for report writers. Each subclass supplies the header, the footer and the text for each
 * interval, and also acts as the CounterPrinter that the serializer writes fields back through.
 * printHeader, print and printFooter all write to one target, and close closes that target.
 */
package com.norbevia.cm.diagnostics;

import com.norbevia.cm.diagnostics.serialization.CounterPrinter;
import com.norbevia.cm.diagnostics.serialization.CounterSerializer;
import com.norbevia.cmutils.date.DateUtils;

import java.util.Calendar;

public abstract class ReportGenerator implements CounterPrinter {
	protected ReportTarget target_;
	/**
	 * One Calendar per generator is reused to format every timestamp, and makeTime overwrites its
	 * time on each call.
	 */
	protected Calendar calendar = Calendar.getInstance();
	protected CounterSerializer serializer;
	protected boolean hasGroups;
	
	public ReportGenerator(ReportTarget target, CounterSerializer serializer, boolean hasGroups) {
		target_ = target;
		this.serializer = serializer;
		this.hasGroups = hasGroups;
	}

	public void close() {
		target_.close();
	}
	
	public ReportTarget getReportTarget()
	{
		return target_;
	}

	protected String makeTime(long timestamp) {
		calendar.setTimeInMillis(timestamp);
		return DateUtils.getIsoDate(calendar);
	}

	public void printHeader()
	{
		String header = getHeader();
		// A null header or footer writes nothing.
		if(header != null)
			target_.print(header);
	}

	public void printFooter()
	{
		String footer = getFooter();
		if(footer != null)
			target_.print(getFooter());
	}
	
	public abstract String getHeader();
	public abstract String getFooter();
	public abstract void print(CounterDescriptor[] descriptors, String group, History.Interval interval);
}
