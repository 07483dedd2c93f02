package com.norbevia.cm.repository.plugin.configuration.xml;

import com.norbevia.cm.repository.plugin.configuration.IQueriesConfiguration;
import com.norbevia.cm.repository.plugin.configuration.IQueryConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * The named queries and shared parameters filled in while the configuration is read.
 */
class QueriesConfiguration implements IQueriesConfiguration
{
    /**
     * Keys are query names. A null name is allowed by HashMap.
     */
    private final Map<String, IQueryConfiguration> queries = new HashMap<>();
    private final Map<String, Object> parameters = new HashMap<>();

    /**
     * A query with a name already present replaces the earlier one.
     */
    void addQuery(IQueryConfiguration query)
    {
        // The key is taken from getName() when the query is added.
        queries.put(query.getName(), query);
    }

    void addParameter(String name, Object value)
    {
        // A later parameter with the same name replaces the earlier value.
        parameters.put(name, value);
    }

    @Override
    public IQueryConfiguration getQuery(String name)
    {
        return queries.get(name);
    }

    @Override
    public Object getParameter(String name)
    {
        return parameters.get(name);
    }

    @Override
    public Map<String, Object> getParameters()
    {
        // Returns the live map, so changes made by callers show through here.
        return parameters;
    }
}
