package com.norbevia.cm.request;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.dbstore.properties.CMDbStoreAncestors;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multipart.RequestAttachment;
import com.norbevia.cm.plugin.Interface.CMPluginInfo;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeMessage;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.properties.MultilingualProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMDataUpgradeException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.CMStoreXPathStep;
import com.norbevia.cm.util.CMBuildVersion;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMXMLUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class importRequest extends Deployment {
    private HashMap<Long, ParentInfo> parentMap_;
	protected Map<String, List<CMPluginInfo>> upgradeClassMap_ = null;
    private List<UpgradeAfterObject> upgradeAfterList_ = null;
    
    static class UpgradeAfterObject
    {
        public CMPluginInfo pluginInfo_;
        public Map<String, String> upgradeDataMap_;
        public String searchPath_;

        public UpgradeAfterObject(CMPluginInfo pluginInfo, Map<String, String> upgradeDataMap, String searchPath)
        {
            if (pluginInfo == null)
            {
                throw new IllegalArgumentException("cmMissingPluginInfo");
            }
            pluginInfo_ = pluginInfo;
            upgradeDataMap_ = upgradeDataMap;
            searchPath_ = searchPath;
        }
    }

    static class ParentInfo
    {
        public String path_;
        public CMObjectClass objectClass_;
        public int detailObjectId = 0;
        public int objectId = -1;

        ParentInfo(String path, CMObjectClass objectClass)
        {
            path_ = path;
            objectClass_ = objectClass;
        }
    }

    abstract class ImportUpgrade
    {
        public CMBuildVersion version_;
        public String[] classes_;
        public abstract boolean upgrade(XMLElement elCls, XMLElement elObj) throws CMException;
    }

    class ReportModelUpgrade extends ImportUpgrade
    {
        public ReportModelUpgrade()
        {
            if (AdvancedSettings.DEPLOYMENTREPORTMODELUPGRADE)
            {
                // With the setting on, version 999999 makes every deployment older than this step,
                // so the model-package rewrite always applies. With it off, only packages older
                // than 2.0.428 are rewritten.
                this.version_ = new CMBuildVersion(999999, 0, 0, 0);
            }
            else
            {
                this.version_ = new CMBuildVersion(2, 0, 428, 0);
            }
            this.classes_ = new String[] { "query", "report", "reportVersion", "analysis" };
        }

        public boolean upgrade(XMLElement elCls, XMLElement elObj) throws CMException
        {
            // In case upgrade was already done...
        	String packagePath = null;
            XMLElement elProps = elObj.getChildWithName("props"); //$NON-NLS-1$
            XMLElement elModel = elProps.getOptionalChildWithName("metadataModelPackage"); //$NON-NLS-1$
            // An existing metadataModelPackage means this upgrade already ran, so the object is
            // left unchanged.
            if( elModel != null )
            	return false;
            
            String[] path = {"metadataModel", "value", "item", "searchPath", "value"}; //$NON-NLS-1$ //$NON-NLS-2$
            elModel = elProps.getOptionalChildWithPath(path);
            if( elModel != null )
            {
            	packagePath = elModel.value_;
            	if( packagePath != null )
            	{
            	    // We should have a full search path for the model. We need only the path for the package.
            		int index = packagePath.indexOf("/model["); //$NON-NLS-1$
            		if( index != -1 )
            			packagePath = packagePath.substring(0, index);
            		else packagePath = packagePath + "/.."; //$NON-NLS-1$
            	}
            }

            if( packagePath != null )
            {
            	elProps.addChild((CMSOAPConstants.XMLNamespace) null, "metadataModelPackage", null, null) //$NON-NLS-1$
                    .addChild((CMSOAPConstants.XMLNamespace) null, "value", null, null) //$NON-NLS-1$
                    .addChild((CMSOAPConstants.XMLNamespace) null, "item", null, null) //$NON-NLS-1$
                    .addChild(null, "searchPath", CMSOAPConstants.NS_BIBUS, "stringProp") //$NON-NLS-1$ //$NON-NLS-2$
                    .addChild(null, "value", CMSOAPConstants.NS_XMLSCHEMA, "string", packagePath); //$NON-NLS-1$ //$NON-NLS-2$
            }

            return false; // That function of upgrade def doesn't delete the object
        }
    }

    class HistoryUpgrade extends ImportUpgrade
    {
        public HistoryUpgrade()
        {
            this.version_ = new CMBuildVersion(2, 0, 442, 0);
            this.classes_ = new String[] { "jobHistory", "reportHistory", "deploymentHistory" };
        }

        public boolean upgrade(XMLElement elCls, XMLElement elObj) throws CMException
        {
            // Remove query output information on History object
            XMLElement elProps = elObj.getChildWithName("props"); //$NON-NLS-1$
            // History objects of every older class become the single history class, so properties
            // that only the old classes had are dropped first.
            elProps.deleteChildWithName("executionDetails"); //$NON-NLS-1$

            // Remove class-specific relationship properties
            if ("jobHistory".equals(elCls.value_)) //$NON-NLS-1$
                elProps.deleteChildWithName("related"); //$NON-NLS-1$
            else if ("reportHistory".equals(elCls.value_)) //$NON-NLS-1$
                elProps.deleteChildWithName("output"); //$NON-NLS-1$

            // Rename history object class
            elCls.value_ = CMObjectClass.HISTORY.getName();

            // A true return tells the caller this upgrade deletes or replaces the object. Here the
            // class has been renamed.
            return true;
        }
    }

    /**
     * Since we transform old history object classes into 1 generic histo class,
     * we need to update the retentions property also.
     *
     */

    class RetentionsForHistoryUpgrade extends ImportUpgrade
    {
        public RetentionsForHistoryUpgrade()
        {
            this.version_ = new CMBuildVersion(2, 0, 442, 0);
            this.classes_ = new String[] { "query", "report", "reportView", "jobDefinition", "importDeployment", "exportDeployment"};
        }

        public boolean upgrade(XMLElement elCls, XMLElement elObj) throws CMException
        {
            // In case upgrade was already done or retentions property doesn't exist.
        	String[] path = {"props", "retentions", "value"}; //$NON-NLS-1$ //$NON-NLS-2$
        	// Retention rules that name the old history classes are rewritten to the single
        	// history class, so they still match objects that HistoryUpgrade renamed.
        	XMLElement elRetentions = elObj.getOptionalChildWithPath(path);
            if (elRetentions == null || elRetentions.getChildren() == null)
                return false;

            for (XMLElement el : elRetentions.getChildren())
            {
                el = el.getOptionalChildWithName("objectClass"); //$NON-NLS-1$
                if ((el != null) && (el.value_ != null))
                    if (el.value_.equals("reportHistory") || el.value_.equals("jobHistory") || //$NON-NLS-1$ //$NON-NLS-2$
                            el.value_.equals("deploymentHistory")) //$NON-NLS-1$
                        el.value_ = CMObjectClass.HISTORY.getName();
            }

            return false; // That upgrade doesn't delete the object
        }
    }

    /**
     * 
     * Data upgrade for Norbevia objects
     * 
     */

    class DeploymentDataUpgrade extends ImportUpgrade
    {
        public DeploymentDataUpgrade()
        {
            if (upgradeClassMap_ == null || upgradeClassMap_.isEmpty())
            {
                version_ = new CMBuildVersion(0, 0, 0, 0);
                classes_ = new String[0];  
            }
            else
            {
                classes_ = upgradeClassMap_.keySet().toArray(new String[0]);
                version_ = new CMBuildVersion(999999, 0, 0, 0);
            }
        }

        public boolean upgrade(XMLElement elCls, XMLElement elObj) throws CMException
        {
            if (elCls == null || elCls.value_ == null)
                return false;
            if (upgradeClassMap_ == null || upgradeClassMap_.isEmpty())
                return false;
            String className = elCls.value_;
            if (!upgradeClassMap_.containsKey(className))
                return false; // In case upgrade was already done...

            boolean skipObject = false;
        	// Plugins for a class run in list order, and each one sees the changes earlier plugins
        	// made to elObj. The first plugin that asks to skip stops the loop, so later plugins
        	// never see that object.
        	Iterator<CMPluginInfo> iPluginInfo = upgradeClassMap_.get(className).iterator();
        	while (iPluginInfo.hasNext())
        	{
            	CMPluginInfo pluginInfo = iPluginInfo.next();
	            try
	            {
	            	skipObject = upgradeForOnePlugin(className, elObj, pluginInfo);
	            	if (skipObject)
	            	{
	                    // A null class value marks the object for deletion at import time. The
	                    // caller learns this through the true return as well.
	                    elCls.value_ = null; // need to delete object at import time
	                    break;
	            	}
	            }
	            catch (Exception ex)
	            {
	            	String pluginIdMessage = "Plugin ID: " + pluginInfo.getPluginID();  //$NON-NLS-1$
            		CMIndications.logException(ex, pluginIdMessage);
                    String objectName = elObj.getChildValueWithName("name"); //$NON-NLS-1$
                	CMDataUpgradeException error = new CMDataUpgradeException(ex, objectName);        	
                    String searchPath = buildSearchPath(className, elObj);
                    CMAncestors ancestors = getNameOnlyAncestors(searchPath);
                    deploymentHistory.safeAddDetail(searchPath, 
                    		0, 
                    		null, 
                    		objectName, //  Name only, entry added for search path
                    		null, 
                    		ancestors,        
                    		7, 
                    		error,	
                    		false);
	            }
        	}
        	return skipObject;
        }
        
		/**
		 * Builds ancestors from every search path step except the last one, which is the object
		 * itself. A step with no name uses its class predicate name instead. Returns null when the
		 * path is null, cannot be parsed, or has a step with neither a name nor a class predicate
		 * name.
		 */
		private CMAncestors getNameOnlyAncestors(String searchPath) 
		{
			CMAncestors ancestors = new CMDbStoreAncestors();
        	if (searchPath == null) {
        		return null;
        	}
        	
        	CMStoreXPath path = null;
    		
    		try {
    			path = new CMStoreXPath(searchPath);
    		} catch (Exception ex) {
    			return null; 
    		}
    		
        	for (int i = 0; i < (path.size() - 1); i++) {
        		CMStoreXPathStep step = (CMStoreXPathStep) path.stepAt(i);
        		String objName = step.getName();         		
        		if (objName != null) {                      			
        			ancestors.addChild(objName, "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        		} else {                       			
        			if ((step.classpredicate_ == null) || (step.classpredicate_.getName() == null)) {
        				return null;
        			}
        			ancestors.addChild(step.classpredicate_.getName(), "", "", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        		}
        	} 
        	return ancestors;
	    }

		/**
		 * Returns true only when the plugin reports status 3, which means the object must be
		 * skipped. Post-import plugins are queued instead of called, and this method returns false
		 * for them.
		 */
		private boolean upgradeForOnePlugin(String className, XMLElement elObj, CMPluginInfo pluginInfo)throws CMException 
		{
            // Create the map of data upgrade key-value pairs
            Map<String, String> upgradeDataMap = null;
            List<String> upgradePropList = pluginInfo.getPropList();
            
            CMObjectClass objectClass = store_.getObjectClasses().getClassByName(className);
            if (objectClass == null)
                throw new CMException("cmBadClass", new CMException.Parm("Class", className)); //$NON-NLS-1$

            XMLElement xmlElmProps = elObj.getChildWithName("props"); //$NON-NLS-1$
            // The props element is typed with the class name before it is serialized, so the XML
            // handed to the plugin carries the object class.
            xmlElmProps.xsiType_ = className;
            if (!xmlElmProps.hasChildren())
            	return false;

            CMProperty currentProperty = null;
            RequestAttachment attachFile = null;
    		boolean requireSearchPath = false;
    		
    		String searchPath = buildSearchPath(className, elObj);
        	
            for (String propName : upgradePropList)
            {
            	// Skip empty property names
            	if (propName == null || propName.length() == 0)
            		continue;

            	// Once "searchPath" appears in the plugin's property list, every later missing or
            	// nil property also adds the computed search path to the map. Properties listed
            	// before it do not.
            	if (propName.equalsIgnoreCase("searchPath")) //$NON-NLS-1$
            		requireSearchPath = true;
            	
            	XMLElement xmlElProp = xmlElmProps.getOptionalChildWithName(propName);
            	if (xmlElProp == null || xmlElProp.isNil_)
            	{
            		// Some plugins want the server to send the search path even if the property is not present in the deployment definition file
                    if ((!requireSearchPath) || (searchPath == null))
                    	continue;

                    if (upgradeDataMap == null)
                        upgradeDataMap = new HashMap<String, String>();
                    
            		XMLElement searchPathEl = new XMLElement().addChild(null, "searchPath", CMSOAPConstants.NS_BIBUS, "stringProp"); //$NON-NLS-1$ //$NON-NLS-2$
            		XMLElement valueEl = searchPathEl.addChild(null, "value", CMSOAPConstants.NS_XMLSCHEMA, CMPropertyTypes.XML_STRING.getName()); //$NON-NLS-1$
            		valueEl.value_= searchPath; 

            		upgradeDataMap.put("searchPath", searchPathEl.makeXML(null, true, false)); //$NON-NLS-1$
            		
            		continue;
            	}

            	XMLElement xmlElValue = xmlElProp.getOptionalChildWithName("value"); //$NON-NLS-1$

            	// Skip the following properties if they have empty value 
        		if (xmlElValue == null)
        			continue;
        		
                // Every property the plugin asks for that has a value must exist on the class. An
                // unknown name aborts this plugin with cmBadProperty.
                currentProperty = objectClass.getProperty(xmlElProp.name_);
                if (currentProperty == null)
                    throw new CMException("cmBadProperty", new CMException.Parm("Property", xmlElProp.name_)); //$NON-NLS-1$
                
            	if (upgradeDataMap == null)
                	upgradeDataMap = new HashMap<String, String>();
            	
            	if (CMDataUpgradeUtils.isSpecialPropForDataUpgrade(currentProperty.getName()))
            	{
    				// Building process for the models and model queries property
    				if(currentProperty == CMProperty.MODEL)
    				{	
    				    // Get the model Attachment file from the property value and save it separately.
                    	try
                    	{
                    		// The model attachment is kept in attachFile so an upgraded value can
                    		// be written back into it later. If the list holds more than one model
                    		// property, only the last attachment survives.
                    		attachFile = getAttachmentFromPropValue(xmlElValue, currentProperty);
                        	String modelValue = buildPropValueFromAttachment(attachFile, currentProperty);
                        	if (modelValue != null && modelValue.length() != 0)
                        		upgradeDataMap.put(xmlElProp.name_, modelValue);
                    	}
    		    		catch (CMException ex)
    		    		{
    		    			throw new CMException(ex, "cmFailedToUpgradeProperty", new CMException.Parm("Property", currentProperty.getName())); //$NON-NLS-1$    		    			
    		    		}
    				}
    				else
    				{
    					if (xmlElValue.value_ != null)
    						upgradeDataMap.put(xmlElProp.name_, xmlElValue.value_);
	    			}
            	}
            	else
            	{
	            	// While the value of the property is still an XML element, and for easy understanding of the xml format
	            	// we transform the XMLElement object of the property into an XMLSring object 
	        		String xmlString = xmlElValue.makeXML(null, true, false);
	        		if (xmlString == null || xmlString.length() == 0)
	        			continue;

                    // Wrap the value in a property element that declares the SOAP namespaces
	            	StringBuffer propStrBuf = new StringBuffer();
	            	propStrBuf.append("<").append(currentProperty.getName()).append(" xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\">"); //$NON-NLS-1$ //$NON-NLS-2$
	            	propStrBuf.append(xmlString);
	            	propStrBuf.append("</").append(currentProperty.getName()).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
	        		
	            	upgradeDataMap.put(xmlElProp.name_, propStrBuf.toString());            		
            	}
            }
            
            // The map always carries UPGRADE_FROM, objectClass and version information, even when
            // no listed property had a value.
            if (upgradeDataMap == null)
				upgradeDataMap = new HashMap<String, String>();

            // Add a new UPGRADE_FROM property for identifying the upgrade data source
        	upgradeDataMap.put("UPGRADE_FROM", "DEPLOYMENT"); //$NON-NLS-1$ //$NON-NLS-2$
           
        	// Add objectClass
        	upgradeDataMap.put("objectClass", createObjectClassProperty(className)); //$NON-NLS-1$

        	// Add any other version properties that might be needed.
        	addVersionInformation(upgradeDataMap);

            // Post-import plugins are queued and run after all import actions.
            if (pluginInfo.isPostImport())
            {
                if (upgradeAfterList_ == null)
                    upgradeAfterList_ = new ArrayList<UpgradeAfterObject>();
                
                UpgradeAfterObject upgradeAfterObj = new UpgradeAfterObject(pluginInfo, upgradeDataMap, searchPath);
                upgradeAfterList_.add(upgradeAfterObj);                
                return false;
            }
            
            // Instantiate the plugin's upgrade object
            CMUpgradePlugin plugin = getUpgradePlugin(pluginInfo);
            if (plugin == null)
                return false;

        	boolean setReportUpgradeFlag = false;
        	boolean setPluginVersion = false;
            
            // Before calling the plugin, set any flags required if this is upgrading a report/query and the plugin is a
            // 'ReportQueryPlugin' type plugin.
            if ((pluginInfo.isReportQueryPlugin()))
            {
            	setReportUpgradeFlag = pluginInfo.getReportUpgradeFlag();
            	setPluginVersion = pluginInfo.getPluginVersionFlag();
            	if(setReportUpgradeFlag)
            		upgradeDataMap.put("UPGRADE_REPORT", ""); //$NON-NLS-1$ //$NON-NLS-2$
            	if(setPluginVersion)
            		upgradeDataMap.put("PLUGIN_VERSION", pluginInfo.getPluginVersion()); //$NON-NLS-1$
            }
                
            // Call upgrade plugin
            CMUpgradeData upgradeData = new CMUpgradeData();
            upgradeData.setData(upgradeDataMap);
            CMUpgradeResult upgradeResult = null;
			try 
			{
				upgradeResult = callUpgradePlugin(plugin, upgradeData);

	            if (upgradeResult == null)
	            	return false;

	            // Get the upgrade status
	            int status = upgradeResult.getUpgradeStatus();

	            // Process data for upgraded data in the deploy location
	            if (status == 1)
	            {
	                // Get the new upgraded data (we assume the good looking xml string property value always
	            	// contains a value xml element)
	                Map<String, String> dataMap = upgradeResult.getData();                 
	                if (dataMap == null || dataMap.isEmpty())
	                    return false;

	                // Only properties that are both in the plugin's list and in the returned map
	                // are written back. Extra keys the plugin returns are ignored.
	                for (String propName : upgradePropList)
	                {
	                	if (!dataMap.containsKey(propName))
	                		continue;
	                	
                		currentProperty = objectClass.getProperty(propName);
                		if (currentProperty == null)
	                        throw new CMException("cmBadProperty", new CMException.Parm("Property", propName)); //$NON-NLS-1$

	                    // Get the updated property value
	                	String xmlString = dataMap.get(propName);
	                    if (CMDataUpgradeUtils.isSpecialPropForDataUpgrade(currentProperty.getName()))
	            	    {
		            		if(currentProperty == CMProperty.MODEL)
		        	    	{
		            			// Replace the old value of the property that we removed for upgrading 
		            			setAttachmentFromPropValue(attachFile, xmlString, xmlElmProps, propName);
		        	    	}
		            		else
		            		{
		            			XMLElement propEl = xmlElmProps.getChildWithName(propName);
		            			propEl.deleteChildWithName("value"); //$NON-NLS-1$
		            			propEl.addChild(null, "value", null, "string", xmlString); //$NON-NLS-1$ //$NON-NLS-2$
		            		}
	            	    }
	                    else
	                    {
	                    	XMLElement valueEl = null;
	        	    		XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(xmlString);
		            		if (rootEl != null)
		            		{
		            			// The returned string is expected to be a single wrapper element
		            			// that contains a value element. Without one, the property is set
		            			// to a nil value.
		            			XMLElement xmlEl = rootEl.getChild(0); // That object has got only one child
		            			if (xmlEl != null)
		            				valueEl = xmlEl.getOptionalChildWithName("value"); //$NON-NLS-1$
		            		}
	
		            		if (valueEl == null)
		            		{
		            			valueEl = new XMLElement().addChild(null, "value", null, null, null); //$NON-NLS-1$
		            			valueEl.isNil_ = true;
		            		}
		            		            		
		        			// Insert updated value to prop element and replace the old value for the property upgraded 
		            		XMLElement oldProp = xmlElmProps.getOptionalChildWithName(propName);
		            		// A property that the deployment lacked but the plugin returned is
		            		// created with a placeholder value, which is then replaced.
		            		if (oldProp == null)
		            		{
		            			oldProp = xmlElmProps.addChild(null, propName, null, null, null);
		            			oldProp.addChild(null, "value", null, null, null); //$NON-NLS-1$
		            		}
		            		oldProp.replaceChild(valueEl);
		
		        			// Special processing for the name property
		        			if (currentProperty == CMProperty.NAME)
		        			{
		        				// Since the parent element value is the display string, we need to update it
		        				CMDbStoreLocalizedStringArray objectNames = MultilingualProperty.readTokenWithLocaleMapping(valueEl);
		        				CMStringLocale currLocale = CMExecutionContext.get().getCurrentUserContentLocale();
		        				String newName = objectNames.getDefault(currLocale);
	
		        				XMLElement nameEl = elObj.getSingleChildWithName("name"); //$NON-NLS-1$
		        				if (nameEl != null && newName != null)
		        					nameEl.value_ = newName;
		        			}
	                    }
	                }
	            }

	            // Log any messages returned by the plugin into the deployment history.
	            List<CMUpgradeMessage> msgs = upgradeResult.getMessages();
	            String name = elObj.getChildValueWithName("name"); //$NON-NLS-1$
                CMAncestors ancestors = getNameOnlyAncestors(searchPath);
	            // Each message becomes a history detail. The detail id returned for the first
	            // message becomes the parent of the second, and so on, so the messages form a
	            // chain under the first entry.
	            if (msgs != null)
	            {	                
	                int parentDetailId = -1;
					for (CMUpgradeMessage msgObj : msgs)
					{
						
						String errorMessagePath = searchPath;
						if (errorMessagePath == null) {
							errorMessagePath = name;
						}
						
						CMException ex = new CMException("cmPluginMessage", //$NON-NLS-1$
								new CMException.Parm("Path", errorMessagePath), new CMException.Parm("Message",
										msgObj.getMessage()));
						
	                    ex.ErrorLevel = msgObj.getSeverity();
	
	                    String errCode = null;
	                    if (status == 1)
	                    {
	                        errCode = "cmDataUpgraded"; //$NON-NLS-1$
	                    }
	                    else
	                    {
	                        errCode = "cmDataNotUpgraded"; //$NON-NLS-1$
	                    }
	                    CMDataUpgradeException error = new CMDataUpgradeException(ex, searchPath, errCode);
	                    error.ErrorLevel = msgObj.getSeverity();
	                    if (parentDetailId == -1) {
	                    	parentDetailId = 0; 
	                    }
	                    // add 1 entry with the results from the upgrader 
	                    parentDetailId = deploymentHistory.safeAddDetail(searchPath, parentDetailId, null, name, null, ancestors, 7, error, false);
					}
	            }
	            else if (status == 2)
	            {
	            	CMException ex = new CMException("cmPluginNoMessage", new CMException.Parm("Path", searchPath));//$NON-NLS-1$
	                ex.ErrorLevel = 40000;
	
	                CMDataUpgradeException error = new CMDataUpgradeException(ex, searchPath);
	                error.ErrorLevel = 40000;
	                deploymentHistory.safeAddDetail(searchPath, 0, null, name, null, ancestors, 7, error, false);
	            }	

	            // Import process doesn't continue for the current class object
	            if (status == 3)
	            {
	            	CMException ex = new CMException("cmPluginSkipObject",
	            			new CMException.Parm("Path", searchPath), new CMException.Parm("PluginID", pluginInfo.getPluginID())); //$NON-NLS-1$
	                ex.ErrorLevel = 20000;
					CMDataUpgradeException error = new CMDataUpgradeException(ex, searchPath);
					error.ErrorLevel = 20000;
					deploymentHistory.safeAddDetail(searchPath, 0, null, name, null, ancestors, 7, error, false);         
	                return true; 
	            }
			}
			catch (Throwable ex)
			{
				CMIndications.logException(new CMException(ex, "cmFailedToUpgradeObject", new CMException.Parm("Path", searchPath))); //$NON-NLS-1$
				throw new CMException(ex, "cmFailedToUpgradeObject", new CMException.Parm("Path", searchPath)); //$NON-NLS-1$
			}
			
            return false;
		}

		private String createObjectClassProperty(String clsName)
        {
    		StringBuilder buf = new StringBuilder();
    		buf.append("<objectClass xsi:type=\"bus:classEnumProp\"><value xsi:type=\"bus:classEnum\">"); //$NON-NLS-1$
    		buf.append(clsName);
    		buf.append("</value></objectClass>"); //$NON-NLS-1$
    		return buf.toString();
    	}
	
		private String buildSearchPath(String className, XMLElement elObj) throws CMException {
			String searchPath = null;
			String path = elObj.getOptionalChildValueWithName("path"); //$NON-NLS-1$
			if( path != null && path.length() > 0 )
				searchPath = path;
			else if( parentMap_ != null )
			{
		        long parentId = elObj.getChildLongValueWithName("parentId"); //$NON-NLS-1$
		        String objectName = elObj.getChildValueWithName("name"); //$NON-NLS-1$
		        ParentInfo pInfo = parentMap_.get(parentId);
		        if( pInfo != null )
		        {
		        	StringBuffer searchPathBuf = new StringBuffer();
		        	searchPathBuf.append(pInfo.path_);
		        	searchPathBuf.append("/"); //$NON-NLS-1$
		        	searchPathBuf.append(className);
		        	searchPathBuf.append("[@"); //$NON-NLS-1$
		        	searchPathBuf.append(CMProperty.NAME.getName());
		        	searchPathBuf.append("="); //$NON-NLS-1$
		        	searchPathBuf.append(CMStoreXPath.attributeQuoteString(objectName));
		        	searchPathBuf.append("]"); //$NON-NLS-1$
		        	searchPath = searchPathBuf.toString();
		        }
			}
		
			return searchPath;
		}
	}
}
