package com.norbevia.cm.rest;

import com.norbevia.cm.rest.handlers.AliasedPropertyHandler;
import com.norbevia.cm.server.CMExecutionContext;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A simple implementation of the PropertyHandlerFactory interface.
 * 
 * We build an internal map of propertyName to PropertyHandler instance. As
 * properties are requested, we query this map and return a new instance of the
 * requested PropertyHandler.
 */
public class PropertyHandlerFactoryImpl implements PropertyHandlerFactory {

	/**
	 * * An map of propertyName to PropertyHandler instance for all bulit-in
	 * property handlers, plus property handlers loaded on demand
	 */
	private static Map<String, PropertyHandler> handlers = new HashMap<String, PropertyHandler>();
	/**
	 * Stored but never read by this class; handlers pick up their context through their own
	 * initialization.
	 */
	private CMExecutionContext ctx;

	/**
	 * Invoke all the loadXXXProps methods during .class load
	 */
	static {
		// The order matters: loadAliasedProps reads the "data" handler, so loadStandardProps must
		// run first or the alias gets a null handler and addAlias fails.
		loadStandardProps();
		loadPDCProps();
		loadAliasedProps();
	}

	/**
	 * Constructor.
	 * 
	 * @param ctx
	 *            the execution context
	 */
	public PropertyHandlerFactoryImpl(CMExecutionContext ctx) {
		this.ctx = ctx;
	}

	/* (non-Javadoc)
	 * @see com.norbevia.cm.rest.PropertyHandlerFactory#isSupportedProperty(java.lang.String)
	 */
	@Override
	public boolean isSupportedProperty(String property) {
		return PropertyHandlerFactoryImpl.handlers.containsKey(property);
	}

	/**
	 * Return a new instance of the handler for the specified property, which
	 * can be processed by the content manager server.
	 * 
	 * @param property
	 *            The property name to obtain the handler for
	 */
	@Override
	public PropertyHandler getHandler(String property) {
		// The registered instances are prototypes only; every call hands out a fresh object so
		// per-request state is never shared between callers.
		PropertyHandler handler = PropertyHandlerFactoryImpl.handlers
				.get(property);
		if (handler == null)
			throw new RuntimeException("Unknown property handler: " + property);

		// Aliased handlers are cloned rather than built by reflection, because a new
		// AliasedPropertyHandler would have an empty alias map.
		if (handler instanceof AliasedPropertyHandler)
			handler = this.newAliasedHandler(handler);
		else
			handler = PropertyHandlerFactoryImpl.newHandler(handler.getClass());

		return handler;
	}

	/**
	 * Returns a clone of the given aliased handler.
	 * 
	 * @param handler
	 *            an AliasedPropertyHandler
	 * @return the cloned handler
	 */
	private PropertyHandler newAliasedHandler(PropertyHandler handler) {
		AliasedPropertyHandler aliasedPropHandler = (AliasedPropertyHandler) handler;
		try {
			handler = (PropertyHandler) aliasedPropHandler.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
		return handler;
	}

	/**
	 * Load the standard property handlers
	 */
	private static void loadStandardProps() {
		String[] standardProps = { "data", "storeID", "userCapabilities",
				"identity", "tenantID", "permissions", "children", "outputs",
				"defaultOutput", "userProfileSettings", "searchPath" };
		for (String prop : standardProps) {
			PropertyHandlerFactoryImpl.loadPropHandler(prop);
		}
	}

	private static void loadPDCProps() {
		PropertyHandlerFactoryImpl.loadPropHandler("ccPages",
				"com.norbevia.cm.rest.ccPagesPropertyHandler");
	}

	/**
	 * Load the aliased content property handlers
	 */
	private static void loadAliasedProps() {
		AliasedPropertyHandler handler = new AliasedPropertyHandler();
		handler.addAlias("output", PropertyHandlerFactoryImpl.handlers
				.get("data"));
		PropertyHandlerFactoryImpl.handlers.put("_content", handler);
	}

	/**
	 * Resolves the class by naming convention; as a side effect getPropertyHandlerClass already
	 * registers an instance, which the following put then replaces.
	 */
	private static void loadPropHandler(String propName) {
		PropertyHandlerFactoryImpl.loadPropHandler(propName,
				PropertyHandlerFactoryImpl.getPropertyHandlerClass(propName));
	}

	/**
	 * A class that cannot be found is skipped silently, so the property simply stays unsupported
	 * instead of failing class initialization.
	 */
	private static void loadPropHandler(String propName, String className) {
		Class<? extends PropertyHandler> clazz = PropertyHandlerFactoryImpl
				.classForName(className);
		if (clazz != null)
			PropertyHandlerFactoryImpl.loadPropHandler(propName, clazz);
	}

	/**
	 * Registers a new instance of the given class under the property name.
	 * 
	 * @param propName
	 * @param clazz
	 */
	private static void loadPropHandler(String propName,
			Class<? extends PropertyHandler> clazz) {
		PropertyHandlerFactoryImpl.handlers.put(propName,
				PropertyHandlerFactoryImpl.newHandler(clazz));
	}

	/**
	 * Instantiate a new PropertyHandler instance using reflection.
	 * 
	 * @param clazz
	 *            The requested PropertyHandler class
	 * @return a new PropertyHandler instance
	 */
	private static PropertyHandler newHandler(
			Class<? extends PropertyHandler> clazz) {
		// Requires a no-argument constructor; every reflection failure is rethrown unchecked, so a
		// bad handler class during static loading fails class initialization.
		try {
			Constructor<? extends PropertyHandler> cst = clazz
					.getDeclaredConstructor();
			return cst.newInstance();
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (NoSuchMethodException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns a PropertyHandler class for the specified property name. If the
	 * class is not already in handlers, it looks for a class with the naming
	 * convention <PropName>PropertyHandler in the package
	 * com.norbevia.cm.rest.handlers.properties. If a class is found it is
	 * instantiated and added to handlers so we can find it next time. If none
	 * is found returns null.
	 * 
	 * @param property
	 * @return The PropertyHandler class for the specified property name
	 */
	private static Class<? extends PropertyHandler> getPropertyHandlerClass(
			String property) {
		// Already registered: reuse the class of the existing instance instead of searching again.
		if (PropertyHandlerFactoryImpl.handlers.containsKey(property))
			return (Class<? extends PropertyHandler>) PropertyHandlerFactoryImpl.handlers
					.get(property).getClass();

		String path = PropertyHandlerFactoryImpl.getHandlerClassName(property);
		Class<? extends PropertyHandler> clazz = PropertyHandlerFactoryImpl
				.classForName(path);
		if (clazz != null)
			PropertyHandlerFactoryImpl.handlers.put(property,
					PropertyHandlerFactoryImpl.newHandler(clazz));
		return clazz;
	}

	/**
	 * Return the class with the specified className, or null
	 * 
	 * @param className
	 * @return the class, or null if it cannot be found
	 */
	private static Class<? extends PropertyHandler> classForName(String className) {
		Class<? extends PropertyHandler> clazz = null;
		try {
			// Unchecked cast: a class that exists but is not a PropertyHandler is not caught here
			// and fails later when its instance is used as one.
			clazz = (Class<? extends PropertyHandler>) Class.forName(className);
		} catch (ClassNotFoundException e) {
			// not found: null is returned
		}
		return clazz;
	}

	/**
	 * Convert the property name to the format <PropName>PropertyHandler and
	 * return the full class path
	 * 
	 * @param propName
	 * @return full class name to load
	 */
	private static String getHandlerClassName(String propName) {
		// Capitalizes only the first character, e.g. "storeID" becomes
		// "com.norbevia.cm.rest.handlers.properties.StoreIDPropertyHandler". An empty name throws
		// ArrayIndexOutOfBoundsException.
		char[] propNameChars = propName.toCharArray();
		propNameChars[0] = Character.toUpperCase(propNameChars[0]);
		String className = new String(propNameChars);
		return "com.norbevia.cm.rest.handlers.properties." + className
				+ "PropertyHandler";
	}

	/**
	 * Returns the live key set of the shared static map, not a copy.
	 */
	protected Set<String> getSupportedProps() {
		return handlers.keySet();
	}
}
