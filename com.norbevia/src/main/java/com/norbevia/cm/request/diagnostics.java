/*
 * Handles an administrative diagnostics request. It reads the first child of the parsed request as
 * a sub-command and then does one of five things: builds and registers a measuring aggregator,
 * deletes aggregators, streams a report, lists counters or measures, or describes them. All output
 * is written as XML into a UTF-8 PrintStream over oStream. handle must run first, because it sets
 * the shared responseStream and diagnosticsManager fields, writes the opening element, dispatches,
 * and only then writes the closing element and flushes. A measure request is turned into an
 * Aggregator step by step (counters, filter, groups, history, log file) and is registered only
 * after every step succeeds.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.diagnostics.Aggregator;
import com.norbevia.cm.diagnostics.CSVReportGenerator;
import com.norbevia.cm.diagnostics.CappedDatedFileStrategy;
import com.norbevia.cm.diagnostics.ContextFilter;
import com.norbevia.cm.diagnostics.CounterDescriptor;
import com.norbevia.cm.diagnostics.DiagnosticsContext;
import com.norbevia.cm.diagnostics.DiagnosticsContext.Param;
import com.norbevia.cm.diagnostics.DiagnosticsManager;
import com.norbevia.cm.diagnostics.LogKitTarget;
import com.norbevia.cm.diagnostics.ReadyToGraphCSVReportGenerator;
import com.norbevia.cm.diagnostics.ReportGenerator;
import com.norbevia.cm.diagnostics.ReportTarget;
import com.norbevia.cm.diagnostics.ResponseStreamTarget;
import com.norbevia.cm.diagnostics.XMLReportGenerator;
import com.norbevia.cm.diagnostics.XMLReportTarget;
import com.norbevia.cm.diagnostics.serialization.CounterSerializer;
import com.norbevia.cm.diagnostics.serialization.CounterSerializerFactory;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class diagnostics extends RequestHandler {
    /**
     * Wraps oStream and is created anew on each handle call; every write helper prints through it,
     * so none of them may run before handle has set it.
     */
    protected PrintStream responseStream;
    /**
     * Read from ContentManager.diagnosticsManager at the start of each handle call; it holds the
     * registered counters and aggregators that every sub-command reads or changes.
     */
    protected DiagnosticsManager diagnosticsManager;

    public diagnostics(CMStore store) {
        super(store);
    }

    /**
     * @see com.norbevia.cm.server.RequestHandler#handle(IConfiguration, Request)
     */
    @Override
    public boolean handle(IConfiguration configuration, Request request) throws CMException {
        diagnosticsManager = ContentManager.diagnosticsManager;
        CMExecutionContext ctx = CMExecutionContext.get();
        // Non-administrators are refused only while AdvancedSettings.CMPERFREQAUTH is true, and
        // the refusal reports the request as unknown ("cmUnknownRequest") rather than as an
        // authorization failure.
        if (!ctx.getCurrentUserIsAdministrator() && AdvancedSettings.CMPERFREQAUTH) {
            throw new CMException("cmUnknownRequest", new CMException.Parm("Name", "diagnostics"));
        }

        try {
            // autoFlush is false, so output stays buffered until the flush at the end of handle.
            // UTF-8 is a charset every Java platform must support, so the catch only turns the
            // checked exception into an unchecked one.
            responseStream = new PrintStream(oStream, false, "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

        // xmlElement_ is the parsed request body held by RequestHandler; its first child names the
        // sub-command.
        XMLElement root = xmlElement_;

        // Header, sub-command output and footer must come in this order to form one
        // diagnosticsResponse element. If doDiagnostics throws, the footer and the flush are
        // skipped.
        writeResponseHeader();

        doDiagnostics(root);

        writeResponseFooter();
        // Required because the stream was built without autoFlush; without it, buffered output
        // could stay unwritten.
        responseStream.flush();
        return true;
    }

    /**
     * Only the first child is examined and later siblings are ignored. Matching is case-sensitive,
     * so <measure> reaches processMeasure, while <Measure> or a missing child (command stays null)
     * ends in IllegalArgumentException.
     */
    protected void doDiagnostics(XMLElement xmlElRoot) throws CMException {
        String command = null;
        XMLElement elCommand = xmlElRoot.getChild(0);
        if (elCommand != null) {
            command = elCommand.name_;
        }
        if ("measure".equals(command)) {
            processMeasure(elCommand);
        } else if ("delete".equals(command)) {
            processDelete(elCommand);
        } else if ("report".equals(command)) {
            processReport(elCommand);
        } else if ("list".equals(command)) {
            processList(elCommand);
        } else if ("describe".equals(command)) {
            processDescribe(elCommand);
        } else {
            throw new IllegalArgumentException("Invalid sub-command: " + command);
        }
    }

    /**
     * The element's trimmed text chooses what to list: "counters" prints each descriptor name from
     * listCounters and "measures" prints each registered aggregator name, each as an <item>. A
     * null value becomes the empty string and is rejected like any other unknown word, for example
     * " counters " passes after trimming but "Counters" throws.
     */
    protected void processList(XMLElement list) {
        String what = "";

        if (list.value_ != null) {
            what = list.value_.trim();
        }
        if ("counters".equals(what)) {
            responseStream.print("<counters>\r\n");
            for (CounterDescriptor d : diagnosticsManager.listCounters()) {
                writeItem(d.getName());
            }
            responseStream.print("</counters>\r\n");
        } else if ("measures".equals(what)) {
            responseStream.print("<measures>\r\n");
            for (Aggregator a : diagnosticsManager.listAggregators()) {
                writeItem(a.getName());
            }
            responseStream.print("</measures>\r\n");
        } else if ("channels".equals(what) || "traces".equals(what)) {
            // Accepted, but nothing is listed for these.
        } else {
            throw new IllegalArgumentException("Invalid list parameter:" + what);
        }
    }

    /**
     * Walks the children by index until getChild returns null, handling them in document order.
     * For example, <counter>a</counter><measure>m</measure> writes a counter block and then a
     * measure block. An unknown child throws after the earlier children have already been written
     * to the response.
     */
    protected void processDescribe(XMLElement el) {
        XMLElement child = el.getChild(0);
        int i = 1;
        while (child != null) {
            String name = child.value_;
            if (child.nameIs("measure")) {
                describeMeasure(name);
            } else if (child.nameIs("counter")) {
                describeCounter(name);
            } else {
                throw new IllegalArgumentException("Invalid describe parameter: " + child.name_);
            }
            // The index starts at 1 because child 0 was fetched before the loop.
            child = el.getChild(i);
            i++;
        }
    }

    /**
     * An unknown name throws instead of writing an empty counter element.
     */
    private void describeCounter(String name) {
        CounterDescriptor d = diagnosticsManager.getCounterDescriptor(name);
        if (d == null) {
            throw new IllegalArgumentException("Counter \"" + name + "\" not found");
        }
        responseStream.println("<counter>");
        writeElement("name", d.getName());
        writeElement("type", d.getTypeName());
        writeElement("description", d.getDescription());
        responseStream.println("</counter>");
    }

    /**
     * Writes the measure's settings back under the same element names a measure request uses
     * (counters, filterBy, groupBy, history, log), so a description can be compared with the
     * request that built it.
     */
    private void describeMeasure(String name) {
        Aggregator agg = diagnosticsManager.getAggregator(name);
        if (agg == null) {
            throw new IllegalArgumentException("Aggregator \"" + name + "\" not found");
        }
        responseStream.println("<measure>");
        writeElement("name", agg.getName());

        writeMeasureCounters(agg);
        writeMeasureFilters(agg);
        writeMeasureGroups(agg);
        writeMeasureHistory(agg);
        writeMeasureLog(agg);

        responseStream.println("</measure>");
    }

    /**
     * Skipped entirely when the aggregator has no report generator; a generator without a target
     * still gets a log element holding only the format.
     */
    private void writeMeasureLog(Aggregator agg) {
        ReportGenerator rg = agg.getReportGenerator();
        if (rg == null) {
            return;
        }
        responseStream.println("<log>");

        ReportTarget rt = rg.getReportTarget();
        if (rt != null) {
            writeElement("name", rt.getName());
            if (rt instanceof LogKitTarget) {
                LogKitTarget logKitTarget = (LogKitTarget) rt;
                // A rotate block appears only if either setting is positive. Inside it, maxFiles
                // is written only when positive, while daysPerFile is always written. For example,
                // maxFiles 5 with daysPerFile -1 prints both values.
                if (logKitTarget.getMaxFiles() > 0 || logKitTarget.getDaysPerFile() > 0) {
                    responseStream.println("<rotate>");
                    int maxFiles = logKitTarget.getMaxFiles();
                    if (maxFiles > 0) {
                        writeElement("maxFiles", Integer.toString(logKitTarget.getMaxFiles()));
                    }
                    writeElement("daysPerFile", Integer.toString(logKitTarget.getDaysPerFile()));
                    responseStream.println("</rotate>");
                }
            }
        }
        String format = null;
        // Generator classes other than these three produce no format element.
        if (rg instanceof XMLReportGenerator) {
            format = "xml";
        } else if (rg instanceof ReadyToGraphCSVReportGenerator) {
            format = "readyToGraph";
        } else if (rg instanceof CSVReportGenerator) {
            format = "csv";
        }
        if (format != null) {
            writeElement("format", format);
        }

        responseStream.println("</log>");
    }

    private void writeMeasureHistory(Aggregator agg) {
        responseStream.println("<history>");
        // These are the two values setHistory accepts from a measure request, printed back as
        // decimal text.
        writeElement("intervalLength", String.valueOf(agg.getInntervalDuration()));
        writeElement("numberOfIntervals", String.valueOf(agg.getNumberOfInntervals()));
        responseStream.println("</history>");
    }

    private void writeMeasureGroups(Aggregator agg) {
        Param[] groups = agg.getGroups();
        // A null array omits the groupBy element entirely.
        if (groups != null) {
            responseStream.println("<groupBy>");
            for (int i = 0; i < groups.length; i++) {
                writeItem(groups[i].toString());
            }
            responseStream.println("</groupBy>");
        }
    }

    /**
     * Each filter parameter becomes an element named by the Param's toString, holding its values
     * as items; for example, a parameter with values a and b prints two <item> children inside
     * that element. These lines use print, so no line breaks are added between keys.
     */
    private void writeMeasureFilters(Aggregator agg) {
        ContextFilter filter = agg.getFilter();
        if (filter != null) {
            responseStream.println("<filterBy>");
              Param[] keys = filter.getFilterParameters();
              for (int i = 0; i < keys.length; i++) {
                  responseStream.print('<');
                  responseStream.print(keys[i].toString());
                  responseStream.print('>');
                  String[] values = filter.getFilterValues(keys[i]);
                  for (int v = 0; v < values.length; v++) {
                      writeItem(values[v]);
                  }
                  responseStream.print("</");
                  responseStream.print(keys[i].toString());
                  responseStream.print('>');
              }
              responseStream.println("</filterBy>");
        }
    }

    private void writeMeasureCounters(Aggregator agg) {
        responseStream.println("<counters>");
        CounterDescriptor[] counters = agg.getCounters();
        // Counters appear in the order they were given to the Aggregator constructor.
        for (int i = 0; i < counters.length; i++) {
            writeItem(counters[i].getName());
        }
        responseStream.println("</counters>");
    }

    private void writeItem(String value) {
        writeElement("item", value);
    }

    /**
     * Counters go in first through the constructor, then the optional filter and groups, then
     * history, and the log last. The log comes last because createGenerator reads getCounterType,
     * getCounters and hasGroups from the aggregator to pick the serializer and headers. Any
     * invalid part throws before registerAggregator, so a failed request registers nothing.
     */
    protected void processMeasure(XMLElement measure) throws CMException {

        String measureName = measure.getChildNonNullValueWithName("name");
        Aggregator newAggregator = new Aggregator(measureName, getCounters(measure));

        // createContextFilter returns null both for a missing filterBy and for one without
        // children, and setFilter is then not called.
        ContextFilter filter = createContextFilter(measure);
        if (filter != null) {
            newAggregator.setFilter(filter);
        }

        Param[] groups = getGroups(measure);
        if (groups != null) {
            newAggregator.setGroups(groups);
        }

        setHistory(newAggregator, measure);
        setLog(newAggregator, measure);

        registerAggregator(newAggregator);
    }

    /**
     * The log element is optional. When it is present, name is required and is checked for path
     * characters, and format defaults to csv. The format must be csv, xml or readyToGraph in any
     * letter case, so "XML" passes and "json" throws. Log files are placed in
     * CMEnvironment.getCRNLogsDir().
     */
    private void setLog(Aggregator newAggregator, XMLElement measure) throws CMException {
        XMLElement log = measure.getOptionalChildWithName("log");
        if (log == null) {
            return;
        }

        String fileName = log.getChildValueWithName("name");
        validateLogFileName(fileName);

        String format = log.getOptionalChildValueWithName("format");

        if (format == null) {
            format = "csv";
        }

        if (!format.equalsIgnoreCase("csv") && !format.equalsIgnoreCase("xml")
                && !format.equalsIgnoreCase("readyToGraph")) {
            throw new IllegalArgumentException("Unsupported format: " + format);
        }

        File logDir = CMEnvironment.getCRNLogsDir();

        XMLElement rotate = log.getOptionalChildWithName("rotate");
        ReportGenerator generator = createGenerator(newAggregator, fileName, format, logDir, rotate);
        newAggregator.setReportGenerator(generator);
    }

    /**
     * Rejects any name containing a backslash, slash, '?' or '*', so the name is a single file
     * name inside the logs directory, with no path separators or wildcards.
     */
    private void validateLogFileName(String fileName) {
        char[] illegalChars = new char[] { '\\', '/', '?', '*' };
        for (char illegal : illegalChars) {
            if (fileName.indexOf(illegal) != -1) {
                throw new IllegalArgumentException("Invalid file name '" + fileName
                                                           + "', fileNames may not contain the characters /\\*?");

            }
        }

    }

    /**
     * Refuses a name for which CappedDatedFileStrategy already finds files with the ".log"
     * extension in logDir. Without a rotate element, daysPerFile and maxFiles stay -1. With one,
     * daysPerFile defaults to 1 and maxFiles stays -1 unless it is given. For example,
     * <rotate><maxFiles>7</maxFiles></rotate> yields 1 day per file and 7 files. Non-numeric
     * values throw IllegalArgumentException.
     */
    private ReportGenerator createGenerator(Aggregator newAggregator,
                                            String fileName,
                                            String format,
                                            File logDir,
                                            XMLElement rotate) {
        String extension = ".log";
        int daysPerFile = -1;
        int maxFiles = -1;
        String[] existingFileNames = CappedDatedFileStrategy.getExistingFileNames(logDir, fileName, extension);
        if (existingFileNames != null && existingFileNames.length != 0) {
            throw new IllegalArgumentException("Log file already exists");
        }

        if (rotate != null) {
            daysPerFile = 1; // Default
            String sDaysPerFile = rotate.getOptionalChildValueWithName("daysPerFile");
            if (sDaysPerFile != null) {
                try {
                    daysPerFile = Integer.parseInt(sDaysPerFile);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid daysPerFile parameter: '" + sDaysPerFile + "'");
                }
            }
            String sMaxFiles = rotate.getOptionalChildValueWithName("maxFiles");
            if (sMaxFiles != null) {
                try {
                    maxFiles = Integer.parseInt(sMaxFiles);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid maxFiles parameter: '" + sMaxFiles + "'");
                }
            }
        }
        try {
            ReportGenerator rg = null;
            // The serializer is chosen by the aggregator's counter type, which is why the counters
            // must already be set on the aggregator.
            CounterSerializer serializer = CounterSerializerFactory.getSerializerForType(newAggregator.getCounterType());
            // All three branches write to a LogKitTarget with identical file settings and differ
            // only in header, footer and generator class. csv and readyToGraph get a header
            // computed from the aggregator and no footer. The remaining branch, which setLog
            // restricts to xml, wraps the output in report elements.
            if (format.equalsIgnoreCase("csv")) {
                String header = CSVReportGenerator.generateHeaderFor(newAggregator);
                String footer = null;
                ReportTarget target = new LogKitTarget(newAggregator.getName(),
                                                       logDir,
                                                       fileName,
                                                       extension,
                                                       maxFiles,
                                                       daysPerFile,
                                                       header,
                                                       footer);
                rg = new CSVReportGenerator(target, serializer, newAggregator.hasGroups());
            } else if (format.equalsIgnoreCase("readyToGraph")) {
                String header = ReadyToGraphCSVReportGenerator.generateHeaderFor(newAggregator);
                String footer = null;
                ReportTarget target = new LogKitTarget(newAggregator.getName(),
                                                       logDir,
                                                       fileName,
                                                       extension,
                                                       maxFiles,
                                                       daysPerFile,
                                                       header,
                                                       footer);
                rg = new ReadyToGraphCSVReportGenerator(target,
                                                        serializer,
                                                        newAggregator.getCounters(),
                                                        newAggregator.hasGroups());
            } else {
                String header = "<report>\n";
                String footer = "</report>\n";
                ReportTarget target = new LogKitTarget(newAggregator.getName(),
                                                       logDir,
                                                       fileName,
                                                       extension,
                                                       maxFiles,
                                                       daysPerFile,
                                                       header,
                                                       footer);
                rg = new XMLReportGenerator(target, serializer, newAggregator.hasGroups());
            }
            return rg;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Each child value names an aggregator to delete, and a deleted element echoes the name after
     * deleteAggregator returns. Children without a value are dropped by getChildrenValues and
     * produce no output.
     */
    protected void processDelete(XMLElement delete) {
        for (String value : getChildrenValues(delete)) {
            diagnosticsManager.deleteAggregator(value);
            writeDeleteResponse(value);
        }
    }

    /**
     * The report is written straight into the response, inside the diagnosticsResponse element.
     * The format defaults to csv and is matched in any letter case. csv and readyToGraph output
     * pass through an XMLReportTarget wrapped around the stream target, while xml output goes to
     * the stream target directly.
     */
    protected void processReport(XMLElement report) throws CMException {
        String measure = report.getChildNonNullValueWithName("measure");
        Aggregator aggregator = diagnosticsManager.getAggregator(measure);
        if (aggregator == null) {
            throw new IllegalArgumentException("Measure " + measure + "is unknown");
        }
        String format = report.getOptionalChildValueWithName("format");
        if (format == null) {
            format = "csv";
        }
        ReportTarget target = new ResponseStreamTarget(responseStream);

        CounterSerializer serializer = CounterSerializerFactory.getSerializerForType(aggregator.getCounterType());
        ReportGenerator generator;
        if (format.equalsIgnoreCase("csv")) {
            generator = new CSVReportGenerator(new XMLReportTarget(target), serializer, aggregator.hasGroups());
        } else if (format.equalsIgnoreCase("xml")) {
            generator = new XMLReportGenerator(target, serializer, aggregator.hasGroups());
        } else if (format.equalsIgnoreCase("readyToGraph")) {
            generator = new ReadyToGraphCSVReportGenerator(new XMLReportTarget(target),
                                                           serializer,
                                                           aggregator.getCounters(),
                                                           aggregator.hasGroups());
        } else {
            throw new IllegalArgumentException("Invalid report format: " + format);
        }

        // An unknown format has already thrown above, so report text is written only once a
        // generator exists.
        aggregator.generateReport(generator);
    }

    // // COUNTERS ////////////////////////

    /**
     * Converts the counters XML element into an array of CounterDescriptor.
     * Throws an IllegalArgumentException if no counter is given and an
     * IllegalStateException if any of the names is not recognized as a
     * registered counter.
     *
     * @param measure
     * @return the descriptors of the requested counters
     * @throws CMException
     */
    protected CounterDescriptor[] getCounters(XMLElement measure) throws CMException {
        XMLElement countersElement = measure.getChildWithName("counters");
        // Children with a null value are dropped, so they neither count toward the one-counter
        // minimum nor get looked up.
        ArrayList<String> values = getChildrenValues(countersElement);

        if (values.size() == 0) {
            throw new IllegalArgumentException("You must specify at least one counter");

        }
        CounterDescriptor[] counters = new CounterDescriptor[values.size()];
        // Descriptors keep the document order of the names, for example <a/> then <b/> gives
        // counters[0] for a and counters[1] for b.
        for (int i = 0; i < values.size(); i++) {
            String counterName = values.get(i);
            CounterDescriptor counter = diagnosticsManager.getCounterDescriptor(counterName);
            if (counter == null) {
                throw new IllegalStateException("The counter you specified is not registered: " + counterName);
            } else {
                counters[i] = counter;
            }
        }

        return counters;
    }

    // // FILTERS ////////////////////////

    /**
     * @param measure
     *            the measure element of the request
     * @return a context filter created from the filters in the measure element.
     *         Returns null if the measure has no filters. Filters without a
     *         name or without values are skipped.
     */
    protected ContextFilter createContextFilter(XMLElement measure) {
        XMLElement filterBy = measure.getOptionalChildWithName("filterBy");

        if (filterBy != null) {
            ContextFilter contextFilter = new ContextFilter();
            List<XMLElement> filters = filterBy.getChildren();
            if (filters == null) {
                // An empty filterBy element means no filter.
                return null;
            }
            // Filters with no name or no values are skipped, so a filterBy whose children are all
            // skipped still returns a non-null, empty ContextFilter.
            for (int i = 0; i < filters.size(); i++) {
                XMLElement filter = filters.get(i);
                ArrayList<String> values = getChildrenValues(filter);
                if (filter.name_ == null || values.size() <= 0) {
                    continue;
                }
                // The Param is looked up by the element name and receives all its values; for
                // example, two children holding a and b set that Param to {a, b}.
                contextFilter.set(DiagnosticsContext.getParam(filter.name_), values.toArray(new String[0]));
            }
            return contextFilter;
        } else {
            // No filter.
            return null;
        }
    }

    // // GROUPS ////////////////////////

    /**
     * Returns a Param array created from the content of the groupBy element or
     * null if it's empty. Throws an IllegalArgumentException if any value is
     * not recognized as a registered param name.
     *
     * @param measure
     *            the measure element
     * @return the group parameters
     */
    protected Param[] getGroups(XMLElement measure) {
        XMLElement groupBy = measure.getOptionalChildWithName("groupBy");

        // getChildrenValues treats a null element as having no values, so a missing groupBy also
        // returns null here.
        ArrayList<String> values = getChildrenValues(groupBy);

        if (values.size() == 0) {
            return null;
        } else {
            Param[] result = new Param[values.size()];
            for (int i = 0; i < result.length; i++) {
                // Groups keep the document order of the names, and the first unknown name stops
                // the whole request.
                result[i] = DiagnosticsContext.getParam(values.get(i));
                if (result[i] == null) {
                    throw new IllegalArgumentException("Invalid group: " + values.get(i));
                }
            }
            return result;
        }
    }

    // // HISTORY ////////////////////////

    /**
     * If the measure contains a history element with both intervalLength and
     * numberOfIntervals, configures the newAggregator with the values found.
     * Throws an IllegalArgumentException if the values are not numbers.
     * Does nothing otherwise.
     *
     * @param newAggregator
     * @param measure
     *            The measure element
     */
    protected void setHistory(Aggregator newAggregator, XMLElement measure) {
        XMLElement history = measure.getOptionalChildWithName("history");
        if (history != null) {
            String intervalLength = history.getOptionalChildValueWithName("intervalLength");
            String numberOfIntervals = history.getOptionalChildValueWithName("numberOfIntervals");
            if (intervalLength == null || numberOfIntervals == null) {
                return;
            }
            try {
                // Both strings are parsed as decimal numbers. A value such as "10s", or a
                // numberOfIntervals above Integer.MAX_VALUE, raises NumberFormatException, which
                // is rethrown as IllegalArgumentException with the same message.
                newAggregator.setHistory(new Long(intervalLength), new Integer(numberOfIntervals));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }

    /**
     * The measure element is echoed only after registerAggregator returns normally, so the
     * response names only measures the manager accepted.
     */
    protected void registerAggregator(Aggregator aggregator) {
        diagnosticsManager.registerAggregator(aggregator);
        writeMeasureResponse(aggregator);
    }

    /**
     * Tolerates nulls: a null parent or a null child list yields an empty list, and children that
     * are null or have no value are skipped. Callers therefore test size() and never receive null.
     * The values keep the order given by getChildren.
     */
    private ArrayList<String> getChildrenValues(XMLElement parent) {
        ArrayList<String> values = new ArrayList<String>();
        if (parent != null) {
            List<XMLElement> children = parent.getChildren();
            if (children != null) {
                for (int i = 0; i < children.size(); i++) {
                    XMLElement child = children.get(i);
                    if (child != null && child.value_ != null) {
                        values.add(child.value_);
                    }
                }
            }
        }
        return values;
    }

    /*
     * RESPONSES
     */
    private void writeResponseHeader() {
        responseStream.print("<");
        responseStream.print(getCMPrefixString());
        responseStream.print(":");
        responseStream.print("diagnosticsResponse");
        responseStream.print(" xmlns:");
        responseStream.print("cm");
        responseStream.print("=\"");
        responseStream.print(getBiBusNamespace());
        responseStream.print("\">\r\n");
    }

    private void writeResponseFooter() {
        responseStream.print("</");
        responseStream.print(getCMPrefixString());
        responseStream.print(":");
        responseStream.print("diagnosticsResponse>\r\n");
    }

    private void writeMeasureResponse(Aggregator aggregator) {
        writeElement("measure", aggregator.getName());
    }

    private void writeDeleteResponse(String aggregatorName) {
        writeElement("deleted", aggregatorName);
    }

    /**
     * Writes one element on a single line ending in the platform line separator. A null value
     * prints as the text "null", as PrintStream.print(String) does.
     */
    private void writeElement(String name, String value) {
        responseStream.print('<');
        responseStream.print(name);
        responseStream.print('>');
        responseStream.print(value);
        responseStream.print("</");
        responseStream.print(name);
        responseStream.println('>');

    }

    /**
     * There is no separate validation step; the access check and the input checks happen in handle
     * and the process methods.
     */
    @Override
    public void validate(IConfiguration configuration, Request request) throws CMException {
    }

}
