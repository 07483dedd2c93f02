/*
 * Holds the leaf value of a parameter: a use string, a display string and the inclusive flag. The
 * range and hierarchical items embed it for their bounds and node values, and it writes itself as
 * a typed element with inclusive, display and use children, in that order.
 */
package com.norbevia.cm.server.parameterValues;

import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.util.CMSOAPWriter;
import com.ibm.json.java.JSONObject;

public class SimpleParmValueItem extends ParmValueItem
{  
	/**
	 * Both strings stay null until a setter or fromJSON runs; fromJSON turns a missing key into
	 * the empty string.
	 */
	private String use;        
    private String display;
    
    public void setUse(String use)
    {
    	this.use = use;
    }
    
    public String getUse()
    {
    	return use;
    }
    
    public void setDisplay(String display)
    {
    	this.display = display;
    }
    
    public String getDisplay()
    {
    	return display;
    }
    
    public void fromJSON(JSONObject jsonSimpleParmValueItem)
    {
    	inclusive = loadBoolean(jsonSimpleParmValueItem, ParameterValueStrings.INCLUSIVE);
    	use = loadString(jsonSimpleParmValueItem, ParameterValueStrings.USE);
    	display = loadString(jsonSimpleParmValueItem, ParameterValueStrings.DISPLAY);
    }

    public void toXMLBlob(CMSOAPWriter parentWriter, String nodeName)
    {
    	parentWriter.element(nodeName)
    		.type(CMPropertyTypes.BIBUS_SIMPLEPARMVALUEITEM)
    		.element("inclusive")
    			.type(CMPropertyTypes.XML_BOOLEAN)
    			.text(inclusive.toString())
    		.end()
    		.element("display")
    			.type(CMPropertyTypes.XML_STRING)
    			.text(display)
    		.end()
    		.element("use")
    			.type(CMPropertyTypes.XML_STRING)
    			.text(use)
    		.end()
    	.end();
    }
}
