/*
 * Chooses a server group name for a request by gathering routing hints from content objects and
 * from the current user, then handing them to a routing table. getInstance hands out one shared
 * manager and rebuilds it whenever the store's descendant-modified time moves past the time
 * recorded when its table was loaded. determineRouting(int) first maps an object id to the object
 * whose hints count. The list form then reads each object's ROUTINGHINTS into a class-to-hint-set
 * map, merges the user's hints in, and asks RoutingTable.evaluate for a match. A null result means
 * no routing applies.
 */
package com.norbevia.cm.server.routing;

import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMDescendantModifiedProperty;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMStringArray;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RoutingManager {
    /**
     * This instance starts with lastModifiedTime_ null, so configurationChanged reports true and
     * the first getInstance call always loads a table.
     */
    static RoutingManager instance_ = new RoutingManager();

    /**
     * PACKAGE, MODULE and UPLOADEDFILE are folded into one PACKAGE key both when hints are
     * collected here and when rules are parsed, so a hint on any of them matches a rule written
     * for any other.
     */
    public static Set<String> DATA_CLASSES = new HashSet<String>();
    static {
        DATA_CLASSES.add(CMObjectClass.PACKAGE.getName());
        DATA_CLASSES.add(CMObjectClass.MODULE.getName());
        DATA_CLASSES.add(CMObjectClass.UPLOADEDFILE.getName());
    };

    /**
     * This is the only routing type this class passes, and RoutingRuleObject rejects every other
     * type.
     */
    public static final int ROUTE_BY_OBJECT = 1;

    private RoutingTable routingTable_ = null;
    private Date lastModifiedTime_ = null;

    public static RoutingManager getInstance() throws CMException {
        // Locks the class so every caller shares one lock, and swaps instance_ only after the new
        // instance has loaded.
        synchronized (RoutingManager.class) {
            if (instance_.configurationChanged()) {
                RoutingManager manager = new RoutingManager();
                // If initialize throws, instance_ keeps the old manager with its old timestamp, so
                // the next call tries the reload again.
                manager.initialize();
                instance_ = manager;
            }
            return instance_;
        }
    }

    public boolean enabled() {
        // This is false both when no table has loaded and when the configured table had no valid
        // entries, since initialize keeps only a non-empty table.
        return (routingTable_ != null) && routingTable_.hasEntries();
    }

    public String determineRouting(ArrayList<CMStorePath> routeByObjects, boolean indirectQuery) throws CMException {
        if (!enabled()) return null;

        // The result is null when routeByObjects is null or empty, and an empty map when none of
        // the objects carried hints.
        HashMap<String, HashSet<Object>> contentHints = getContentRoutingHints(routeByObjects, indirectQuery);
        HashMap userHints = CMExecutionContext.get().getCurrentUserRoutingHints();
        // overallHints is null only when both sides are null; RoutingTable.evaluate then returns
        // null without trying any entry.
        HashMap overallHints = mergeHints(contentHints, userHints);

        return routingTable_.evaluate(overallHints, ROUTE_BY_OBJECT);
    }

    public String determineRouting(int objectId) throws CMException {
        if (!enabled()) return null;

        // This stays null when the object's class has no routingServerGroup property or no
        // reference is found, and routing then rests on the user's hints alone.
        ArrayList<CMStorePath> routeByObjects = null;

        CMExecutionContext ctx = CMExecutionContext.get();
        CMStore store = ctx.getStore();
        CMObjectClass objectClass = store.getObjectClass(objectId);
        if (null != objectClass.getProperty("routingServerGroup")) {
            if (DATA_CLASSES.contains(objectClass.getName())) {
                // can route directly by the object itself
                routeByObjects = new ArrayList<CMStorePath>();
                // A data object is its own routing object, so its search path is queried directly
                // for hints.
                routeByObjects.add(new CMStoreXPath(store.getObjectSearchPath(objectId)));
            }
            else { // objects other than the PACKAGE, MODULE and UPLOADEDFILE
                CMStoreQueryResults results = null;
                try {
                    // The same permission value is reused for the follow-up query on the base
                    // object.
                    int permissions = (ctx.requireAccessCheck()) ? 1 : 512;
                    // Values come back in the order requested: index 0 is BASE, 1 is
                    // METADATAMODELPACKAGE and 2 is MODULE.
                    results = store.executeQuery(new int[] { objectId }, new CMProperty[] { CMProperty.BASE,
                            CMProperty.METADATAMODELPACKAGE, CMProperty.MODULE }, null, 0, permissions, null);
                    if (results != null) {
                        if (results.next()) {
                            Object referenceValue = null;
                            Object baseValue = results.getValue(0);
                            Object metadataModelPackageValue = results.getValue(1);
                            // The sources are tried in the order base, metadata-model package,
                            // module. A non-null base array with no entries leaves referenceValue
                            // null without falling back to the other two.
                            if (baseValue != null) {
                                CMBaseClassArray baseRefs = (CMBaseClassArray)baseValue;
                                if (baseRefs.getSize() > 0) {
                                    // even though we may have more than one base reference, we only need to base the
                                    // routing on the first base reference
                                    CMObjectReference baseRef = baseRefs.getReference(0);
                                    CMStoreQueryResults baseResults = null;
                                    try {
                                        // The base object's own METADATAMODELPACKAGE becomes the
                                        // reference, so an object built on a base routes with that
                                        // base's package.
                                        baseResults = store.executeQuery(new int[] { baseRef.getObjectID() },
                                                new CMProperty[] { CMProperty.METADATAMODELPACKAGE }, null, 0,
                                                permissions, null);
                                        if (baseResults != null) {
                                            if (baseResults.next()) {
                                                // might be null
                                                referenceValue = baseResults.getValue(0);
                                            }
                                        }
                                    }
                                    finally {
                                        // The inner results are released in their own finally
                                        // block, so they are freed even if reading them throws,
                                        // and before the outer results are released.
                                        if (baseResults != null) {
                                            baseResults.release();
                                        }
                                    }
                                }
                            }
                            else if (metadataModelPackageValue != null) {
                                // otherwise we have a metadataModelPackage set directly
                                referenceValue = metadataModelPackageValue;
                            }
                            else {
                                // if we don't have a base, then we need to use the module as the routing object
                                referenceValue = results.getValue(2);
                            }

                            if (referenceValue != null) {
                                // Both the package and the module values are read as reference
                                // arrays, and only the first reference is used, as with the base.
                                CMBaseClassArray refs = (CMBaseClassArray)referenceValue;
                                if (refs.getSize() > 0) {
                                    CMObjectReference ref = refs.getReference(0);
                                    if (ref != null) {
                                        CMStorePath path = new CMStoreXPath(ref.getSearchPath());
                                        routeByObjects = new ArrayList<CMStorePath>();
                                        routeByObjects.add(path);
                                    }
                                }
                            }
                        }
                    }
                }
                finally {
                    if (results != null) {
                        results.release();
                    }
                }
            }
        }

        return determineRouting(routeByObjects, true);
    }

    private HashMap<String, HashSet<Object>> getContentRoutingHints(ArrayList<CMStorePath> routeByObjects,
            boolean indirectQuery) throws CMException {
        if (routeByObjects == null || routeByObjects.size() == 0) return null;

        HashMap<String, HashSet<Object>> contentHints = new HashMap<String, HashSet<Object>>();

        CMExecutionContext ctx = CMExecutionContext.get();
        CMStore store = ctx.getStore();
        for (CMStorePath path : routeByObjects) {
            CMStoreQueryResults results = null;
            try {
                // An indirect query always uses 512, even when the context requires an access
                // check; determineRouting(int) passes true because its paths come from the
                // object's references rather than from the caller.
                int permissions = (ctx.requireAccessCheck() && !indirectQuery) ? 1 : 512;
                results = store.executeQuery(path, new CMProperty[] { CMProperty.ROUTINGHINTS }, null, 0,
                        permissions, null);
                // An object the query does not return contributes nothing, and the loop moves on
                // to the next path.
                if (results != null && results.next()) {
                    // might be null since not every object is guaranteed to have a specified routing hint
                    Object value = results.getValue(0);
                    if (value != null) {
                        CMStringArray hints = (CMStringArray)value;
                        String className = results.getObjectClass().getName();
                        // For example, a MODULE with hints {a} and a PACKAGE with hints {b} both
                        // land under the PACKAGE key, giving {PACKAGE: {a, b}}.
                        if (DATA_CLASSES.contains(className)) {
                            className = CMObjectClass.PACKAGE.getName();
                        }
                        HashSet hintSet = contentHints.get(className);
                        if (hintSet == null) {
                            hintSet = new HashSet<Object>();
                            contentHints.put(className, hintSet);
                        }
                        for (int i = 0; i < hints.getSize(); i++) {
                            String hint = hints.getString(i);
                            hintSet.add(hint);
                        }
                    }
                }
            }
            finally {
                // Each path's results are released before the next query starts.
                if (results != null) {
                    results.release();
                }
            }
        }

        return contentHints;
    }

    /**
     * Combines content and user hints by taking the union of the hint sets for each class name.
     * For example, content {PACKAGE: {a}} and user {PACKAGE: {b}, X: {c}} merge to {PACKAGE: {a,
     * b}, X: {c}}.
     */
    private HashMap mergeHints(HashMap contentHints, HashMap userHints) {
        if (contentHints == null && userHints == null) {
            return null;
        }
        if (contentHints == null) {
            return (HashMap)userHints.clone();
        }
        if (userHints == null) {
            return (HashMap)contentHints.clone();
        }
        // The clone copies the map but not the sets inside it, so addAll below adds to the sets
        // built by getContentRoutingHints, and put stores the user's own set object.
        HashMap mergedHints = (HashMap)contentHints.clone();
        Set securityClasses = userHints.keySet();
        Iterator securityClassIterator = securityClasses.iterator();
        while (securityClassIterator.hasNext()) {
            String securityClass = (String)securityClassIterator.next();
            HashSet securityHintSet = (HashSet)userHints.get(securityClass);
            HashSet mergedHintSet = (HashSet)mergedHints.get(securityClass);
            if (mergedHintSet == null) {
                mergedHints.put(securityClass, securityHintSet);
            }
            else {
                mergedHintSet.addAll(securityHintSet);
            }
        }
        return mergedHints;
    }

    private boolean configurationChanged() {
        // A manager that has not loaded yet always counts as changed.
        if (lastModifiedTime_ == null) return true;
        Date now = CMDescendantModifiedProperty.get().getValue();
        // Only a strictly later time triggers a reload; an equal time keeps the current manager.
        return lastModifiedTime_.before(now);
    }

    private void initialize() throws CMException {
        // The time is read before the table is loaded, so a change made during loading leaves a
        // later time in the store and triggers another reload on the next call.
        lastModifiedTime_ = CMDescendantModifiedProperty.get().getValue();
        RoutingTable routingTable = new RoutingTable();
        routingTable.initialize();
        // An empty table is dropped, which leaves routingTable_ null so that enabled() turns
        // routing off.
        if (routingTable.hasEntries()) {
            routingTable_ = routingTable;
        }
    }

}
