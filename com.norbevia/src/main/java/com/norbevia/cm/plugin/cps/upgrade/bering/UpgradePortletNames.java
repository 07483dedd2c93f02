/*
 * Upgrade plugin that rewrites stored portlet, portlet producer and portlet instance properties
 * from a bundled XML resource of old and new localized values. initialize must run first: it loads
 * that resource into docRoot, creates the shared Resources helper and seeds hardcoded search-path
 * mappings. upgrade picks the object class from which raw properties are present and maps the
 * handle to a key of upgradeHandles. That key's pipe list then decides whether the object is
 * deleted, skipped, or has given properties rewritten. Each rewritten property comes back as XML
 * in a CMUpgradeResult, whose status also reports errors, skips or no change.
 */
package com.norbevia.cm.plugin.cps.upgrade.bering;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeMessage;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

public class UpgradePortletNames implements CMUpgradePlugin {

    /**
     * Key is a handle key produced by lookupHandle; value lists the properties to upgrade, each
     * preceded by a pipe so isUpgradeProperty can match "|"+name. Static, so shared by every
     * instance.
     */
    static Map upgradeHandles = new HashMap();

    static {
        // Upgraded objects and attributes.
        upgradeHandles.put("/wsrp/cps4/portlets/utility", "|serviceDescription");
        // The "delete" marker makes upgrade delete the object when upgrading from DB, or skip
        // importing it during deployment, instead of rewriting properties.
        upgradeHandles.put("htmlviewer", "|delete");
        upgradeHandles.put("/wsrp/fragments/markup/handle/dashboardportlets", "|name|description|serviceDescription");
        upgradeHandles.put("booklet", "|name|description|handle");
        upgradeHandles.put("portletInstance", "|searchPath");
        upgradeHandles.put("/wsrp/fragments/markup/handle/cmm", "|name|description|serviceDescription|binding|registration");
        upgradeHandles.put("/wsrp/cps4/portlets/cmm", "|name|description|serviceDescription|binding|registration");
        upgradeHandles.put("watchlist", "|name|description");
        upgradeHandles.put("history_chart", "|name|description");
    }

    /**
     * Plain substring test, so a name that is a prefix of a listed one also matches: "desc" is
     * found in "|name|description". An unknown handle gives false.
     */
    public boolean isUpgradeProperty(String handle, String propName) {
        String v = (String)upgradeHandles.get(handle);
        return (v != null ? v.indexOf("|"+propName) != -1 : false);
    }

    /**
     * Returns a key of upgradeHandles, or null when the object is out of scope. Portlets use their
     * own handle, producers are recognised by a path inside their binding XML, and every portlet
     * instance shares one key. Any other object class passes its handle through unchanged.
     */
    public String lookupHandle(String objectClass, String handle, String bindingXML) 
    {
        // Map the product handles to handle keys used by the upgrade (see above).
        if (objectClass == null || "".equals(objectClass))
            return null;
        if ("portlet".equals(objectClass))
        {
            // Drops everything from the first "#", so "booklet#2" becomes the key "booklet".
            if (handle != null) {
                int idx = handle.indexOf("#");
                if (idx != -1)
                    handle = handle.substring(0,idx);
            }
        }
        else if ("portletProducer".equals(objectClass))
        {
            if (bindingXML != null) {
                if (bindingXML.indexOf("/wsrp/cps4/portlets/nav") != -1)
                    handle = "/wsrp/cps4/portlets/nav";
                else if (bindingXML.indexOf("/wsrp/cps4/portlets/utility") != -1)
                    handle = "/wsrp/cps4/portlets/utility";
                else if (bindingXML.indexOf("/wsrp/cps4/portlets/sdk") != -1)
                    handle = "/wsrp/cps4/portlets/sdk";
                else if (bindingXML.indexOf("/wsrp/fragments/markup/handle/dashboardportlets") != -1)
                    handle = "/wsrp/fragments/markup/handle/dashboardportlets";
                else if (bindingXML.indexOf("/wsrp/fragments/markup/handle/cmm") != -1)
                    handle = "/wsrp/fragments/markup/handle/cmm";
                else if (bindingXML.indexOf("/wsrp/cps4/portlets/cmm") != -1)
                    handle = "/wsrp/cps4/portlets/cmm";
            }
        }
        else if ("portletInstance".equals(objectClass))
            handle = "portletInstance";
        // A null handle also lands here, and the HashMap lookup of null gives false, so null is
        // returned.
        return (upgradeHandles.containsKey(handle) ? handle : null);
    }

    /**
     * Holds four locale-to-text maps, old and new, for names and descriptions. The query methods
     * take the document root as a parameter and keep no state of their own.
     */
    private class Resources {
 
        /**
         * Keys are locale strings such as "en"; values are the localized text read from the
         * resource.
         */
        public Map oldNames = new HashMap();
        public Map newNames = new HashMap();
        public Map oldDescriptions = new HashMap();
        public Map newDescriptions = new HashMap();

        /**
         * Selects the old or new localized items of one property for the resource item whose
         * handle matches. Portlet items are matched on a handle/value child, producer items on the
         * handle's own text. For example, version "new", property "name", class "portletProducer"
         * and handle "/wsrp/fragments/markup/handle/cmm" select the item children of name/value
         * under that producer in the "new" list. Any other class leaves the buffer empty and
         * returns null, as does a null handle.
         */
        private List getResourceList(String version, String resourcePropertyName, Element docRoot, String objectClass, String handle) {
            if (handle != null) {
                StringBuffer xpath = new StringBuffer();
                if ("portlet".equals(objectClass)) {
                    xpath.append("/root/cm-resourceList/").append(version).append("/*[local-name()='item'][@xsi:type='cm:portlet']")
                         .append("[./*[local-name()='handle']")
                         .append("[./*[local-name()='value' and .='").append(handle).append("']]]")
                         .append("/*[local-name()='").append(resourcePropertyName).append("']")
                         .append("/*[local-name()='value']/*[local-name()='item']");
                }
                else if ("portletProducer".equals(objectClass)) {
                    xpath.append("/root/cm-resourceList/").append(version).append("/*[local-name()='item'][@xsi:type='cm:portletProducer']")
                         .append("[./handle='").append(handle).append("']")
                         .append("/*[local-name()='").append(resourcePropertyName).append("']")
                         .append("/*[local-name()='value']/*[local-name()='item']");
                }
    
                return (xpath.length() > 0 ? docRoot.selectNodes(xpath.toString()) : null);
            }
            return null;
        }

        /**
         * Each selected item is expected to hold locale and value children. When two items share a
         * locale, the later one overwrites the earlier in the map.
         */
        private void getResource(Map map, String version, String resourcePropertyName, Element docRoot, String objectClass, String handle) {
            List resourceItems = getResourceList(version, resourcePropertyName, docRoot, objectClass, handle);

            if (resourceItems != null) {
                for (int i=0; i < resourceItems.size(); i++) {
                    Element item = (Element)resourceItems.get(i);
                    Element locale = (Element)item.selectSingleNode("locale");
                    Element name   = (Element)item.selectSingleNode("value");
                    String localeStr = locale.getText();
                    String nameStr   = name.getText();
                    map.put(localeStr, nameStr);
                }
            }
        }

        /**
         * Returns a fresh instance rather than filling this one. For the portletInstance class all
         * four maps stay empty, because getResourceList returns null for that class.
         */
        public Resources getResources(Element docRoot, String objectClass, String handle) {
            Resources r = new Resources();
            getResource(r.oldNames, "old", "name", docRoot, objectClass, handle);
            getResource(r.oldDescriptions, "old", "description", docRoot, objectClass, handle);
            getResource(r.newNames, "new", "name", docRoot, objectClass, handle);
            getResource(r.newDescriptions, "new", "description", docRoot, objectClass, handle);
            return r;
        } 

        /**
         * Used for whole-value producer properties such as serviceDescription, binding and
         * registration. Returns the own text of the first matching value element. Returns null for
         * any non-producer class or when the resource has no such entry.
         */
        public String getProperty(String handle, String objectClass, String version, String propertyName) {
            if ((handle != null) && ("portletProducer".equals(objectClass))) {
                StringBuffer xpath = new StringBuffer();
                xpath.append("/root/cm-resourceList/").append(version).append("/*[local-name()='item'][@xsi:type='cm:portletProducer']")
                    .append("[./handle='").append(handle).append("']")
                    .append("/*[local-name()='").append(propertyName).append("']")
                    .append("/*[local-name()='value']");
                Element propertyEle = (Element)docRoot.selectSingleNode(xpath.toString());
                if (propertyEle != null)
                    return propertyEle.getText();
            }
            return null;
        } 
    }

    /**
     * Root of the resource document. It is set by initialize and passed into every Resources
     * query.
     */
    private Element docRoot = null;

    private static final Namespace XSI_NAMESPACE = DocumentHelper.createNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

    /**
     * Loaded through the class loader, so it must be on the classpath at this package path.
     */
    static final String serviceDescriptionsFile = "com/norbevia/cm/plugin/cps/upgrade/bering/"+"portletnamesupgrade.xml";

    /**
     * Static and replaced on every initialize call. Its methods read whichever docRoot the caller
     * passes in.
     */
    private static Resources resourcesSingleton = null; // Set this static in the initialize() method

    /**
     * Loads the resource before seeding mappings, although the seeding itself uses only fixed
     * strings. Any failure is printed and rethrown, so initialization fails rather than leaving
     * docRoot null.
     */
    public void initialize(CMPluginDescriptor descriptor, ICCLConfiguration configuration) throws Exception {
        resourcesSingleton = new Resources(); // Initialize singleton on the static.
        try {
            InputStream is = getClass().getClassLoader().getResourceAsStream(serviceDescriptionsFile);
            SAXReader reader = new SAXReader();
            Document document = reader.read(is);
            docRoot = document.getRootElement();
            
            prebuildPortletInstanceSearchPathMappings();
        } 
        catch(Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
    }

    /**
     * Holds nothing to release. The static mapping table and built flag persist across terminate.
     */
    public void terminate() throws Exception {}    

    /**
     * Maps an old search-path suffix that starts at "/portletProducer" to its replacement suffix.
     * It is static, so entries persist across instances and initialize calls.
     */
    private static Map portletInstanceSearchPathMappings = new HashMap();
    /**
     * Becomes true once the resource-derived mappings have been added, so that expensive build
     * runs at most once per class load.
     */
    private static boolean portletInstanceSearchPathMappings_built = false;

    /**
     * Seeded before any lazy build. addPortletInstanceSearchPathMappings never overwrites an
     * existing key, so these entries win over resource-derived ones for the same old path.
     */
    private void prebuildPortletInstanceSearchPathMappings() {
        // Add the few hardcoded mappings.
        portletInstanceSearchPathMappings.put(
            "/portletProducer[@name='Dashboard Portlets']/portlet[@name='Booklet Viewer']",
            "/portletProducer[@name='Dashboard']/portlet[@name='Multi-page']");

        portletInstanceSearchPathMappings.put(
            "/portletProducer[@name='Metric Studio Portlets']/portlet[@name='Metric Watch List Portlet']",
            "/portletProducer[@name='Norbevia Metrics']/portlet[@name='Metric List']");

        portletInstanceSearchPathMappings.put(
            "/portletProducer[@name='Metric Studio Portlets']/portlet[@name='History Chart']",
            "/portletProducer[@name='Norbevia Metrics']/portlet[@name='Metric History Chart']");
    }

    /**
     * Tries the item at the same index first, since the lists are often in the same locale order,
     * then falls back to a full scan. For example, index 0 with locale "en" against items fr,en
     * misses at item 0 and the scan returns item 1's value. With no matching locale it returns "",
     * which ends up as name='' in the built path.
     */
    private String getPortletInstancePortletOrProducerName(int index, String localeStr, List nodes) {

        if ((index >= 0) && (index < nodes.size())) {
            Element item = (Element)nodes.get(index);
            if (item != null) {
                Element locale = (Element)item.selectSingleNode("locale");
                if (localeStr.equals(locale.getText())) {
                    return ((Element)item.selectSingleNode("value")).getText();
                }
            }
        }
        for (int i=0; i < nodes.size(); i++) {
            Element item = (Element)nodes.get(i);
            Element locale = (Element)item.selectSingleNode("locale");
            if (localeStr.equals(locale.getText())) {
                return ((Element)item.selectSingleNode("value")).getText();
            }
        }
        return "";
    }
    
    private void addPortletInstanceSearchPathMappings(String producerHandle, String portletHandle) {
        List oldProducer = resourcesSingleton.getResourceList("old", "name", docRoot, "portletProducer", producerHandle);
        List newProducer = resourcesSingleton.getResourceList("new", "name", docRoot, "portletProducer", producerHandle);
        List oldPortlet = resourcesSingleton.getResourceList("old", "name", docRoot, "portlet", portletHandle);
        List newPortlet = resourcesSingleton.getResourceList("new", "name", docRoot, "portlet", portletHandle);
        // The lists are null only when a handle is null. An empty old producer list adds nothing.
        if ((oldProducer == null) || (newProducer == null) || (oldPortlet == null) || (newPortlet == null))
            return;
        // Indexes into the old producer list drive the loop; the other three lists are matched by
        // locale through the helper.
        for (int i=0; i < oldProducer.size(); i++) {
            Element item = (Element)oldProducer.get(i);
            Element locale = (Element)item.selectSingleNode("locale");
            Element name   = (Element)item.selectSingleNode("value");
            String localeStr = locale.getText();
            String oldProducerName = name.getText();
            String newProducerName = getPortletInstancePortletOrProducerName(i, localeStr, newProducer);
            String oldPortletName = getPortletInstancePortletOrProducerName(i, localeStr, oldPortlet);
            String newPortletName = getPortletInstancePortletOrProducerName(i, localeStr, newPortlet);

            // Insert table entry only if the table entry does not already exist.
            String oldSearchPath = "/portletProducer[@name='"+oldProducerName+"']/portlet[@name='"+oldPortletName+"']";
            String newSearchPath = "/portletProducer[@name='"+newProducerName+"']/portlet[@name='"+newPortletName+"']";
            // Keeps the first value for a key, so hardcoded entries and earlier locales that yield
            // the same old path are not replaced.
            if (!portletInstanceSearchPathMappings.containsKey(oldSearchPath))
                portletInstanceSearchPathMappings.put(oldSearchPath, newSearchPath);
        }      
    }
    
    private String upgradePortletInstanceSearchPath(String oldSearchPath) {
        String newSearchPath = null;
        //
        // The old search path looks something like:
        //     path="/content/folder[@name=&#x27;CPS&#x27;]/portletProducer[@name='Booklet Portlets']/portlet[@name='Booklet Viewer']"
        //
        // The new search path looks like:
        //     path="/folder[@name=&#x27;CPS&#x27;]/portletProducer[@name='Dashboard']/portlet[@name='Multi-page']"
        //
        int idx = oldSearchPath.indexOf("/portletProducer");
        if (idx != -1) {
            // Extract the good portion (prefix) of the old search path to save from upgrade.
            String oldSearchPathPrefix = oldSearchPath.substring(0, idx);
            
            // Extract the portion (suffix) of the old search path that may need to be upgraded.
            String oldSearchPathSuffix = oldSearchPath.substring(idx);
            
            // The suffix must match a key character for character, so any extra step after the
            // portlet predicate misses.
            newSearchPath = (String)portletInstanceSearchPathMappings.get(oldSearchPathSuffix);
            if (newSearchPath != null) {
                // The old search path needs to be upgraded, and we have a new search path lookup value
                // to upgrade the old search path to.
                // Below, concatenate the prefix (good portion to save) with the new value (portion to upgrade)
                newSearchPath = oldSearchPathPrefix + newSearchPath;
            }
            else {
                // Don't have a search path lookup table entry for this search path. Determine if lookup table already built.
                if (!portletInstanceSearchPathMappings_built) {
                    // Lookup table not yet built. Build it and try again.
                    portletInstanceSearchPathMappings_built = true;                    
                    addPortletInstanceSearchPathMappings("/wsrp/fragments/markup/handle/dashboardportlets","booklet");
                    addPortletInstanceSearchPathMappings("/wsrp/fragments/markup/handle/cmm","watchlist");
                    addPortletInstanceSearchPathMappings("/wsrp/fragments/markup/handle/cmm","history_chart");
                    // Retries once with the fuller table; a second miss returns null.
                    newSearchPath = upgradePortletInstanceSearchPath(oldSearchPath);
                }
            }
        }
        return newSearchPath;
    }
    
    /**
     * Returns null for a null input, for objects whose handle has no key, and after a successful
     * DB delete. Otherwise it returns a result whose status is error, skip, not required or
     * upgraded, in that order of precedence.
     */
    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
    {
        if (data == null)
            return null;

        String errorMessage         = null;
        String upgradeFrom          = (String)data.getPropertyValue("UPGRADE_FROM");
        // searchPath and handle are parsed down to their value text, while binding and portlet
        // stay as raw property XML.
        String searchPath           = getPropertyValue(data, "searchPath");
        String handle               = getPropertyValue(data, "handle");
        String bindingXML           = (String)data.getPropertyValue("binding");
        String portletXML           = (String)data.getPropertyValue("portlet");
        // The presence of a binding marks a producer, else a portlet property marks a portlet
        // instance. Anything else is treated as a portlet.
        String objectClass          = (bindingXML != null ? "portletProducer" : (portletXML != null ? "portletInstance" : "portlet"));
        handle = lookupHandle(objectClass, handle, bindingXML);
        if (handle == null)
            return null;        

        // For portlet instances the maps come back empty; they are used only by the name and
        // description branches.
        Resources r = resourcesSingleton.getResources(docRoot, objectClass, handle);

        String upgrade_nameXML = null;
        String upgrade_descriptionXML = null;
        String upgrade_serviceDescriptionXML = null;
        String upgrade_handleXML = null;
        String upgrade_bindingXML = null;
        String upgrade_registrationXML = null;
        String upgrade_portletInstanceXML = null;
        boolean skipImportingObjectDuringDeployment = false;
        
        try {    
            // Delete handles skip every other property branch.
            if (isUpgradeProperty(handle, "delete"))
            {
                if (upgradeFrom != null) {
                    if ("DB".equals(upgradeFrom)) {
                        // Deletes from the content store by the object's search path. A failed
                        // delete throws, and the catch below turns it into an error result.
                        delete(searchPath);
                        return null;
                    }
                    if ("DEPLOYMENT".equals(upgradeFrom)) {
                        // Any other upgradeFrom value leaves all outputs null, so the status
                        // becomes not required.
                        skipImportingObjectDuringDeployment = true;
                    }
                }
            }
            else
            {
                // handle equals "portletInstance" only when the object class was portletInstance,
                // because of lookupHandle.
                if ("portletInstance".equals(handle) && isUpgradeProperty(handle, "searchPath"))
                {
                    // For portlet instances only the search path is upgraded, not the name and description.
                    upgrade_portletInstanceXML = updatePortletInstanceXMLproperty(null, null, portletXML);
                }
                else
                {
                    // The old upgrade data XML looks like:
                    //   <cm:BundleTextString>Portlets Utility</cm:BundleTextString>
                    //
                    // The new upgrade Data XML looks like:
                    //   <name xsi:type=\"cm:xmlEncodedXMLProp\" ><value xsi:type=\"cm:xmlEncodedXML\" ><item><locale>en</locale><value>Portlets Utility</value></item><item><locale>fr</locale><value>Portlets Utility</value></item></value></name>
                    if (isUpgradeProperty(handle, "name")) {
                        // The stored name is the full property XML, not just its text, so
                        // updateName can rewrite each locale in place.
                        upgrade_nameXML = (String)data.getPropertyValue("name");
                        if (upgrade_nameXML != null)
                            upgrade_nameXML = updateName(r, upgrade_nameXML);
                    }
        
                    if (isUpgradeProperty(handle, "description")) {
                        upgrade_descriptionXML = (String)data.getPropertyValue("description");
                        if (upgrade_descriptionXML != null)
                            upgrade_descriptionXML = updateDescription(r, upgrade_descriptionXML); 
                        else if (r.newDescriptions.size() > 0) {
                        }
                    }
        
                    // Only the "booklet" key lists handle. The stored handle value is replaced by
                    // that key, so "booklet#2" is written back as "booklet".
                    if (isUpgradeProperty(handle, "handle")) {
                       upgrade_handleXML = (String)data.getPropertyValue("handle");
                       if (upgrade_handleXML != null) 
                           upgrade_handleXML = updateHandle(upgrade_handleXML, handle);
                    }
        
                    if (isUpgradeProperty(handle, "serviceDescription")) {
                       upgrade_serviceDescriptionXML = (String)data.getPropertyValue("serviceDescription");
                       // The new value comes from the resource's "new" list for this producer.
                       // When the resource has none, the helper returns null and nothing is
                       // written.
                       String newServiceDescription = resourcesSingleton.getProperty(handle,objectClass,"new","serviceDescription");
                       upgrade_serviceDescriptionXML = updateServiceDescription(handle, newServiceDescription, upgrade_serviceDescriptionXML);
                    }
        
                    if (isUpgradeProperty(handle, "binding")) {
                       upgrade_bindingXML = (String)data.getPropertyValue("binding");
                       String newBinding = resourcesSingleton.getProperty(handle,objectClass,"new","binding");
                       upgrade_bindingXML = updateBinding(handle, newBinding, upgrade_bindingXML); 
                    }
        
                    if (isUpgradeProperty(handle, "registration")) {
                       upgrade_registrationXML = (String)data.getPropertyValue("registration");
                       String newRegistration = resourcesSingleton.getProperty(handle,objectClass,"new","registration");
                       upgrade_registrationXML = updateRegistration(handle, newRegistration, upgrade_registrationXML); 
                    }
                }
            }
        }
        catch (Throwable t) {
            t.printStackTrace();
            errorMessage = t.getMessage() != null ? t.getMessage() : t.toString(); //save error message
        }
        
        CMUpgradeResult result = new CMUpgradeResult();
        // Error takes precedence, so any partial outputs computed before the failure are
        // discarded.
        if (errorMessage != null) // upgrade exception encountered!
        {
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
            ArrayList messages = new ArrayList();
            messages.add(new CMUpgradeMessage(errorMessage, CMUpgradeConstants.SEVERITY_ERROR));
            result.setMessages(messages);
        }
        else if (skipImportingObjectDuringDeployment)
        {
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_SKIP_IMPORT);
        }
        else if (upgrade_nameXML == null && 
                 upgrade_descriptionXML == null && 
                 upgrade_handleXML == null && 
                 upgrade_serviceDescriptionXML == null && 
                 upgrade_bindingXML == null && 
                 upgrade_registrationXML == null &&
                 upgrade_portletInstanceXML == null
                )
        {
            // Reached when no branch produced output, for example when every locale already held
            // the new text or the service description was unchanged.
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_REQUIRED);
        }
        else
        {
            // Only properties that produced output go into the map, under the same names they were
            // read from.
            HashMap upgradedData = new HashMap();
            if (upgrade_nameXML != null) 
                upgradedData.put("name", upgrade_nameXML);
            if (upgrade_descriptionXML != null) 
                upgradedData.put("description", upgrade_descriptionXML);
            if (upgrade_serviceDescriptionXML != null) 
                upgradedData.put("serviceDescription", upgrade_serviceDescriptionXML);
            if (upgrade_handleXML != null) 
                upgradedData.put("handle", upgrade_handleXML);
            if (upgrade_bindingXML != null) 
                upgradedData.put("binding", upgrade_bindingXML);
            if (upgrade_registrationXML != null) 
                upgradedData.put("registration", upgrade_registrationXML);
            if (upgrade_portletInstanceXML != null) 
                upgradedData.put("portlet", upgrade_portletInstanceXML);
            result.setData(upgradedData);
            result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
        }
        
        // Continue is set for every status, including errors.
        result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);        
        return result;
    }
    
    private String updateName(Resources r, String nameXML) throws Exception {
        // Always returns the re-serialized property when it parses, even if no locale changed. A
        // present name therefore marks the object upgraded.
        return updateXMLproperty(r.oldNames, r.newNames, nameXML); 
    }
    
    protected String updateDescription(Resources r, String descriptionXML) throws Exception {
        return updateXMLproperty(r.oldDescriptions, r.newDescriptions, descriptionXML); 
    }

    /**
     * Wraps raw XML text as a property element with xsi:type cm:xmlEncodedXMLProp whose value
     * child holds the text. asXML escapes that text on output. A null value passes through as
     * null.
     */
    private String wrapXMLPropertyForUpdate(String name, String xmlValue) {
        if (xmlValue != null) {
            Element wrap = DocumentHelper.createElement(name);
            wrap.addAttribute(new QName("type",XSI_NAMESPACE),"cm:xmlEncodedXMLProp");
            Element updateValue = wrap.addElement("value");
            updateValue.addAttribute(new QName("type",XSI_NAMESPACE),"cm:xmlEncodedXML");
            updateValue.addText(xmlValue);
            xmlValue = wrap.asXML();
        }
        return xmlValue;
    }

    /**
     * Returns the wrapped new description, or null when there is no new value or it equals the old
     * one. For the utility producer, the htmlsource offer is first removed from the new
     * description when no such portlet exists in the store.
     */
    protected String updateServiceDescription(String producerHandle, String newServiceDescription, String oldServiceDescription) throws Exception
    {	
    	if("/wsrp/cps4/portlets/utility".equals(producerHandle))
    	{
    		//check if Html_Source portlet exists
    		String portletHandle = "htmlsource";
    		// Costs a content-store query, which runs only for the utility producer.
    		boolean portletExists = checkIfPortletExists(portletHandle);
    		if(!portletExists)
    		{
    			//remove htmlsource portlet from the service description 
    			Document doc = DocumentHelper.parseText(newServiceDescription);
                Element sd = doc.getRootElement();
            	StringBuffer xpath = new StringBuffer();
                xpath.append("./*[local-name()='offeredPortlets'][./*[local-name()='portletHandle' and .='")
                	.append(portletHandle).append("']]");
                // Matches the offeredPortlets child whose portletHandle text equals the handle,
                // regardless of namespace prefix.
                Element offeredPortlet = (Element)sd.selectSingleNode(xpath.toString());
                if(offeredPortlet != null)
                {
                	// Removes only the first match. The description is re-serialized from the
                	// changed tree, so its text can differ from the resource's.
                	offeredPortlet.detach();
                	newServiceDescription = sd.asXML();
                }
    		}
    	
    	}
    	// Compares raw strings, so any textual difference triggers the update.
    	if((newServiceDescription != null) && !newServiceDescription.equals(oldServiceDescription)) {
           return wrapXMLPropertyForUpdate("serviceDescription", newServiceDescription);
        }
        return null;
    }

    /**
     * Same rule as the service description: replace only with a non-null value that differs from
     * the stored one.
     */
    private String updateBinding(String handle, String newBinding, String oldBinding) {
        if ((newBinding != null) && !newBinding.equals(oldBinding)) {
            return wrapXMLPropertyForUpdate("binding", newBinding);
        }
        return null;
    }

    /**
     * Same pattern as updateBinding, applied to the registration property.
     */
    private String updateRegistration(String handle, String newRegistration, String oldRegistration) {
        if ((newRegistration != null) && !newRegistration.equals(oldRegistration)) {
            return wrapXMLPropertyForUpdate("registration", newRegistration);
        }
        return null;
    }

    /**
     * Expects root, then property element, then value element, each as a first child. Replaces the
     * value text and returns the property element's XML. Returns null if any level is absent.
     */
    private String updateHandle(String handleXML, String newHandle) throws CMException {
        XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(handleXML);
        if (rootEl != null) {
            XMLElement propEl = rootEl.getChild(0);
            if (propEl != null) {
                XMLElement valueEl = propEl.getChild(0);
                if (valueEl != null) {
                    valueEl.value_ = newHandle;
                    return propEl.makeXML("", true, false, false);
                }
            }
        }
        return null;
    }
    
    /**
     * Queries the store for the handle of every portlet under the portal package and scans the
     * response. Returns true on the first item whose handle value equals the given handle.
     */
    private boolean checkIfPortletExists(String portletHandle) throws Exception
    {
    	// Query the content store for the handles of all portlets and look for the given handle
        StringBuffer query = new StringBuffer();
        String searchpath = "/portal/portalPackage//portlet";
        query.append("<cm:query xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">\n")
        .append("   <search xsi:type=\"xsd:string\">").append(searchpath).append("</search>\n")
        .append("   <properties xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:propEnum[").append("1").append("]\">\n")
        .append("       <item xsi:type=\"cm:propEnum\">handle</item>\n")
        .append("   </properties>\n")
        .append("</cm:query>");
        
        // The raw response is parsed directly, so a failed request surfaces as a parse or query
        // exception in the caller.
        String response = ContentManager.getInstance().ExecuteStaticRequest(query.toString(),false,true);

        SAXReader reader = new SAXReader();
        Document document = reader.read(new StringReader(response));
        Element root = document.getRootElement();
        StringBuffer xpath = new StringBuffer();
        // Uses local-name tests so the match works whatever prefixes the response declares.
        xpath.append(".//*[local-name()='queryResponse']/*[local-name()='queryResult']/*[local-name()='item']")
            .append("/*[local-name()='handle'][./*[local-name()='value' and .='").append(portletHandle).append("']]");
        Node portlet = root.selectSingleNode(xpath.toString());

        if(portlet == null)
        {
        	return false;
        }
        return true;
    }
    
    /**
     * For each locale item, the text is replaced with the new text only when a new value exists
     * and the current text is missing, the old value is unknown, or both match after trimming. For
     * example, en "Portlets Utility" with old "Portlets Utility" and new "Utility" becomes
     * "Utility", while a user-edited "My Tools" stays.
     */
    private String updateXMLproperty(Map oldProps, Map newProps, String propXML) throws CMException {
        String updatedPropXML = null;
        XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(propXML);
        if (rootEl != null) {
            XMLElement propEl = rootEl.getChild(0);
            if (propEl != null) {
                XMLElement propValueEl = propEl.getOptionalChildWithName("value");
                if (propValueEl != null && propValueEl.children_ != null) {
                    Iterator i = propValueEl.children_.iterator();
                    while (i.hasNext()){
                        XMLElement nameEl = (XMLElement)i.next();
                        XMLElement nameValueEl = nameEl.getOptionalChildWithName("value");
                        XMLElement localeEl = nameEl.getOptionalChildWithName("locale");
                        String lang = localeEl.value_;
                        // Items with an empty locale are left untouched.
                        if (nameValueEl != null && !"".equals(lang)) {
                            String oldName = (String)oldProps.get(lang);
                            String newName = (String)newProps.get(lang);
                            if (newName != null && 
                                (nameValueEl.value_ == null || oldName == null || nameValueEl.value_.trim().equals(oldName.trim()))
                               ) {
                                nameValueEl.value_ = newName;
                            }
                        }
                    }
                }
                // Serialized even when nothing changed. Returns null only when the XML has no root
                // or property element.
                updatedPropXML = propEl.makeXML("", true, false, false);
            }
        }
        return updatedPropXML;
    }

    /**
     * Rewrites only the value under searchPath in the first item of the portlet property; the two
     * map arguments are not read.
     */
    private String updatePortletInstanceXMLproperty(Map oldProps, Map newProps, String propXML) throws CMException {
        String updatedPropXML = null;
        XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(propXML);
        if (rootEl != null) {
            XMLElement portletEl = rootEl.getChild(0);
            if (portletEl != null) {
                XMLElement valueEl = portletEl.getOptionalChildWithName("value");
                if (valueEl != null) {
                    XMLElement itemEl = valueEl.getOptionalChildWithName("item");
                    if (itemEl != null) {
                        XMLElement searchPathEl = itemEl.getOptionalChildWithName("searchPath");
                        if (searchPathEl != null) {
                            XMLElement searchPathValueEl = searchPathEl.getOptionalChildWithName("value");
                            if (searchPathValueEl != null) {
                                if (searchPathValueEl.value_ != null) {
                                    // A search path with no mapping means the whole portlet
                                    // property is left out of the upgrade.
                                    String upgradedSearchPath = upgradePortletInstanceSearchPath(searchPathValueEl.value_);
                                    // No mapping for this search path, so nothing to upgrade.
                                    if (upgradedSearchPath == null)
                                        return null;
                                    // Upgrade search path attribute on Portlet Instance object.
                                    searchPathValueEl.value_ = upgradedSearchPath;
                                }
                            }
                        }
                    }
                }
                // When any intermediate element is absent, the portlet XML is returned unchanged,
                // which still counts as an upgrade.
                updatedPropXML = portletEl.makeXML("", true, false, false);
            }
        }
        return updatedPropXML;
    }
        
    /**
     * Any fault, or a null response, becomes an exception carrying the response text.
     */
    private void delete(String searchPath) throws Exception {

        String deleteRequest = CMDataUpgradeUtils.buildDelete(searchPath, false);
        String response = ContentManager.getInstance().ExecuteStaticRequest(deleteRequest, false, true);
        if (response == null || response.indexOf("<SOAP-ENV:Fault") != -1)
        {
            throw new Exception("Delete failed:\n"+(response != null ? response : ""));
        }
    }

    /**
     * Returns the text of the property's value child, or null when the property is missing, empty
     * or has no value child.
     */
    private String getPropertyValue(CMUpgradeData upgradeData, String propName) throws Exception {
        String propValue = null;
        String propXML = (String)upgradeData.getPropertyValue(propName);
        if (propXML != null && propXML.length() > 0) {
            XMLDocParser parser = new XMLDocParser();
            // Looks for a child named after the property under the fragment's root.
            XMLElement propEl = parser.readXMLFragment(propXML).getRootXMLElement().getChildWithName(propName);
            XMLElement propValueEl = propEl.getOptionalChildWithName("value");
            if (propValueEl != null)
                propValue = propValueEl.value_;
        }
        return propValue;
    }
}
