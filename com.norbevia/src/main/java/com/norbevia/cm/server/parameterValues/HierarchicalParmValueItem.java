/*
 * Holds a tree-shaped parameter value: each node has a simple value item and a list of child nodes
 * of the same type, both loaded from JSON and written back as nested SOAP elements. ParameterValue
 * selects this class when an item has a subNodes key but neither start nor end.
 */
package com.norbevia.cm.server.parameterValues;

import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.util.CMSOAPWriter;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;

public class HierarchicalParmValueItem  extends ParmValueItem
{
	private SimpleParmValueItem value = new SimpleParmValueItem();
	private ArrayList<HierarchicalParmValueItem> subNodes = new ArrayList<HierarchicalParmValueItem>();
	
	/**
	 * Recurses once per child object, so the tree depth follows the JSON nesting; children are
	 * appended to subNodes, so a second call on the same instance keeps the earlier children too.
	 */
	public void fromJSON(JSONObject jsonHierarchicalParmValueItem)
	{
		inclusive = loadBoolean(jsonHierarchicalParmValueItem, ParameterValueStrings.INCLUSIVE);
		
		JSONObject jsonValue = loadObject(jsonHierarchicalParmValueItem, ParameterValueStrings.VALUE);
		value.fromJSON(jsonValue);
		
		// A missing subNodes key yields an empty array, which leaves this node a leaf.
		JSONArray jsonSubNodes = loadArray(jsonHierarchicalParmValueItem, ParameterValueStrings.SUBNODES);
		for (int subNodeIndex = 0, numberOfSubNodes = jsonSubNodes.size(); subNodeIndex < numberOfSubNodes; subNodeIndex++)
		{
			JSONObject jsonSubNode = (JSONObject)jsonSubNodes.get(subNodeIndex);
			
			HierarchicalParmValueItem hierarchicalParmValueItem = new HierarchicalParmValueItem();
			hierarchicalParmValueItem.fromJSON(jsonSubNode);
			subNodes.add(hierarchicalParmValueItem);
		}
	}
	public void toXMLBlob(CMSOAPWriter parentWriter, String nodeName)
	{
		CMSOAPWriter hierarchicalParmValueItemWriter = parentWriter.element(nodeName);
		hierarchicalParmValueItemWriter.type(CMPropertyTypes.BIBUS_HIERARCHICALPARMVALUEITEM);
			hierarchicalParmValueItemWriter.element(ParameterValueStrings.INCLUSIVE)
				.type(CMPropertyTypes.XML_BOOLEAN)
				.text(inclusive.toString())
			.end();
			
			value.toXMLBlob(hierarchicalParmValueItemWriter, ParameterValueStrings.VALUE);
			
			// The children array element is written even when there are no children, after the
			// inclusive flag and the node's value.
			CMSOAPWriter subNodesWriter = hierarchicalParmValueItemWriter.element(ParameterValueStrings.SUBNODES);
			subNodesWriter.arrayType(CMPropertyTypes.BIBUS_HIERARCHICALPARMVALUEITEM, -1);
				for (HierarchicalParmValueItem subNode : subNodes)
				{
					// Children are written through subNodesWriter.
					subNode.toXMLBlob(subNodesWriter, ParameterValueStrings.ITEM);
				}
			subNodesWriter.end();
		hierarchicalParmValueItemWriter.end();
	}

}
