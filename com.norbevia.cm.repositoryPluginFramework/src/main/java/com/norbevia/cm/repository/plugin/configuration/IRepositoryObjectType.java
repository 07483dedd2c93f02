package com.norbevia.cm.repository.plugin.configuration;

import java.util.Map;
import java.util.Set;

/**
 * A node in the tree of repository object types, with child types and properties.
 */
public interface IRepositoryObjectType
{

    String getName();
    /**
     * Children are held in a set, so their order is not kept.
     */
    Set<IRepositoryObjectType> getChildObjectTypes();
    void addChild(IRepositoryObjectType childRepositoryObjectType);
    Map<String, IRepositoryObjectProperty> getProperties();
    void addProperty(IRepositoryObjectProperty property);
    boolean isFolder();
    
    /**
     * gets the configured condition for this object type
     * if this returns null, there is no configured condition
     * @return the configured condition or null
     */
    IConfigurationCondition getCondition();
    
    /**
     * Same as getCondition() returning non-null.
     */
    boolean hasCondition();
    
    String getLocationDescriptionPropName();
    
}
