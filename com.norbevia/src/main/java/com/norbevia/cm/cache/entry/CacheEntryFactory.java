package com.norbevia.cm.cache.entry;

import com.norbevia.cm.cache.ICache;
import com.norbevia.cm.server.CMRuntimeException;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

/**
 * This class creates the various flavors of CacheEntry
 */
public class CacheEntryFactory {
    /**
     * Carries a name and locale together into createCacheEntry; the fields are read directly by
     * the factory, so they have no getters.
     */
    public static class CacheEntryName {
        private String name;
        private int    localeID;

        public CacheEntryName(final String name, final int localeId) {
            this.name = name;
            this.localeID = localeId;
        }
    }

    private final ICache                           cache;
    /**
     * Keyed by the special class id returned by the cache, not by the class name string; ids with
     * no entry fall back to LinkedCacheEntry.
     */
    private final Map<Integer, Constructor<?>> constructorMap;

    /**
     * @param cache cache of entry
     */
    public CacheEntryFactory(final ICache cache) {
        this.cache = cache;
        this.constructorMap = new HashMap<>();
    }

    /**
     * Register the cache entry version of cache entries into the cache entry factory
     * 
     * @throws CMRuntimeException
     */
    public void initialize() throws CMRuntimeException {
        // Every class listed here gets a CacheEntryWithVersion; adding a name only takes effect if
        // initialize runs before entries of that class are created.
        String[] classesWithVersion = { "output", "graphic",
                                    "dashboard", "dataSource",
                                    "dataSourceConnection", "dataSourceSignon",
                                    "visualization", "userInterfaceProfile" };

        this.updateConstructorMap(CacheEntryWithVersion.class, classesWithVersion);
    }

    /**
     * Update mapping in constructorMap
     * 
     * @param cacheEntryClass class object of cache entry
     * @param classesNames string list of class names - will determine which Cache Entry to create for which value
     */
    protected void updateConstructorMap(final Class<? extends CacheEntry> cacheEntryClass, final String... classesNames) {
        // The constructor is looked up once and shared by all names, so a class lacking the
        // six-argument constructor fails here, before any name is mapped.
        Constructor<?> constructor = getConstructor(cacheEntryClass);
        for (String className : classesNames) {
            // A later call for the same class id replaces the earlier mapping; the last
            // registration wins.
            this.constructorMap.put(this.cache.getSpecialClassId(className), constructor);
        }
    }

    /**
     * Get the constructor of a given class
     * 
     * @param cacheEntryClass class object of cache entry
     * @return Constructor for the given cache entry
     */
    private Constructor<?> getConstructor(Class<? extends CacheEntry> cacheEntryClass) {
        // Must match the argument order passed in createCacheEntry: tenant, cache, name, locale,
        // object id, type.
        Class<?>[] params = { int.class, ICache.class, String.class, int.class, int.class, int.class };

        Constructor<?> constructor = null;
        try {
            // getConstructor only finds public constructors, so a registered entry class must
            // declare this one public.
            constructor = cacheEntryClass.getConstructor(params);
        } catch (final SecurityException e) {
            throw new CMRuntimeException(e);
        } catch (final NoSuchMethodException e) {
            throw new CMRuntimeException(e);
        }

        return constructor;
    }

    /**
     * @param tenantId tenantId of the entry
     * @param objectID object id of the entry
     * @param baseClass the base class of the entry
     * @param name the entry name
     * @return the newly created cache entry
     */
    public CacheEntry createCacheEntry(final int tenantId, final int objectID, final int baseClass,
                                    final CacheEntryName name) {
        CacheEntry cacheEntry = null;
        try {
            // Unregistered base classes, including every one before initialize runs, get a plain
            // LinkedCacheEntry.
            if (this.constructorMap.containsKey(baseClass)) {
                Constructor<?> entryConstructor = this.constructorMap.get(baseClass);
                // Arguments are boxed and matched to the six parameters in the order declared in
                // getConstructor.
                cacheEntry = (CacheEntry) entryConstructor.newInstance(tenantId, this.cache, name.name, name.localeID,
                                    objectID, baseClass);
            } else {
                cacheEntry = new LinkedCacheEntry(tenantId, this.cache, name.name, name.localeID, objectID, baseClass);
            }
        } catch (final InvocationTargetException e) {
            // Rethrows the constructor's own failure rather than the reflective wrapper, so
            // callers see the real cause.
            throw new CMRuntimeException(e.getTargetException());
        } catch (final IllegalArgumentException e) {
            throw new CMRuntimeException(e);
        } catch (final InstantiationException e) {
            throw new CMRuntimeException(e);
        } catch (final IllegalAccessException e) {
            throw new CMRuntimeException(e);
        }

        return cacheEntry;
    }

    /**
     * Create a new stub cache entry
     * 
     * @param cache Cache of entry
     * @param objectID object id of the created entry
     * @return newly created cache entry
     */
    public CacheEntry createStubCacheEntry(final ICache cache, final int objectID) {
        // Uses the cache passed in, not this factory's cache.
        return new StubCacheEntry(cache, objectID);
    }
}
