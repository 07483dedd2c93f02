package com.norbevia.cm.plugin.cm.upgrade.common;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMResourceUtils;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cm.util.resource.CMResourceLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * Map the existing value of a property
 *  
 */
public class MapPropValue implements CMUpgradePlugin {
    /**
     * Source-to-target value map, filled once by initialize and read by upgrade.
     */
    Properties propMap;
    /**
     * Name of the property to rewrite; while null, upgrade does nothing.
     */
    String propName;

    public MapPropValue() {
        propMap = new Properties();
        propName = null;
    }

    /**
     * Loads a list of definitions that link 'source' values to
     * 'target' values.  Expected format is:
     * <root ...norbevia prefixes ...>
     *   ...
     *     <entry key="source">target</entry>>
     *   ...
     * </root>
     *
     */
    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
        // A "mapFile" parameter wins; the inline "map" parameter is read only when no file is
        // named.
        String s = desc.getParameters().get("mapFile");
        if (s != null) {
            // map script is a file
            loadPropertiesFromFile(s);
        } else {
            // map scipt was provide in source
            s = desc.getParameters().get("map");
            loadPropertiesFromString(s);
        }
        // name of the property to be updated
        propName = desc.getProperties().get(0);
    }

    /**
     * Each child of the root becomes one entry, keyed by its "key" attribute with its text as the
     * value. Any parse failure is printed and swallowed, so the map may stay empty or be partly
     * filled.
     */
    private void loadPropertiesFromString(String s) {
        SAXReader reader = new SAXReader();
        try {
            Document doc = reader.read(new StringReader(s));
            Iterator iter = doc.getRootElement().elements().iterator();
            while (iter.hasNext()) {
                Element el = (Element) iter.next();
                // A child with no "key" attribute yields a null key, which Properties rejects;
                // that lands in the catch and stops the loop.
                propMap.put(el.attributeValue("key"), el.getText());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The file type comes from its suffix: ".properties" uses the plain key=value format and
     * ".xml" uses the Properties XML format. Any other suffix is rejected.
     */
    private void loadPropertiesFromFile(String name) throws CMException {
        CMResourceLoader resourceLoader = CMResourceUtils.getResourceLoader();
        InputStream inputStream = resourceLoader.getResourceInputStream(name);
        if (inputStream == null) {
            throw new CMException("cmNoConfigScript", new CMException.Parm("Script", name));
        }

        try {
            if (name.endsWith(".properties")) {
                propMap.load(inputStream);
            } else if (name.endsWith(".xml")) {
                propMap.loadFromXML(inputStream);
            } else {
                throw new CMException("cmBadConfigFile", new CMException.Parm("File", name));
            }
        } catch (IOException ioe) {
            // Read errors are wrapped in the same message key as an unknown suffix, so both report
            // the file name.
            throw new CMException(ioe, "cmBadConfigFile", new CMException.Parm[] { new CMException.Parm("File", name) });
        } finally {
            // The stream is closed on every path, including the rejected-suffix throw.
            IOUtils.closeQuietly(inputStream);
        }
    }
    
    /**
     * Checks to see if the property value matches one of the
     * 'sources' in the list of mappings. If so, the new 'target'
     * value is returned.
     * 
     * @param cmupgradedata - object containing the object to be upgraded and related properties
     */
    public CMUpgradeResult upgrade(CMUpgradeData cmupgradedata) throws Exception {
        // no rules set up to handle updates
        if (propName == null) {
            return null;
        }
        
        CMUpgradeResult upResult = null;

        // get the property value from the DB
        String prop_value = (String) cmupgradedata.getPropertyValue(propName);
        if (prop_value == null) {
            return null;
        }
        
        // get property value as an XML structure and look for the value we
        // are going to map
        StringBuilder buf = new StringBuilder();
        // The stored value is a fragment, possibly with several top-level elements and CM
        // prefixes, so it is wrapped in a root that declares those prefixes before parsing.
        buf.append("<root ").append(XMLElement.getCMPrefixes()).append(">");

        buf.append(prop_value);
        buf.append("</root>");
        SAXReader reader = new SAXReader();
        Document document = reader.read(new StringReader(buf.toString()));
        // Only the first "value" element anywhere in the fragment is mapped.
        Node node = document.getRootElement().selectSingleNode("//value");
        if (node == null) {
            return null;
        }

        // look for the 'source' value in the mapping file
        String old_value = node.getText();
        // An empty value has nothing to map, so it is left untouched.
        if ((old_value == null) || (old_value.length() == 0)) {
            return null;
        }

        String new_value = propMap.getProperty(old_value);

        // Values with no entry in the map give a null result, meaning no change.
        if (new_value != null) {
            // map the old property to the new property
            node.setText(new_value);
            // Strips the wrapping root added above, so the stored value keeps its original shape.
            prop_value = CMXMLUtils.removeContainerElements(document.getRootElement().asXML(), 1);

            HashMap<String, String> hashmap_updated_data = new HashMap<String, String>();
            hashmap_updated_data.put(propName, prop_value);
            upResult = CMUpgradeResultFactory.createSuccessUpgradeResult(hashmap_updated_data);
        }
        return upResult;
    }

    /**
     * No code implemented.
     */
    public void terminate() throws Exception {
        return;
    }
}
