/*
 * Requests a report for one measure, in csv format unless another format is given, and turns the
 * response text into a ReportTable. parse keeps the raw text for getUnparsedReport and splits it
 * into rows with CSVSpliter. It uses the first row as headers and the remaining rows as data. It
 * then asks the table to work out which columns are numeric.
 */
package com.norbevia.cm.cmdiagnostics.requests;

import com.norbevia.cm.cmdiagnostics.model.ReportTable;
import com.norbevia.cm.cmdiagnostics.util.CSVSpliter;
import com.norbevia.cm.cmtools.core.exceptions.ParsingException;

import java.util.ArrayList;

import org.dom4j.Document;
import org.dom4j.Element;

public class ReportRequest extends DiagnosticsRequest 
{
    private String measureName;
    private String csvReport;
    private ReportTable reportTable;
    private String format;
    
    public ReportRequest(String measureName) 
    {
	this(measureName, "csv");
    }
    
    public ReportRequest(String measureName, String format)
    {
	this.measureName = measureName;
	this.format = format;
    }
    
    @Override
    protected void buildDiagnosticsElement(Element diagnostics) 
    {
	Element report = diagnostics.addElement("report");
	
	report.addElement("measure").setText(measureName);
	report.addElement("format").setText(format);
    }
    
    public String getUnparsedReport()
    {
	return csvReport;
    }
    
    
    public void parse(Document doc) throws ParsingException 
    {
	Element response = (Element) doc.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='diagnosticsResponse']");
	if (response != null)
	{
	    // The text is trimmed and given one trailing newline before splitting, so whitespace-only
	    // content becomes a lone newline, which the trimmed check below rejects.
	    csvReport = response.getText().trim() + "\n";
	    
	    if (csvReport.trim().length() == 0)
	    {
		throw new ParsingException("CM returned an empty diagnostics report.");
	    }
	    
	    ArrayList<String[]> parsedReport = CSVSpliter.splitCSV(csvReport);
	    
	    // The first row holds the column headers
	    String row[] = parsedReport.get(0);
		parsedReport.remove(0);
	    reportTable = new ReportTable(row);
	    
	    for (int i = 0; i < parsedReport.size(); i++)
	    {
		row = parsedReport.get(i);
		reportTable.addRow(row);
	    }
	    // Runs only after every row has been added, so the numeric-column decision sees all data
	    // rows.
	    reportTable.figureOutNumberColumns();
	    
	    
	}
    }
    
    public ReportTable getReportTable()
    {
	return reportTable;
    }
}
