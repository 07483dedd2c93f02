/*
 * Declares what a plugin loader offers: resolving a plugin class by name through a caller-supplied
 * cache map, deriving a short name, and loading a configuration resource as a dom4j Document. It
 * also covers reading required or optional attributes and child elements from dom4j Elements, each
 * call taking the configuration resource name alongside the element. The remaining two methods
 * build or throw the configuration parsing CMException.
 */
package com.norbevia.cm.util;

import com.norbevia.cm.server.CMException;

import java.util.List;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.Element;

public interface IPluginLoader
{
    /**
     * The cache map is supplied and owned by the caller, and the throws clause allows any
     * Exception, not only CMException.
     */
    public abstract Class<?> getPluginWithCaching(Map<String, Class<?>> cachedClasses, String pluginClassName)
        throws Exception;

    public abstract String getPluginShortName(String pluginClassName);

    public abstract Document getPluginConfigurationDocument(String pluginConfigurationResourceName)
        throws CMException;

    public abstract String getRequiredAttribute(Element element, String attributeName, String taskConfigurationResourceName)
        throws CMException;

    public abstract String getOptionalAttribute(Element element, String attributeName, String taskConfigurationResourceName)
        throws CMException;

    public abstract Element getRequiredChildElement(Element element, String elementName, String taskConfigurationResourceName)
        throws CMException;

    public abstract List<?> getRequiredChildElements(Element element, String elementName, String taskConfigurationResourceName)
        throws CMException;

    public abstract CMException createConfigurationParsingException(String taskConfigurationResourceName, Throwable throwable);

    public abstract void throwConfigurationParsingException(String taskConfigurationResourceName, String message)
        throws CMException;
}
