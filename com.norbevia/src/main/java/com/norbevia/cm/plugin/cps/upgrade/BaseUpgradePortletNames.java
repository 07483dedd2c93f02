/*
 * Upgrades portal objects (portlets, portlet producers, portlet instances and pagelets) by
 * rewriting their names, descriptions, handles, producer bindings, registrations, service
 * descriptions and portlet instance search paths, following an XML upgrade spec loaded from the
 * classpath. A subclass supplies the spec path and a table from handle to the properties to
 * upgrade. initialize must run before upgrade: it loads the spec into an UpgradeDocument and
 * prebuilds the English search path mappings. Each upgrade call parses the object's properties and
 * normalizes its handle. For each listed property it compares the current value with the spec's
 * old default and builds replacement XML, then reports the outcome as a CMUpgradeResult. The
 * instance keeps the parsed spec and two lazily filled mapping caches, and all instances share one
 * static PortalMessages that resolves resource ids.
 */
package com.norbevia.cm.plugin.cps.upgrade;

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
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.SAXReader;

/**
 * Everything here is driven by the subclass's spec path, its handle-to-property table and the
 * overridable hooks getObjectClass, pruned and lookupHandle.
 */
public abstract class BaseUpgradePortletNames
  implements CMUpgradePlugin
{
  /**
   * Bundles one spec object's old and new localized names and descriptions, plus the resource ids
   * of its new name and description. Each map is keyed by locale in document order and is empty,
   * not null, when the spec lists nothing.
   */
  private class ObjectResources
  {
    public Map<String, String> oldNames = null;
    public Map<String, String> newNames = null;
    public Map<String, String> oldDescriptions = null;
    public Map<String, String> newDescriptions = null;
    public String nameResourceId = null;
    public String descriptionResourceId = null;

    /**
     * Runs six XPath lookups at construction, so the object reflects the spec for this objectClass
     * and handle as it stands at that moment.
     */
    public ObjectResources(BaseUpgradePortletNames.UpgradeDocument resources, String objectClass, String handle)
    {
      this.oldNames = resources.getMultilingualStrings("old", "name", objectClass, handle);
      this.oldDescriptions = resources.getMultilingualStrings("old", "description", objectClass, handle);
      this.newNames = resources.getMultilingualStrings("new", "name", objectClass, handle);
      this.newDescriptions = resources.getMultilingualStrings("new", "description", objectClass, handle);
      this.nameResourceId = resources.getResourceId("name", objectClass, handle);
      this.descriptionResourceId = resources.getResourceId("description", objectClass, handle);
    }
  }

  /**
   * Read-only XPath view over the parsed spec. Items sit under /root/cm-resourceList/old and /new
   * and are told apart by xsi:type. A portlet's handle is in a nested value element, while a
   * producer's or pagelet's handle is the text of its handle element.
   */
  private class UpgradeDocument
  {
    private final Element docRoot;

    public UpgradeDocument(Element docRoot)
    {
      this.docRoot = docRoot;
    }

    /**
     * Searches only the new section and only for portlet and portletProducer. For any other class,
     * such as pagelet, or for a null handle, the buffer stays empty and null is returned, so
     * callers fall back to the spec's literal strings instead of PortalMessages.
     */
    public String getResourceId(String resourcePropertyName, String objectClass, String handle)
    {
      if (handle != null) {
        StringBuffer xpath = new StringBuffer();
        if ("portlet".equals(objectClass)) {
          xpath.append("/root/cm-resourceList/new").append("/*[local-name()='item'][@xsi:type='cm:portlet'][./*[local-name()='handle']").append("[./*[local-name()='value' and .='").append(handle).append("']]]").append("/*[local-name()='").append(resourcePropertyName).append("']/@resourceId");
        } else if ("portletProducer".equals(objectClass)) {
          xpath.append("/root/cm-resourceList/new").append("/*[local-name()='item'][@xsi:type='cm:portletProducer']").append("[./handle='").append(handle).append("']")
            .append("/*[local-name()='").append(resourcePropertyName).append("']/@resourceId");
        }
        if (xpath.length() > 0) {
          Node node = this.docRoot.selectSingleNode(xpath.toString());
          if (node != null) {
            return node.getStringValue();
          }
        }
      }
      return null;
    }

    public Map<String, String> getMultilingualStrings(String version, String resourcePropertyName, String objectClass, String handle)
    {
      // Keeps the spec's locale order, which decides which locale wins in addSearchPathMappings
      // when two locales share an old name. A repeated locale keeps the last value seen.
      Map<String, String> map = new LinkedHashMap();

      List<Element> resourceItems = getMultilingualStringsElements(version, resourcePropertyName, objectClass, handle);
      // A null list means the object class was not recognized or the handle was null, and the map
      // is then returned empty.
      if (resourceItems != null) {
        for (int i = 0; i < resourceItems.size(); i++) {
          Element item = resourceItems.get(i);
          // Each item must carry both a locale child and a value child.
          Element locale = (Element)item.selectSingleNode("locale");
          Element name = (Element)item.selectSingleNode("value");

          String localeStr = locale.getText();
          String nameStr = name.getText();
          map.put(localeStr, nameStr);
        }
      }

      return map;
    }

    public BaseUpgradePortletNames.ObjectResources getObjectResources(String objectClass, String handle)
    {
      return new BaseUpgradePortletNames.ObjectResources(this, objectClass, handle);
    }

    /**
     * Returns the text of the named property's value child for the producer with this handle, e.g.
     * version "new" with propertyName "binding" yields the new binding text that upgrade compares
     * with the stored one.
     */
    public String getProducerProperty(String version, String propertyName, String handle)
    {
      if (handle != null) {
        StringBuffer xpath = new StringBuffer();
        xpath.append("/root/cm-resourceList/").append(version).append("/*[local-name()='item'][@xsi:type='cm:portletProducer']").append("[./handle='").append(handle).append("']")
          .append("/*[local-name()='").append(propertyName).append("']").append("/*[local-name()='value']");
        Element propertyEle = (Element)this.docRoot.selectSingleNode(xpath.toString());
        if (propertyEle != null) {
          return propertyEle.getText();
        }
      }
      return null;
    }

    /**
     * Only portlets in the old section are collected, because these handles drive the search path
     * mappings; a portlet present only in new gets no mapping.
     */
    public List<String> getPortletHandles()
    {
      List<String> list = new ArrayList();
      List portlets = this.docRoot.selectNodes("/root/cm-resourceList/old/*[local-name()='item'][@xsi:type='cm:portlet']");
      for (int i = 0; i < portlets.size(); i++) {
        Element portlet = (Element)portlets.get(i);
        String handle = portlet.valueOf("./handle/value");
        if (handle != null) {
          list.add(handle);
        }
      }
      return list;
    }

    /**
     * Producers are taken from the old section for the same reason, and their handle is the handle
     * element's own text.
     */
    public List<String> getProducerHandles()
    {
      List<String> list = new ArrayList();
      List portlets = this.docRoot.selectNodes("/root/cm-resourceList/old/*[local-name()='item'][@xsi:type='cm:portletProducer']");
      for (int i = 0; i < portlets.size(); i++) {
        Element portlet = (Element)portlets.get(i);
        String handle = portlet.valueOf("./handle");
        if (handle != null) {
          list.add(handle);
        }
      }
      return list;
    }

    /**
     * Builds the path to the item elements of the property's value list, one per locale. Pagelet
     * is recognized here, unlike in getResourceId.
     */
    private List<Element> getMultilingualStringsElements(String version, String resourcePropertyName, String objectClass, String handle) {
      if (handle != null) {
        StringBuffer xpath = new StringBuffer();
        if ("portlet".equals(objectClass)) {
          xpath.append("/root/cm-resourceList/").append(version).append("/*[local-name()='item'][@xsi:type='cm:portlet'][./*[local-name()='handle']").append("[./*[local-name()='value' and .='").append(handle).append("']]]").append("/*[local-name()='").append(resourcePropertyName)
            .append("']").append("/*[local-name()='value']/*[local-name()='item']");
        } else if ("portletProducer".equals(objectClass)) {
          xpath.append("/root/cm-resourceList/").append(version).append("/*[local-name()='item'][@xsi:type='cm:portletProducer']").append("[./handle='").append(handle).append("']")
            .append("/*[local-name()='").append(resourcePropertyName).append("']").append("/*[local-name()='value']/*[local-name()='item']");
        } else if ("pagelet".equals(objectClass)) {
          xpath.append("/root/cm-resourceList/").append(version).append("/*[local-name()='item'][@xsi:type='cm:pagelet']").append("[./handle='").append(handle).append("']")
            .append("/*[local-name()='").append(resourcePropertyName).append("']").append("/*[local-name()='value']/*[local-name()='item']");
        }

        if (xpath.length() > 0)
        {
          return XMLUtils.selectNodes(this.docRoot, xpath.toString());
        }
      }
      return null;
    }

    /**
     * These portal package names restrict which packages have portlet instance search paths
     * rewritten; an empty set lets every package through.
     */
    public Set<String> getPortalPackageNames()
    {
      Set<String> set = new HashSet();
      List portalPacakgeNames = XMLUtils.selectNodes(this.docRoot, "/root/portalPackage/name/value/item/value");
      for (int i = 0; i < portalPacakgeNames.size(); i++) {
        Element nameValue = (Element)portalPacakgeNames.get(i);
        set.add(nameValue.getText());
      }
      return set;
    }
  }

  /**
   * Qualifies the xsi:type attributes written by wrapXMLPropertyForUpdate.
   */
  private static final Namespace XSI_NAMESPACE;

  /**
   * Static, so a replacement set through setPortalMessages affects every instance.
   */
  private static PortalMessages MESSAGES;

  /**
   * Maps a handle to its property list; its keys also decide which handles lookupHandle accepts.
   */
  protected Map<String, String> upgradeHandles;

  /**
   * Set once by initialize and read by every lookup in upgrade, so upgrade depends on initialize
   * having run.
   */
  private UpgradeDocument resourcesSingleton = null;

  private final Map<String, String> portletNamesMapping = new LinkedHashMap();
  private final Map<String, String> producerNamesMapping = new LinkedHashMap();
  /**
   * Guards the one-time load of all locales, so a path that is still unmapped afterwards does not
   * trigger another scan of the spec.
   */
  private boolean isNewPortletSearchPathLoaded = false;
  private boolean isNewProducerSearchPathLoaded = false;

  private Set<String> upgradePortalPackageNames;

  public static void setPortalMessages(PortalMessages messages)
  {
    MESSAGES = messages;
  }

  /**
   * Order matters: the handle table and the document must be in place before the mapping builders
   * query the document.
   */
  public void initialize(CMPluginDescriptor descriptor, ICCLConfiguration configuration) throws Exception
  {
    this.upgradeHandles = getUpgradeSpec();

    this.resourcesSingleton = getUpgradeResources();
    this.upgradePortalPackageNames = this.resourcesSingleton.getPortalPackageNames();

    // English mappings are loaded eagerly; other locales are loaded on first miss
    addPortletSearchPathMappings("en");
    addProducerSearchPathMappings("en");
  }

  public void terminate() throws Exception {}

  /**
   * Ignores objectClass and searchPath. A binding property marks a producer, a portlet property
   * marks a portlet instance, and anything else is treated as a portlet. Subclasses can override
   * this to use the passed class.
   */
  protected String getObjectClass(String objectClass, String searchPath, String bindingXML, String portletXML) {
    return bindingXML != null ? "portletProducer" : portletXML != null ? "portletInstance" : "portlet";
  }

  /**
   * Hook for subclasses; returning true makes upgrade return null for that search path before any
   * other work is done.
   */
  protected boolean pruned(String searchPath) {
    return false;
  }

  /**
   * Returns null when data is null, the path is pruned, the handle is not in the spec, or a
   * database object is deleted. Otherwise the result's status is NOT_UPGRADED on error,
   * SKIP_IMPORT for a deleted object during deployment, NOT_REQUIRED when nothing changed, or
   * UPGRADED with the changed XML keyed by property name.
   */
  @Override
  public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
  {
    if (data == null) {
      return null;
    }
    String errorMessage = null;
    String upgradeFrom = (String)data.getPropertyValue("UPGRADE_FROM");
    String searchPath = getPropertyValue(data, "searchPath");
    String handle = getPropertyValue(data, "handle");
    String bindingXML = (String)data.getPropertyValue("binding");
    String portletXML = (String)data.getPropertyValue("portlet");
    // searchPath, handle and objectClass are read as parsed values, while binding and portlet stay
    // raw XML for later comparison and rewriting.
    String objectClass = getObjectClass(getPropertyValue(data, "objectClass"), searchPath, bindingXML, portletXML);

    if (pruned(searchPath)) {
      return null;
    }

    String nameXML = null;
    // Only pagelets pass their name XML on, for an overriding lookupHandle; the base version does
    // not read it.
    if ("pagelet".equals(objectClass)) {
      nameXML = (String)data.getPropertyValue("name");
    }
    // From here on, handle is the normalized spec key, e.g. a portlet handle "abc#2" becomes
    // "abc", and updateHandle writes that same key back.
    handle = lookupHandle(objectClass, handle, bindingXML, nameXML);
    if (handle == null) {
      return null;
    }

    // Fetches the old and new names and descriptions once, for updateName and updateDescription
    // below.
    ObjectResources r = this.resourcesSingleton.getObjectResources(objectClass, handle);

    String upgrade_nameXML = null;
    String upgrade_descriptionXML = null;
    String upgrade_serviceDescriptionXML = null;
    String upgrade_handleXML = null;
    String upgrade_bindingXML = null;
    String upgrade_registrationXML = null;
    String upgrade_portletInstanceXML = null;
    boolean skipImportingObjectDuringDeployment = false;
    // Any throwable in these steps, including a failed delete, becomes an error message instead of
    // propagating.
    try
    {
      // A spec entry that contains "|delete" switches from rewriting properties to removing or
      // skipping the object.
      if (!isUpgradeProperty(handle, "delete")) {
        // All portlet instances share the spec key "portletInstance", and only the search path
        // inside their portlet property is rewritten.
        if (("portletInstance".equals(handle)) && (isUpgradeProperty(handle, "searchPath"))) {
          upgrade_portletInstanceXML = updatePortletInstanceXMLproperty(portletXML);
        }
        else
        {
          // Each property is touched only if it is listed for this handle. The helpers return null
          // when nothing changes, which keeps that property out of the result.
          if (isUpgradeProperty(handle, "name")) {
            upgrade_nameXML = (String)data.getPropertyValue("name");
            if (upgrade_nameXML != null) {
              upgrade_nameXML = updateName(r, upgrade_nameXML);
            }
          }
          if (isUpgradeProperty(handle, "description")) {
            upgrade_descriptionXML = (String)data.getPropertyValue("description");
            if (upgrade_descriptionXML != null) {
              upgrade_descriptionXML = updateDescription(r, upgrade_descriptionXML);
            } else if (r.newDescriptions.size() > 0)
            {
              upgrade_descriptionXML = null;
            }
          }

          if (isUpgradeProperty(handle, "handle")) {
            upgrade_handleXML = (String)data.getPropertyValue("handle");
            if (upgrade_handleXML != null) {
              // The stored handle value is replaced by the normalized spec key.
              upgrade_handleXML = updateHandle(upgrade_handleXML, handle);
            }
          }
          // Producer properties are taken from the spec's new section and written only when they
          // differ as strings from the stored XML; a missing stored value counts as different.
          if (isUpgradeProperty(handle, "serviceDescription")) {
            upgrade_serviceDescriptionXML = (String)data.getPropertyValue("serviceDescription");
            String newServiceDescription = this.resourcesSingleton.getProducerProperty("new", "serviceDescription", handle);
            upgrade_serviceDescriptionXML = updateServiceDescription(handle, newServiceDescription, upgrade_serviceDescriptionXML);
          }

          if (isUpgradeProperty(handle, "binding")) {
            upgrade_bindingXML = (String)data.getPropertyValue("binding");
            String newBinding = this.resourcesSingleton.getProducerProperty("new", "binding", handle);
            upgrade_bindingXML = updateBinding(newBinding, upgrade_bindingXML);
          }
          if (isUpgradeProperty(handle, "registration")) {
            upgrade_registrationXML = (String)data.getPropertyValue("registration");
            String newRegistration = this.resourcesSingleton.getProducerProperty("new", "registration", handle);
            upgrade_registrationXML = updateRegistration(newRegistration, upgrade_registrationXML);
          }
        }
      } else if (upgradeFrom != null)
      {
        // When upgrading from the database, a deleted object is removed at once and no result is
        // returned; during deployment it is instead flagged so that its import is skipped.
        if ("DB".equals(upgradeFrom)) {
          delete(searchPath);
          return null;
        }
        if ("DEPLOYMENT".equals(upgradeFrom)) {
          skipImportingObjectDuringDeployment = true;
        }
      }
    } catch (Throwable t) {
      t.printStackTrace();
      // Falls back to the throwable's toString when it carries no message.
      errorMessage = t.getMessage() != null ? t.getMessage() : t.toString();
    }

    CMUpgradeResult result = new CMUpgradeResult();
    if (errorMessage != null) {
      result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
      List<CMUpgradeMessage> messages = new ArrayList();
      messages.add(new CMUpgradeMessage(errorMessage, CMUpgradeConstants.SEVERITY_ERROR));
      result.setMessages(messages);
    } else if (skipImportingObjectDuringDeployment) {
      result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_SKIP_IMPORT);
    } else if ((upgrade_nameXML == null) &&
      (upgrade_descriptionXML == null) &&
      (upgrade_handleXML == null) &&
      (upgrade_serviceDescriptionXML == null) &&
      (upgrade_bindingXML == null) &&
      (upgrade_registrationXML == null) &&
      (upgrade_portletInstanceXML == null)) {
      result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_REQUIRED);
    } else {
      // Only properties that produced new XML are returned, under the names they were read from; a
      // rewritten portlet instance goes under "portlet".
      Map<String, String> upgradedData = new HashMap();
      if (upgrade_nameXML != null) {
        upgradedData.put("name", upgrade_nameXML);
      }
      if (upgrade_descriptionXML != null) {
        upgradedData.put("description", upgrade_descriptionXML);
      }
      if (upgrade_serviceDescriptionXML != null) {
        upgradedData.put("serviceDescription", upgrade_serviceDescriptionXML);
      }

      if (upgrade_handleXML != null) {
        upgradedData.put("handle", upgrade_handleXML);
      }
      if (upgrade_bindingXML != null) {
        upgradedData.put("binding", upgrade_bindingXML);
      }
      if (upgrade_registrationXML != null) {
        upgradedData.put("registration", upgrade_registrationXML);
      }
      if (upgrade_portletInstanceXML != null) {
        upgradedData.put("portlet", upgrade_portletInstanceXML);
      }
      result.setData(upgradedData);
      result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
    }

    // Every result built here sets the next action to continue.
    result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
    return result;
  }

  protected abstract String getUpgradeSpecPath();

  protected abstract Map<String, String> getUpgradeSpec();

  /**
   * Resolves the spec through the class loader of the runtime class, so a subclass finds a
   * resource packaged alongside it.
   */
  protected UpgradeDocument getUpgradeResources() throws DocumentException
  {
    InputStream is = getClass().getClassLoader().getResourceAsStream(getUpgradeSpecPath());
    SAXReader reader = new SAXReader();
    Document document = reader.read(is);
    return new UpgradeDocument(document.getRootElement());
  }

  // The upgrade spec maps a handle to a "|"-separated list of property names to upgrade
  private boolean isUpgradeProperty(String handle, String propName)
  {
    String v = this.upgradeHandles.get(handle);
    // For a spec value "|name|description", asking for "description" finds "|description" and
    // returns true; a handle that is absent from the table yields false.
    return v != null ? v.indexOf("|" + propName) != -1 : false;
  }

  /**
   * Turns the incoming handle into a spec key and returns it only if the upgrade table contains
   * that key; otherwise it returns null, so upgrade skips the object.
   */
  protected String lookupHandle(String objectClass, String handle, String bindingXML, String nameXML) throws CMException
  {
    if ((objectClass == null) || ("".equals(objectClass))) {
      return null;
    }
    String fixedHandle = handle;
    if ("portlet".equals(objectClass)) {
      if (fixedHandle != null) {
        // Drops the text from "#" onwards, so "abc#2" and "abc" share one spec entry.
        int idx = fixedHandle.indexOf("#");
        if (idx != -1) {
          fixedHandle = fixedHandle.substring(0, idx);
        }
      }
    } else if ("portletProducer".equals(objectClass)) {
      // Matches producers by the first known endpoint path found in the binding XML, checked in
      // this order; if none matches, the original handle is kept.
      if (bindingXML != null) {
        if (bindingXML.indexOf("/wsrp/cps4/portlets/nav") != -1) {
          fixedHandle = "/wsrp/cps4/portlets/nav";
        } else if (bindingXML.indexOf("/wsrp/cps4/portlets/utility") != -1) {
          fixedHandle = "/wsrp/cps4/portlets/utility";
        } else if (bindingXML.indexOf("/wsrp/cps4/portlets/sdk") != -1) {
          fixedHandle = "/wsrp/cps4/portlets/sdk";
        } else if (bindingXML.indexOf("/wsrp/fragments/markup/handle/dashboardportlets") != -1) {
          fixedHandle = "/wsrp/fragments/markup/handle/dashboardportlets";
        } else if (bindingXML.indexOf("/wsrp/fragments/markup/handle/cmm") != -1) {
          fixedHandle = "/wsrp/fragments/markup/handle/cmm";
        } else if (bindingXML.indexOf("/wsrp/cps4/portlets/cmm") != -1) {
          fixedHandle = "/wsrp/cps4/portlets/cmm";
        }
      }
    }
    else if ("portletInstance".equals(objectClass)) {
      // Every portlet instance maps to the single key "portletInstance".
      fixedHandle = "portletInstance";
    }
    return this.upgradeHandles.containsKey(fixedHandle) ? fixedHandle : null;
  }

  /**
   * Returns the value of the first item whose locale equals the given one exactly, with no
   * language fallback, or null.
   */
  protected String extractName(String propXML, String locale) throws CMException {
    XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(propXML);
    if (rootEl != null) {
      XMLElement propEl = rootEl.getChild(0);
      if (propEl != null) {
        XMLElement propValueEl = propEl.getOptionalChildWithName("value");
        boolean isUpdated = false;
        if ((propValueEl != null) &&
          (propValueEl.children_ != null)) {
          Iterator<XMLElement> i = propValueEl.children_.iterator();
          while (i.hasNext()) {
            XMLElement nameEl = i.next();
            XMLElement nameValueEl = nameEl.getOptionalChildWithName("value");
            XMLElement localeEl = nameEl.getOptionalChildWithName("locale");
            String lang = localeEl.value_;
            if ((nameValueEl != null) && (nameValueEl.value_ != null) &&
              (locale.equals(lang))) {
              return nameValueEl.value_;
            }
          }
        }
      }
    }

    return null;
  }

  private String upgradePortletInstanceSearchPath(String oldSearchPath)
  {
    String newSearchPath = null;
    int idx = oldSearchPath.indexOf("/portletProducer");
    if (idx != -1) {
      String portalPackage = extractPortalPackageName(oldSearchPath);
      if ((this.upgradePortalPackageNames.size() == 0) || (this.upgradePortalPackageNames.contains(portalPackage)))
      {
        String prefix = oldSearchPath.substring(0, idx);
        String searchPath = oldSearchPath.substring(idx);
        String producerSearchPath = extractProducerSearchPath(searchPath);

        if (producerSearchPath != null) {
          String newProducerSearchPath = getNewProducerSearchPath(producerSearchPath);
          if (newProducerSearchPath != null) {
            // The producer segment is a prefix of searchPath here, so its old length marks where
            // the rest of the path begins.
            searchPath = newProducerSearchPath + searchPath.substring(producerSearchPath.length());
            newSearchPath = searchPath;
          }
        }
        String portletSearchPath = extractPortletSearchPath(searchPath);
        if (portletSearchPath != null) {
          String newPortletSearchPath = getNewPortletSearchPath(portletSearchPath);
          if (newPortletSearchPath != null) {
            // Everything from the portlet segment onwards is replaced by the new segment, so any
            // text after that segment is not kept.
            searchPath = searchPath.substring(0, searchPath.indexOf(portletSearchPath)) + newPortletSearchPath;
            newSearchPath = searchPath;
          }
        }
        if (newSearchPath != null) {
          // The part before the producer, including the portal package, is restored unchanged.
          newSearchPath = prefix + newSearchPath;
        }
      }
    }
    return newSearchPath;
  }

  /**
   * Tries the cache first; on the first miss it loads the mappings for every locale once and
   * retries.
   */
  private String getNewPortletSearchPath(String searchPath)
  {
    String newSearchPath = this.portletNamesMapping.get(searchPath);
    if ((newSearchPath == null) && (!this.isNewPortletSearchPathLoaded))
    {
      this.isNewPortletSearchPathLoaded = true;
      addPortletSearchPathMappings(null);
      newSearchPath = this.portletNamesMapping.get(searchPath);
    }
    return newSearchPath;
  }

  private String getNewProducerSearchPath(String searchPath)
  {
    String newSearchPath = this.producerNamesMapping.get(searchPath);
    if ((newSearchPath == null) && (!this.isNewProducerSearchPathLoaded))
    {
      this.isNewProducerSearchPathLoaded = true;
      addProducerSearchPathMappings(null);
      newSearchPath = this.producerNamesMapping.get(searchPath);
    }
    return newSearchPath;
  }

  /**
   * Adds one search path mapping per old-section portlet name; a null locale means every locale.
   */
  private void addPortletSearchPathMappings(String locale)
  {
    List<String> handles = this.resourcesSingleton.getPortletHandles();

    for (String handle : handles) {
      Map<String, String> oldNames = this.resourcesSingleton.getMultilingualStrings("old", "name", "portlet", handle);
      Map<String, String> newNames = this.resourcesSingleton.getMultilingualStrings("new", "name", "portlet", handle);
      String resourceId = this.resourcesSingleton.getResourceId("name", "portlet", handle);
      addSearchPathMappings(oldNames, newNames, resourceId, locale, "/portlet[@name='", "']", this.portletNamesMapping);
    }
  }

  private void addProducerSearchPathMappings(String locale)
  {
    List<String> handles = this.resourcesSingleton.getProducerHandles();

    for (String handle : handles) {
      Map<String, String> oldNames = this.resourcesSingleton.getMultilingualStrings("old", "name", "portletProducer", handle);
      Map<String, String> newNames = this.resourcesSingleton.getMultilingualStrings("new", "name", "portletProducer", handle);
      String resourceId = this.resourcesSingleton.getResourceId("name", "portletProducer", handle);
      addSearchPathMappings(oldNames, newNames, resourceId, locale, "/portletProducer[@name='", "']", this.producerNamesMapping);
    }
  }

  // With a requested locale only that locale's first entry is mapped; with null every locale is mapped
  private void addSearchPathMappings(Map<String, String> oldNames, Map<String, String> newNames, String resourceId, String requestedLocale, String suffix, String prefix, Map<String, String> result)
  {
    // The marker passed as suffix goes before the name and the one passed as prefix after it, e.g.
    // the old name News becomes the key /portlet[@name='News'].
    Set<Map.Entry<String, String>> oldNameEntries = oldNames.entrySet();
    for (Map.Entry<String, String> entry : oldNameEntries) {
      String localeStr = entry.getKey();
      String oldName = entry.getValue();

      if ((requestedLocale == null) || (requestedLocale.equals(localeStr)))
      {
        // The new name comes from PortalMessages when a resource id exists, and otherwise from the
        // new map with language fallback.
        String newName = getLocalizedString(newNames, localeStr, resourceId);
        if ((newName != null) &&
          (!result.containsKey(suffix + oldName + prefix))) {
          result.put(suffix + oldName + prefix, suffix + newName + prefix);
        }

        if (requestedLocale != null)
        {
          return;
        }
      }
    }
  }

  /**
   * A null result means no locale still held its old name.
   */
  private String updateName(ObjectResources r, String nameXML) throws Exception {
    return updateXMLproperty(r.oldNames, r.newNames, r.nameResourceId, nameXML);
  }

  private String updateDescription(ObjectResources r, String descriptionXML) throws Exception
  {
    return updateXMLproperty(r.oldDescriptions, r.newDescriptions, r.descriptionResourceId, descriptionXML);
  }

  /**
   * Produces a name element typed cm:xmlEncodedXMLProp that wraps a value element typed
   * cm:xmlEncodedXML. The new XML is stored as the escaped text of the value element, and null
   * input gives null.
   */
  private String wrapXMLPropertyForUpdate(String name, String xmlValue) {
    String result = null;
    if (xmlValue != null) {
      Element wrap = DocumentHelper.createElement(name);
      wrap.addAttribute(new QName("type", XSI_NAMESPACE), "cm:xmlEncodedXMLProp");
      Element updateValue = wrap.addElement("value");
      updateValue.addAttribute(new QName("type", XSI_NAMESPACE), "cm:xmlEncodedXML");

      updateValue.addText(xmlValue);

      result = wrap.asXML();
    }
    return result;
  }

  /**
   * Returns the wrapped new text when it differs from the old text, and null otherwise; it is
   * protected so that subclasses can change the comparison.
   */
  protected String updateServiceDescription(String producerHandle, String newServiceDescription, String oldServiceDescription) throws Exception
  {
    if ((newServiceDescription != null) && (!newServiceDescription.equals(oldServiceDescription))) {
      return wrapXMLPropertyForUpdate("serviceDescription", newServiceDescription);
    }
    return null;
  }

  private String updateBinding(String newBinding, String oldBinding)
  {
    if ((newBinding != null) && (!newBinding.equals(oldBinding))) {
      return wrapXMLPropertyForUpdate("binding", newBinding);
    }
    return null;
  }

  private String updateRegistration(String newRegistration, String oldRegistration)
  {
    if ((newRegistration != null) && (!newRegistration.equals(oldRegistration))) {
      return wrapXMLPropertyForUpdate("registration", newRegistration);
    }
    return null;
  }

  /**
   * Sets the text of the property's first child to newHandle and serializes the property element;
   * it returns null if the XML lacks either level.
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
   * Returns the property XML only if at least one item changed, and null otherwise. Example: with
   * old "en" text Search and new "en" text Find, an "en-us" item holding "Search " becomes Find
   * through language fallback, while an item holding "My search" is kept.
   */
  private String updateXMLproperty(Map<String, String> oldProps, Map<String, String> newProps, String resourceId, String propXML)
    throws CMException
  {
    String updatedPropXML = null;

    XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(propXML);
    if (rootEl != null) {
      XMLElement propEl = rootEl.getChild(0);
      if (propEl != null) {
        XMLElement propValueEl = propEl.getOptionalChildWithName("value");
        boolean isUpdated = false;
        if ((propValueEl != null) &&
          (propValueEl.children_ != null)) {
          Iterator<XMLElement> i = propValueEl.children_.iterator();
          while (i.hasNext()) {
            XMLElement nameEl = i.next();
            XMLElement nameValueEl = nameEl.getOptionalChildWithName("value");
            XMLElement localeEl = nameEl.getOptionalChildWithName("locale");
            String lang = localeEl.value_;
            // Items with an empty locale are skipped.
            if ((nameValueEl != null) && (nameValueEl.value_ != null) && (!"".equals(lang))) {
              String oldName = getLocalizedString(oldProps, lang);
              if (oldName != null) {
                String newName = getLocalizedString(newProps, lang, resourceId);
                // only replace values that still hold the old default text
                if ((newName != null) &&
                  (nameValueEl.value_.trim().equals(oldName.trim()))) {
                  nameValueEl.value_ = newName;
                  isUpdated = true;
                }
              }
            }
          }
        }
        if (isUpdated) {
          updatedPropXML = propEl.makeXML("", true, false, false);
        }
      }
    }
    return updatedPropXML;
  }

  // Falls back from a locale such as "en-us" to its language part "en"
  private String getLocalizedString(Map<String, String> values, String lang)
  {
    String value = values.get(lang);
    if (value == null) {
      int index = lang.indexOf('-');
      if (index != -1) {
        value = values.get(lang.substring(0, index));
      }
    }
    return value;
  }

  /**
   * A resource id takes priority: the map is then ignored and PortalMessages supplies the text for
   * that locale.
   */
  private String getLocalizedString(Map<String, String> values, String lang, String resourceId)
  {
    String value;
    if (resourceId != null) {
      value = MESSAGES.getValue(resourceId, lang);
    } else {
      value = getLocalizedString(values, lang);
    }
    return value;
  }

  /**
   * Rewrites the search path inside the first item of the portlet property. It returns null when
   * that path cannot be upgraded, so the instance is reported as not requiring an upgrade. If the
   * item or its search path is absent, the property is serialized unchanged.
   */
  private String updatePortletInstanceXMLproperty(String propXML) throws CMException {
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
              if ((searchPathValueEl != null) && (searchPathValueEl.value_ != null)) {
                String upgradedSearchPath = upgradePortletInstanceSearchPath(searchPathValueEl.value_);
                if (upgradedSearchPath == null) {
                  return null;
                }
                searchPathValueEl.value_ = upgradedSearchPath;
              }
            }
          }
        }

        updatedPropXML = portletEl.makeXML("", true, false, false);
      }
    }
    return updatedPropXML;
  }

  private String extractProducerSearchPath(String path) {
    // Returns the whole producer segment, markers included, as used for mapping keys.
    return extractString(path, "/portletProducer[@name='", "']");
  }

  private String extractPortalPackageName(String path) {
    String startMarker = "/portalPackage[@name='";
    String endMarker = "']";
    String value = null;
    int start = path.indexOf(startMarker);
    if (start != -1) {
      String remaining = path.substring(start + startMarker.length());
      int end = remaining.indexOf(endMarker);
      if (end != -1) {
        value = remaining.substring(0, end);
      }
    }
    return value;
  }

  private String extractPortletSearchPath(String path) {
    return extractString(path, "/portlet[@name='", "']");
  }

  // Returns the substring from startMarker through endMarker, both included
  private String extractString(String path, String startMarker, String endMarker)
  {
    String value = null;
    int start = path.indexOf(startMarker);
    if (start != -1) {
      // Searching from the start marker ensures the end marker found is the one that closes this
      // segment, not an earlier one in the path.
      String remaining = path.substring(start);
      int end = remaining.indexOf(endMarker);
      if (end != -1) {
        value = remaining.substring(0, end + endMarker.length());
      }
    }
    return value;
  }

  /**
   * Builds a delete request for the search path and runs it through the content manager. A null
   * reply or one containing a SOAP fault throws, and upgrade turns that into an error result.
   */
  private void delete(String searchPath) throws Exception {
    String deleteRequest = CMDataUpgradeUtils.buildDelete(searchPath, false);
    String response = ContentManager.getInstance().ExecuteStaticRequest(deleteRequest, false, true);
    if ((response == null) || (response.indexOf("<SOAP-ENV:Fault") != -1)) {
      throw new Exception("Delete failed:\n" + (response != null ? response : ""));
    }
  }

  /**
   * Property values arrive as XML fragments. This returns the text of the value child of the
   * element named propName, or null for a missing or empty property or a missing value child.
   */
  private String getPropertyValue(CMUpgradeData upgradeData, String propName)
    throws Exception
  {
    String propXML = (String)upgradeData.getPropertyValue(propName);
    if ((propXML != null) && (propXML.length() > 0)) {
      XMLDocParser parser = new XMLDocParser();
      XMLElement propEl = parser.readXMLFragment(propXML).getRootXMLElement().getChildWithName(propName);
      XMLElement propValueEl = propEl.getOptionalChildWithName("value");
      if (propValueEl != null) {
        return propValueEl.value_;
      }
    }
    return null;
  }

  /**
   * Sets up the xsi namespace and a default PortalMessages before any instance exists;
   * setPortalMessages can replace the latter.
   */
  static
  {
    XSI_NAMESPACE = DocumentHelper.createNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

    MESSAGES = new PortalMessages();
  }
}
