/*
 * Ensures that when an object's executionPrompt property is false, its options XML holds a prompt
 * option set to false. upgrade reads executionPrompt and, only for an explicit false, parses the
 * options property and passes its first child element to setPromptOption. That method finds or
 * creates the value array and the prompt item and adds a false boolean value. The rewritten XML is
 * returned as the new options property; in every other case upgrade returns null.
 */
package com.norbevia.cm.plugin.cm.upgrade.endor;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.HashMap;

public class UpgradeExecutionPrompt implements CMUpgradePlugin{

    private static final String OPTIONS   = "options";
    private static final String EXECUTION_PROMPT   = "executionPrompt";
    private static final String PROMPT    = "prompt";
    private static final String OPTION_TYPE = "runOptionBoolean";
    private static final String NAME_TYPE = "runOptionEnum";
    private static final String VALUE_ELEMENT = "value";
    private static final String NAME_ELEMENT = "name";
    private static final String ITEM_ELEMENT = "item";

    @Override
    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
    {
    	Boolean executionPrompt = getExecutionPrompt(data);
        // The null check keeps a missing executionPrompt from being unboxed; only an explicit
        // false proceeds, and a null from setPromptOption also ends in null.
        if ((executionPrompt != null) && !executionPrompt)
        {
        	XMLElement options = getOptions(data);
            String newValue = setPromptOption(options);
            if (newValue != null)
            {
                HashMap<String, String> upgradedData =  new HashMap<String, String>();
                upgradedData.put(OPTIONS, newValue);
                return CMUpgradeResultFactory.createSuccessUpgradeResult(upgradedData);
            }
        }
        return null;
    }
    private XMLElement getOptions(CMUpgradeData data) throws CMException
    {
        String value = (String)data.getPropertyValue(OPTIONS);
        if (value == null)
        {
            return null;
        }
        else
        {
            // The first child of the parsed element is used as the options element.
            return CMXMLUtils.convertXMLString2XMLElement(value).getChild(0);
        }
    }
    private Boolean getExecutionPrompt(CMUpgradeData data) throws Exception
    {
        String value = CMDataUpgradeUtils.getPropertyValue(data, EXECUTION_PROMPT);
        if (value == null)
        {
            return null;
        }
        else
        {   
            // Boolean.valueOf is true only for "true" in any letter case, so "FALSE", "no" or "0"
            // all count as false.
            return Boolean.valueOf(value);
        }
    }
    
    private String setPromptOption(XMLElement options)
    {
        if (options == null)
        {
            // With no options property, a fresh optionArrayProp element is built so the prompt
            // option can still be added.
            options = new XMLElement(OPTIONS, CMSOAPConstants.NS_BIBUS, 
            		        "optionArrayProp");
        }
        
        XMLElement value = options.getOptionalChildWithName(VALUE_ELEMENT);
        if (value == null)
        {
            value = options.addChild(null, VALUE_ELEMENT, CMSOAPConstants.NS_BIBUS,  
            		CMPropertyTypes.BIBUS_OPTIONARRAY.getName());
        }
        
        XMLElement promptOption = null;
        
        if (value.hasChildren())
        {
            // The first item whose name child is "prompt" is used; any later item with the same
            // name is ignored.
            for (Object child : value.children_)
            {
                XMLElement item = (XMLElement) child;
                String name = item.getOptionalChildValueWithName(NAME_ELEMENT);
                if (PROMPT.equals(name))
                {
                    promptOption = item;
                    break;
                }
            }
        }
        
        if (promptOption == null)
        {
            // A missing prompt item is created with type runOptionBoolean, with a name child of
            // type runOptionEnum holding "prompt".
            promptOption = value.addChild(null, ITEM_ELEMENT, CMSOAPConstants.NS_BIBUS, OPTION_TYPE);
            promptOption.addChild(null, NAME_ELEMENT, CMSOAPConstants.NS_BIBUS, NAME_TYPE, PROMPT);            
        }
        
        // An existing value, true or false, is left as it is, and null tells upgrade that nothing
        // changed.
        if (promptOption.getOptionalChildWithName(VALUE_ELEMENT) != null)
        {
            return null;
        }
        
        promptOption.addChild(null, VALUE_ELEMENT, CMPropertyTypes.XML_BOOLEAN.getNamespace(), 
        		CMPropertyTypes.XML_BOOLEAN.getName(), Boolean.toString(false));
        
        // The whole options element, not just the prompt item, is serialized and becomes the new
        // options value.
        return options.makeXML("", true, false, false);
    }

	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
	}

	public void terminate() throws Exception {
	}
}
