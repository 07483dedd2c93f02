/*
 * Holds one configured mapping between a repository object type's property and a metadata
 * property, together with its two value handlers and optional links to related object types. The
 * constructor fixes six values, which are read through getters. The associated object property,
 * the associated property object type and the enclosed object type start unset and are filled in
 * later through setters. Their getters return null until then.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repository.plugin.configuration.IRepositoryObjectProperty;
import com.norbevia.cm.repository.plugin.configuration.IRepositoryObjectType;
import com.norbevia.cm.repository.plugin.configuration.RepositoryPropertyType;
import com.norbevia.cm.repositoryPluginAPI.IPropertyValueHandler;

public class RepositoryObjectProperty implements IRepositoryObjectProperty {
	private String objectTypeName;
	/**
	 * Returned by getPropertyName. metadataPropertyName is returned by getPropertyMetadataName.
	 */
	private String repositoryPropertyName;
	private String metadataPropertyName;
	private RepositoryPropertyType propertyType;
	private IRepositoryObjectProperty associatedObjectProperty;
	private IPropertyValueHandler propertyValueHandler;
	/**
	 * A second handler kept alongside the main one. The constructor stores either handler as
	 * given, including null.
	 */
	private IPropertyValueHandler propertyValueHandlerForConflictResolution;
	private IRepositoryObjectType associatedPropertyObjectType;
	private IRepositoryObjectType enclosedObjectType;

	public RepositoryObjectProperty(String objectTypeName, String repositoryPropertyName,
			RepositoryPropertyType propertyType, IPropertyValueHandler propertyValueHandler,
			IPropertyValueHandler propertyValueHandlerForConflictResolution, String metadataPropertyName) {
		this.objectTypeName = objectTypeName;
		this.repositoryPropertyName = repositoryPropertyName;
		this.propertyType = propertyType;
		this.propertyValueHandler = propertyValueHandler;
		this.propertyValueHandlerForConflictResolution = propertyValueHandlerForConflictResolution;
		this.metadataPropertyName = metadataPropertyName;

		// These explicit nulls match the field defaults. associatedObjectProperty is also left at
		// its default of null.
		associatedPropertyObjectType = null;
		enclosedObjectType = null;
	}

	@Override
	public String getObjectTypeName() {
		return objectTypeName;
	}

	@Override
	public String getPropertyName() {
		return repositoryPropertyName;
	}

	@Override
	public RepositoryPropertyType getPropertyType() {
		return propertyType;
	}

	@Override
	public void setAssociatedObjectProperty(IRepositoryObjectProperty associatedObjectProperty) {
		this.associatedObjectProperty = associatedObjectProperty;
	}

	@Override
	public boolean isStoredAsAssociatedDocumentProperty() {
		return associatedObjectProperty != null;
	}

	@Override
	public IRepositoryObjectProperty getAssociatedObjectProperty() {
		return associatedObjectProperty;
	}

	@Override
	public IPropertyValueHandler getPropertyValueHandler() {
		return propertyValueHandler;
	}

	@Override
	public IPropertyValueHandler getPropertyValueHandlerForConflictResolution() {
		return propertyValueHandlerForConflictResolution;
	}

	@Override
	public String getPropertyMetadataName() {
		return metadataPropertyName;
	}

	@Override
	public IRepositoryObjectType getAssociatedPropertyObjectType() {
		return associatedPropertyObjectType;
	}

	@Override
	public void setAssociatedPropertyObjectType(IRepositoryObjectType associatedPropertyObjectType) {
		this.associatedPropertyObjectType = associatedPropertyObjectType;
	}

	@Override
	public IRepositoryObjectType getEnclosedObjectType() {
		return enclosedObjectType;
	}

	@Override
	public void setEnclosedObjectType(IRepositoryObjectType enclosedObjectType) {
		this.enclosedObjectType = enclosedObjectType;
	}
}
