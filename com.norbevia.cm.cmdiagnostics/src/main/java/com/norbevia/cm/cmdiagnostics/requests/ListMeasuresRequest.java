/*
 * Asks the server to list its measures and reads the text of each item under the response's
 * measures element into the array that getMeasureNames returns.
 */
package com.norbevia.cm.cmdiagnostics.requests;

import com.norbevia.cm.cmtools.core.exceptions.ParsingException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class ListMeasuresRequest extends DiagnosticsRequest 
{
    private String[] measures;
	@Override
	protected void buildDiagnosticsElement(Element diagnostics) 
	{
		diagnostics.addElement("list").setText("measures");
	}

    public String[] getMeasureNames()
    {
	return measures;
    }
    
    
    public void parse(Document doc) throws ParsingException 
    {
	Element measuresEle = (Element) doc.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='diagnosticsResponse']/measures");
	// A missing measures element raises ParsingException, and getMeasureNames stays null until a
	// parse succeeds; an empty measures element gives a zero-length array.
	if (measuresEle == null)
	    throw new ParsingException("No measures returned from 'list' diagnostics request.");
	
	List<Element> measureNames = measuresEle.elements("item");
	measures = new String[measureNames.size()];
	
	for (int i = 0; i < measureNames.size(); i++) {
	    measures[i] = measureNames.get(i).getText();
	}
    
    }
}
