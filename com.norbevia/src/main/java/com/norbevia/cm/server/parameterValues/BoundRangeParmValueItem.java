/*
 * Holds a range parameter value with both a lower and an upper bound, each a simple item, read
 * from JSON and written as a typed SOAP element. ParameterValue picks this class when an item's
 * JSON has both start and end keys.
 */
package com.norbevia.cm.server.parameterValues;

import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.util.CMSOAPWriter;
import com.ibm.json.java.JSONObject;

public class BoundRangeParmValueItem extends ParmValueItem 
{
	private SimpleParmValueItem start = new SimpleParmValueItem();
	private SimpleParmValueItem end = new SimpleParmValueItem();
	
	public void fromJSON(JSONObject jsonBoundRangeParmValueItem)
	{
		inclusive = loadBoolean(jsonBoundRangeParmValueItem, ParameterValueStrings.INCLUSIVE);
		
		// A missing start or end key gives an empty object, so that bound loads with inclusive
		// true and empty use and display.
		JSONObject jsonStart = loadObject(jsonBoundRangeParmValueItem, ParameterValueStrings.START);
		start.fromJSON(jsonStart);
		
		JSONObject jsonEnd = loadObject(jsonBoundRangeParmValueItem, ParameterValueStrings.END);
		end.fromJSON(jsonEnd);
	}
	
	@Override
	public void toXMLBlob(CMSOAPWriter parentWriter, String nodeName)
	{
		CMSOAPWriter boundRangeWriter = parentWriter.element(nodeName);
		// The inclusive flag written here is the one fromJSON loads from the bound range input.
		boundRangeWriter.type(CMPropertyTypes.BIBUS_BOUNDRANGEPARMVALUEITEM);		
			boundRangeWriter.element(ParameterValueStrings.INCLUSIVE)
				.type(CMPropertyTypes.XML_BOOLEAN)
				.text(inclusive.toString())
			.end();
			
			// The bounds are written start then end, after the inclusive flag, all inside
			// boundRangeWriter before it is ended.
			start.toXMLBlob(boundRangeWriter, ParameterValueStrings.START);
			
			end.toXMLBlob(boundRangeWriter, ParameterValueStrings.END);
		boundRangeWriter.end();
	}
}
