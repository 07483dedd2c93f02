/*
 * Hands out one shared factory instance; each call to build wraps the given resource loader in a
 * new XML configuration builder. The constructor is package-private, so code in other packages
 * reaches the factory through getInstance.
 */
package com.norbevia.cm.repository.plugin.configuration;

import com.norbevia.cm.repository.plugin.configuration.xml.XmlPluginConfigurationBuilder;
import com.norbevia.cm.repositoryPluginFramework.IPluginResourceLoader;

public class ConfigurationBuilderFactory
{
    private static final ConfigurationBuilderFactory INSTANCE = new ConfigurationBuilderFactory();

    ConfigurationBuilderFactory()
    {
    }

    public IPluginConfigurationBuilder build(IPluginResourceLoader resourceLoader)
    {
        return new XmlPluginConfigurationBuilder(resourceLoader);
    }

    public static ConfigurationBuilderFactory getInstance()
    {
        return INSTANCE;
    }

}
