/*
 * Runs a content-store query through the cache and wraps the results so that a data source signon
 * object can be produced at query time rather than read from the store. The constructor turns
 * permission flags into permission lists and query option bits, runs the cache query, and checks
 * the result classes to decide whether to filter signons by consumers or to fetch credential
 * namespaces. It then builds a select definition and picks the object iterator held in objects_.
 * After each connection row whose credential namespaces value is non-null, next() yields one extra
 * virtual signon, which the getters serve from values they build themselves.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.cache.ICacheAccessMan;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.indications.CMPerfIndications;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.server.AccManAuthResponse;
import com.norbevia.cm.server.CMConfiguration;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMPathStepTokenizer;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathPredicate;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMMD5;

import java.io.StringReader;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 *  Class for results of a query that must be postprocessed in the CMObjectStore layer.  This
 *  object wraps the results from a call to query but it also has a set of objects that can
 *  be returned that were not found in the store itself (datasourcesignon instances).
 */

public class CMDbStoreDataSourceQueryResults extends ObjectsWrapperQueryResults {
    
    /**
     * The caller must hold a current execution context, because it is read before the null-query
     * check. A null query returns at once, leaving objects_ and store_ unset, so next() then
     * returns false and getStore() returns null.
     */
    public CMDbStoreDataSourceQueryResults( int[] start_objects, int numStartObjects, CMDbStore store,
                                            CMStorePath query, CMProperty[] properties,
                                            OrderByField[] orderBy, int action, int permissionFlags,
                                            String AccManPassportID, List<String> appPerms)
        throws CMCacheException, CMCacheAccessDenied, CMException {

        // filterPermissions is never assigned here and is passed as null to the complex-objects
        // iterator.
        int[] filterPermissions = null;
        List<String> permissions = null;
        List<String> otherPermissions = null;
        // Bits collected in queryOpts are passed only to CMDbStoreCacheComplexObjects, and only
        // when the select cannot be resolved from the cache.
        int  queryOpts = 0;
        CMExecutionContext ctx = CMExecutionContext.get();
        if (query == null) return;
        this.store_ = store;
        if (CMIndicationGlobals.bTR1_Error_isEnabled) {
            CMIndications.CMTrace("cmTrcConstructQueryResults",
                new CMException.Parm( "Class", getClass().getName() ));
        }

        // The removal edits the caller's own list, so the caller sees "execute" gone after this
        // constructor returns.
        if (appPerms != null) {
            // don't allow execute permission on the app
            for (int i=0; i<appPerms.size(); i++) {
                if (appPerms.get(i).equals("execute")) {
                    appPerms.remove(i);
                }
            }
        }
        // Permission lists are built only when the internal property CMCheckPolicies is exactly
        // "1" and flag 0x200 is clear. Otherwise permissions and otherPermissions stay null, and
        // the cache access manager gets a null permission list.
        String checkPolicies = CMConfiguration.getConfig().getInternalProp("CMCheckPolicies");
        if ((checkPolicies != null) && checkPolicies.equals("1") &&
            ((permissionFlags & 0x200) == 0)) {
            // Flags map to required permissions: 2 gives write, and either 1 or 0x400 gives read.
            // For example, 0x403 yields write and read, and it also sets queryOpts bit 0x10 below.
            if (permissionFlags != 0) {
                if ((permissionFlags & 2) != 0) {
                    if (appPerms == null) appPerms = new ArrayList<String>();
                    CMDbStoreCacheQueryResults.addPermissionToList(appPerms, "write");
                }
                if (((permissionFlags & 1) != 0) ||
                    ((permissionFlags & 0x400) != 0)) {
                    if (appPerms == null) appPerms = new ArrayList<String>();
                    CMDbStoreCacheQueryResults.addPermissionToList(appPerms, "read");
                }
                if ((permissionFlags & 0x400) != 0) {
                    queryOpts |= 0x10;
                }
                if ((permissionFlags & 4) != 0) {
                    if (appPerms == null) appPerms = new ArrayList<String>();
                    CMDbStoreCacheQueryResults.addPermissionToList(appPerms, "setPolicy");
                }
                if ((permissionFlags & 0x10) != 0) {
                    queryOpts |= 4;
                }
            }
            // The last path step may need read access even when no read flag was passed, so "read"
            // is added in that case too.
            if (query.size() > 0) {
                CMStorePathStep step = query.stepAt(query.size() -1);
                if (step.requiresReadAccess()) {
                    if (appPerms == null) appPerms = new ArrayList<String>();
                    CMDbStoreCacheQueryResults.addPermissionToList(appPerms, "read");
                }
            }
            // permissions aliases appPerms, so the list it points to can include permissions added
            // above that the caller did not pass in.
            permissions = appPerms;

            /*
             * Always desire write if not requested
             * also always desire setPolicy if not requested
             */
            if (!CMDbStoreCacheQueryResults.hasPermission(appPerms, "write")) {
                // otherPermissions holds permissions that are wanted but were not required, and
                // each is added only when hasPermission does not find it in appPerms. Write and
                // setPolicy are always added here unless they are already required.
                if (otherPermissions == null) otherPermissions = new ArrayList<String>();
                CMDbStoreCacheQueryResults.addPermissionToList(otherPermissions, "write");
            }
            if (!CMDbStoreCacheQueryResults.hasPermission(appPerms, "setPolicy")) {
                if (otherPermissions == null) otherPermissions = new ArrayList<String>();
                CMDbStoreCacheQueryResults.addPermissionToList(otherPermissions, "setPolicy");
            }
            // Flag 0x20 asks for every one of the five permissions that is not already required.
            if ((permissionFlags & 0x20) != 0) {
                if (!CMDbStoreCacheQueryResults.hasPermission(appPerms, "read")) {
                    if (otherPermissions == null) otherPermissions = new ArrayList<String>();
                    CMDbStoreCacheQueryResults.addPermissionToList(otherPermissions, "read");
                }
                if (!CMDbStoreCacheQueryResults.hasPermission(appPerms, "write")) {
                    if (otherPermissions == null) otherPermissions = new ArrayList<String>();
                    CMDbStoreCacheQueryResults.addPermissionToList(otherPermissions, "write");
                }
                if (!CMDbStoreCacheQueryResults.hasPermission(appPerms, "setPolicy")) {
                    if (otherPermissions == null) otherPermissions = new ArrayList<String>();
                    CMDbStoreCacheQueryResults.addPermissionToList(otherPermissions, "setPolicy");
                }
                if (!CMDbStoreCacheQueryResults.hasPermission(appPerms, "execute")) {
                    if (otherPermissions == null) otherPermissions = new ArrayList<String>();
                    CMDbStoreCacheQueryResults.addPermissionToList(otherPermissions, "execute");
                }
                if (!CMDbStoreCacheQueryResults.hasPermission(appPerms, "traverse")) {
                    if (otherPermissions == null) otherPermissions = new ArrayList<String>();
                    CMDbStoreCacheQueryResults.addPermissionToList(otherPermissions, "traverse");
                }
            }
            if (((permissionFlags & 0x40) != 0)) {
                if (!CMDbStoreCacheQueryResults.hasPermission(appPerms, "execute")) {
                    if (otherPermissions == null) otherPermissions = new ArrayList<String>();
                    CMDbStoreCacheQueryResults.addPermissionToList(otherPermissions, "execute");
                }
            }
            if (((permissionFlags & 0x80) != 0)) {
                if (!CMDbStoreCacheQueryResults.hasPermission(appPerms, "traverse")) {
                    if (otherPermissions == null) otherPermissions = new ArrayList<String>();
                    CMDbStoreCacheQueryResults.addPermissionToList(otherPermissions, "traverse");
                }
                // Flag 0x80 asks for traverse. It sets queryOpts bit 0x80 for the two delete
                // actions and bit 8 for any other action, and bit 0x80 later also clears the
                // passport ID.
                if ((action == CMStore.OP_DELETE) || (action == CMStore.OP_DELETE_FORCE)) {
                    queryOpts |= 0x80;
                }
                else queryOpts |= 8;
            }
            if ((permissionFlags & 0x800) != 0) {
                if (!CMDbStoreCacheQueryResults.hasPermission(appPerms, "execute")) {
                    if (otherPermissions == null) otherPermissions = new ArrayList<String>();
                    CMDbStoreCacheQueryResults.addPermissionToList(otherPermissions, "execute");
                }
                queryOpts |= 0x20;
            }
            if ((permissionFlags & 8) != 0) {
                if (!CMDbStoreCacheQueryResults.hasPermission(appPerms, "setPolicy")) {
                    if (otherPermissions == null) otherPermissions = new ArrayList<String>();
                    CMDbStoreCacheQueryResults.addPermissionToList(otherPermissions, "setPolicy");
                }
                queryOpts |= 1;
            }

            /*
             * Always desire execute when running for a service
             */

            if (ctx.getServiceId() != null) {
                if (!CMDbStoreCacheQueryResults.hasPermission(appPerms, "execute")) {
                    if (otherPermissions == null) otherPermissions = new ArrayList<String>();
                    CMDbStoreCacheQueryResults.addPermissionToList(otherPermissions, "execute");
                }
            }
        }
        // The cache gets one combined list: the required permissions first, then the extra ones.
        // Both source lists are copied, so later changes to the merged list do not touch appPerms.
        ArrayList<String> passToCachePerms = null;
        
        if (permissions != null) {
            passToCachePerms = new ArrayList<String>(permissions);
        }
        if (otherPermissions != null) {
            if (passToCachePerms == null) {
                passToCachePerms = new ArrayList<String>(otherPermissions);
            }
            else {
                for (int i=0; i<otherPermissions.size(); i++) {
                    passToCachePerms.add(otherPermissions.get(i));
                }
            }
        }
        // The passport ID is cleared when flag 0x200 is set, when queryOpts bit 0x80 was set, or
        // when the current user is an administrator. The cleared value is what newAccessMan
        // receives.
        if (((permissionFlags & 0x200) != 0) || ((queryOpts & 0x80) != 0)) {
            AccManPassportID = null;
        }
        else{
            if (ctx.getCurrentUserIsAdministrator()) {
                AccManPassportID = null;
            }
        }
        if ((permissionFlags & 0x1000) != 0) {
            queryOpts |= 0x40;
        }
        
        // Move-source and both delete actions set queryOpts bit 2.
        if ((action == CMStore.OP_MOVE_SRC) || (action == CMStore.OP_DELETE) || (action == CMStore.OP_DELETE_FORCE)) {
            queryOpts |= 2;
        }

        // cacheQuery must be assigned inside the try so that the finally block can release it if
        // anything fails before an objects iterator takes it over.
        CMCacheQueryInstance cacheQuery = null;
        ICacheAccessMan accMan = store.getCache().newAccessMan(AccManPassportID);
        accMan.setPermissions(passToCachePerms);
        try {
            // With no start objects the caller's path is run as given. With start objects, the IDs
            // are passed with their count, and the lock usage comes from the action.
            if (numStartObjects == 0) {
                cacheQuery = store.getCache().executeQuery( query, action, accMan );
            }
            else {
                String sPath = new String ("/1:*:*/F19(L7:GoSales)");
                cacheQuery = store.getCache().executeQuery( start_objects, numStartObjects, sPath, action,
                                                          CMDbStoreLockUtil.getLockUsageFromAction( action ),
                                                          false, accMan);
            }
            int[] classes = cacheQuery.resultClassIds();
            boolean bConsumersRequired = false;
            boolean bCredentialNamespacesRequired = false;
            if (classes != null) {
                for (int iClass = 0; iClass < classes.length; iClass++) {
                    // A signon class in the results means signons are stored objects and must be
                    // filtered by consumers. A connection class asks the cache whether that result
                    // class carries credential namespaces.
                    if (classes[iClass] == CMObjectClass.DATASOURCESIGNON.getID()) {
                        bConsumersRequired = true;
                    }
                    else if ((classes[iClass] == CMObjectClass.DATASOURCECONNECTION.getID()) ||
                             (classes[iClass] == CMObjectClass.DATASOURCEFILECONNECTION.getID())) {
                        if (cacheQuery.objectHasCredentialNamespaces(iClass)) {
                            bCredentialNamespacesRequired = true;
                        }
                    }

                    // Consumer filtering takes priority: once a signon class is seen, credential
                    // namespaces are not fetched and the scan stops.
                    if (bConsumersRequired) {
                        bCredentialNamespacesRequired = false;
                        break;
                    }
                } // for each result type
            }

            if (properties != null) {
                // The loop condition stops at the first CREDENTIALNAMESPACES entry the caller
                // already asked for and records its index. The property then does not need to be
                // appended.
                for (int iProp = 0; bCredentialNamespacesRequired && (iProp < properties.length); iProp++) {
                    if (properties[iProp] == CMProperty.CREDENTIALNAMESPACES) {
                        idxCredentialNamespaces_ = iProp;
                        bCredentialNamespacesRequired = false;
                    }
                }
            }
            classes=null;
            if (bCredentialNamespacesRequired) {
                CMProperty[] newProps = null;

                // Create a new array of properties including CredentialNamespaces
                //
                if (properties == null) {
                    // With no requested properties, the new one-element array holds only
                    // CREDENTIALNAMESPACES at index 0. With three requested properties, a
                    // four-element copy is made and the index is 3.
                    properties = new CMProperty[1]; // size 1
                    idxCredentialNamespaces_ = 0; // Index of CredentialNamespaces property
                }
                else {
                    newProps = new CMProperty[properties.length + 1];
                    System.arraycopy(properties, 0, newProps, 0, properties.length);
                    idxCredentialNamespaces_ = properties.length; // Index of CredentialNamespaces property
                    properties = newProps;
                }
                properties[idxCredentialNamespaces_] = CMProperty.CREDENTIALNAMESPACES;
            }

            boolean mightSelectBurstOutput = false;

            // Burst output is not checked for actions 2 and 8
            try {
                if ( (action != CMStore.OP_DELETE) && (action != CMStore.OP_DELETE_FORCE) ) {
                    // Any exception from the burst-output check is ignored, leaving
                    // mightSelectBurstOutput false. The check is skipped entirely for the two
                    // delete actions.
                    mightSelectBurstOutput = CMDbStoreUtil.mightSelectBurstOutput( store, cacheQuery );
                }
            }
            catch( Exception ignored ) {
            }

            // Non-administrators need the permission properties when the selection has policies
            // or the results are ordered.

            if ((permissions != null) || (otherPermissions != null)) {
                // The properties array is handed to addPermissionProperties only for a
                // non-administrator, and only when the selection has policies or an order is
                // requested.
                if (!CMExecutionContext.get().getCurrentUserIsAdministrator()
                    && (cacheQuery.getSelectionHasPolicies() || (orderBy != null))) {
                    CMDbStoreCacheQueryResults.addPermissionProperties( properties );
                }
            }

            // step is the last path step and is null for an empty path. The consumer predicate
            // below is added to it without a null check.
            CMStorePathStep step = null;
            if (query.size() > 0) {
                step = query.stepAt(query.size() -1);
            }
            if (bConsumersRequired) {
                // The predicate keeps every object that is not a signon, and keeps a signon only
                // when matchesIdentity holds for its consumers. A parse failure here is turned
                // into an IllegalStateException.
                StringReader reader = new StringReader("@objectClass != 'dataSourceSignon' or matchesIdentity(@consumers)");
                CMPathStepTokenizer toker = new CMPathStepTokenizer(reader);
                CMStorePathPredicate consumerPredicate = null;
                try {
                    consumerPredicate = new CMStorePathPredicate(toker, -1);
                }
                catch (Exception ex) {
                    throw new IllegalStateException("Encountered problem parsing the consumers predicate");
                }

                // Add the predicate to the last step.  For this path the step should
                // not be null.
                //
                step.Predicates.add(consumerPredicate);
            }
            // properties_ holds the final array, including any appended CREDENTIALNAMESPACES
            // entry, so getValue indexes match the select columns.
            properties_ = properties;

            CMDbStoreSelectDef selectStmt = null;
            int[] objectIds = null;
            Object[] ancestorIds = null;
            if (step != null) {
                // Object and ancestor IDs are looked up only when the last step has an
                // acquirable-property predicate; otherwise both are passed to the select
                // definition as null.
                if( step.hasAcquirablePropertyPredicate() ) {
                    objectIds = cacheQuery.resultObjects();
                    ancestorIds = CMDbStoreUtil.getAncestorIds(store, objectIds);
                }
            }
            
            selectStmt = new CMDbStoreSelectDef( store.getConnection(), step, properties, orderBy,
                                                 mightSelectBurstOutput, true, cacheQuery.getDistinctSelectedClasses(),
                                                 cacheQuery.getSelectionHasPolicies(), ancestorIds, objectIds, action );

            // A select the cache can answer alone uses CMDbStoreCacheObjects. Otherwise
            // CMDbStoreCacheComplexObjects gets the permission lists and queryOpts as well.
            if (selectStmt.resolvableInCache()) {
                objects_ = new CMDbStoreCacheObjects (store, selectStmt.getProperties(), cacheQuery);
            }
            else {
                objects_ = new CMDbStoreCacheComplexObjects(store, selectStmt, permissions,
                                                            filterPermissions, otherPermissions,
                                                            queryOpts, cacheQuery, null );
            }
            // if objects took ownership of cacheQuery then set to null
            // then the "final" block will not release it
            //
            cacheQuery = null; // The cacheQuery came back good.  Release ownership.
            // No virtual row is pending when construction ends.
            currObjectVirtual_ = false;
        }
        finally {
            // cacheQuery is still non-null here only when an exception came before the iterator
            // took it over. Release errors are swallowed so that the original exception is the one
            // that propagates.
            if (cacheQuery != null) {
                try {
                    cacheQuery.release();
                }
                catch(Exception ignored) {}
            }
        }
    } // constructor CMDbStoreDataSourceQueryResults

    /**
     * The virtual signon is emitted on the next() call that follows a connection row, without
     * advancing objects_, so the getters still see that connection. The call after that clears the
     * flag and advances. The first call never emits one, because bNextCalledOnce_ is still false.
     */
    public boolean next() throws CMException {
        if (objects_ == null) return false;
        if (currObjectVirtual_) {
            currObjectVirtual_ = false;
        }
        else {
            if (bNextCalledOnce_ &&
                (objects_.getObjectClass() == CMObjectClass.DATASOURCECONNECTION ||
                objects_.getObjectClass() == CMObjectClass.DATASOURCEFILECONNECTION) &&
                idxCredentialNamespaces_ >= 0) {
                // Only a non-null credential namespaces value triggers the extra signon row. An
                // idxCredentialNamespaces_ of -1 means the column was never selected.
                if (objects_.getValue(idxCredentialNamespaces_) != null) {
                    currObjectVirtual_ = true;
                    return true;
                }
            }
        }
        bNextCalledOnce_ = true;
        try {
            // The performance counter is stopped in finally, so it is closed even if
            // objects_.next() throws.
            CMPerfIndications.StartCounter( CMPerfIndications.CTR_PERF_CM_STORE_NEXTRESULT_ENTER, "next query result" );
            if (objects_.next()) return true;
            return false;
        } finally {
            CMPerfIndications.StopCounter( CMPerfIndications.CTR_PERF_CM_STORE_NEXTRESULT_ENTER, "next query result" );
        }
    }

    public Object getValue(int index) throws CMException {
        // While the virtual signon is current, objects_ still points at its connection. Values are
        // built here or taken from the connection, and anything not handled returns null.
        if (currObjectVirtual_) {
            lastPropAcquired_ = false;
            if (properties_[index] == CMProperty.OBJECTCLASS) {
                return CMObjectClass.DATASOURCESIGNON;
            }
            if (properties_[index] == CMProperty.DEFAULTNAME) {
                return getName(); // get the virtual name
            }
            if (properties_[index] == CMProperty.SEARCHPATH) {
                return getSearchPath();
            }
            if (properties_[index] == CMProperty.STOREID) {
                return getStoreID();
            }
            // NAME is returned as a one-entry localized array in the content locale, holding the
            // same MD5-suffixed name that getName builds.
            if (properties_[index] == CMProperty.NAME) {
                // We are faking an object.  The CMProperty.Name value for this fake
                // object is its virtual name in the content locale.
                //
                CMDbStoreLocalizedStringArray names = new CMDbStoreLocalizedStringArray();
                String userLocale = CMExecutionContext.get().getPreference(CMPreference.CONTENTLOCALE);
                names.add(new CMDbStoreLocalizedString(CMDbStoreStringLocales.findLocale(userLocale),
                                                       getName()));
                return names;
            }
            if (properties_[index] == CMProperty.CREDENTIALS) {
                // Credentials come from the first credential namespace reference. Its search path
                // is turned into a CAMID, which is used to fetch the current user's credentials.
                // An empty or missing list falls through to the inheritable check below.
                CMDbStoreBaseClassArray namespaces = (CMDbStoreBaseClassArray)objects_.getValue(idxCredentialNamespaces_);
                if ((namespaces != null) && (namespaces.getSize() > 0) && (namespaces.getItem(0) != null)) {
                    CMObjectReference ref = namespaces.getReference(0);
                    String namespace = CMCAMIDHelper.CAMIDFromSearchPath(ref.getSearchPath());
                    try {
                        return new CMDbStoreString(AccMan.getCurrentUserCredentials(namespace));
                    }
                    catch(AAAException e) {
                        handleUserCredentialsException(e);
                    }
                }
            }
            else if (properties_[index] == CMProperty.CREATIONTIME) {
                // Creation and modification times are both the current time as an ISO date,
                // because the signon is built on each read.
                return new CMDbStoreString(CMDateUtils.getIsoDate(CMDateUtils.getTime()));
            }
            else if (properties_[index] == CMProperty.MODIFICATIONTIME) {
                return new CMDbStoreString(CMDateUtils.getIsoDate(CMDateUtils.getTime()));
            }
            else if (properties_[index] == CMProperty.ANCESTORS) {
                // The datasourcesignons are not persisted in the database, so
                // the ancestors need to be fabricated.
                //
                try {
                    // Ancestors are the connection's cached ancestors with the connection added as
                    // the last child. On a cache exception the code falls through to the
                    // inheritable check.
                    CMAncestors propValue = store_.getCache().getAncestors( objects_.getObjectID(), 
                                                     CMDbStoreCacheUtil.getCacheSearchLocales());

                    propValue.addChild( objects_.getName(), objects_.getSearchPath(),
                                        objects_.getObjectClass().getName(), objects_.getStoreID() );
                    return propValue;
                }
                catch (CMCacheException e) {
                    // Ignore
                }
            }
            else if (properties_[index] == CMProperty.PARENT) {
                final CMDbStoreBaseClassArray value = new CMDbStoreBaseClassArray();
                value.add(new CMDbStoreObjectReference( getParentSearchPath() ));
                return value;
            }
            // Inheritable properties are read from the connection at the same index, and
            // wasAcquired() then reports true for them.
            if (properties_[index].isInheritable()) {
                lastPropAcquired_ = true;
                return objects_.getValue(index);
            }
            return null;
        }
        else return super.getValue(index);
    }

    public boolean wasAcquired() {
        if (currObjectVirtual_) return lastPropAcquired_;
        else return super.wasAcquired();
    }

    public String getPath() {
        if (currObjectVirtual_) {
            // super.getSearchPath() is used instead of this override so that the signon class name
            // is not appended; the result is the connection path, then "/" and the virtual name.
            return super.getSearchPath() + "/" + getName();
        }
        return super.getPath();
    }

    public String getSearchPath() {
        String path = super.getSearchPath();
        if (currObjectVirtual_) {
            // For a virtual row the path is the connection's search path with "/" and the signon
            // class name appended.
            return path + "/" + CMObjectClass.DATASOURCESIGNON.getName();
        }
        return path;
    }

    public String getStoreID() {
        if (currObjectVirtual_) return null;
        else return objects_.getStoreID();
    }

    public int getParentObjectID() {
        // The virtual signon's parent is the connection itself, so its object ID is returned.
        return currObjectVirtual_ ? super.getObjectID() : super.getParentObjectID();
    }

    public String getParentSearchPath() {
        return currObjectVirtual_ ? super.getSearchPath() : super.getParentSearchPath();
    }

    public String getSecurityReference() {
        // Don't report the security reference for the virtual datasourcesignon as
        // it doesn't really exist in any physical sense.
        //
        if (!currObjectVirtual_) return super.getSecurityReference();
        return null;
    }

    public String getName() {
        String name = super.getName();
        if (currObjectVirtual_) {
            try {
                // The name is the connection's name followed by the MD5 of the current passport
                // ID. If MD5 is unavailable, the raw passport ID is appended instead.
                return name + CMMD5.md5(CMExecutionContext.get().getAccManPassportID());
            }
            catch (NoSuchAlgorithmException e) {
                return name + CMExecutionContext.get().getAccManPassportID();
            }
        }
        return name;
    }

    public CMObjectClass getObjectClass() {
        return currObjectVirtual_ ? CMObjectClass.DATASOURCESIGNON : super.getObjectClass();
    }
    
    public void reset() {
        // Both flags are cleared so that the first next() after a reset advances normally and does
        // not emit a signon for the row before the reset.
        bNextCalledOnce_ = false;
        currObjectVirtual_ = false;
        super.reset();
    }

    public void rewind() {
        // Rewinding is not offered, because the virtual rows depend on the order of next() calls
        // and the flags it keeps.
        throw new UnsupportedOperationException();
    }

    public boolean supportsRewind() {
        return false;
    }

    public boolean supportsSkipObjects() {
        return false;
    }

    /**
     * Every path through this method throws. A recoverable authentication error parsed from the
     * message becomes cmAuthenticateFailed. Any other response, or a failure to parse the message,
     * becomes cmNoCredentialAccessDataSource.
     */
    private void handleUserCredentialsException(AAAException e) throws CMException {
        try {
            AccManAuthResponse camRsp = new AccManAuthResponse(e.getMessage());
            if(camRsp.hasCAMException() && camRsp.isCAMExceptionRecoverable()) {
                throw new CMException(e, "cmAuthenticateFailed");
            }
            else {
                throw new CMStoreUnexpected(e, "cmNoCredentialAccessDataSource");
            }
        }
        catch(CMException cmEx) {
            throw cmEx;
        }
        catch(Exception unknownEx) {
            throw new CMStoreUnexpected(unknownEx, "cmNoCredentialAccessDataSource");
        }
    }

    public CMStore getStore() {
        return store_;
    }

    /**
     * Starts at -1, meaning no credential namespaces column was selected; next() treats a negative
     * value as "never emit a virtual signon".
     */
    private int idxCredentialNamespaces_ = -1;
    /**
     * True while the current row is the virtual signon built from the preceding connection row.
     */
    private boolean currObjectVirtual_;
    /**
     * Stays false until the first next(), so the first call cannot emit a virtual row before any
     * connection has been read.
     */
    private boolean bNextCalledOnce_;
    /**
     * Set by getValue for virtual rows and returned by wasAcquired, so it describes only the most
     * recent getValue call.
     */
    private boolean lastPropAcquired_;
    private CMDbStore store_;
    /**
     * The property array after the constructor's changes, which getValue indexes directly.
     */
    private CMProperty properties_[];
} // CMDbStoreDataSourceQueryResults
