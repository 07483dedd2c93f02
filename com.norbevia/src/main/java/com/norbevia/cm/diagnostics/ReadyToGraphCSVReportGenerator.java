/*
 * Produces one CSV row per interval: a time column, then one column per field of each counter. It
 * rejects grouping and serializers that write entries, because a flat row has no place for nested
 * items, and the entry callbacks throw for the same reason. The header and the rows both take
 * their field list from the same serializer.
 */
package com.norbevia.cm.diagnostics;

import com.norbevia.cm.diagnostics.serialization.CounterSerializer;
import com.norbevia.cm.diagnostics.serialization.CounterSerializerFactory;

public class ReadyToGraphCSVReportGenerator extends CSVReportGenerator{
	private CounterDescriptor[] descriptors;
	
	public ReadyToGraphCSVReportGenerator(ReportTarget target, CounterSerializer serializer, CounterDescriptor[] descriptors, boolean hasGroups){
		super(target, serializer, hasGroups);
		
		if(hasGroups){
			throw new RuntimeException("Ready to graph report does not support grouping");
		}
		
		if(serializer.hasEntries()){
			throw new RuntimeException("Ready to graph report does not support counters which have entries");
		}
		
		this.descriptors = descriptors;
	}
		
	@Override
	public String getHeader() {
		return generateHeader(serializer.getFields(), descriptors);
	}
	
	/**
	 * Builds the same header from an aggregator alone, choosing the serializer by its counter type
	 * and using its counters as descriptors.
	 */
	public static String generateHeaderFor(Aggregator agg){
		CounterSerializer serializer = CounterSerializerFactory.getSerializerForType(agg.getCounterType());
		return generateHeader(serializer.getFields(), agg.getCounters());
	}
	
	public static String generateHeader(String[] headers, CounterDescriptor[] descriptors){
		StringBuffer buffer = new StringBuffer();
		
		buffer.append("time,");
		
		for(CounterDescriptor descriptor : descriptors){
			String counterName = descriptor.getName();
			for(String field : headers){
				// Columns are named counter-field, so descriptors hits and lat with fields count
				// and max give time,hits-count,hits-max,lat-count,lat-max.
				buffer.append(counterName).append("-").append(field).append(",");
			}
		}
		
		// Swaps the trailing comma for the line end, so with no descriptors the header is just
		// time.
		buffer.setCharAt(buffer.length() - 1, '\n');
		
		return buffer.toString(); 
	}

	@Override
	public void print(CounterDescriptor[] descriptors, String group,
			History.Interval interval) {
		if(group != null && !group.equals("")){
			throw new RuntimeException("Ready to graph report does not support grouping");
		}
		
		// The inherited buffer is reused for every row, so it is emptied first.
		buffer.setLength(0);
		buffer.append(makeTime(interval.timestamp)).append(",");
		for(int i = 0; i < interval.counters.length; ++i){
			serializer.serialize(interval.counters[i], this);
		}
		// The comma after the time means the last character is a comma even if the counters wrote
		// nothing, and it becomes the line end.
		buffer.setCharAt(buffer.length() - 1, '\n');
		
		target_.print(buffer.toString());
	}

	@Override
	public void beginEntries() {
		throw new UnsupportedOperationException("Unsupported operation: beginEntries()");
	}

	@Override
	public void beginEntry() {
		throw new UnsupportedOperationException("Unsupported operation: beginEntry()");
	}

	@Override
	public void endEntries() {
		throw new UnsupportedOperationException("Unsupported operation: endEntries()");
	}

	@Override
	public void endEntry() {
		throw new UnsupportedOperationException("Unsupported operation: endEntry()");
	}
}
