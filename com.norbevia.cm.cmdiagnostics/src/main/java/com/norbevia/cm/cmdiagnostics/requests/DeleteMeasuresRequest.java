/*
 * Builds a diagnostics request that asks the server to delete one or more named measures, then
 * reads back which names the response reports as deleted. The constructor stores the names.
 * buildDiagnosticsElement writes each one as a measure child of a delete element. parse fills the
 * deleted-name array that getDeletedMeasureNames and wasSuccessful read.
 */
package com.norbevia.cm.cmdiagnostics.requests;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;

public class DeleteMeasuresRequest extends DiagnosticsRequest 
{
	private String[] toDeleteMeasureNames;
	private String[] deletedMeasureNames;

	public DeleteMeasuresRequest(String measure) 
	{
		this(new String[]{measure});
	}

	public DeleteMeasuresRequest(String[] measures) 
	{
		this.toDeleteMeasureNames = measures;
	}

	@Override
	protected void buildDiagnosticsElement(Element diagnostics) 
	{
		Element delete = diagnostics.addElement("delete");
		for (String measure : toDeleteMeasureNames) 
		{
			delete.addElement("measure").setText(measure);
		}

	}

	public void parse(Document doc) throws CMToolsException 
	{
		Element response = (Element) doc.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='diagnosticsResponse']");

		List<Element> deleted = response.elements("deleted");
		
		deletedMeasureNames = new String[deleted.size()];
		for (int i = 0; i < deleted.size(); i++) {
			deletedMeasureNames[i] = deleted.get(i).getText();
		}
	}


	public String[] getDeletedMeasureNames() 
	{
		return deletedMeasureNames;
	}

	/**
	 * True once parse has run, even when the response listed no deleted measures and the array is
	 * empty.
	 */
	public boolean wasSuccessful() 
	{
		if (deletedMeasureNames != null) 
			return true;
		return false;
	}
}
