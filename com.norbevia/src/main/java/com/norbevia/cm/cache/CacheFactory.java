/*
 * Creates CMCache instances through a CMFactory held in one static instance, which newCache
 * delegates to. reset registers a default implementation class plus locators that can name another
 * class under the same property key: a system property, two property files read through the
 * context class loader, and a resource bundle. It then resolves the "newCache" factory method
 * taking a CMStore. newInstance calls that method, so reset must run first, which the constructor
 * ensures.
 */
package com.norbevia.cm.cache;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.factory.CMFactory;
import com.norbevia.cm.util.factory.CMFactoryContextClassLoaderLocator;
import com.norbevia.cm.util.factory.CMFactoryResourceBundleLocator;
import com.norbevia.cm.util.factory.CMFactorySystemPropLocator;

import java.util.Locale;

/**
 *
 * A utility class to hide the details of creating a new Singleton instance.
 *
 */

public class CacheFactory {
    private static final String defaultImpl = "com.norbevia.cm.cache.CMCacheJavaImpl";
    private static final String property = "com.norbevia.cm.cache.CMCacheImpl";
    private static final String filename = "cache.properties";
    private static final String propsFilename = "CMInternal.properties";
    private static final String resourceName = "com.norbevia.cm.server.CMInternal";
    private static CacheFactory singleton = new CacheFactory();

    private CMFactory factory;
    private CMFactory.FactoryMethod cacheFactoryMethod;

    public static CMCache newCache(CMDbStore dbstore) {
        return singleton.newInstance(dbstore);
    }

    public static CacheFactory getFactory() {
        return singleton;
    }

    protected CacheFactory() {
        reset();
    }

    public void reset() {
        factory = new CMFactory(defaultImpl);
        // Locators are added in this order: system property, CMInternal.properties,
        // cache.properties, then the resource bundle.
        factory.addLocator(new CMFactorySystemPropLocator(property));

        // Factory method arguments are:
        // - File which holds property settings
        // - Property which will hold the custom implementation class
        factory.addLocator(new CMFactoryContextClassLoaderLocator(propsFilename, property));
        factory.addLocator(new CMFactoryContextClassLoaderLocator(filename, property));

        Locale overrideLocale = new Locale("ov", "CA");
        factory.addLocator(new CMFactoryResourceBundleLocator(resourceName, property, overrideLocale));

        // The method is resolved once per reset and reused for every cache made; calling reset on
        // the singleton rebuilds the locators and resolves it again.
        cacheFactoryMethod = factory.getFactoryMethod("newCache", new Class[] {
            CMStore.class
        });
    }

    protected CMCache newInstance(CMStore cmstore) {
        return (CMCache) cacheFactoryMethod.newInstance(cmstore);
    }
}
