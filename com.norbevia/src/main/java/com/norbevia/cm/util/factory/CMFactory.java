package com.norbevia.cm.util.factory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates instances of a class whose name can be overridden: the locators are asked in the order
 * they were added, the first name found wins, and the default class name is used when none finds
 * one. Classes are loaded through the thread's context class loader when there is one.
 */
public class CMFactory {

	/**
	 * Looks up the name of the implementation class, or gives null if it has none.
	 */
	public interface Locator {
		String locate();
	}

	/**
	 * A static method of the implementation class, called to create instances.
	 */
	public class FactoryMethod {
		private final String name;
		private final Class<?>[] parameterTypes;

		FactoryMethod(String name, Class<?>[] parameterTypes) {
			this.name = name;
			this.parameterTypes = parameterTypes;
		}

		public Object newInstance(Object... args) {
			try {
				Method method = getImplementationClass().getMethod(name, parameterTypes);
				return method.invoke(null, args);
			} catch (InvocationTargetException e) {
				throw new IllegalStateException("CMFactory: " + name + " failed", e.getTargetException());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("CMFactory: cannot call " + name, e);
			}
		}
	}

	private final String defaultClassName;
	private final List<Locator> locators = new ArrayList<Locator>();

	public CMFactory(String defaultClassName) {
		this.defaultClassName = defaultClassName;
	}

	public void addLocator(Locator locator) {
		locators.add(locator);
	}

	public FactoryMethod getFactoryMethod(String name, Class<?>[] parameterTypes) {
		return new FactoryMethod(name, parameterTypes);
	}

	/**
	 * Creates an instance through the public constructor without arguments.
	 */
	public Object newInstance() {
		try {
			return getImplementationClass().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("CMFactory: cannot create " + getImplementationClassName(), e);
		}
	}

	private String getImplementationClassName() {
		for (Locator locator : locators) {
			String className = locator.locate();
			if (className != null && className.trim().length() > 0) {
				return className.trim();
			}
		}
		return defaultClassName;
	}

	private Class<?> getImplementationClass() throws ClassNotFoundException {
		String className = getImplementationClassName();
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null) {
			try {
				return Class.forName(className, true, loader);
			} catch (ClassNotFoundException e) {
				// fall back to the loader of this class
			}
		}
		return Class.forName(className);
	}
}
