/*
 * Turns one named parameter's JSON into a list of value items and writes them as a typed SOAP item
 * element. fromJSON reads the name and the values array, then picks a concrete ParmValueItem
 * subclass for each entry from the keys it has. toXMLBlob then asks each item to write itself, in
 * list order.
 */
package com.norbevia.cm.server.parameterValues;

import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.util.CMSOAPWriter;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;

public class ParameterValue
{
	private String name;
	private ArrayList<ParmValueItem> parmValueItems = new ArrayList<ParmValueItem>();
	
	public String getName()
	{
		return name;
	}
	
	public void fromJSON(JSONObject jsonParameter)
	{
		name = (String)jsonParameter.get(ParameterValueStrings.NAME);
		
		// With no values key this is null and the loop throws a NullPointerException, which
		// ParameterValues catches, dropping the parameter.
		JSONArray jsonParmValueItems = (JSONArray)jsonParameter.get(ParameterValueStrings.VALUES);
		for (int parmValueItemIndex = 0, numberOfParmValueItems = jsonParmValueItems.size(); parmValueItemIndex < numberOfParmValueItems; parmValueItemIndex++)
		{
			JSONObject jsonParmValueItem = (JSONObject)jsonParmValueItems.get(parmValueItemIndex);
			ParmValueItem parmValueItem = loadParmValueItemFromJSON(jsonParmValueItem);
			parmValueItems.add(parmValueItem);
		}
	}
	private ParmValueItem loadParmValueItemFromJSON(JSONObject jsonParmValueItem)
	{
		ParmValueItem parmValueItem;
		
		// The checks run in this order, so start and end win over subNodes: {start, subNodes}
		// becomes an unbounded-end range and its subNodes are ignored, and an item with none of
		// these keys becomes a simple item.
		if ( jsonParmValueItem.containsKey(ParameterValueStrings.START) && jsonParmValueItem.containsKey(ParameterValueStrings.END) )
		{
			parmValueItem = new BoundRangeParmValueItem();
		}
		else if ( jsonParmValueItem.containsKey(ParameterValueStrings.START) )
		{
			parmValueItem = new UnboundedEndRangeParmValueItem();
		}
		else if ( jsonParmValueItem.containsKey(ParameterValueStrings.END) )
		{
			parmValueItem = new UnboundedStartRangeParmValueItem();
		}
		else if ( jsonParmValueItem.containsKey(ParameterValueStrings.SUBNODES) )
		{
			parmValueItem = new HierarchicalParmValueItem();
		}
		else
		{
			parmValueItem = new SimpleParmValueItem();
		}
		
		parmValueItem.fromJSON(jsonParmValueItem);
		return parmValueItem;
	}
	public void toXMLBlob(CMSOAPWriter parent)
	{
		CMSOAPWriter itemWriter = parent.element(ParameterValueStrings.ITEM);
		itemWriter.type(CMPropertyTypes.BIBUS_PARAMETERVALUE);
			itemWriter.element(ParameterValueStrings.NAME)
				.type(CMPropertyTypes.XML_STRING)
				.text(name)
			.end();
			
			// The JSON key is values, but the XML element holding the items is named value.
			CMSOAPWriter parmValueItemsWriter = itemWriter.element(ParameterValueStrings.VALUE);
			parmValueItemsWriter.arrayType(CMPropertyTypes.BIBUS_PARMVALUEITEM, -1);
			for (ParmValueItem parmValueItem : parmValueItems)
			{	        		
				parmValueItem.toXMLBlob(parmValueItemsWriter, ParameterValueStrings.ITEM);
			}
			parmValueItemsWriter.end();
		itemWriter.end();
	}
}
