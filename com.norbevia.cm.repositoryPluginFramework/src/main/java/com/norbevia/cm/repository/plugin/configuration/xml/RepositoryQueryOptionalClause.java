/*
 * Mutable named clause that holds its text and its parameters, keyed by parameter name. The name
 * is fixed at construction, the parameter map starts empty, and the clause text stays null until
 * setClauseText is called.
 */
package com.norbevia.cm.repository.plugin.configuration.xml;

import com.norbevia.cm.repository.plugin.configuration.IQueryOptionalClause;
import com.norbevia.cm.repository.plugin.configuration.IRepositoryQueryParameterConfiguration;

import java.util.HashMap;
import java.util.Map;

class RepositoryQueryOptionalClause implements IQueryOptionalClause
{
    private String name;
    private Map<String, IRepositoryQueryParameterConfiguration> parameters;
    private String clauseText;

    RepositoryQueryOptionalClause(String name)
    {
        this.parameters = new HashMap<>();
        this.name = name;
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    @Override
    public Map<String, IRepositoryQueryParameterConfiguration> getParameters()
    {
        // Returns the backing map itself, so a caller's changes alter this clause.
        return parameters;
    }

    @Override
    public String getClauseText()
    {
        return clauseText;
    }

    @Override
    public void setClauseText(String text)
    {
        this.clauseText = text;
    }

    @Override
    public void addParameter(IRepositoryQueryParameterConfiguration parameter)
    {
        // A parameter with a name already present replaces the earlier one.
        this.parameters.put(parameter.getName(), parameter);
    }

}
