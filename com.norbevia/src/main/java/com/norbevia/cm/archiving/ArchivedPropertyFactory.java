/*
 * Builds archiving configuration objects: archived object classes, and archived properties that
 * each carry a value setter. The setter is the default string setter, or, when a setter class name
 * is given, an instance of that class loaded through PluginLoader and constructed reflectively
 * with the metadata property name.
 */
package com.norbevia.cm.archiving;

import com.norbevia.cm.util.PluginLoader;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public class ArchivedPropertyFactory implements IArchivedPropertyFactory {
	/**
	 * Map handed to PluginLoader.getPluginWithCaching on every setter lookup by class name.
	 */
	private Map<String, Class<?>> cachedValueSetterClasses = new HashMap<String, Class<?>>();

	public IArchivedObjectClass createArchivedObjectClass(String objectClassName) {
		return new ArchivedObjectClass(objectClassName);
	}

	public ArchivedProperty createArchivedProperty(String propertyName,
			String metadataPropertyName, String propertyValueSetter,
			boolean useTempFile) {
		// Both names are required, and a missing one throws IllegalStateException before any
		// setter is created.
		if (propertyName == null) {
			throw new IllegalStateException("Missing property name for a property");
		} else if (metadataPropertyName == null) {
			throw new IllegalStateException("Missing metadata property name for property " + propertyName);
		}
		IArchivedPropertyValueSetter valueSetter = createValueSetter(
				metadataPropertyName, propertyValueSetter);
		return new ArchivedProperty(propertyName, valueSetter, useTempFile);
	}

	protected IArchivedPropertyValueSetter createValueSetter(
			String metadataPropertyName, String propertyValueSetter) {
		IArchivedPropertyValueSetter setter;
		// A null setter class name selects ArchivedPropertyStringValueSetter, so values are stored
		// as text by default.
		if (propertyValueSetter != null) {
			setter = createSetterFromClassName(propertyValueSetter,
					metadataPropertyName);
		} else {
			setter = new ArchivedPropertyStringValueSetter(metadataPropertyName);
		}
		return setter;
	}

	private IArchivedPropertyValueSetter createSetterFromClassName(
			String propertyValueSetter, String metadataPropertyName) {
		IArchivedPropertyValueSetter setter;
		try {
			Class<?> handlerClass = (Class<?>) PluginLoader.get()
					.getPluginWithCaching(cachedValueSetterClasses,
							propertyValueSetter);
			// The setter class needs a constructor taking one String, the metadata property name.
			// Any failure in loading, lookup, construction or the cast becomes an
			// IllegalStateException that keeps only the original message.
			Constructor<?> propertyHandlerConstructor = handlerClass
					.getDeclaredConstructor(String.class);
			setter = (IArchivedPropertyValueSetter) propertyHandlerConstructor
					.newInstance(metadataPropertyName);
		} catch (Exception ex) {
			throw new IllegalStateException(
					"Cannot create property value setter because: "
							+ ex.getMessage());
		}
		return setter;
	}

}
