/*
 * Creates cache components whose implementation class names are read from internal configuration,
 * using reflection: newCache calls a static factory method, while newCacheProxy builds an
 * InvocationHandler through a constructor and wraps it in a dynamic CMCache proxy. Resolved
 * methods and constructors are looked up in concurrent maps before reflection is used. Every
 * reflection failure, and any exception thrown by the invoked code, reaches callers as a
 * CMRuntimeException tagged cmErrConfig.
 */
package com.norbevia.cm.store;

import com.norbevia.cm.server.CMRuntimeException;
import com.norbevia.cm.server.IConfiguration;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;

public class CMFactory {
	IConfiguration config;
	ConcurrentHashMap<String, Method> cachedStaticMethods;
	ConcurrentHashMap<String, Constructor> cachedConstructors;
	
	public CMFactory(IConfiguration configuration)
	{
		// store check cache and configuration
		config = configuration;
		cachedStaticMethods = new ConcurrentHashMap<String, Method>();
		cachedConstructors = new ConcurrentHashMap<String, Constructor>();
	}

	public CMCache newCache(CMStore store) throws CMRuntimeException
	{
		// lookup CMCache component version, types of arguments, and arguments,
		// and then invoke this version's newCache factory method
		String className = lookupImpl("com.norbevia.cm.cache.CMCacheImpl");
		Class[] types = new Class[] {CMStore.class};
		Object[] args = new Object[] {store};
		// The configured class must declare a public static newCache(CMStore) whose result can be
		// cast to CMCache.
		return (CMCache)invokeStaticMethod(className, "newCache", types, args);
	}

	public CMCache newCacheProxy(CMCache realCMCache)
	{
		// lookup CMCache proxy component version, types of arguments, and arguments,
		// create new component instance passing in real component,
		// and then wrap in proxy of targeted interface
		String className = lookupImpl("com.norbevia.cm.cache.CMCacheProxyImpl");
		Class[] types = new Class[] {CMCache.class};
		Object[] args = new Object[] {realCMCache};
		// The configured class needs a public constructor taking CMCache and must implement
		// InvocationHandler; every call on the returned proxy goes to its invoke method.
		InvocationHandler handler = (InvocationHandler)invokeConstructor(className, types, args);
		ClassLoader classLoader = CMCache.class.getClassLoader();
		return (CMCache) Proxy.newProxyInstance(classLoader, new Class[] {CMCache.class}, handler);
	}

	String lookupImpl(String key)
	{
		String className = config.getInternalProp(key);
		// Only null or the exact empty string count as missing; a value of only spaces passes here
		// and fails later in Class.forName.
		if (className == null || className.equals(""))
		{
			Exception ise = new IllegalStateException("Missing configuration: "+key);
			throw new CMRuntimeException(ise, "cmErrConfig");
		}
		return className;
	}

	Object invokeStaticMethod(String className, String methodName, Class[] types, Object[] args) throws CMRuntimeException
	{
		try {
			Method method = lookupStaticMethod(className, methodName, types);
			return method.invoke(null, args);
		}
		catch (InvocationTargetException remoteException)
		{
			// Unwraps the reflection wrapper so the cause is the exception the factory method
			// itself threw.
			throw new CMRuntimeException(remoteException.getTargetException(), "cmErrConfig");
		}
		catch (Exception e)
		{
			throw new CMRuntimeException(e, "cmErrConfig");
		}
	}

	Method lookupStaticMethod(String className, String methodName, Class[] types)
		throws ClassNotFoundException, SecurityException, NoSuchMethodException
	{
		// lookup method from local cache; validate that it is static, or discard;
		String key = className+"."+methodName;
		Method method = cachedStaticMethods.get(key);
		if (method == null)
		{
			// resolve class, lookup method, and possibly cache it
			Class clazz = Class.forName(className);
			// getMethod finds only public methods, inherited ones included, and throws
			// NoSuchMethodException rather than returning null.
			method = clazz.getMethod(methodName, types);
			if (method != null)
			{
				int modifiers = method.getModifiers();
				if (Modifier.isStatic(modifiers))
				{
					cachedStaticMethods.put(key, method);
				}
				else
				{
					// A non-static match is not cached and ends in the Missing static method
					// exception below.
					method = null;
				}
			}
		}
		if (method == null)
			throw new NoSuchMethodException("Missing static method: "+key);

		return method;
	}

	Object invokeConstructor(String className, Class[] types, Object[] args)
		throws CMRuntimeException
	{
		try {
			Constructor constructor = lookupConstructor(className, types);
			return constructor.newInstance(args);
		}
		catch (InvocationTargetException remoteException)
		{
			throw new CMRuntimeException(remoteException.getTargetException(), "cmErrConfig");
		}
		catch (Exception e)
		{
			throw new CMRuntimeException(e, "cmErrConfig");
		}
	}

	Constructor lookupConstructor(String className, Class[] types) throws ClassNotFoundException, SecurityException, NoSuchMethodException
	{
		// lookup constructor from local cache; 
		String key = className;
		Constructor constructor = cachedConstructors.get(key);
		if (constructor == null)
		{
			// resolve class and lookup constructor method
			Class clazz = Class.forName(className);
			constructor = clazz.getConstructor(types);
		}

		return constructor;
	}

}
