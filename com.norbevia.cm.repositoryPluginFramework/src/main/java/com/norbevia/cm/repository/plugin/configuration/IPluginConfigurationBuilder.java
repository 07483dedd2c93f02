package com.norbevia.cm.repository.plugin.configuration;

import com.norbevia.cm.repositoryPluginAPI.RepositoryException;

import org.dom4j.Document;

/**
 * Turns a named plugin configuration XML file into the configuration objects used at run time.
 */
public interface IPluginConfigurationBuilder
{

	/**
	 * Build a repository connection configuration from the specified xml file
	 * using the specified configuration context
	 * @param configurationXmlFile
	 * @param configurationContext
	 */
    IRepositoryConnectionConfiguration createConfiguration(String configurationXmlFile, String configurationContext) throws RepositoryException;

    /**
     * Get the plugin configuration's DOM4J document for the specified configuration xml file
     * @param configurationXmlFile
     * @throws RepositoryException
     */
    Document getPluginConfigurationDocument(String configurationXmlFile) throws RepositoryException;

}
