/*
 * Sends a measure definition for creation and reads back the name the server reports.
 * MeasureXMLRenderer writes the measure straight into the diagnostics element. parse takes the
 * text of the first measure child of the response as the created name.
 */
package com.norbevia.cm.cmdiagnostics.requests;

import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.parsing.MeasureXMLRenderer;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class NewMeasureRequest extends DiagnosticsRequest 
{
    
    private Measure measure;
    private String responseMeasureName;
    
    public NewMeasureRequest(Measure measure)
    {
	this.measure = measure;
    }
    @Override
    protected void buildDiagnosticsElement(Element diagnostics) 
    {
	MeasureXMLRenderer.renderMeasure(measure, diagnostics);
    }
    
    public void parse(Document doc) throws CMToolsException 
    {
	Element response = (Element) doc.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='diagnosticsResponse']");
	
	// With no response body or no measure child, the name stays null, so wasMeasureCreated reports
	// false.
	if (response != null)
	{
	    List<Element> measures = response.elements("measure");
	    if (measures.size() > 0)
	    {
		Element measure = measures.get(0);
		responseMeasureName = measure.getText();
	    }
	    
	}
    }
    
    public String getResponseMeasureName()
    {
	return responseMeasureName;
    }
    
    public boolean wasMeasureCreated()
    {
	if (getResponseMeasureName() != null)
	    return true;
	return false;
    }
    
}
