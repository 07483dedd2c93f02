/*
 * Describes one configured repository property: its owning type, names, value kind, and two value
 * handlers, one of them used for conflict resolution. Links to an associated property, an
 * associated object type and an enclosed object type have setters, so they can be filled in after
 * the property object exists.
 */
package com.norbevia.cm.repository.plugin.configuration;

import com.norbevia.cm.repositoryPluginAPI.IPropertyValueHandler;

public interface IRepositoryObjectProperty
{
    String getObjectTypeName();
    String getPropertyName();
    RepositoryPropertyType getPropertyType();
    IPropertyValueHandler getPropertyValueHandler();
    IPropertyValueHandler getPropertyValueHandlerForConflictResolution();
    boolean isStoredAsAssociatedDocumentProperty();
    IRepositoryObjectProperty getAssociatedObjectProperty();
    void setAssociatedObjectProperty(IRepositoryObjectProperty associatedProperty);
    IRepositoryObjectType getAssociatedPropertyObjectType();
    void setAssociatedPropertyObjectType(IRepositoryObjectType associatedPropertyObjectType);
    String getPropertyMetadataName();
    IRepositoryObjectType getEnclosedObjectType();
    void setEnclosedObjectType(IRepositoryObjectType type);

}
