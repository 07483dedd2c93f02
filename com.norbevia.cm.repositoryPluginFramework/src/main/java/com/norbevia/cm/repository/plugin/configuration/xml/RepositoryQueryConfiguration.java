/*
 * Mutable holder for one named query definition: its text, parameters, optional clauses,
 * properties, prerequisite and subsequent query names, condition parameter name and result
 * processor name. The name and all collections are created in the constructor. Contents are added
 * through package-private add and set methods and read through the IQueryConfiguration getters,
 * which return the live collections. The text, condition parameter name and result processor name
 * stay null until their setters are called.
 */
package com.norbevia.cm.repository.plugin.configuration.xml;

import com.norbevia.cm.repository.plugin.configuration.IQueryConfiguration;
import com.norbevia.cm.repository.plugin.configuration.IQueryOptionalClause;
import com.norbevia.cm.repository.plugin.configuration.IRepositoryObjectProperty;
import com.norbevia.cm.repository.plugin.configuration.IRepositoryQueryParameterConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class RepositoryQueryConfiguration implements IQueryConfiguration
{
    private final String name;
    private final Map<String, IRepositoryQueryParameterConfiguration> parameters;
    private final Map<String, IQueryOptionalClause> optionalClauses;
    /**
     * Keyed by the repository property name and filled only through addRepositoryProperty.
     */
    private final Map<String, IRepositoryObjectProperty> repositoryProperties;
    /**
     * Keyed by the metadata property name; this is the map getProperties returns.
     */
    private final Map<String, IRepositoryObjectProperty> metadataProperties;
    /**
     * These ArrayLists keep insertion order and allow duplicates, so adding ["a", "b"] and then
     * ["b"] yields ["a", "b", "b"].
     */
    private final List<String> preRequisiteQueryNames;
    private final List<String> subsequentQueryNames;
    private String queryText;
    private String conditionParameterName;
    private String resultProcessorName;

    RepositoryQueryConfiguration(String name)
    {
        this.name = name;
        this.parameters = new HashMap<>();
        this.optionalClauses = new HashMap<>();
        this.repositoryProperties = new HashMap<>();
        this.metadataProperties = new HashMap<>();
        this.preRequisiteQueryNames = new ArrayList<>();
        this.subsequentQueryNames = new ArrayList<>();
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public Map<String, IRepositoryQueryParameterConfiguration> getParameters()
    {
        return this.parameters;
    }

    @Override
    public String getQueryText()
    {
        return queryText;
    }

    @Override
    public Map<String, IRepositoryObjectProperty> getProperties()
    {
        return this.metadataProperties;
    }

    void setQueryText(String text)
    {
        this.queryText = text;
    }

    void addParameter(IRepositoryQueryParameterConfiguration parameter)
    {
        // Keyed by parameter name; a later parameter with the same name replaces the earlier one.
        this.parameters.put(parameter.getName(), parameter);
    }
    
    void addProperty(IRepositoryObjectProperty property)
    {
        // A property is keyed by getPropertyMetadataName here but by getPropertyName in
        // addRepositoryProperty, so the same object can sit under different keys in the two maps.
        this.metadataProperties.put(property.getPropertyMetadataName(), property);
    }

    void addRepositoryProperty(IRepositoryObjectProperty property)
    {
        this.repositoryProperties.put(property.getPropertyName(), property);
    }

    @Override
    public Map<String, IQueryOptionalClause> getOptionalClauses()
    {
        return this.optionalClauses;
    }

    void addOptionalClauses(Map<String, IQueryOptionalClause> clauses)
    {
        // Entries whose names already exist are overwritten by the incoming map's clauses.
        this.optionalClauses.putAll(clauses);
    }

    void addOptionalClause(String name, IQueryOptionalClause clause)
    {
        // The clause is stored under the given name, which need not match clause.getName().
        this.optionalClauses.put(name, clause);
    }

    @Override
    public List<String> getPrerequisiteQueryNames()
    {
        return preRequisiteQueryNames;
    }

    void addPrerequisiteQueryNames(List<String> queryNames)
    {
        // Appends to any names already present rather than replacing them.
        preRequisiteQueryNames.addAll(queryNames);
    }
    
    @Override
    public List<String> getSubsequentQueryNames()
    {
        return this.subsequentQueryNames;
    }

    void addSubsequentQueryNames(List<String> queryNames)
    {
        this.subsequentQueryNames.addAll(queryNames);
    }

    @Override
    public String getConditionParameterName()
    {
        return this.conditionParameterName;
    }

    void setConditionParameterName(String conditionParameterName)
    {
        this.conditionParameterName = conditionParameterName;
    }

    @Override
    public String getResultProcessorName()
    {
        return this.resultProcessorName;
    }

    /**
     * Stored as a plain name; nothing here checks that such a processor exists.
     */
    void setResultProcessorName(String resultProcessorName)
    {
        this.resultProcessorName = resultProcessorName;
    }
}
