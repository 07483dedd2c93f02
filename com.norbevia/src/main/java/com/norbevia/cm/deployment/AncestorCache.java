/*
 * Turns a store ancestor chain into DeploymentAncestor records for deployment, looking up each
 * ancestor's localized name by store id, and turns such records back into a CMDbStoreAncestors
 * chain. The lookup map lives as long as the instance, so repeated conversions of chains that
 * share ancestors query each found store id once. The store, its lock manager and the default
 * locale are captured at construction, so names are rendered in the locale of the user who was
 * current then.
 */
package com.norbevia.cm.deployment;

import com.norbevia.cm.dbstore.properties.CMDbStoreAncestors;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMQueryUtils;

import java.util.ArrayList;
import java.util.HashMap;

/********************************************************************************************************
 * The AncestorCache converts CMAncestors objects into lists of DeploymentAncestor objects and back.
 *
 * Converted DeploymentAncestor objects are cached by store id so that each ancestor's name is
 * queried from the store only once.
 *
 *******************************************************************************************************/
public class AncestorCache
{
    private CMStore store;
    private ICMLockManager lockMgr;
    /**
     * Keyed by store id. Entries are added only after a name was found, so a failed lookup is
     * tried again on the next convert.
     */
    private HashMap<String, DeploymentAncestor> ancestorCache;
    private CMStringLocale defaultLocale;

    /*****************************************************************************
     * Constructor
     ****************************************************************************/
    public AncestorCache(CMStore store)
    {
        this.store = store;
        this.lockMgr = store.getLockManager();
        this.ancestorCache = new HashMap<String, DeploymentAncestor>();
        // Captured once; convert(ArrayList) renders every name in this locale.
        this.defaultLocale = CMExecutionContext.get().getCurrentUserContentLocale();
    }

    /*****************************************************************************
     * Convert an CMAncestors into a list of DeploymentAncestor instances.
     ****************************************************************************/
    public ArrayList<DeploymentAncestor> convert(CMAncestors ancestors) throws CMException
    {
        // a single "content" ancestor is not converted; return null.
        if (ancestors.getSize() == 1 && ancestors.getObjectClass(0).equals("content"))
        {
            return null;
        }

        ArrayList<DeploymentAncestor> deployAncestors =
            new ArrayList<DeploymentAncestor>();

        // Only the name property is fetched; objClass and searchPath come from the ancestors
        // object itself.
        CMProperty[] props = { CMProperty.NAME };

        for (int i = 0; i < ancestors.getSize(); i++)
        {
            String storeID = ancestors.getStoreID(i);

            // A cache hit reuses the same DeploymentAncestor instance, so lists returned by
            // different calls share objects, and changing one changes them all.
            DeploymentAncestor ancestor = ancestorCache.get(storeID);
            if (ancestor != null)
            {
                deployAncestors.add(ancestor);
            }
            else
            {
                ancestor = new DeploymentAncestor();

                ancestor.objClass = ancestors.getObjectClass(i);
                ancestor.searchPath = ancestors.getSearchPath(i);

                CMStoreQueryResults results = null;
                CMStorePath queryPath = CMStoreXPath.fromStoreID(storeID);
                try
                {
                    // get name property
                    results = store.executeQuery(queryPath, props, null,
                        CMStore.OP_DEPLOYMENTQUERY,
                        8704, null);

                    // Only the first row is read. If there is none, name stays null and the check
                    // below throws.
                    if (results.next())
                    {
                        ancestor.name = (CMDbStoreLocalizedStringArray)results.getValue(0);
                    }
                }
                finally
                {
                    CMQueryUtils.safeQueryResultsRelease(results);
                    // Runs even when the query throws: the results are released first, then
                    // releaseLocks is called on the store's lock manager.
                    lockMgr.releaseLocks();
                }

                // The exception carries the ancestor's search path as Path. Nothing is cached for
                // this id, and the list built so far is not returned.
                if (ancestor.name == null)
                {
                    // The ancestor object could not be found in the store.
                    CMException exc = new CMException("cmObjectNotFoundPath",
                        new CMException.Parm("Path", ancestor.searchPath));
                    throw exc;
                }
                // add conversion to the list that will be returned.
                deployAncestors.add(ancestor);
                // add conversion to the cache map
                ancestorCache.put(storeID, ancestor);
            }
        }

        return deployAncestors;
    }

    /*****************************************************************************
     * Convert an ancestor {@link DeploymentAncestor} instance to a
     *              {@link CMDbStoreAncestors} object
     ****************************************************************************/
    public CMAncestors convert(ArrayList<DeploymentAncestor> src)
    {
        // Ancestors are added in list order, so the output chain keeps the input order, with each
        // name reduced to its default-locale string.
        CMDbStoreAncestors result = new CMDbStoreAncestors();

        for (DeploymentAncestor item: src)
        {
            // item.name must be non-null. Records from convert(CMAncestors) always have one,
            // because that method throws otherwise.
            String name = item.name.getDefault(defaultLocale);
            result.addChild(name, item.searchPath, item.objClass, null);
        }

        return result;
    }
}
