package com.norbevia.cm.rest.handlers;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.rest.PropertyHandler;

import java.util.HashMap;
import java.util.Map;

/**
 * Alias for content based property handlers. Delegates to a content property
 * handler chosen by the name of the object class. Object class names and
 * delegating property handlers are specified using the addAlias method.
 */
public class AliasedPropertyHandler extends BaseContentPropertyHandler
		implements Cloneable {
	/**
	 * Map of object class name to delegate property handler
	 */
	private Map<String, BaseContentPropertyHandler> aliases = new HashMap<String, BaseContentPropertyHandler>();

	/**
	 * Add an alias handler
	 * 
	 * @param objectClass
	 *            The object class name
	 * @param handler
	 *            The handler that will deal with processing this request
	 */
	public void addAlias(String objectClass, PropertyHandler handler) {
		// Only content handlers can be aliased, since the delegate must supply isSupported and a
		// ContentPropertyFactory.
		if (handler instanceof BaseContentPropertyHandler) {
			BaseContentPropertyHandler contentPropertyHandler = (BaseContentPropertyHandler) handler;
			aliases.put(objectClass, contentPropertyHandler);
		} else {
			throw new IllegalArgumentException(
					"Expected BaseContentPropertyHandler got "
							+ handler.getClass().getName());
		}
	}

	@Override
	public boolean isSupported(CMObjectClass objectClass) {
		boolean isSupported = false;
		// Lookup is by exact object class name; unmapped classes report unsupported.
		BaseContentPropertyHandler aliasedHandler = aliases.get(objectClass
				.getName());
		if (aliasedHandler != null) {
			isSupported = aliasedHandler.isSupported(objectClass);
		}
		return isSupported;
	}

	@Override
	public ContentPropertyFactory getContentPropertyFactory(
			CMObjectClass objectClass) {
		// Callers must check isSupported first: an unmapped class name gives a null delegate and a
		// NullPointerException here.
		BaseContentPropertyHandler aliasedHandler = aliases.get(objectClass
				.getName());
		return aliasedHandler.getContentPropertyFactory(objectClass);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		// The shallow clone shares the alias map with the prototype; initialize then gives the
		// clone the current thread's execution context and a fresh query helper.
		AliasedPropertyHandler clone = (AliasedPropertyHandler) super.clone();
		clone.initialize();
		return clone;
	}
}
