/*
 * Mutable node in the tree of repository object types, holding a name, a folder flag, child types,
 * properties keyed by property name, an optional condition and a location description property
 * name. Only the name is fixed by the constructor. Everything else is filled in afterwards through
 * the add and set methods, and the getters return the live collections rather than copies.
 */
package com.norbevia.cm.repository.plugin.configuration.xml;

import com.norbevia.cm.repository.plugin.configuration.IConfigurationCondition;
import com.norbevia.cm.repository.plugin.configuration.IRepositoryObjectProperty;
import com.norbevia.cm.repository.plugin.configuration.IRepositoryObjectType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class RepositoryObjectType implements IRepositoryObjectType
{
    private String name;
    private boolean isFolder = false;
    /**
     * A HashSet, so adding the same child instance twice keeps one entry, and iteration order is
     * not defined.
     */
    private Set<IRepositoryObjectType> children = new HashSet<>();
    private Map<String, IRepositoryObjectProperty> properties = new HashMap<>();
    private IConfigurationCondition condition;
    private String locationDescriptionPropName;

    RepositoryObjectType(String objectTypeName)
    {
        this.name = objectTypeName;
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public Set<IRepositoryObjectType> getChildObjectTypes()
    {
        return children;
    }

    @Override
    public void addChild(IRepositoryObjectType child)
    {
        children.add(child);
    }

    @Override
    public Map<String, IRepositoryObjectProperty> getProperties()
    {
        // Returns the backing map itself, so a caller's changes alter this type's properties.
        return properties;
    }

    @Override
    public void addProperty(IRepositoryObjectProperty property)
    {
        // Keyed by getPropertyName; a second property with the same name replaces the first.
        properties.put(property.getPropertyName(), property);
    }

    @Override
    public boolean isFolder()
    {
        return isFolder;
    }

    void setIsFolder(boolean isFolder)
    {
        this.isFolder = isFolder;
    }

    @Override
    public IConfigurationCondition getCondition()
    {
        return condition;
    }

    @Override
    public boolean hasCondition()
    {
        // True exactly when setCondition was given a non-null condition; a newly built type has
        // none.
        return condition != null;
    }

    void setCondition(IConfigurationCondition condition)
    {
        this.condition = condition;
    }

    @Override
    public String getLocationDescriptionPropName()
    {
        return locationDescriptionPropName;
    }

    void setLocationDescriptionPropName(String locationDescriptionPropName)
    {
        this.locationDescriptionPropName = locationDescriptionPropName;
    }
}
