/*
 * Holds an in-memory registry of authentication namespaces keyed by upper-cased id. initialize
 * loads it from the store, and it changes through add, remove and deactivate. The map is
 * copy-on-write inside an AtomicReference: readers use the current snapshot without locking, while
 * writers, synchronized on this object, copy the map, change the copy and swap it in. After a
 * change to an OpenID namespace, an OpenID proxy is installed in front of CMServlet.AAA the first
 * time one is active, and afterwards only switched on or off.
 */
package com.norbevia.cm.server;

import com.norbevia.cm.accman.CMCAMNamespace;
import com.norbevia.cm.cam.AAAProvider_OpenIDProxy;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMStringArray;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

/**
 * Capture current and inactive namespaces, and manage new namespaces
 */
public class NamespaceManager
{
    private AtomicReference<HashMap<String, CMCAMNamespace>> namespaces =
            new AtomicReference<HashMap<String, CMCAMNamespace>> (new HashMap<String, CMCAMNamespace> ());
    // Non-null and configured if OIDC used
    private AAAProvider_OpenIDProxy oidcProxy = null;

    public CMCAMNamespace getNamespace(String id)
    {
        // The same case chain as addNamespace, so lookups ignore case.
        return namespaces.get().get(id.toLowerCase().toUpperCase());
    }

    public boolean isActiveNamespace(String id)
    {
        CMCAMNamespace ns = getNamespace(id);
        return ns != null && ns.isActive();
    }

    public void deactivateNamespace(String id)
    {
        // The entry is replaced by an inactive copy that keeps id, name and OpenID flag. The
        // remove and the add are separate swaps, so a reader in between finds no entry. Unknown
        // ids are ignored.
        CMCAMNamespace ns = removeNamespace(id);
        if (ns == null) {
            return;
        }

        CMCAMNamespace inactive = new CMCAMNamespace(ns.getID(), ns.getName(), false, ns.isOpenID());
        addNamespace(inactive);
    }

    public CMCAMNamespace getNamespaceByName(String name)
    {
        // Linear scan that ignores case; if several namespaces share a name, map iteration order
        // decides which one is returned.
        for (CMCAMNamespace ns : namespaces.get().values()) {
            if (ns.getName().equalsIgnoreCase(name)) {
                return ns;
            }
        }
        return null;
    }

    public Collection<String> listNamespaces()
    {
        return namespaces.get().values()
                .stream()
                .map(ns -> { return ns.getID(); })
                .collect(Collectors.toList());
    }

    public void addNamespace(CMCAMNamespace ns) 
    {
        String id = ns.getID().toLowerCase().toUpperCase();
        // The lock ties the proxy update to the swap it follows; the compare-and-set loop retries
        // if the reference changed meanwhile.
        synchronized (this) {
            HashMap<String, CMCAMNamespace> oldMap, newMap;
            do {
                oldMap = namespaces.get();
                newMap = new HashMap<String, CMCAMNamespace> (oldMap);
                newMap.put(id,  ns);
            } while(! namespaces.compareAndSet(oldMap, newMap));
            
            if (ns.isOpenID()) {
                configureOpenIDProviderProxy(newMap.values());
            }
        }
    }

    public CMCAMNamespace removeNamespace(String nsid)
    {
        CMCAMNamespace ns = null;
        String id = nsid.toLowerCase().toUpperCase();

        synchronized (this) {
            HashMap<String, CMCAMNamespace> oldMap, newMap;
            do {
                oldMap = namespaces.get();
                newMap = new HashMap<String, CMCAMNamespace> (oldMap);
                ns = newMap.remove(id);
                // An absent id returns null and leaves the map unchanged; this return also exits
                // the synchronized block.
                if (ns == null) {
                    return null;
                }
            } while(! namespaces.compareAndSet(oldMap, newMap));

            if (ns.isOpenID()) {
                configureOpenIDProviderProxy(newMap.values());
            }
            return ns;
        }
    }

    public boolean initialize(CMStore store, boolean switchOver) 
    {
        // Reads every namespace under /directory/namespace inside a locked transaction. With
        // switchOver false, each is registered as inactive and the stored active flag is then set
        // to false on every row; with switchOver true, the stored flag is kept. Returns true only
        // after a commit. On an exception it logs, and the finally block releases the results,
        // rolls back what is still open and releases the locks.
        ICMLockManager lockMgr = store.getLockManager();
        CMStoreQueryResults results = null;
        CMProperty capabilities = CMObjectClass.NAMESPACE.getProperty("_capabilities");
        try {
            CMStoreXPath path = new CMStoreXPath("/directory/namespace");
            CMProperty[] props = { CMProperty.ID, CMProperty.DEFAULTNAME, CMProperty.ACTIVE, capabilities };
            path.setLockManagerUsageFlag(13);
            lockMgr.requestLocks(path);
            store.beginTransaction();
            results = store.executeQuery(path, props, null, CMStore.OP_UPDATE, 33280, null);
            while (results.next()) {
                String id = results.getValue(CMProperty.ID).toString();
                String name = results.getValue(CMProperty.DEFAULTNAME).toString();

                // Ensure that when loading namespaces for the first time, all are set to inactive
                boolean active = (switchOver ? getActiveValue(results) : false);
                CMStringArray caps = (CMStringArray) results.getValue(capabilities);
                CMCAMNamespace ns = new CMCAMNamespace(id, name, active, caps);
                addNamespace(ns);
            }
            if (! switchOver) {
                // reset so that no namespace is active
                results.reset();
                store.update(results, Arrays.asList(CMProperty.ACTIVE),
                    Arrays.asList(Boolean.FALSE));
            }
            store.commitTransaction();
            return true;
        }
        catch (Exception e) {
            CMIndications.logException(e);
        }
        finally {
            if (results != null) {
                results.release();
            }
            rollbackOpenTransaction(store);
            releaseLocks(lockMgr);
        }
        return false;
    }

    private boolean getActiveValue(CMStoreQueryResults results) throws CMException {
        Object value = results.getValue(CMProperty.ACTIVE);
        // If value is missing, treat the namespace as active
        return value != null ? "true".equals(value.toString()) : true;
    }

    private void rollbackOpenTransaction(CMStore store)
    {
        try {
            store.rollbackOpenTransaction();
        } catch (CMException e) {
            CMIndications.logException(e);
        }        
    }

    private void releaseLocks(ICMLockManager lockMgr)
    {
        try {
            lockMgr.releaseLocks();
        } catch (CMException e) {
            CMIndications.logException(e);
        }        
    }

    private void configureOpenIDProviderProxy(Collection<CMCAMNamespace> namespaces)
    {
        // The proxy wraps the current CMServlet.AAA and replaces it, which happens only once.
        // After that, only its enabled state changes, following whether any OpenID namespace is
        // active.
        boolean enable = hasActiveOpenIdNamespaces(namespaces);
        
        if (enable && oidcProxy == null) {
            oidcProxy = new AAAProvider_OpenIDProxy(CMServlet.AAA);
            CMServlet.AAA = oidcProxy;
        }
        if (oidcProxy != null) {
            oidcProxy.enable(enable);
        }
    }

    private boolean hasActiveOpenIdNamespaces(Collection<CMCAMNamespace> namespaces)
    {
        for (CMCAMNamespace ns : namespaces) {
            if (ns.isOpenID() && ns.isActive()) {
                return true;
            }
        }
        return false;
    }
}
