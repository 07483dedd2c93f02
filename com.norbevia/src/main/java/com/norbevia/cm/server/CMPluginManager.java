package com.norbevia.cm.server;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.plugin.Interface.CMPlugin;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.util.CMResourceUtils;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cm.util.DOMUtils;
import com.norbevia.cm.util.DOMWriter;
import com.norbevia.cm.util.resource.CMResourceLoader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CMPluginManager {
	/**
	 * Map of CMPlugin objects, keyed by plugin ID.
	 */
	private Map<String, CMPlugin>	plugins_;

	/**
	 * List of plugin descriptors read in by reading the contents of the "config"
	 * doc. One for each plugin defined in the config file.
	 */
	protected List<CMPluginDescriptor>	pluginDescriptors_;

	/**
	 * Indicates whether one or more plugins were loaded and initialized.
	 */
	private boolean	hasPlugins_;

	private static CMPluginManager	instance_;

	private CMPluginManager() {
		reset();
	}

	/**
	 * Lazy singleton without synchronization; two threads calling this at once could each create
	 * an instance.
	 */
	public static CMPluginManager getInstance() {
		if (instance_ == null) {
			instance_ = new CMPluginManager();
		}
		return instance_;
	}

	protected void reset() {
		plugins_ = null;
		pluginDescriptors_ = null;
		hasPlugins_ = false;
	}

	/**
	 * Initialize the CMPluginManager, which loads the plugins
	 * 
	 * @param icclConfig
	 *				the configuration passed to each plugin
	 */
	public void initialize(ICCLConfiguration icclConfig) throws CMException {
		CMResourceLoader resourceLoader = CMResourceUtils.getResourceLoader();
		initialize(icclConfig, resourceLoader);
	}

	public void initialize(ICCLConfiguration icclConfig, CMResourceLoader resourceLoader) {
		loadConfigFiles(resourceLoader);
		loadPlugins(icclConfig);
	}

	/**
	 * A null listing resets all state; each .xml file is parsed on its own, so one bad file is
	 * audited as a warning and the rest still load.
	 */
	private void loadConfigFiles(CMResourceLoader resourceLoader) {
		String[] configFiles = resourceLoader.listResourceNames("/WEB-INF/cm/plugins/config/");
		if (configFiles == null) {
			reset();
			return;
		}

		for (int i = 0; i < configFiles.length; i++) {
			String desc = configFiles[i];
			if (desc.endsWith(".xml")) {
				// For each config file, load the plugin descriptors
				try {
					String file = "/WEB-INF/cm/plugins/config/" + desc;
					InputStream is = resourceLoader.getResourceInputStream(file);
					loadPluginDescriptors(is, file);
				} catch (Throwable ex) {
					// if we fail to parse a config file we'll put a admin entry in
					// the audlog if possible.
					CMIndications.Audit_Message_FreeFormText("cmErrParsingPluginDesc", new CMException.Parm[] {
					        new CMException.Parm("Message", ex.getMessage()), new CMException.Parm("File", desc)},
					        50000, "StartService", "ContentManagerService", "",
					        "Warning", null);
				}
			}
		}
	}

	/**
	 * Using the plugin descriptors, create and initialize the plugins.
	 * 
	 * @param icclConf
	 *				the configuration passed to each plugin
	 */
	protected void loadPlugins(ICCLConfiguration icclConf) {
		if (pluginDescriptors_ == null) {
			reset();
			return;
		}

		// Walks the list from the end so that removing the descriptor at index i on failure leaves
		// the indices still to visit unchanged; a forward loop would skip the entry after each
		// removal.
		for (int i = pluginDescriptors_.size() - 1; i >= 0; --i) {
			CMPluginDescriptor pluginDesc = pluginDescriptors_.get(i);
			String pluginID = pluginDesc.getPluginID();
			String javaClass = pluginDesc.getJavaClass();
			CMIndications.Audit_Message_FreeFormText("cmLoadingPlugin", new CMException.Parm[] { new CMException.Parm(
			        "Plugin", pluginID) }, 20000, "StartService",
			        "ContentManagerService", "", "Info", null);

			// Attempt to load the class
			Class<?> cls = null;
			try {
				cls = Class.forName(javaClass);
			} catch (ClassNotFoundException ex) {
				// Error loading
				errorLoadingPluginAtIndex(i, javaClass, ex);
				continue;
			}

			// Attempt to load the plugin, only "upgrade" type supported now.
			CMPlugin plugin = null;
			try {
				String pluginType = pluginDesc.getPluginType();
				// Any type other than "Upgrade" (ignoring case) drops the descriptor and logs
				// cmErrUnknownPluginType before the class is instantiated.
				if (!pluginType.equalsIgnoreCase("Upgrade")) {
					// Only upgrade plugins are supported.
					CMException ex = new CMException("cmErrUnknownPluginType", new CMException.Parm("Type", pluginType));
					errorLoadingPluginAtIndex(i, javaClass, ex);
					continue;
				}
				plugin = (CMPlugin) cls.newInstance();
			} catch (IllegalAccessException e) {
				errorLoadingPluginAtIndex(i, javaClass, e);
				continue;
			} catch (InstantiationException e) {
				errorLoadingPluginAtIndex(i, javaClass, e);
				continue;
			} catch (ClassCastException e) {
				errorLoadingPluginAtIndex(i, javaClass, e);
				continue;
			}

			// Finally, attempt to init the plugin
			try {
				plugin.initialize(pluginDesc, icclConf);
			} catch (Throwable ex) {
				// Failed plugins lose their descriptor, so getPluginDescriptors and
				// getOptionalUpgradeClasses only ever see descriptors whose plugin loaded and
				// initialized.
				pluginDescriptors_.remove(i);

				CMException cmEx = new CMException(ex, "cmErrInitPlugin", new CMException.Parm(
				        "Class", javaClass));
				CMIndications.logException(cmEx);

				continue;
			}

			if (plugins_ == null) {
				plugins_ = new HashMap<String, CMPlugin>();
			}

			// A later put with the same pluginID replaces the earlier plugin, and since the loop
			// runs backwards, the descriptor listed first wins.
			plugins_.put(pluginID, plugin);
		}

		// hasPlugins_ becomes true only when at least one plugin initialized, because plugins_ is
		// created lazily on the first successful put.
		if (plugins_ != null) {
			hasPlugins_ = true;
		}
		
	}

	/**
	 * Removes the descriptor at index before logging; callers must pass the current loop index and
	 * then continue, or the next iteration would read a shifted list.
	 */
	private void errorLoadingPluginAtIndex(int index, String javaClass, Exception ex) {
		pluginDescriptors_.remove(index);

		CMException cmEx = null;
		if (ex != null) {
			cmEx = new CMException(ex, "cmErrLoadingPlugin", new CMException.Parm[] { new CMException.Parm("Class",
			        javaClass) });
		} else {
			cmEx = new CMException("cmErrLoadingPlugin", new CMException.Parm("Class",
			        javaClass));
		}
		CMIndications.logException(cmEx);
	}

	/**
	 * Returns an indication if any plugins have been defined.
	 * 
	 * @return true if one or more plugins, else false.
	 */
	public boolean hasPlugins() {
		return hasPlugins_;
	}

	/**
	 * For the provided input stream, validate and load the descriptor
	 * information for the associated plugins.
	 * 
	 * @param descStream
	 *				A stream for reading the plugin descriptors.
	 * @param desc
	 *				Name of the configuration file.
	 */
	protected void loadPluginDescriptors(InputStream descStream, String desc) throws CMException,
	        UnsupportedEncodingException {

		if (descStream == null) {
			// Internal error if we don't expect the resource and it doesn't exist.
			throw new CMException("cmNoConfigFile", new CMException.Parm("File", desc));
		}

		Element rootNode = null;
		try {
			Document descDoc = CMXMLUtils.parse(new InputSource(descStream));
			rootNode = descDoc.getDocumentElement();
		} catch (Exception ex) {
			throw new CMException("cmBadConfigFile", new CMException.Parm("File", desc));
		}

		// getLocalName is used, so the root must be "plugins" regardless of namespace prefix.
		if (!rootNode.getLocalName().equals("plugins")) {
			throw new CMException("cmBadConfigFile", new CMException.Parm("File", desc));
		}

		Iterator<Node> it = DOMUtils.elementIterator(rootNode, "plugin");
		while (it.hasNext()) {
			// this is the plugin element.
			Element pluginEl = (Element) it.next();
			try {
				CMPluginDescriptor pluginDesc = loadDescriptor(pluginEl);

				if (pluginDesc != null) {
					if (pluginDescriptors_ == null) {
						pluginDescriptors_ = new ArrayList<CMPluginDescriptor>();
					}
	
					pluginDescriptors_.add(pluginDesc);
				}
			} catch (IllegalStateException e) {
				// we ignore any plugin failing validation.
				CMIndications.Audit_Message_FreeFormText("cmErrParsingPluginDesc", new CMException.Parm[] {
				        new CMException.Parm("Message", e.getMessage()), new CMException.Parm("File", desc)},
				        50000, "StartService", "ContentManagerService", "",
				        "Warning", null);
			}
		}
	}

	/**
	 * Load the plugin descriptor information.
	 * 
	 * @param pluginEl
	 *				the plugin element.
	 * @return the plugin descriptor
	 * @throws IllegalStateException
	 *				if a mandatory attribute or element is missing
	 * @throws UnsupportedEncodingException
	 *				if parameter content cannot be converted to UTF-8.
	 */
	protected CMPluginDescriptor loadDescriptor(Element pluginEl) throws UnsupportedEncodingException {
		// essential information
		String type = getMandatoryAttribute(pluginEl, "type");
		// Any category value other than "Mandatory" (ignoring case) makes the plugin optional.
		boolean isMandatory = getMandatoryAttribute(
			pluginEl,"category").equalsIgnoreCase("Mandatory");
		String componentID = getMandatoryAttribute(pluginEl, "componentID");
		String name = getMandatoryElementText(pluginEl, "name");
		String version = getMandatoryElementText(pluginEl,"version");
		String javaclass = getMandatoryElementText(pluginEl,"javaclass");
		List<String> searchPaths = getMandatoryList(
			pluginEl,"searchPaths", "searchPath");
		List<String> properties = getMandatoryList(
			pluginEl,"properties", "property");
		List<String> classNames = getMandatoryList(
			pluginEl,"classNamesForDeployment", "className");

		// Optional information
        /**
         * DO NOT translate importAction AttrValue
         */
		boolean isPostImport = false;
		String importAction = pluginEl.getAttribute("importAction");
		// importAction is optional; an absent attribute yields an empty string and leaves
		// isPostImport false.
		if (importAction.length() > 0) {
			isPostImport = importAction.equalsIgnoreCase("PostImport");
		}

		String forDeploymentStr = pluginEl.getAttribute("forDeployment");
		// forDeployment defaults to true; when present only "true" (ignoring case) keeps it true,
		// so "yes" gives false.
		boolean forDeployment = true;
		if (forDeploymentStr.length() > 0) {
			forDeployment = new Boolean(forDeploymentStr).booleanValue();
		}

		boolean searchPathsUseNameIds = false;
		NodeList searchPathsNodes = pluginEl.getElementsByTagName("searchPaths");
		// Reads usesNameIds from the first searchPaths element found anywhere below the plugin
		// element.
		if (searchPathsNodes.getLength() > 0) {
			Element searchPathsElement = (Element) searchPathsNodes.item(0);
			String searchPathsUseNameIdsStr = searchPathsElement.getAttribute("usesNameIds");
			if (searchPathsUseNameIdsStr.length() > 0) {
				searchPathsUseNameIds = (new Boolean(searchPathsUseNameIdsStr)).booleanValue();
			}
		}

		boolean forContentTask = false;
		String forContentTaskStr = pluginEl.getAttribute("forContentTask");
		if(forContentTaskStr.length() > 0) {
			forContentTask = new Boolean(forContentTaskStr).booleanValue();
		}

		String cLibName = CMXMLUtils.getCharacterContent(DOMUtils.element(pluginEl, "cLibName"));

		List<String> editions = CMXMLUtils.getCharacterContentListByTagName(DOMUtils.element(pluginEl,
		        "editions"), "edition");

		Map<String, String> parameters = getParameters(pluginEl);

		CMPluginDescriptor desc = new CMPluginDescriptor(type, isMandatory, isPostImport, forContentTask, componentID,
		        name, version, javaclass, cLibName, searchPaths, properties, classNames,
		        editions, parameters, forDeployment, searchPathsUseNameIds);
		return desc;
	}

	/**
	 * Retrieve the list of strings.
	 * 
	 * @param parentElement
	 *            the parent element
	 * @param elementName
	 *            the name of parentElement child that contains the list of
	 *            strings
	 * @param subElementName
	 *            the name of the elements within the parent
	 * @return a list of values
	 */
	private List<String> getMandatoryList(Element parentElement, String elementName, String subElementName) {
		List<String> result = CMXMLUtils.getCharacterContentListByTagName(DOMUtils.element(parentElement, elementName),
		        subElementName);
		// Only a null list counts as missing; an empty but present list is accepted.
		if (result == null) {
			throwMissingElement(elementName + "/" + subElementName);
		}
		return result;
	}

	private String getMandatoryAttribute(Element element, String attributeName) {
		String value = element.getAttribute(attributeName);
		if (value.isEmpty()) {
			throwMissingAttribute(attributeName);
		}
		return value;
	}

	/**
	 * Read the text content of a mandatory element.
	 * 
	 * @param parentElement
	 *            the element that contains the named element.
	 * @param elementName
	 *            retrieve the value from this element
	 * @throws IllegalStateException
	 *             if the element is missing or has zero length
	 */
	private String getMandatoryElementText(Element parentElement, String elementName) {
		String value = CMXMLUtils.getCharacterContent(DOMUtils.element(parentElement, elementName));
		if (value == null || value.length() == 0) {
			throwMissingElement(elementName);
		}

		return value;
	}

	/**
	 * Throw an illegal state exception because a mandatory elements is missing.
	 * 
	 * @param elemName
	 *            the element with separators for element and sub-element name
	 */
	private void throwMissingElement(String elemName) {
		throw new IllegalStateException("Missing mandatory element '" + elemName + "'");
	}

	/**
	 * Throw an illegal state exception because a mandatory attribute is missing.
	 * 
	 * @param attribute
	 *            the missing attribute
	 */
	private void throwMissingAttribute(String attribute) {
		throw new IllegalStateException("Missing mandatory attribute '" + attribute + "'");
	}

	/**
	 * Parameters with a repeated name keep the last value; a missing name attribute gives the key
	 * "".
	 */
	private Map<String, String> getParameters(Element element) throws UnsupportedEncodingException {
		HashMap<String, String> result = new HashMap<String, String>();
		Iterator<Node> it = DOMUtils.elementIterator(element, "parameter");
		while (it.hasNext()) {
			Element item = (Element) it.next();
			String name = item.getAttribute("name");
			String value = getTextValue(item);
			result.put(name, value);
		}

		if (result.isEmpty()) {
			return Collections.emptyMap();
		}

		return result;
	}

	/**
	 * A parameter holding child elements is serialized as UTF-8 markup including its own tag;
	 * plain text content is returned as is.
	 */
	private String getTextValue(Node value) throws UnsupportedEncodingException {

		Iterator<Node> i = DOMUtils.elementIterator(value);
		if (i.hasNext()) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			DOMWriter writer = new DOMWriter(true, data);
			writer.print(value);
			return data.toString("UTF-8");
		}

		return value.getTextContent();
	}

	// property accessors

	public List<CMPluginDescriptor> getPluginDescriptors() {
		return pluginDescriptors_;
	}

	public Map<String, CMPlugin> getPlugins() {
		return plugins_;
	}

	/**
	 * Get the <code>CMPlugin</code> corresponding to the provided ID
	 * 
	 * @param pluginID
	 *				The id of the desired <code>CMPlugin</code>
	 * @return The <code>CMPlugin</code> corresponding to the provided ID
	 */
	public CMPlugin getPlugin(String pluginID) {
		// Returns null both when no plugins loaded and when the ID is unknown.
		if (pluginID == null || plugins_ == null) {
			return null;
		}
		
		CMPlugin plugin = null;
		if (plugins_.containsKey(pluginID)) {
			plugin = plugins_.get(pluginID);
		}

		return plugin;
	}

	/**
	 * Get a list of optional upgrade class name strings from all active plugins.
	 * Active means it is an upgrade plugin and has successfully initialized.
	 * @returns a list of the optional upgrade class strings if one or more
	 * plugins have been registered.  Null if no plugins exist
	 */
	public List<String> getOptionalUpgradeClasses()
	{
		List<String> upgradeClasses = null;

		// Relies on hasPlugins_ implying a non-null descriptor list; if no plugin loaded this
		// returns null rather than an empty list.
		if (!hasPlugins()) {
			return null;
		}
		List<CMPluginDescriptor> descs = getPluginDescriptors();
		Iterator<CMPluginDescriptor> descIt = descs.listIterator();

		while (descIt.hasNext()) {
			CMPluginDescriptor desc = descIt.next();
			// Only non-mandatory upgrade descriptors contribute; their deployment class names are
			// concatenated without removing duplicates.
			if (((!desc.isMandatory())) && (desc.getPluginType().equalsIgnoreCase("Upgrade"))) {
				if (upgradeClasses == null) {
					upgradeClasses = new ArrayList<String>();
				}

				upgradeClasses.addAll(desc.getClassNamesForDeployment());
			}
		}
		return upgradeClasses;
	}
}
