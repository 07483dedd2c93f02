package com.norbevia.cm.repository.plugin.configuration;

import java.util.Map;

/**
 * A named piece of query text with its own parameters.
 */
public interface IQueryOptionalClause
{

    /**
     * get the name of this optional clause
     * @return the name of this optional clause
     */
    String getName();
    
    /**
     * get the set of parameters for this optional clause
     * @return a collection of parameters for this optional clause keyed on the parameter name
     */
    Map<String, IRepositoryQueryParameterConfiguration> getParameters();
    
    /**
     * get the actual clause text 
     * @return the actual clause text 
     */
    String getClauseText();

    /**
     * Set the text of this clause
     * @param text
     */
    void setClauseText(String text);

    /**
     * add a parameter to this clause
     * @param parameter
     */
    void addParameter(IRepositoryQueryParameterConfiguration parameter);

}
