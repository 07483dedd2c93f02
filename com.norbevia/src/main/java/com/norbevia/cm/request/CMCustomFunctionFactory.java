/*
 * Turns a class name into a plugin instance by reflection: getConstructor first checks the
 * per-name constructor cache, then loads the class, finds its constructor and caches it, and
 * getCustomFunctionPlugin invokes that constructor with the caller's request handler. One shared
 * factory instance is handed out by getCustomFunctionFactory.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.request.customFunctions.CustomFunctionPlugin;
import com.norbevia.cm.server.CMRuntimeException;
import com.norbevia.cm.server.iRequestHandler;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates custom function plugins as necessary
 */
public class CMCustomFunctionFactory 
{
  /**
   * Created on the first call to getCustomFunctionFactory and returned by every later call.
   */
  private static CMCustomFunctionFactory factory_ = null;

  private static final String PLUGINS_BASE = "com.norbevia.cm.request.customFunctions.";

  /**
   * Keyed by the fully qualified class name. Only found constructors are stored, so an unknown
   * name is looked up again on every call.
   */
  private Map<String,Constructor<?>> constructors_ = new HashMap<String,Constructor<?>>();

  public static CMCustomFunctionFactory getCustomFunctionFactory()
  {
    if (factory_ == null)
    {
      factory_ = new CMCustomFunctionFactory();
    }
    return factory_;
  }  
  
  protected CMCustomFunctionFactory()
  {
  }
  
  private Class<CustomFunctionPlugin> getPluginClass(String functionName)
  {
    Class<CustomFunctionPlugin> klass;
    try {
      klass = (Class<CustomFunctionPlugin>)Class.forName(functionName);
    } catch (ClassNotFoundException e) {
      klass = null;
    }
    return klass; 
  }
  
  /**
   * The function name is appended to the plugin package, so "Foo" resolves to the class
   * com.norbevia.cm.request.customFunctions.Foo.
   */
  public CustomFunctionPlugin getCustomPluginFromFunctionName(String functionName, iRequestHandler rh)
  {
    return this.getCustomFunctionPlugin(PLUGINS_BASE+functionName, rh);
  }
  
  public CustomFunctionPlugin getCustomFunctionPlugin(String pluginClass, iRequestHandler rh)
  {
    // A null here means the class could not be loaded, and callers get null instead of an
    // exception.
    Constructor cst = getConstructor(pluginClass);
    if (cst == null)
      return null;
    try {
      // A loaded class that is not a CustomFunctionPlugin fails this cast, and the failure is
      // wrapped below.
      return (CustomFunctionPlugin)cst.newInstance(new Object[] { rh });
    } catch (Exception e) {
      throw new CMRuntimeException(e);
    }
  }
  
  private Constructor getConstructor(String functionClass)
  {
    Constructor cst = getCachedConstructor(functionClass);
    if (cst != null)
      return cst;
    Class klazz = getPluginClass(functionClass);
    if (klazz == null)
      return null;
    try {
      // The plugin must have a public constructor taking exactly one iRequestHandler. Otherwise
      // the lookup error is rethrown as a CMRuntimeException.
      cst = klazz.getConstructor(new Class[] { iRequestHandler.class });
    } catch (Exception e) {
      throw new CMRuntimeException(e);
    }
    cacheConstructor(functionClass,cst);
    return cst;
  }
  
  private synchronized void cacheConstructor(String functionClass, Constructor cst)
  {
    constructors_.put(functionClass, cst);
  }
  
  private synchronized Constructor getCachedConstructor(String functionClass)
  {
    return (Constructor)constructors_.get(functionClass);
  }
}
