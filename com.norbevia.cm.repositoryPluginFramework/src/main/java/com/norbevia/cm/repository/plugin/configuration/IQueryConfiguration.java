package com.norbevia.cm.repository.plugin.configuration;

import java.util.List;
import java.util.Map;

/**
 * One configured query: its text, parameters, optional clauses, result properties and links to
 * other queries.
 */
public interface IQueryConfiguration
{
    /**
     * The name by which other queries refer to this one as a prerequisite or subsequent query.
     */
    String getName();
    String getQueryText();

    /**
     * get the repository named and optional clauses
     * @return the collection of optional clauses keyed on the clause name
     */
    Map<String, IQueryOptionalClause> getOptionalClauses();

    /**
     * get the property definitions for this query keyed on the metadata property name
     * @return the collection of properties in the query
     */
    Map<String, IRepositoryObjectProperty> getProperties();
    
    /**
     * get the parameters for this query keyed on the parameter name
     * @return the parameters for this query
     */
    Map<String, IRepositoryQueryParameterConfiguration> getParameters();

    /**
     * get a list of the names of the queries that must be executed
     * prior to this query
     * @return the list of prerequisite queries
     */
    List<String> getPrerequisiteQueryNames();

    /**
     * The name of the parameter containing the result from a previous query
     * to use as a condition in this query
     * @return the name of the condition parameter
     */
    String getConditionParameterName();

    /**
     * Get the name of the results processor to use for this query
     * @return the results processor name
     */
    String getResultProcessorName();

    /**
     * Names of the queries to be run after this query, in the order they were added.
     */
    List<String> getSubsequentQueryNames();

}
