/*
 * Converts the legacy portalPreferences property into a portal options array and fills in defaults
 * taken from the root account. On the first upgrade call, the options and format of
 * /configuration/account are queried once and held in static fields shared by all instances. Each
 * call then takes one of three paths. With no preferences and no options, the default options are
 * used. With options only, default options whose names are missing are appended. With preferences,
 * each known preference is mapped to a portal option and defaults cover the rest. The result
 * clears portalPreferences, writes the options XML, and writes the default format when the object
 * had none.
 */
package com.norbevia.cm.plugin.cm.upgrade.baltic;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.constants.PortalOptionEnum;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringNameValuePair;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMTypedNameValuePairArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MigratePortalPreferences implements CMUpgradePlugin {
	
	/**
	 * Lazily built cache from preference name to an option template element; getMappedOption sets
	 * the template's value and returns that same element.
	 */
	private static Map<String, XMLElement> portalPreferencesMap_;
	
	private static String PROP_PORTALPREFS = "portalPreferences";
	private static String PROP_OPTIONS     = "options";
	private static String PROP_FORMAT      = "format";
	
	/**
	 * Serialized format element from the root account; null when setDefaultValues did not finish
	 * or the account had no format.
	 */
	private static String defaultFormat_;
	/**
	 * Names of the options already on the object, rebuilt by setOldOptionsNameList on each merge;
	 * this is per-instance state, unlike the static defaults.
	 */
	private List<String>  oldOptionsNameList_;
	
	/**
	 * Default option elements keyed by option name; stays null when the root account has no
	 * options.
	 */
	private static Map<String,XMLElement> defaultOptionsMap_;
	
	/**
	 * Static, so the root account is queried at most once per loaded class, whatever the outcome.
	 */
	private static boolean bDefaultValuesSet_ = false;

	/**
	 * Options element holding every default item, used whole when the object has no usable
	 * options.
	 */
	private static XMLElement defaultOptionsEl_ = null;
	
	public void initialize(CMPluginDescriptor pluginDescriptor, ICCLConfiguration configApi) throws Exception {
		
	}

	public void terminate() throws Exception {
		
	}
	
	/**
	 * Upgrade plugin for portal  prefrences.  
	 */
	public CMUpgradeResult upgrade(CMUpgradeData values) throws Exception {
		
		// Failures are logged and upgrade carries on with the defaults left null; because
		// setDefaultValues sets the flag before querying, the lookup is not retried.
		if (!bDefaultValuesSet_) {
			try {
				setDefaultValues();
			} catch (Exception e) {
				CMIndications.logException(e, "cmFailedSetAccountDefault");
			}
		}
		
		
		String errorMessage = null;
		String portalPreferencesXML = null;
		String optionsXML = null;
		String formatXML = null;
		
		if (values != null)	{
			portalPreferencesXML = (String) values.getPropertyValue(PROP_PORTALPREFS);
			optionsXML = (String) values.getPropertyValue(PROP_OPTIONS);
			formatXML = (String) values.getPropertyValue(PROP_FORMAT);
		}
		
		boolean bFormatSet = false;
		// A missing format is replaced by the default and flagged so it is written back; if no
		// default was loaded, null is written.
		if ((formatXML == null) || (formatXML.length() == 0 )) {
			formatXML = defaultFormat_;
			bFormatSet = true;
		}
		
		XMLElement optionsEl = null;
		
		if ((portalPreferencesXML == null) || (portalPreferencesXML.length() == 0)) {
			if ((optionsXML == null) || (optionsXML.length() == 0)) {
				optionsEl = defaultOptionsEl_;
			} else {
				try {
					XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(optionsXML);
					if (rootEl == null) {
						optionsEl = defaultOptionsEl_;
					} else {
						optionsEl = rootEl.getChild(0);
						if (optionsEl == null) {
							optionsEl = defaultOptionsEl_;
						} else {
							//if the xml is the same after merging, then do nothing
							boolean bOptionsChanged = mergeOptionsWithDefault(optionsEl);
							// Returns null only when no default option was added and the format
							// already existed; otherwise the merged options are written.
							if ((!bOptionsChanged) && (!bFormatSet)) {
								return null;
							}
						}
					}	
				}
				catch(CMException e) {
					errorMessage = e.getMessage();
				}
			}

		} else {			
		
			XMLElement portalPreferencesEl = null;
			try {
				XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(portalPreferencesXML);
				if (rootEl != null) {
					portalPreferencesEl = rootEl.getChild(0);
				}
				if (portalPreferencesEl == null) {
					optionsEl = defaultOptionsEl_;
				}
				else {
				    // A fresh options element is built, so any existing options property is
				    // replaced by the mapped preferences plus defaults.
				    optionsEl = new XMLElement("options", CMSOAPConstants.NS_BIBUS,"options");
				    migratePortalPreferences(portalPreferencesEl, optionsEl);
				}
			}
			catch(CMException e) {
				errorMessage = e.getMessage();
			}
		}
		
        CMUpgradeResult result = new CMUpgradeResult();
        if (errorMessage != null)
        {
            result.setMessage(errorMessage);
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
        }
        //no error
        else
        {
            Map<String, String> upgradedData = new HashMap<String, String>();
            // optionsEl can still be null here if parsing threw or no defaults were loaded; then
            // only the format, if defaulted, is written.
            if (optionsEl != null) {
            	//null out the portal preferences 
            	upgradedData.put(PROP_PORTALPREFS, null);
                
            	String upgradedOptionsXML = optionsEl.makeXML(null, true,false);
                upgradedData.put(PROP_OPTIONS, upgradedOptionsXML);
            }
            
            if (bFormatSet) {
            	upgradedData.put(PROP_FORMAT, formatXML);
            }
            result.setData(upgradedData);
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
        }
        result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
        return result;
	}
    		
	/**
	 * Ensures the options element has a value array, then parses each stored preference and
	 * appends its mapped option. Afterwards it appends each default option whose name no converted
	 * preference supplied.
	 */
	private void migratePortalPreferences(XMLElement portalPreferencesEl, XMLElement optionsEl)throws CMException {
		//add option array value to the options element
		XMLElement optionsValueEl = optionsEl.getOptionalChildWithName("value");
		if (optionsValueEl == null) {
			optionsValueEl = optionsEl.addChild(null,
					"value", 
					CMSOAPConstants.NS_BIBUS,
					CMPropertyTypes.BIBUS_OPTIONARRAY.getName());	
			optionsValueEl.children_ = new ArrayList<XMLElement>();
		}
		//map portal preferencs to the old options
		XMLElement encodedPreferencesvalueEl = portalPreferencesEl.getOptionalChildWithName("value");
		List<String> convertedOptList = new ArrayList<String>();
		if (encodedPreferencesvalueEl != null) {
			if (encodedPreferencesvalueEl.value_ != null && encodedPreferencesvalueEl.value_ != null) {
				// The stored value is itself an XML document string, so it is parsed a second time
				// to reach the individual preference elements.
				XMLElement portalPreferencesValueEl = CMXMLUtils.convertXMLString2XMLElement(
						encodedPreferencesvalueEl.value_);
				if (portalPreferencesValueEl != null && portalPreferencesValueEl.children_ != null){
					Iterator<XMLElement> i = portalPreferencesValueEl.children_.iterator();				
					while (i.hasNext()) {
						XMLElement prefEl = i.next();
						//mapping of preferences
						String  prefName = prefEl.getAttribute("name");
						if (prefName != null) {
							XMLElement optionEl = getMappedOption(prefName,prefEl.value_);
							if (optionEl != null) {
								optionsValueEl.children_.add(optionEl);
								// Records the option name, for example "lines" becomes
								// LINES_PER_PAGE, so the default for that option is not added
								// again below.
								convertedOptList.add(prefsNOptsMap_.get(prefName));
							}
						}		
					}//end of processing portal preferences
				}
			}
		}
		//merge options with the default options.
		if (defaultOptionsMap_ != null) {
			Set<String> defaultOptKeys = defaultOptionsMap_.keySet();
			Iterator<String> defaultIter = defaultOptKeys.iterator();
			while (defaultIter.hasNext()) {
				String sOptName = defaultIter.next();
				// Example: if only view and lines were converted, every default except
				// DISPLAY_MODE and LINES_PER_PAGE is appended.
				if (!convertedOptList.contains(sOptName)) {
					optionsValueEl.children_.add(defaultOptionsMap_.get(sOptName));
				}
			}
		}
		
	}
	
	/**
	 * Appends to the object's options array every default option whose name is not already
	 * present, and reports whether any was added. With no defaults loaded it adds nothing and
	 * returns false.
	 */
	private boolean mergeOptionsWithDefault(XMLElement optionsEl) {
		if (defaultOptionsEl_ == null || defaultOptionsMap_ == null) {
			return false;
		}
		XMLElement optionsValueEl = optionsEl.getOptionalChildWithName("value");
		if (optionsValueEl == null) {
			optionsValueEl = optionsEl.addChild(null,
					"value", 
					CMSOAPConstants.NS_BIBUS,
					CMPropertyTypes.BIBUS_OPTIONARRAY.getName());	
			optionsValueEl.children_ = new ArrayList<XMLElement>();
		}
		
		boolean bChanged = false;
		setOldOptionsNameList(optionsEl);
		Set<String> defaultOptKeys = defaultOptionsMap_.keySet();
		Iterator<String> defaultIter = defaultOptKeys.iterator();
		while (defaultIter.hasNext()) {
			String sName = defaultIter.next();
			if (!oldOptionsNameList_.contains(sName)) {
				bChanged = true;
				optionsValueEl.children_.add(defaultOptionsMap_.get(sName));
			}
		}
		
		return bChanged;
	}
	
	private void setOldOptionsNameList(XMLElement oldOptions) {
		oldOptionsNameList_ = new ArrayList<String>();
		// Item names are read from the first child of the options element, taken to be the value
		// array; items with empty names are ignored.
		List<XMLElement> items = oldOptions.getChild(0).children_;
		for (int i=0; i<items.size(); i++) {
			XMLElement item = items.get(i);
			String sOptionName = item.getOptionalChildValueWithName("name");
			if (sOptionName != null && sOptionName.length() > 0){
				oldOptionsNameList_.add(sOptionName);
			}
		}
	}
	
	/**
	 * Set the default format and options from the root account
	 */
	private void setDefaultValues() throws CMException {
		// Set first so that a failed query, which throws out of this method, still marks the
		// defaults as attempted.
		bDefaultValuesSet_ = true;
		
		CMStoreQueryResults results = null;
		
		CMTypedNameValuePairArray defaultOptionsPairArray = null;
		CMDbStoreString format = null;
		
        try {
            CMStoreXPath templateSrcPath = new CMStoreXPath("/configuration/account", ICMLockManager.LM_PATHUSAGE_QUERY);
            CMProperty[] properties = new CMProperty[]{CMProperty.OPTIONS, CMProperty.FORMAT };
            CMStore   store = CMExecutionContext.get().getStore();
            
            // Only the first row is used; value 0 is OPTIONS and value 1 is FORMAT, matching the
            // order of the properties array.
            results = store.executeQuery(templateSrcPath, properties, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
            if (results != null && results.next()) {

				defaultOptionsPairArray = (CMTypedNameValuePairArray)results.getValue(0);
            	format = (CMDbStoreString)results.getValue(1);
            } else {
            	//if root account is not found, log an error and leave 
            	throw new CMException("cmExportObjectNotFound", new CMException.Parm("Path", templateSrcPath.getFullPath()));
            }

        } 
        finally {
        	// Results are released on every path, including the not-found exception.
        	if (results != null) {
        		results.release();
        	}
        }
		
        if (defaultOptionsPairArray != null ){
        	defaultOptionsEl_ = new XMLElement("options", CMSOAPConstants.NS_BIBUS,"options") ;
        	XMLElement optionsValueEl = defaultOptionsEl_.addChild(null, 
					"value", 
					CMSOAPConstants.NS_BIBUS,
					CMPropertyTypes.BIBUS_OPTIONARRAY.getName());
        	
        	optionsValueEl.children_ = new ArrayList<XMLElement>();
            for (int i=0; i < defaultOptionsPairArray.getSize(); i++) {
            	CMDbStoreStringNameValuePair pair = (CMDbStoreStringNameValuePair)defaultOptionsPairArray.getItem(i);
            	if (pair != null) {
            		if (defaultOptionsMap_ == null ) {
            			defaultOptionsMap_ = new HashMap<String,XMLElement>();
            		}
            		// getOptionElemFromDefaultOptions is called twice, so the map and the default
            		// options element hold separate element instances for the same pair.
            		defaultOptionsMap_.put(pair.getName(),getOptionElemFromDefaultOptions(pair));
            		optionsValueEl.children_.add(getOptionElemFromDefaultOptions(pair));
            	}
            	
            }
        }
        if (format != null) {
        	// The format is wrapped in a format element with a value child and kept serialized,
        	// ready to be written as the format property.
        	XMLElement defaultFormatEl = new XMLElement("format", 
    				CMSOAPConstants.NS_XMLSCHEMAINSTANCE,
    				CMProperty.FORMAT.getType().getPropertyTypeName());
        	
        	XMLElement formatValueEl =  defaultFormatEl.addChild(null, "value", 
        			CMSOAPConstants.NS_XMLSCHEMAINSTANCE,
        			CMPropertyTypes.XML_STRING.getName());
        	formatValueEl.value_ = format.getValue();      
        	
        	defaultFormat_ = defaultFormatEl.makeXML(null, true,false);
        	 
        }
	
	}
	/**
	 * Maps each legacy preference name to the PortalOptionEnum name its option carries; used to
	 * tell which defaults a conversion already covered.
	 */
	private static Map<String,String> prefsNOptsMap_ = null;
	
	static {
		if (prefsNOptsMap_ == null ) {
			prefsNOptsMap_ = new HashMap<String,String>();
			prefsNOptsMap_.put("view",  PortalOptionEnum.DISPLAY_MODE.name());
			prefsNOptsMap_.put("liststyle", PortalOptionEnum.LIST_VIEW_SEPARATOR.name());
			prefsNOptsMap_.put("refresh", PortalOptionEnum.AUTOMATIC_PAGE_REFRESH.name());
			prefsNOptsMap_.put("lines", PortalOptionEnum.LINES_PER_PAGE.name());
			prefsNOptsMap_.put("runoptions", PortalOptionEnum.SHOW_OPTION_SUMMARY.name());
			prefsNOptsMap_.put("columns", PortalOptionEnum.COLUMNS_PER_PAGE.name());
		}
	}
	/**
	 * Returns null for unknown preference names. For known names, the cached template from
	 * portalPreferencesMap_ gets its value child set: liststyle and runoptions codes are
	 * converted, and other values are copied unchanged.
	 */
	private XMLElement getMappedOption(String name, String value) throws CMException {
		
		XMLElement optionEl = null;
		
		if(portalPreferencesMap_ == null) {
			portalPreferencesMap_ = new HashMap<String,XMLElement>();
			portalPreferencesMap_.put("view", getPortalOptionTemplateEl(PortalOptionEnum.DISPLAY_MODE));
			portalPreferencesMap_.put("liststyle", getPortalOptionTemplateEl(PortalOptionEnum.LIST_VIEW_SEPARATOR));
			portalPreferencesMap_.put("refresh", getPortalOptionTemplateEl(PortalOptionEnum.AUTOMATIC_PAGE_REFRESH));
			portalPreferencesMap_.put("lines", getPortalOptionTemplateEl(PortalOptionEnum.LINES_PER_PAGE));
			portalPreferencesMap_.put("runoptions", getPortalOptionTemplateEl(PortalOptionEnum.SHOW_OPTION_SUMMARY));
			portalPreferencesMap_.put("columns", getPortalOptionTemplateEl(PortalOptionEnum.COLUMNS_PER_PAGE));
		}
		optionEl = portalPreferencesMap_.get(name);
		if (optionEl != null) {
			XMLElement valueEl = optionEl.getChildWithName("value");
			if (name.equals("liststyle")) {
				//do special mapping for liststyle
				valueEl.value_ = getMappedListStyleValue(value);
			} else if (name.equals("runoptions")) {
				valueEl.value_ = getMappedRunOptionsValue(value);
			} else {
				valueEl.value_ = value;
			}
		}
		
		return optionEl;
	}
	
	/**
	 * Builds an item element typed after the pair, whose value is the pair's XML content for the
	 * OPTIONS property; returns null for a null pair.
	 */
	private XMLElement getOptionElemFromDefaultOptions(CMDbStoreStringNameValuePair pair) {
		if (pair == null) {
			return null;
		}
		XMLElement optionEl = new XMLElement("item", CMSOAPConstants.NS_BIBUS,pair.getTypeName());
		//we do not encode this value in xml format
		optionEl.doXMLEncodeOnValue_ = false;
		String xmlEncodedNameValue = pair.getXMLContentWithoutNSPrefix(CMProperty.OPTIONS);
		optionEl.value_ = xmlEncodedNameValue;
		return optionEl;	
	}
	
	/**
	 * Builds an empty option item whose name child holds the enum constant's name and whose value
	 * child is typed from the enum, to be filled later.
	 */
	private XMLElement getPortalOptionTemplateEl(PortalOptionEnum option) {
		
		XMLElement optionEl = new XMLElement("item",CMSOAPConstants.NS_BIBUS,option.type());
		
		XMLElement nameEl = optionEl.addChild(null,
				"name",
				CMSOAPConstants.NS_BIBUS,
				"portalOptionEnum");
		nameEl.value_ = option.name();
		optionEl.addChild(null, "value",
				option.valueNamespace(),
				option.valueType());
		return optionEl;
	}
	
	/**
	 * Maps list style codes: "0" to none, "1" to line, "2" to background; any other code gives
	 * null.
	 */
	private String getMappedListStyleValue(String liststyle)  {
		if(liststyle.equals("0")){
			return "none";
		}
		if(liststyle.equals("1")){
			return "line";
		}
		if(liststyle.equals("2")){
			return "background";
		}
		return null;
	}
	/**
	 * Maps "y" to "true" and "n" to "false"; any other value gives null, and case matters, so "Y"
	 * also gives null.
	 */
	private String getMappedRunOptionsValue(String runoptions){
		if (runoptions.equals("y")) {
			return "true";
		}
		if (runoptions.equals("n")) {
			return "false";
		}	
		return null;		
	}
	
}
