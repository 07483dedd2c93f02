/*
 * Holds a map from capability name to the component that provides it, built from the
 * `componentCapabilities` element of a configuration document. It answers whether a capability can
 * be used given the installed components. `init` must run before `isCapabilitySupported`, which
 * reads the map.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.util.DOMUtils;

import java.util.HashMap;
import java.util.Iterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ComponentDependentCapabilities
{
    private static HashMap<String, String> capabilityToComponent;
    
    public static boolean isCapabilitySupported(String capability)
    {
        final String component = capabilityToComponent.get(capability);
        // A capability not listed in the map counts as supported. A listed one is supported only
        // when its component is installed.
        return (component == null) || InstalledComponentsCache.getInstance().isComponentInstalled(component);
    }

    public static void init(Document doc) throws CMException
    {
        // Each call replaces the whole map. If the element is missing, the exception leaves the
        // new, empty map in place.
        capabilityToComponent = new HashMap<String, String>();
        Element root = doc.getDocumentElement(); 

        Element installedComponents = DOMUtils.element(root, "componentCapabilities");
        if(installedComponents == null) throw configurationError();
        
        for(Node node : childElements(installedComponents)) {
            final Element component = (Element)node;
            
            for(Node item : childElements(node) ) {
                // The text of each child element names one capability. A capability listed under
                // two components maps to the one processed later.
                capabilityToComponent.put(item.getTextContent(), component.getAttribute("name"));
            }  
        }
    }

    private static CMException configurationError()
    {
        return new CMConfigurationException("cmBadConfigFile", new CMException.Parm("File", "cmMetadata.xml"));
    }
    
    private static Iterable<Node> childElements(final Node parent) {
        return new Iterable<Node>() {
            @Override
            public Iterator<Node> iterator() {
                return DOMUtils.elementIterator(parent);
            }
        };
    }
}
