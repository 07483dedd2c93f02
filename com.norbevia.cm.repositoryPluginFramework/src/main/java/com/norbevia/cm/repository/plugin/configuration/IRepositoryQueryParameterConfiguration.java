package com.norbevia.cm.repository.plugin.configuration;

/**
 * A named, typed parameter of a query or optional clause.
 */
public interface IRepositoryQueryParameterConfiguration
{
    
    /**
     * get the name of this parameter
     * @return the name of this parameter
     */
    String getName();
    
    /**
     * get the type of this parameter
     * @return the type of this parameter
     */
    RepositoryPropertyType getType();

}
