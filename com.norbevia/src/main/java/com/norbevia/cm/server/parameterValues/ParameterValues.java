/*
 * Converts a JSON map of parameter values into one XML string. JSONToXMLBlob first parses each
 * enabled entry into a ParameterValue, then writes them all under a root element with the given
 * name, in the order the key set yields them.
 */
package com.norbevia.cm.server.parameterValues;

import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.util.CMSOAPWriter;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public abstract class ParameterValues 
{
	public static String JSONToXMLBlob(String rootNodeName, JSONObject jsonParameterValues)
	{
		List<ParameterValue> values = fromJSON(jsonParameterValues);
		return toXMLBlob(rootNodeName, values);
	}

	private static List<ParameterValue> fromJSON(JSONObject jsonParameterValues)
	{
		ArrayList<ParameterValue> values = new ArrayList<ParameterValue>();

		Set<String> parameterNames = jsonParameterValues.keySet();		
		// The map key itself is not used; each parameter's name comes from its own name field.
		for (String parameterName : parameterNames) 
		{
			try
			{
				JSONObject jsonParameter = (JSONObject)jsonParameterValues.get(parameterName);
				Boolean enabled = (Boolean)jsonParameter.get("enabled");
				// Only an explicit false skips the entry; a missing enabled key keeps it.
				if (enabled != null && enabled == false )
				{
					continue;
				}

				// The entry is added only after fromJSON returns, so a failure while reading it,
				// such as a wrong cast or a missing values array, drops just that entry and the
				// rest are still converted.
				ParameterValue parameterValue = new ParameterValue();
				parameterValue.fromJSON(jsonParameter);        		
				values.add(parameterValue);
			}
			catch (Exception e)
			{
                // swallow 
			}
		}

		return values;
	}

	private static String toXMLBlob(String rootNodeName, List<ParameterValue> values) 
	{
		StringBuilder buffer = new StringBuilder();			 
		CMSOAPWriter xml = new CMSOAPWriter(buffer);
		xml.setTrackNamespaces(false);

		CMSOAPWriter parameterValuesWriter = xml.element(rootNodeName);
		parameterValuesWriter.namespace(CMSOAPConstants.NS_CM);
		parameterValuesWriter.arrayType(CMPropertyTypes.BIBUS_PARAMETERVALUE, -1);

		for (ParameterValue parameterValue : values) 
		{

			parameterValue.toXMLBlob(parameterValuesWriter);
		}

		parameterValuesWriter.end().close();

		return buffer.toString();
	}	
}
