/*
 * Upgrade plugin that makes sure an object's options run-option array holds a prompt option,
 * adding one set to boolean false when it is missing. upgrade first builds a shared default
 * options element once. It then returns that default serialized when there is no options property
 * or it cannot be navigated, and otherwise passes the existing XML to upgradeOptions, which
 * appends the prompt item in place and serializes the result. A null return means the prompt
 * option was already present.
 */
package com.norbevia.cm.plugin.cm.upgrade.blacksea;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeMessage;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UpdateDrillPathPrompt implements CMUpgradePlugin
{
	private static final String PROMPT = "prompt";
	private static final String TYPE_OPTION_ARRAY_PROP = "optionArrayProp";
	private static final String TYPE_RUN_OPTION_BOOLEAN = "runOptionBoolean";
	private static final String TYPE_RUN_OPTION_ENUM = "runOptionEnum";
	
	/**
	 * Static and shared by all instances: setDefaults builds it lazily on the first upgrade call.
	 */
	private static XMLElement defaultOptionsEl_ = null;
	
    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception 
    {
    	// Must run before either branch below, since both the null-options path and upgradeOptions
    	// serialize defaultOptionsEl_.
    	setDefaults();
    	
    	String options = null;
    	String upgradedOptions = null;
    	// With null data, options stays null and the default options are returned as the upgraded
    	// value.
    	if (data!=null) {
    		options = (String)data.getPropertyValue("options"); 
    	}
    	
    	CMUpgradeMessage errMessage = null;
    	if (options != null) {
	    	try {
	    		upgradedOptions = upgradeOptions(options);
	    		// Null from upgradeOptions means a prompt option already exists, so no result is
	    		// produced at all.
	    		if (upgradedOptions==null) {
	    			return null;
	    		}
	    	}
	    	catch(Exception ex) {
	    		// Any failure while parsing or editing the options becomes one error message with
	    		// NOT_UPGRADED, and the run still continues.
	    		errMessage = new CMUpgradeMessage(ex.getMessage(), CMUpgradeConstants.SEVERITY_ERROR);
	    	}
    	}
    	else {
    		upgradedOptions = defaultOptionsEl_.makeXML("", true, false, false);
    	}
    	

		CMUpgradeResult result = new CMUpgradeResult();

		if (errMessage!=null) {
			List<CMUpgradeMessage> errMessages = new ArrayList<CMUpgradeMessage>();
			errMessages.add(errMessage);
    		result.setMessages(errMessages);
    		result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
		}
    	else {
	    	Map<String, String> upgradedData = new HashMap<String, String>();
	    	if (upgradedOptions != null){
	        	upgradedData.put("options", upgradedOptions);
	    	}
	        result.setData(upgradedData);
	        result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
    	}
        result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
        return result; 
    }
    
    private void setDefaults()
    {
    	if (defaultOptionsEl_ != null) {
    		return;
    	}
		// Shape built: an options element of optionArrayProp type, a value child typed as a
		// run-option array, and one runOptionBoolean item whose name is prompt and whose value is
		// the xsd boolean false.
		defaultOptionsEl_ = new XMLElement("options", CMSOAPConstants.NS_BIBUS, TYPE_OPTION_ARRAY_PROP);
		XMLElement optionsValueEl = defaultOptionsEl_.addChild(null, "value", CMSOAPConstants.NS_BIBUS, 
				CMPropertyTypes.BIBUS_RUNOPTIONARRAY.getName());
		XMLElement optionEl = optionsValueEl.addChild(null, "item", CMSOAPConstants.NS_BIBUS, TYPE_RUN_OPTION_BOOLEAN);
		optionEl.addChild(null, "name", CMSOAPConstants.NS_BIBUS, TYPE_RUN_OPTION_ENUM, PROMPT);
		optionEl.addChild(null, "value", CMSOAPConstants.NS_XMLSCHEMA, "boolean", "false");
		return;
    }
    
	private String upgradeOptions(String options) throws Exception
	{
	    String upgradedOptionsXML = null;
	    // Each layer that cannot be found (no root, no first child, no value child) falls back to
	    // the full default options rather than to an error.
	    XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(options);
	    if (rootEl == null) {
	    	return defaultOptionsEl_.makeXML("", true, false, false);
	    }

	    XMLElement optionsEl = rootEl.getChild(0);
	    if (optionsEl == null) {
	    	return defaultOptionsEl_.makeXML("", true, false, false);
	    }
	    XMLElement optionsValueEl = optionsEl.getOptionalChildWithName("value");
	    if (optionsValueEl == null) {
	    	return defaultOptionsEl_.makeXML("", true, false, false);
	    }
	    List<XMLElement> listOptions = optionsValueEl.getChildren();
	    // Names are compared case-sensitively; any item named prompt counts as present, whatever
	    // its value.
	    for (int i=0; i<listOptions.size(); i++) {
	    	XMLElement itemEl = listOptions.get(i);
	    	String name = itemEl.getOptionalChildValueWithName("name");
	    	if (name != null && name.equals(PROMPT)) {
	    		// already has this option
	    		return null;
	    	}
	    }
	    	
	    // Appends to the parsed tree and serializes the options element, not the wrapping root,
	    // the same element level the default output uses.
	    XMLElement optionItemEl = optionsValueEl.addChild(null, "item", CMSOAPConstants.NS_BIBUS, TYPE_RUN_OPTION_BOOLEAN);
		optionItemEl.addChild(null, "name", CMSOAPConstants.NS_BIBUS, TYPE_RUN_OPTION_ENUM, PROMPT);
		optionItemEl.addChild(null, "value", CMSOAPConstants.NS_XMLSCHEMA, "boolean", "false");
		upgradedOptionsXML = optionsEl.makeXML("", true, false, false);
		return upgradedOptionsXML;
		
	}

    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {}
    
    public void terminate() throws Exception {}
}
