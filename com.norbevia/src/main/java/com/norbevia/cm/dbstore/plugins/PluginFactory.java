/*
 * Builds one instance of each plugin class listed as a key in the resource bundle named after this
 * factory class, and files it under its own getName() in one of two tables: node-set functions or
 * property plugins. All bundle loading happens in the constructor, and a class that cannot be
 * found, constructed or classified aborts construction with a RuntimeException naming that class.
 * After that, lookups are plain concurrent map reads, and loadPlugin can still be called to add a
 * plugin or replace one of the same name.
 */
package com.norbevia.cm.dbstore.plugins;

import com.norbevia.cm.dbstore.CMStoreMetadata;
import com.norbevia.cm.store.CMStore;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

public class PluginFactory
{
    // /////////////////////////////////////////////
    // Instance fields
    // /////////////////////////////////////////////

    private final CMStoreMetadata metadata;

    /**
     * Keyed by plugin name; putting a second plugin under a name already present replaces the
     * first.
     */
    private final ConcurrentHashMap<String, Plugin> nsFuncMap;
    private final ConcurrentHashMap<String, Plugin> propMap;


    // /////////////////////////////////////////////
    // Methods
    // /////////////////////////////////////////////

    /**
     * Constructor
     *
     */
    public PluginFactory(CMStoreMetadata metadata)
    {
        this.metadata = metadata;

        nsFuncMap = new ConcurrentHashMap<String, Plugin>();
        propMap = new ConcurrentHashMap<String, Plugin>();

        // load
        String factoryClassName = getClass().getName();
        // Only the bundle's keys are read, each taken as a fully qualified class name; the values
        // are never looked at.
        ResourceBundle bundle = ResourceBundle.getBundle(factoryClassName,
                        new Locale("ov", "CA"));

        // create one instance for each plugin
        Enumeration<String> iter = bundle.getKeys();
        while (iter.hasMoreElements())
        {
            String className = iter.nextElement();

            Class clazz;
            try
            {
                clazz = Class.forName(className);
                loadPlugin(clazz);
            }
            catch (Exception e)
            {
                throw new RuntimeException("Unable to load plugin: " + className,
                                e);
            }
        }

    }


    /**
     * Load the plugin class
     *
     * @param clazz
     */
    @SuppressWarnings("unchecked")
    public void loadPlugin(Class clazz)
    {
        String className = clazz.getName();
        Class argTypes[] = { CMStoreMetadata.class };
        Object pluginArgs[] = { metadata };

        try
        {
            // getConstructor finds only a public constructor whose single parameter is
            // CMStoreMetadata; without one it throws NoSuchMethodException, which ends up as an
            // "Unable to load plugin" failure.
            Constructor constructor = clazz.getConstructor(argTypes);
            Plugin plugin = (Plugin) constructor.newInstance(pluginArgs);
            String pluginName = plugin.getName();

            // NodeSetFunction is tested first, so a class implementing both interfaces lands only
            // in the node-set table.
            if (plugin instanceof NodeSetFunction)
            {
                nsFuncMap.put(pluginName, plugin);
            }
            else if (plugin instanceof PropertyPlugin)
            {
                propMap.put(pluginName, plugin);
            }
            else
            {
                // Thrown inside the try, so the catch below wraps it once more under the same
                // class name.
                throw new RuntimeException("Unrecognized plugin: "
                                + className + " type=" + plugin.getClass());
            }
        }
        catch (Exception e)
        {
            throw new RuntimeException("Unable to load plugin: " + className,
                            e);
        }
    }

    /**
     * Lookup a NodeSetFunction plugin by name
     *
     * @param store
     * @param funcName
     * @return node set function
     */
    public Plugin getSearchPathFunction(final CMStore store,
                                                    final String funcName)
    {
        return nsFuncMap.get(funcName);
    }

    /**
     * Load a property function
     *
     * @param store
     * @param propName
     * @return property plugin
     */
    public PropertyPlugin getPropertyFunction(final CMStore store,
                                              final String propName)
    {
        // Returns null for an unknown name; the cast cannot fail because loadPlugin only puts
        // PropertyPlugin instances into propMap.
        return (PropertyPlugin) propMap.get(propName);
    }

}
