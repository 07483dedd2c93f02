package com.norbevia.cm.search.indexing;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.search.indexing.fieldBuilders.DescendantsFieldBuilder;
import com.norbevia.cm.search.indexing.initialSync.IndexTree;
import com.norbevia.cm.search.indexing.jsonSerializers.JSONSerializer;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * JSON builder for driving indexing.
 * Allows you to obtain a JSONObject containing all indexable fields for a given object.
 * Be aware that the type of value the JSONObject holds is very deeply intertwined with
 * what is accepted by the indexing server in terms of JSON schema.
 */
public class CMIndexBuilder {
    //This is to throttle the logging of exception(s) occurred while building the index tree
    private static final long DELAY_BETWEEN_EXCEPTION_LOGS_IN_MILLIS = 5 * 60 * 1000;
    /**
     * Static, so the log throttle is shared by every builder instance.
     */
    private static long lastTimeExceptionWasLogged = 0;

    private final SubscriptionChecker subscriptionChecker;
    private final TraceLogger logger;

    private SerializerFactory factory;

    private DescendantsFieldBuilder descendantsFieldBuilder;

    public CMIndexBuilder() {
        this(new IndexingSubscriptionChecker(), new TraceLogger());
    }

    public CMIndexBuilder(SubscriptionChecker subscriptionChecker, TraceLogger logger) {
        // Gets the store from the current execution context. This constructor therefore needs to
        // run inside a CM request.
        this(subscriptionChecker, logger, new SerializerFactory(getStore()));
    }

    protected CMIndexBuilder(SubscriptionChecker subscriptionChecker, TraceLogger logger, SerializerFactory factory) {
        this.subscriptionChecker = subscriptionChecker;
        this.logger = logger;
        this.factory = factory;

        descendantsFieldBuilder = new DescendantsFieldBuilder();
    }

    private static CMStore getStore() {
        try {
            return CMExecutionContext.get().getStore();
        } catch (CMException e) {
            // this should not happen, we should always be able get the store from a CM request
            throw new RuntimeException(e); // something very wrong!
        }
    }

    /**
     * get a list of the indexable cm properties from the supplied object class.
     *
     * @param objClass object class to get indexable properties from.
     * @return list of indexable properties.
     */
    public CMProperty[] getIndexableProperties(CMObjectClass objClass) {
        CMProperty[] classProps = objClass.getProperties();

        ArrayList<CMProperty> props = new ArrayList<>();
        for (CMProperty prop : classProps) {
            // Keeps only properties the subscription checker accepts, in class order.
            if (this.subscriptionChecker.isSubscribed(prop)) {
                props.add(prop);
            }
        }

        CMProperty[] indexableClassProps = new CMProperty[props.size()];
        props.toArray(indexableClassProps);
        return indexableClassProps;
    }

    /**
     * Return a JSONObject representing all of the indexable properties for an object reference in a content store.
     *
     * @param store the content store in which the reference exists.
     * @param storeID the fully qualified reference to the object in the store.
     * @param objClassName name of the CM class of objects
     * @return a JSONObject containing all of the indexable fields and their values
     * @throws Exception if anything goes wrong building the object.
     */
    public JSONObject getIndexableObject(CMStore store, String storeID, String objClassName) throws Exception {
        CMProperty[] props = getIndexableProperties(store, objClassName);
        return queryCMObject(store, storeID, props);
    }

    /**
     * Retrieve a complete list of indexable properties from a content store including those from
     * the base classes.
     *
     * @param store the content store to get the list of properties from.
     * @param objClassName name of the CM objects in the store.
     * @return list of indexable properties.
     */
    public CMProperty[] getIndexableProperties(CMStore store, String objClassName) {
        CMObjectClass objectClass = getClassByName(store, objClassName);
        return getIndexableProperties(objectClass);
    }

    /**
     * retrieve the content class associated with a given CME or object class name.
     *
     * @param store the content store to use as the context.
     * @param objClassName the name of the object class.
     * @return the specified class in the context of store.
     */
    private CMObjectClass getClassByName(CMStore store, String objClassName) {
        return store.getObjectClasses().getClassByName(objClassName);
    }

    /**
     * Query a CM object returning a JSONObject representing the requested properties provided.
     *
     * @param store the content store the object is in.
     * @param storeID the fully qualified store ID referencing the object being queried.
     * @param cmProperties the properties of the object that should be returned.
     * @return JSON object with all the requested properties of the given object.
     * @throws CMException if an error occurs while queries the object.
     */
    private JSONObject queryCMObject(CMStore store, String storeID, CMProperty[] cmProperties) throws CMException {
        ICMLockManager lockManager = store.getLockManager();
        CMStoreQueryResults queryResults = null;
        JSONObject object = new JSONObject();

        try {
            CMStorePath objectPath = CMStoreXPath.fromStoreID(storeID);
            // The lock is requested before the query, and it is released in finally even if the
            // query throws.
            lockManager.requestLocks(objectPath);
            queryResults = store.executeQuery(objectPath, cmProperties, null, CMStore.OP_QUERY, getPermissions(), null);

            // query results should only really return one row, but just in case...
            if (queryResults.next()) {
                object = buildJSONFromResults(queryResults, cmProperties);
            }
        }
        finally {
            if (queryResults != null) {
                queryResults.release();
            }
            lockManager.releaseLocks();
        }
        return object;
    }

    /**
     * Query a collection of CM objects returning a payload representing the requested
     * properties provided for each of them.
     *
     * @param store the content store the object is in.
     * @param storeIds list of fully qualified store IDs referencing the objects being queried.
     * @param propertiesByObjectClass map of object classes to their fields that should be queried.
     * @return payloads of the queried objects keyed by their internal store ID.
     * @throws CMException if an error occurs while queries the object.
     */
    public Map<InternalStoreId, CMIndexPayload> queryCMObjects(CMStore store, List<InternalStoreId> storeIds, Map<String, CMProperty[]> propertiesByObjectClass) throws CMException {
        Map<InternalStoreId, CMIndexPayload> payloadsByStoreId = new HashMap<InternalStoreId, CMIndexPayload>();
        CMStoreQueryResults results = null;
        ICMLockManager lockMgr = store.getLockManager();
        try {
            // The same array is given both to the query and to buildJSONPayloadFromResults. Column
            // i must match property i, whatever order the HashSet produced.
            CMProperty[] allProperties = aggregateProperties(propertiesByObjectClass.values());
            lockMgr.requestLocks(storeIds, 10);
            results = store.executeQuery(storeIds, allProperties, null, CMStore.OP_QUERY, getPermissions(), null);

            while(results.next()) {
                int cmid = results.getObjectID();
                CMIndexPayload payload = buildJSONPayloadFromResults(results, allProperties);
                // Keyed by internal store ID. A second row for the same ID replaces the first.
                payloadsByStoreId.put(store.getInternalStoreId(cmid), payload);
            }
        } finally {
            if (results != null) {
                results.release();
            }
            lockMgr.releaseLocks();
        }
        return payloadsByStoreId;
    }

    /**
     * Aggregate all the fields that should be returned for a group of objects.
     *
     * @param properties arrays of fields indicating what fields from each object class should be returned.
     * @return the set of properties that should be returned for any object that is an instance of one of the object classes in properties.
     */
    private CMProperty[] aggregateProperties(Collection<CMProperty[]> properties) {
        // The set removes properties shared by several classes, so each one is queried once.
        Set<CMProperty> allProperties = new HashSet<CMProperty>();
        for (CMProperty[] group : properties) {
            for (CMProperty property : group) {
                allProperties.add(property);
            }
        }
        return allProperties.toArray(new CMProperty[allProperties.size()]);
    }

    /**
     * Indicate what permission should be set on the objects being queried with the query.
     *
     * @return the permission set for the objects being queried.
     */
    protected int getPermissions() {
        return 33280;
    }

    /**
     * Iterate over all of the properties specified by props and create a mapping of properties to their
     * JSON value.
     *
     * @param queryResults the results from a query.
     * @param props the list of properties that were just retrieved.
     * @return JSONObject mapping CMProperty instances to JSON values.
     * @throws CMException if there is an issue retrieving a property value from queryResults, or translating
     * an object to a JSON string.
     */
    public JSONObject buildJSONFromResults(CMStoreQueryResults queryResults, CMProperty[] props) throws CMException {
        return buildJSONPayloadFromResults(queryResults, props).getPayload();
    }

    /**
     * Iterate over all of the properties specified by props and create a mapping of properties to their
     * JSON value.
     * This also includes the size of the payload to be used for throttling.
     *
     * @param queryResults the results from a query.
     * @param props the list of properties that were just retrieved.
     * @return JSONObject mapping CMProperty instances to JSON values and the size of the payload.
     * @throws CMException if there is an issue retrieving a property value from queryResults, or translating
     * an object to a JSON string.
     */
    public CMIndexPayload buildJSONPayloadFromResults(CMStoreQueryResults queryResults, CMProperty[] props) throws CMException {
        JSONObject json = new JSONObject();
        long size = 0;
        JSONArray refArray = null;
        // getValue(i) assumes the result columns are in the same order as props.
        for (int i = 0; i < props.length; i++) {
            CMProperty prop = props[i];
            Object item = queryResults.getValue(i);
            if (item != null) {
                String name = this.factory.getIndexFieldName(prop);
                JSONSerializer serializer = this.factory.getSerializer(prop, item.getClass());

                if (serializer == null) {
                    CMIndications.logException((new CMException("cmNoSearchIndexSerializer",
                        new CMException.Parm("Property", prop.getName()))));
                } else {
                    try {
                        Object value = serializer.getJSON(queryResults.getObjectClass(), prop, item);
                        if (value instanceof String) {
                            // Only String values add to the size, counted in characters rather
                            // than bytes. Arrays and other values count as 0.
                            size += ((String)value).length();
                        }
                        if (value != null) {
                            //We need special handling here for "virtualParent" and "ancestors" fields.
                            //Addition of these two fields is done with one action here.
                            //Refer to the comment on the AncestorsJSONWithVirtualParent class.
                            if (value instanceof AncestorsJSONWithVirtualParent) {
                                AncestorsJSONWithVirtualParent ancestorObj = (AncestorsJSONWithVirtualParent) value;
                                //We know that there is the "ancestors" property only in the following line.
                                json.put(name, ancestorObj.getJSON());
                                //We add the value of the "virtualParent" to this json request only in the following line.
                                json.put("virtualParent", ancestorObj.getVirtualParentID());
                            }
                            else
                            {
                                json.put(name, value);
                            }
                            //TODO: probably better to have the serializers to indicate
                            //that they are adding an Array for references
                            //instead of checking here
                            if (prop.isIndexReference()) {
                                if (refArray == null) {
                                    refArray = new JSONArray();
                                }
                                // References from every reference property are merged into one
                                // shared "references" array.
                                refArray.addAll((JSONArray)value);
                                json.put(IndexFieldName.REFERENCES, refArray);
                            }
                        }
                    }
                    catch (CMObjectNotIndexableException ex)
                    {
                        logger.logDebug("Object \"" + queryResults.getSearchPath() + "\" is not indexed because its ancestor class \"" + ex.getAncestorClassName() + "\" is not indexable.");
                        // One non-indexable ancestor empties the whole object and stops the loop.
                        // The size gathered so far is still returned.
                        json.clear();
                        break;
                    }
                }
            }
        }
        return new CMIndexPayload(json, size);
    }

    /**
     * construct the descendants field from the contents of the CM content store.
     *
     * @return the json descendants field, if creation of the field succeeds
     * @throws Exception if the descendants field cannot be created.
     */
    public Object buildDescendantsField(CMStore store, String storeID) throws Exception {
        return descendantsFieldBuilder.build(store, storeID);
    }

    /**
     * Build an index tree based on root.
     */
    public IndexTree buildIndexTree(String root) throws CMException {
        CMStore store = CMExecutionContext.get().getStore();
        IndexTree tree = new IndexTree(store.getObjectClasses());

        CMStoreQueryResults results = null;
        CMStoreXPath rootPath = new CMStoreXPath(root);
        CMStoreXPath descendantsPath = new CMStoreXPath(rootPath, "descendant-or-self::*", false);
        int rootId;
        try {
            store.getLockManager().requestLocks(descendantsPath);
            rootId = getObjectId(store, rootPath);

            results = store.executeQuery(descendantsPath, null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
            while (results.next()) {
                CMObjectClass cls = results.getObjectClass();
                if (!this.subscriptionChecker.isSubscribed(cls)) {
                    continue;
                }
                int cmid = results.getObjectID();
                int pcmid = results.getParentObjectID();
                // The root object, cmid 0, gets parent -1 so the tree treats it as having no
                // parent.
                if (cmid == 0 && cls == CMObjectClass.ROOT) {
                    pcmid = -1;
                }
                InternalStoreId storeid = store.getInternalStoreId(cmid);
                // Objects of unsubscribed classes are skipped, so their descendants may be added
                // with parents that are absent from the tree.
                tree.add(cmid, pcmid, storeid, cls, -1);
            }
        } finally {
            if (results != null) {
                results.release();
            }
            store.getLockManager().releaseLocks();
        }
        // Built after the locks are released. rootId is -1 if the root path matched nothing.
        tree.build(rootId);
        return tree;
    }

    /**
     * Get the id of an object, given its node set expression.
     *
     * @param store the store to query against
     * @param rootPath the XPath expression of the object
     * @return the object id, or -1 if the object is not found
     * @throws CMException if an error occurs during the query
     */
    private int getObjectId(CMStore store, CMStoreXPath rootPath) throws CMException {
        CMStoreQueryResults results = null;
        int id = -1;
        try {
            results = store.executeQuery(rootPath, null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
            if (results.next()) {
                id = results.getObjectID();
            }
        } finally {
            if (results != null) {
                results.release();
            }
        }
        return id;
    }

    /**
     * Build an index tree based on root, and retry if an exception occurs.
     */
    public IndexTree buildIndexTree(String root, int maxRetries) throws CMException, InterruptedException {
        // With maxRetries of 0 or less, no attempt is made and the exception is thrown at once.
        for (int attempt = 1; attempt <= maxRetries; ++attempt) {
            try {
                return buildIndexTree(root);
            }
            catch (Exception e) {
                handleIndexTreeException(attempt, e);
            }
        }
        // Reached only after every attempt failed. The last cause is not attached.
        throw buildCmException(maxRetries, null);
    }

    private void handleIndexTreeException(int attempt, Exception e) throws InterruptedException {
        if (shouldLogException()) {
            logger.logException(buildCmException(attempt, e));
        }
        // Sleeps after every failure, including the last one, before the final exception is
        // thrown.
        Thread.sleep(AdvancedSettings.INDEX_DELAYBETWEENRETRIES);
    }

    private static boolean shouldLogException() {
        long now = System.currentTimeMillis();
        // At most one log entry every five minutes. For example, failures at 0s, 60s and 301s log
        // at 0s and at 301s only.
        if ((now - lastTimeExceptionWasLogged) > DELAY_BETWEEN_EXCEPTION_LOGS_IN_MILLIS) {
            lastTimeExceptionWasLogged = now;
            return true;
        }
        return false;
    }

    private CMException buildCmException(int numberOfAttempts, Exception cause) {
        return new CMException(cause, "cmFailedToBuildIndexTree",
                new CMException.Parm[] { new CMException.Parm("numberOfAttempts",String.valueOf(numberOfAttempts)) });
    }
}
