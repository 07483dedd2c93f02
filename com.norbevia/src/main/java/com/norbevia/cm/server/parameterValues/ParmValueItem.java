/*
 * Base type for one parameter value item: each subclass reads itself from JSON and writes itself
 * as a SOAP element named by the caller. The protected loaders hand subclasses defaults instead of
 * exceptions: a missing key or a value of the wrong type gives true, an empty string, an empty
 * object or an empty array.
 */
package com.norbevia.cm.server.parameterValues;

import com.norbevia.cm.util.CMSOAPWriter;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

public abstract class ParmValueItem
{
    /**
     * Defaults to true; each item's fromJSON overwrites it from JSON.
     */
    protected Boolean inclusive = true;
    
    public abstract void fromJSON(JSONObject jsonParmValueItem);
	public abstract void toXMLBlob(CMSOAPWriter parentWriter, String nodeName);
	
	protected boolean loadBoolean(JSONObject jsonObject, String propertyName)
	{
		// A key present with a null value fails on unboxing, and the catch leaves the result true.
		boolean result = true;
		
		try
		{
			if ( jsonObject.containsKey(propertyName) )
			{
				result = (Boolean)jsonObject.get(propertyName);
			}
		}
		catch ( Exception e )
		{
		}
			
		return result;
	}
	
	protected String loadString(JSONObject jsonObject, String propertyName)
	{
		String result = "";
		
		try
		{
			if ( jsonObject.containsKey(propertyName) )
			{
				// A key present with a null value returns null here; the empty default covers only
				// a missing key or a wrong type, and the same holds for loadObject and loadArray.
				result = (String)jsonObject.get(propertyName);
			}
		}
		catch ( Exception e )
		{
		}
		
		return result;			
	}

	protected JSONObject loadObject(JSONObject jsonObject, String propertyName)
	{
		JSONObject result = new JSONObject();
		
		try
		{
			if ( jsonObject.containsKey(propertyName) )
			{
				result = (JSONObject)jsonObject.get(propertyName);
			}
		}
		catch ( Exception e )
		{
		}
		
		return result;
	}

	protected JSONArray loadArray(JSONObject jsonObject, String propertyName)
	{
		JSONArray result = new JSONArray();
		
		try
		{
			if ( jsonObject.containsKey(propertyName) )
			{
				result = (JSONArray)jsonObject.get(propertyName);
			}
		}
		catch ( Exception e )
		{
		}
		
		return result;
	}		
 }
