package com.norbevia.cm.repositoryPluginAPI;

import java.util.Properties;

import org.dom4j.Document;

/**
 * This interface is implemented by classes capable of interacting with an external
 * repository.  It initializes the plugin and opens {@link RepositoryConnection}s.
 *
 */
public interface RepositoryPlugin
{
	     /**
	      * Initializes the plugin.
	      * 
	      * @param configuration - container for the configuration
	      * 
	      * @throws RepositoryException
	      */
	     void initialize(Document configuration) throws RepositoryException;

	      /**
	       * Opens a connection to the repository.
	       * @param oneRepositoryProperty
	       *   The repository property identifying the connection.
	       * @param connectionConfiguration
	       *   The container providing the connection configuration.
	       * @param sessionProperties
	       *   Properties for the session.
	       * @throws RepositoryException
	       */
	    RepositoryConnection getConnection(
	    		String oneRepositoryProperty,
	    		IRepositoryPluginContainer connectionConfiguration,
	    		Properties sessionProperties) throws RepositoryException;
	    /**
	     * Opens a connection to the repository using the given user agent factory.
	     * @param userAgentFactory
	     *   The factory supplying user agents for the connection.
	     * @param oneRepositoryProperty
	     *   The repository property identifying the connection.
	     * @param connectionConfiguration
	     *   The container providing the connection configuration.
	     * @param sessionProperties
	     *   Properties for the session.
	     * @throws RepositoryException
	     */
	    RepositoryConnection getConnection(
	    		IRepositoryUserAgentFactory userAgentFactory,
	    		String oneRepositoryProperty, 
	    		IRepositoryPluginContainer connectionConfiguration,
	    		Properties sessionProperties) throws RepositoryException;
	    /**
	     * Terminates the plugin.
	     */
	    void terminate();
}
