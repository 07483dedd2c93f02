/*
 * Holds a range parameter value with an upper bound only, read from JSON and written as a typed
 * SOAP element; ParameterValue chooses it when an item has end but no start.
 */
package com.norbevia.cm.server.parameterValues;

import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.util.CMSOAPWriter;
import com.ibm.json.java.JSONObject;

public class UnboundedStartRangeParmValueItem extends ParmValueItem
{
	private SimpleParmValueItem end = new SimpleParmValueItem();

	public void fromJSON(JSONObject jsonUnboundedStartRangeParmValueItem)
	{
		inclusive = loadBoolean(jsonUnboundedStartRangeParmValueItem, ParameterValueStrings.INCLUSIVE);
		
		// No end key gives an empty object, so the bound loads as inclusive true with empty use
		// and display.
		JSONObject jsonEnd = loadObject(jsonUnboundedStartRangeParmValueItem, ParameterValueStrings.END );
		end.fromJSON(jsonEnd);
	}

	@Override
	public void toXMLBlob(CMSOAPWriter parentWriter, String nodeName)
	{
		CMSOAPWriter unboundedStartRangeWriter = parentWriter.element(nodeName);
		unboundedStartRangeWriter.type(CMPropertyTypes.BIBUS_UNBOUNDEDSTARTRANGEPARMVALUEITEM);
			unboundedStartRangeWriter.element(ParameterValueStrings.INCLUSIVE)
				.type(CMPropertyTypes.XML_BOOLEAN)
				.text(inclusive.toString())
			.end();
			
			// Only the end bound is written after the inclusive flag; no start element is emitted.
			end.toXMLBlob(unboundedStartRangeWriter, ParameterValueStrings.END);
		unboundedStartRangeWriter.end();
	}
}
