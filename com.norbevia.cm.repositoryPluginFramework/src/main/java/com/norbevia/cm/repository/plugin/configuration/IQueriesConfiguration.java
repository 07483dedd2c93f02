package com.norbevia.cm.repository.plugin.configuration;

import java.util.Map;

/**
 * The named queries of a connection configuration together with their shared parameters.
 */
public interface IQueriesConfiguration
{
    
    /**
     * get the query definition with the specified name
     * @param name
     * @return the query definition
     */
    IQueryConfiguration getQuery(String name);

    /*
     * get the value of the specified parameter
     */
    Object getParameter(String name);
    
    /**
     * Returns all shared parameters keyed on parameter name.
     */
    Map<String, Object> getParameters();

}
