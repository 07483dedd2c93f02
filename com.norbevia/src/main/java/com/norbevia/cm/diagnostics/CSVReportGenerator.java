package com.norbevia.cm.diagnostics;

import com.norbevia.cm.diagnostics.serialization.CounterSerializer;
import com.norbevia.cm.diagnostics.serialization.CounterSerializerFactory;
import com.norbevia.cm.util.csv.CSVUtils;

/**
 * CSV report generator
 */
public class CSVReportGenerator extends ReportGenerator {

    /**
     * Create CSVReportGenerator
     *
     * @param target target to print report to
     * @param serializer counter serializer
     * @param hasGroups if report contains group field or not
     */
    public CSVReportGenerator(ReportTarget target, CounterSerializer serializer, boolean hasGroups) {
        super(target, serializer, hasGroups);
    }

    /**
     * Print interval with group name
     *
     * @param descriptors array of counter descriptors to generate report from
     * @param group group name
     * @param interval interval to report
     */
    public void print(CounterDescriptor[] descriptors, String group, History.Interval interval) {

        // Each line begins with the optional encoded group, then time, then counter name, followed
        // by the serializer's fields.
        buffer.setLength(0);

        if (hasGroups)
            buffer.append(CSVUtils.encodeData(group)).append(",");

        buffer.append(makeTime(interval.timestamp)).append(",");

        String counterPrefix = buffer.toString();

        for (int i = 0; i < interval.counters.length; i++) {
            buffer.setLength(0);
            buffer.append(counterPrefix);
            
            CounterDescriptor counter = descriptors[i];
            buffer.append(counter.getName()).append(",");
            
            // The serializer calls back into printField and the entry hooks, which append to the
            // same buffer.
            serializer.serialize(interval.counters[i], this);
            
            if(buffer.length() != 0) {
                // The trailing comma becomes the line end; multi-entry output already ends in '\n'
                // and is left unchanged.
                if(buffer.charAt(buffer.length() - 1) == ',')
                    buffer.setCharAt(buffer.length() - 1, '\n');
                target_.print(buffer.toString());
            }
        }
    }

    /**
     * Callback that is called before all serialized entries
     */
    public void beginEntries() {
        // The group/time/counter prefix built so far is saved and repeated at the start of each
        // entry line.
        entryPrefix = buffer.toString();
        buffer.setLength(0);
    }

    /**
     * Callback that is called before entry
     */
    public void beginEntry() {
        buffer.append(entryPrefix);
    }

    /**
     * Print field
     *
     * @param fieldName field name
     * @param value value to print
     */
    public void printField(String fieldName, long value) {
        buffer.append(Long.toString(value)).append(",");
    }

    /**
     * Print field
     *
     * @param fieldName field name
     * @param value value to print
     */
    public void printField(String fieldName, double value) {
        buffer.append(Double.toString(value)).append(",");
    }

    /**
     * Print field
     *
     * @param fieldName field name
     * @param value value to print
     */
    public void printField(String fieldName, String value) {
        buffer.append(CSVUtils.encodeData(value)).append(",");
    }

    /**
     * Callback that is called after entry
     */
    public void endEntry() {
        // The entry's final comma is replaced by a newline; at least one field must have been
        // printed.
        buffer.setCharAt(buffer.length()-1, '\n');
    }

    /**
     * Callback that is called after all serialized entries
     */
    public void endEntries() {
        entryPrefix = null;
    }

    /**
     * Returns footer
     *
     * @return footer
     */
    public String getFooter() {
        return null;
    }

    /**
     * Returns header containing names of fields
     *
     * @return header
     */
    public String getHeader() {
        if (header != null)
            return header;

        // The header is built once and cached.
        header = generateHeader(serializer.getFields(), hasGroups);

        return header;
    }

    /**
     * Generate report header with field names for given counters
     *
     * @param agg aggregator to generate report header for
     * @return generated header
     */
    public static String generateHeaderFor(Aggregator agg) {
        CounterSerializer serializer = CounterSerializerFactory.getSerializerForType(agg.getCounterType());
        return generateHeader(serializer.getFields(), agg.hasGroups());
    }

    /**
     * Generate report header with field names for given serializer
     *
     * @param headers field names
     * @param hasGroups if report contains groups
     * @return generated header
     */
    public static String generateHeader(String[] headers, boolean hasGroups) {
        StringBuffer buffer = new StringBuffer();

        if (hasGroups)
            buffer.append("group,");

        buffer.append("time,counter,");

        for (String header : headers) {
            buffer.append(header).append(",");
        }

        // The last comma becomes the newline, for example "time,counter,value\n".
        buffer.setCharAt(buffer.length() - 1, '\n');

        return buffer.toString();
    }

    protected StringBuffer buffer = new StringBuffer();
    protected boolean printHeader = false;
    private String header;
    private String entryPrefix;

}
