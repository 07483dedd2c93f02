/*
 * Writes intervals as XML between a report header and footer, with one entry element per counter
 * that repeats the optional group and the interval time. The serializer calls back into the
 * printer methods here to write each counter's fields. beginEntry and endEntry bracket each item
 * and switch the field indent.
 */
package com.norbevia.cm.diagnostics;

import com.norbevia.cm.diagnostics.serialization.CounterSerializer;
import com.norbevia.cmutils.xml.XMLUtils;

public class XMLReportGenerator extends ReportGenerator{
	public static final String HEADER = "<report>\n";
	public static final String FOOTER = "</report>\n";
	private String fieldIndent = "";
	
	private StringBuffer sb_ = new StringBuffer();
	
	public XMLReportGenerator(ReportTarget target, CounterSerializer serializer, boolean hasGroups) {
		super(target, serializer, hasGroups);
	}

	@Override
	public String getHeader() {
		return HEADER;
	}

	@Override
	public String getFooter() {
		return FOOTER;
	}

	@Override
	public void print(CounterDescriptor[] descriptors, String group, History.Interval interval) {
		for ( int i = 0; i < interval.counters.length; ++i ){
			target_.print("\t<entry>\n");
			
			// A non-null but empty group still produces an empty group element.
			if(group != null){
				target_.print("\t\t<group>" + XMLUtils.escape(group) + "</group>\n");
			}
			
			target_.print("\t\t<interval>" + makeTime(interval.timestamp) + "</interval>\n");
			// descriptors[i] names interval.counters[i], so the two arrays must line up.
			serializeCounter(descriptors[i].getName(), interval.counters[i]);
			target_.print("\t</entry>\n");
		}
	}
	
	private void serializeCounter(String name, Counter counter){
		// sb_ is shared by serializeCounter and printField and is cleared before each use.
		sb_.setLength(0);
		sb_.append("\t\t<counter>\n\t\t\t<name>").append( name ).append("</name>\n");
		target_.print(sb_.toString());
		serializer.serialize(counter, this);
		target_.print("\t\t</counter>\n");
	}

	@Override
	public void beginEntries() {
		target_.print("\t\t\t<entries>\n");
	}

	@Override
	public void beginEntry() {
		target_.print("\t\t\t\t<item>\n");
		// A field at counter level prints after three tabs, and one inside an item prints after
		// five, such as five tabs then <count>5</count>.
		fieldIndent = "\t\t";
	}

	@Override
	public void printField(String fieldName, long value) {
		printField(fieldName, Long.toString(value));
	}

	@Override
	public void printField(String fieldName, double value) {
		printField(fieldName, Double.toString(value));
	}
	
	@Override
	public void printField(String fieldName, String value){
		sb_.setLength(0);
		sb_.append("\t\t\t").append(fieldIndent).append("<").append(fieldName).append(">").append(value).append("</").append(fieldName).append(">\n");
		target_.print(sb_.toString());
	}

	@Override
	public void endEntry() {
		target_.print("\t\t\t\t</item>\n");
		fieldIndent = "";
	}

	@Override
	public void endEntries() {
		target_.print("\t\t\t</entries>\n");
	}
}
