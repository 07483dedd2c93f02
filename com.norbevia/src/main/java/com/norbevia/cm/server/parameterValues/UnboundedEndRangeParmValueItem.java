/*
 * Holds a range parameter value with a lower bound only, read from JSON and written as a typed
 * SOAP element; ParameterValue chooses it when an item has start but no end.
 */
package com.norbevia.cm.server.parameterValues;

import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.util.CMSOAPWriter;
import com.ibm.json.java.JSONObject;

public class UnboundedEndRangeParmValueItem extends ParmValueItem
{
	private SimpleParmValueItem start = new SimpleParmValueItem();
	
	public void fromJSON(JSONObject jsonUnboundedEndRangeParmValueItem)
	{
		inclusive = loadBoolean(jsonUnboundedEndRangeParmValueItem, ParameterValueStrings.INCLUSIVE);
		
		// No start key gives an empty object, so the bound loads as inclusive true with empty use
		// and display.
		JSONObject jsonStart = loadObject(jsonUnboundedEndRangeParmValueItem, ParameterValueStrings.START);
		start.fromJSON(jsonStart);
	}

	@Override
	public void toXMLBlob(CMSOAPWriter parentWriter, String nodeName)
	{
		CMSOAPWriter unboundedEndRangeWriter = parentWriter.element(nodeName);
		unboundedEndRangeWriter.type(CMPropertyTypes.BIBUS_UNBOUNDEDENDRANGEPARMVALUEITEM);
			unboundedEndRangeWriter.element(ParameterValueStrings.INCLUSIVE)
				.type(CMPropertyTypes.XML_BOOLEAN)
				.text(inclusive.toString())
			.end();
			
			// Only the start bound is written after the inclusive flag; no end element is emitted.
			start.toXMLBlob(unboundedEndRangeWriter, ParameterValueStrings.START);
		unboundedEndRangeWriter.end();
	}
}
