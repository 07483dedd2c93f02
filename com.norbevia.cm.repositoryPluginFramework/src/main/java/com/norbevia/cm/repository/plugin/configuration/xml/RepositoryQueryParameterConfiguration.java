/*
 * Read-only pairing of a query parameter's name with its value type, both fixed at construction.
 */
package com.norbevia.cm.repository.plugin.configuration.xml;

import com.norbevia.cm.repository.plugin.configuration.IRepositoryQueryParameterConfiguration;
import com.norbevia.cm.repository.plugin.configuration.RepositoryPropertyType;

class RepositoryQueryParameterConfiguration implements IRepositoryQueryParameterConfiguration
{
    private String name;
    private RepositoryPropertyType propertyType;

    RepositoryQueryParameterConfiguration(String name,
                                          RepositoryPropertyType repositoryPropertyType)
    {
        this.name = name;
        // No setters exist, so a parameter cannot be renamed or retyped once built; the type may
        // be null if null is passed in.
        this.propertyType = repositoryPropertyType;
    }

    @Override
    public String getName()
    {
        return this.name;
    }

    @Override
    public RepositoryPropertyType getType()
    {
        return this.propertyType;
    }

}
