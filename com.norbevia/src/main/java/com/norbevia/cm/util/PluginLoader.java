/*
 * Loads plugin classes by name through a cache map owned by the caller, and reads plugin XML
 * configuration with dom4j. The shared instance comes from get() and reads resources through the
 * loader from CMResourceUtils. The protected constructor lets a subclass supply its own loader.
 * Configuration is parsed from a resource stream with external entities and external DTD loading
 * turned off. The lookup helpers raise CMException "cmErrorParsingTaskConfig", naming the resource
 * and the missing attribute or element.
 */
package com.norbevia.cm.util;

import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.resource.CMResourceLoader;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class PluginLoader implements IPluginLoader
{
    /**
     * Created lazily by get() and shared by all callers.
     */
    private static IPluginLoader instance;

    private CMResourceLoader resourceLoader;

    private PluginLoader() {
        this.resourceLoader = CMResourceUtils.getResourceLoader();
    }

    /**
     * Instances made this way are never returned by get().
     */
    protected PluginLoader(CMResourceLoader mockResourceLoader) {
        this.resourceLoader = mockResourceLoader;
    }

    /**
     * Synchronized, so two threads cannot both see null and create two instances.
     */
    public synchronized static IPluginLoader get()
    {
        if (instance == null) {
            instance = new PluginLoader();
        }
        return instance;
    }

    /* (non-Javadoc)
     * @see com.norbevia.cm.util.IPluginLoader#getPluginWithCaching(java.util.Map, java.lang.String)
     */
    public Class<?> getPluginWithCaching(Map<String, Class<?>> cachedClasses,
        String pluginClassName) throws Exception
    {
        // The caller owns the map, and this code does no locking on it.
        Class<?> pluginClass = cachedClasses.get(pluginClassName);
        if (pluginClass != null)
            return pluginClass;

        // Loads and initializes the class through PluginLoader's own class loader. If the class is
        // not found the exception propagates and nothing is cached.
        pluginClass = Class.forName(pluginClassName);
        cachedClasses.put(pluginClassName, pluginClass);

        return pluginClass;
    }

    /* (non-Javadoc)
     * @see com.norbevia.cm.util.IPluginLoader#getPluginShortName(java.lang.String)
     */
    public String getPluginShortName(String pluginClassName)
    {
        // Example: "a.b.Task" gives "Task", and "a.b." throws.
        int lastDotIndex = pluginClassName.lastIndexOf('.');

        // no delimeter? Then it's already the short name
        if (lastDotIndex < 0)
            return pluginClassName;

        if (lastDotIndex >= pluginClassName.length() - 1)
            throw new IllegalStateException("Plugin class name \"" + pluginClassName +
                                            "\" must not end in a \".\"");

        return pluginClassName.substring(lastDotIndex + 1);

    }

    private InputStream getPluginConfigurationFileInputStream(
        String pluginConfigurationResourceName)
    {
        // Null from the resource loader means the resource was not found.
        InputStream pluginConfigurationFileInputStream = resourceLoader
                .getResourceInputStream(pluginConfigurationResourceName);

        return pluginConfigurationFileInputStream;
    }

    /* (non-Javadoc)
     * @see com.norbevia.cm.util.IPluginLoader#getPluginConfigurationDocument(java.lang.String)
     */
    public Document getPluginConfigurationDocument(
        String pluginConfigurationResourceName) throws CMException
    {
        InputStream pluginConfigurationFileInputStream = getPluginConfigurationFileInputStream(pluginConfigurationResourceName);

        // A missing configuration is not an error here; callers must check for null.
        if (pluginConfigurationFileInputStream == null)
            return null;

        SAXReader reader = new SAXReader();
        try
        {
            // do not resolve external entities or DTDs
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // Parsing then uses only what is in the stream itself.
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // A failure while setting a feature or while parsing ends in the catch below.
            return reader.read(pluginConfigurationFileInputStream);
        }
        catch (Exception ex)
        {
            // Only the resource name is reported; the caught exception is not attached.
            throw new CMException("cmBadConfigFile", new CMException.Parm(
                "File", pluginConfigurationResourceName));
        }
    }

    /* (non-Javadoc)
     * @see com.norbevia.cm.util.IPluginLoader#getRequiredAttribute(org.dom4j.Element, java.lang.String, java.lang.String)
     */
    public String getRequiredAttribute(Element rootNode, String attributeName,
        String taskConfigurationResourceName) throws CMException
    {
        String name = rootNode.attributeValue(attributeName);
        // An empty value counts as missing, the same as an absent attribute.
        if (name == null || name.length() <= 0)
            throwConfigurationParsingException(
                taskConfigurationResourceName, attributeName);

        return name;
    }

    /* (non-Javadoc)
     * @see com.norbevia.cm.util.IPluginLoader#getOptionalAttribute(org.dom4j.Element, java.lang.String, java.lang.String)
     */
    public String getOptionalAttribute(Element rootNode,
        String attributeName, String taskConfigurationResourceName)
        throws CMException
    {
        // Returns null when the attribute is absent; no check is made.
        return rootNode.attributeValue(attributeName);
    }

    /* (non-Javadoc)
     * @see com.norbevia.cm.util.IPluginLoader#getRequiredChildElement(org.dom4j.Element, java.lang.String, java.lang.String)
     */
    public Element getRequiredChildElement(Element rootNode,
        String elementName, String taskConfigurationResourceName)
        throws CMException
    {
        Element element = rootNode.element(elementName);
        if (element == null)
            throwConfigurationParsingException(
                taskConfigurationResourceName, elementName);

        return element;
    }

    /* (non-Javadoc)
     * @see com.norbevia.cm.util.IPluginLoader#getRequiredChildElements(org.dom4j.Element, java.lang.String, java.lang.String)
     */
    public List<?> getRequiredChildElements(Element rootNode,
        String elementName, String taskConfigurationResourceName)
        throws CMException
    {
        List<?> elements = rootNode.elements(elementName);
        // Only null triggers the exception; a list that is present but empty is returned as is.
        if (elements == null)
            throwConfigurationParsingException(
                taskConfigurationResourceName, elementName);

        return elements;
    }

    /* (non-Javadoc)
     * @see com.norbevia.cm.util.IPluginLoader#createConfigurationParsingException(java.lang.String, java.lang.Throwable)
     */
    public CMException createConfigurationParsingException(
        String taskConfigurationResourceName, Throwable ex)
    {
        // Keeps the cause and its message together with the resource name.
        return new CMException(ex, "cmErrorParsingTaskConfig", new CMException.Parm(
            "Message", ex.getMessage()), new CMException.Parm("File",
            taskConfigurationResourceName));
    }

    /* (non-Javadoc)
     * @see com.norbevia.cm.util.IPluginLoader#throwConfigurationParsingException(java.lang.String, java.lang.String)
     */
    public void throwConfigurationParsingException(
        String taskConfigurationResourceName, String message)
        throws CMException
    {
        // Always throws. For the lookup helpers above, the message is the name of the missing
        // attribute or element, so their return after this call only runs on success.
        throw new CMException("cmErrorParsingTaskConfig", new CMException.Parm(
            "Message", message), new CMException.Parm("File",
            taskConfigurationResourceName));
    }

}
