package com.norbevia.cm.request;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.deployment.DeploymentContext;
import com.norbevia.cm.deployment.PackageDeploymentInfo;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMLocalizedString;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.properties.CMRetentionRuleArray;
import com.norbevia.cm.server.AddDef;
import com.norbevia.cm.server.CMDataUpgradeException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMBuildVersion;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cmutils.xml.XMLUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class importRequest extends Deployment
{
    private HashMap<Long, ParentInfo> parentMap_;//used to get parent object information for childreen objects
    private HashMap<Long, String> parentMapIgnored_;//used to exclude the children objects of ignored parents
    private ArrayList<AddDef> importUpdateList_ = null;//used to update missing references. Currently used for postpone security propertoes
    private RequestHandler.ValidateOptions validateOpts_ = null;
    private CMBuildVersion archiveBuildVersion_ = new CMBuildVersion(0,0,0,0);
    private boolean doUpgrades_;

    private boolean upgradeInProgress_ = false;

    protected PackageDeploymentInfo currentPackageDeploymentInfo_;

    static class ParentInfo
    {
        ParentInfo(String path, CMObjectClass objectClass)
        {
            path_ = path;
            objectClass_ = objectClass;
        }

        public String path_;
        public CMObjectClass objectClass_;
        public int detailObjectId = 0;
        public int objectId = -1;
    }

    private static class PathInfo
    {
        PathInfo(String searchPath, String queryPath)
        {
            this.searchPath = searchPath;
            this.queryPath = queryPath;
        }
        String searchPath;
        String queryPath;
    }

    // This method deploys the object
    public void importObject(XMLElement xmlElm, CMDbStoreLocalizedStringArray packageTargetNames, DeploymentContext context) throws CMException
    {
        boolean criticalError = false;
        CMException errorOnObject = null;
        int statusDeploy = 1;
        CMAncestors ancestors = null;
        String defaultName = null;
        String className = null;
        CMStoreQueryResults existQuery = null;
        CMStoreQueryResults parentQuery = null;
        String parentPath = null;
        int parentObjectId = -1;
        CMObjectClass objectClassThis = null;
        int classProcessing = 0;
        AddDef addDef = null;
        String searchPath = null;
        CMLocalizedStringArray objectNames = null;
        ParentInfo thisParentInfo = null;
        int detailParentId = 0;
        int objectId = -1;
        int tenantID = 0;
        boolean moveExistingToNewParent = false;
        boolean preserveStoreId = false;
        String objectName = null;
        String srcStoreId = null;
        String dstStoreId = null;

        try
        {
            // Each object starts with an empty lock list so that locks gathered for the previous
            // object are never requested again.
            resetLockedPaths();

            // initialize map
            if(parentMap_ == null)
            {
                // The map is set up on the first object of a deployment. thisParentInfo is
                // replaced before it is read, or it stays null.
                thisParentInfo = createParentInfo(packageTargetNames, context);
            }

            XMLElement elClass = xmlElm.getChildWithName("class");
            // When applyUpgrades returns false the object is dropped. The outer finally still
            // runs, but classProcessing is still 0, so no history detail is written.
            if(doUpgrades_) {
                if (!applyUpgrades(elClass, xmlElm)) {
                    return;
                }
            }
            objectName = xmlElm.getChildValueWithName("name"); //extract the name for error logging another value may be extracted later
            className = elClass.value_;
            objectClassThis = store_.getObjectClasses().getClassByName(className);
            // A class unknown to this store is skipped silently. classProcessing stays 0, so no
            // history record is made.
            if (objectClassThis == null) {
                return;
            }

            String objectPath = xmlElm.getOptionalChildValueWithName("path");

            String queryPath = null;

            defaultName = objectName;//for error reporting

            srcStoreId = xmlElm.getOptionalChildValueWithName("storeID");
            long parentId = xmlElm.getChildLongValueWithName("parentId");
            long thisId = xmlElm.getOptionalChildLongValueWithName("id", -1);

            XMLElement xmlElmProps = xmlElm.getChildWithName("props");

            parentPath = xmlElm.getOptionalChildValueWithName("parentPath");
            // An explicit parentPath in the archive overrides any mapping recorded earlier for
            // this parentId.
            if (parentPath != null)
            {
                thisParentInfo = createParentInfo(parentPath);
                parentMap_.put(parentId, thisParentInfo);
            }

            // check to see if we need to move the object into a different parent
            if (objectPath != null && objectPath.startsWith("CAMID("))
            {
                moveExistingToNewParent = true;
            }

            // the top-level object of a package deployment takes its name from the package target names
            if (parentId == 0 && currentPackageDeploymentInfo_ != null && packageTargetNames != null)
            {
                // get the new object name
                String newName = getDefaultName(packageTargetNames);
                if(newName == null)//there are no names that qualify with the current locale
                {
                    // This is the fallback when no target name matches the current locale. If even
                    // the first entry is null, the target names are dropped and the names come
                    // from the object's own properties.
                    CMLocalizedString lStr = packageTargetNames.get(0);
                    if(lStr != null)//get the name in the first found locale
                    {
                        objectName = lStr.getValue();
                    }
                    else
                    {
                        // Clearing this makes every later "packageTargetNames != null" check false
                        // for this object.
                        packageTargetNames = null;
                    }
                }
                else
                {
                    objectName = newName;
                }
            }

            // take path, ids and class from the already imported parent
            ParentInfo pInfo = parentMap_.get(parentId);
            CMObjectClass parentCls = null;
            boolean excludeNameFromPath = false;
            if (pInfo != null)
            {
                parentPath = pInfo.path_;
                parentObjectId = pInfo.objectId;
                detailParentId = pInfo.detailObjectId;
                parentCls = pInfo.objectClass_;
                // The name is left out of the paths only when the parent can hold at most one such
                // child overall. A per-tenant maximum of one still needs the name to tell
                // instances apart.
                if (parentCls.getMaxOccursFor(objectClassThis) == 1 && !parentCls.isMaxOccursPerTenant(objectClassThis))
                {
                    // there is only one instance of an object for a parent.
                    // don't add name of object to paths
                    excludeNameFromPath = true;
                }
            }

            // build the search and query paths of the object
            PathInfo info = createPathInfo(objectClassThis, objectPath, objectName, className, parentId, parentPath, packageTargetNames, excludeNameFromPath, xmlElmProps, context);
            searchPath = info.searchPath;
            queryPath = info.queryPath;

            classProcessing = classProcessed( objectClassThis, context, parentCls);

            // This may lower the result to 0, for example for children of a parent recorded in
            // parentMapIgnored_, and then the object is skipped.
            classProcessing = checkIgnoredObject(objectName, classProcessing, thisId, parentId, context);
            if (classProcessing == 0)//does not exist in class selection
            {
                return;
            }

            // the object is imported only when its parent path is known
            if (parentPath != null)
            {
                // The run history store path is locked along with the object's parent.
                spRunHistoryStorePath_.clearLocksHaveBeenObtained();
                spRunHistoryStorePath_.setLockManagerUsageFlag(11);
                lockedPaths_.add(spRunHistoryStorePath_);

                // With no properties there is nothing to write. Mode 1 leaves an existing object
                // untouched, as handled where alreadyThere is checked.
                if (!xmlElmProps.hasChildren())
                {
                    classProcessing = 1;
                }

                xmlElmProps.xsiType_ = className;
                addDef = getObjectIntoAddDef(xmlElmProps, 15, true, archiveBuildVersion_);

                if (addDef.isDataSetOutput && dataSetPlugin_ != null)
                {
                    processDataSetOutput(addDef);
                }
                // addDef may resolve to a different class than the archive's class element.
                // className is refreshed so that error messages name the class actually used.
                objectClassThis = addDef.objectClass;
                className = objectClassThis.getName();

                objectNames = addDef.localizedName;

                // For a top-level package, target names replace the archive names. Descriptions
                // and screen tips are trimmed to the same locales so that no locale is left
                // without a name.
                if (parentId == 0 && packageTargetNames != null)
                {
                    // Top-level package must be added with mapped names.  Use the package target names.
                    // The localized name in the properties will be ignored.
                    objectNames = packageTargetNames;

                    // Get description and screentip
                    CMDbStoreLocalizedStringArray descriptionValues = (CMDbStoreLocalizedStringArray) addDef.get(CMProperty.DESCRIPTION);
                    CMDbStoreLocalizedStringArray screenTipValues = (CMDbStoreLocalizedStringArray) addDef.get(CMProperty.SCREENTIP);

                    // remove those descriptions and screentips that are not in package target names
                    cleanLocales(packageTargetNames, descriptionValues);
                    cleanLocales(packageTargetNames, screenTipValues);
                }

                if (recordingLevel_ >= 3)
                {
                    errorOnObject = verifyRequiredModelProperties(addDef, errorOnObject);
                }

                // Accounts keep their name out of the property set. Every other class gets NAME
                // from the localized names.
                if (objectClassThis != CMObjectClass.ACCOUNT)
                {
                    addDef.put(CMProperty.NAME, addDef.localizedName);
                }

                //if the object has an assigned source import store ID being preserved
                if(preserveStoreIDs_ && InternalStoreId.validate(srcStoreId))
                {
                    //this is an object for adding that is supposed to retain its source store ID
                    addDef.put(CMProperty.STOREID, srcStoreId.toLowerCase(Locale.ENGLISH));
                    preserveStoreId = true;
                }


                // The top-level package's DISABLED flag always follows the package deployment
                // setting, whether the object is new or existing.
                if (parentId == 0 && currentPackageDeploymentInfo_ != null)
                {
                    // the top-level package takes the package target names
                    if(packageTargetNames != null)
                    {
                        CMLocalizedString lStr = packageTargetNames.get(0);
                        if(lStr != null){
                            addDef.put(CMProperty.NAME, packageTargetNames);
                        }
                    }

                    // enabled/disabled status
                    if (currentPackageDeploymentInfo_.enabled_)
                    {
                        addDef.put(CMProperty.DISABLED, "false");
                    }
                    else
                    {
                        addDef.put(CMProperty.DISABLED, "true");
                    }
                }

                boolean alreadyThere = false;

                if (deploymentLogging_)
                {
                    log_.logString("Importing " + searchPath);
                }

                // Only objects with a positive archive id and a name or path are registered as
                // parents. Children of any other object find no ParentInfo and fall back to their
                // own parentPath.
                thisParentInfo = null;
                if (thisId > 0 && (addDef.localizedName != null || objectPath != null))
                {
                    // objectId and detailObjectId are filled in once the object has been processed
                    thisParentInfo = new ParentInfo( XMLUtils.unescape(searchPath),
                            objectClassThis);
                    parentMap_.put(thisId, thisParentInfo);
                }

                // the query path is used to find the object in the store
                addDef.searchPath = new CMStoreXPath(queryPath);

                // validate the properties before changing the store
                try
                {
                    // Locks taken during validation are released even when validation throws, so
                    // that the later requestLocks starts from a clean state.
                    validateObjectProperties(addDef);
                }
                finally
                {
                    lockMgr_.releaseLocks();
                }
                if(objectClassThis == CMObjectClass.ACCOUNT)
                {
                    //make sure the proxy account is set up
                    if(objectPath != null)
                    {
                        try
                        {
                            // Create a security proxy account if it never existed.
                            store_.createSecurityProxyObject(CMCAMIDHelper.CAMIDFromSearchPath(queryPath),null,CMObjectClass.ACCOUNT);
                        }
                        finally
                        {
                            lockMgr_.releaseLocks();
                        }
                    }
                }

                // lock the parent path before changing the store
                addParentToLockedPaths(parentPath);
                // Locks are requested only after validation, and they are held until the outer
                // finally.
                lockMgr_.requestLocks(lockedPaths_);

                try
                {
                    int permissions = 18;

                    if (objectPolicies_)
                    {
                        permissions |= 4;
                    }

                    CMProperty existQueryProps[] = { CMProperty.ANCESTORS, CMProperty.TENANTID };

                    // The ANCESTORS and TENANTID positions in existQueryProps match getValue(0)
                    // and getTenantID() below.
                    existQuery = store_.executeQuery(addDef.searchPath, existQueryProps, null,
                                                     9, permissions, null);

                    // When this flag is set the cursor already stands on the first row, and
                    // calling next() again would skip it.
                    boolean alreadyNexted = false; // true when the first result has already been fetched

                    // if the existing object is under a different parent then move it to the new parent
                    if (moveExistingToNewParent && parentObjectId > 0)
                    {
                        if (existQuery.next())
                        {
                            int existingParentId = existQuery.getParentObjectID();
                            // special CAMIDs are not moved
                            if (existingParentId != parentObjectId && !CMCAMIDHelper.isSpecialCAMID(addDef.searchPath.getCAMIDFromFirstStep()))
                            {
                                // The cursor is rewound because the check above has already
                                // advanced it, and move works on the result set.
                                existQuery.reset();
                                store_.beginTransaction();
                                CMStoreQueryResults results = null;
                                try
                                {
                                    results = store_.move(existQuery, parentObjectId, addDef.name);
                                    store_.commitTransaction();
                                }
                                catch (Exception ex)
                                {
                                    if(ex instanceof CMStoreNotAvailable)
                                    {
                                        criticalError = true;
                                    }
                                    throw new CMException( ex, "cmFailImportMove" );
                                }
                                finally
                                {
                                    if (results != null)
                                    {
                                        results.release();
                                    }
                                    // After a successful commit nothing should be open. On failure
                                    // this rolls back the partial move.
                                    rollbackOpenTransaction();
                                }

                                existQuery.release();
                                existQuery = null;

                                // get fresh query results for the new path query
                                existQuery = store_.executeQuery(addDef.searchPath, existQueryProps, null,
                                                                 9, permissions, null);
                            }
                            else
                            {
                                alreadyNexted = true;
                            }
                        }
                    }

                    // Short-circuit evaluation keeps next() from running when the first row has
                    // already been read.
                    if (alreadyNexted || existQuery.next())
                    {
                        alreadyThere = true;
                        objectId = existQuery.getObjectID();
                        tenantID = existQuery.getTenantID();
                        CMObjectClass objClass = existQuery.getObjectClass();
                        if (objectClassThis != objClass)
                        {
                            throw new CMException( "cmClassMismatch2",
                                        new CMException.Parm [] {
                                        new CMException.Parm("ClassSource", objectClassThis.getName()),
                                        new CMException.Parm("ClassTarget", objClass.getName()) });
                        }

                        // From here on the store's own path for the object is used for locks,
                        // messages and history.
                        searchPath = existQuery.getSearchPath();

                        ancestors = (CMAncestors)existQuery.getValue(0);

                        if ( objectClassThis == CMObjectClass.PACKAGE )
                        {
                            // the package name in the archive must match the one in the content store
                            String targetPkgName  = getDefaultName(objectNames);
                            String pkgNameInCS    = existQuery.getName();

                            // On a name mismatch, children of this package are recorded as ignored
                            // before the failure is raised, so they are not imported into it.
                            if ( ! targetPkgName.equalsIgnoreCase(pkgNameInCS) )
                            {
                                // children of this package are skipped
                                parentMapIgnored_.put(thisId, objectName);
                                throw new CMException( "cmFailImportPkgNameNotMatch",
                                    new CMException.Parm [] {
                                    new CMException.Parm("NameFromArchive", targetPkgName),
                                    new CMException.Parm("NameInCS", pkgNameInCS) });
                            }
                        }

                        defaultName = existQuery.getName();
                        // A second row means the query path matched more than one object, for
                        // example through names in different locales. This is refused rather than
                        // picking one.
                        if(existQuery.next())
                        {
                            throw new CMException( "cmImportMultilingualNameConflict");
                        }

                        // known run history objects are updated with their children deleted
                        if (RunHistoryIDs_.contains(objectId))
                        {
                            classProcessing = 4;
                        }
                    }
                    else if (objectPath != null)
                    {
                        // A path given explicitly in the archive means the object must already
                        // exist. Only objects without a path may be created.
                        throw new CMException("cmImportObjMissing");
                    }
                    // Rewinding lets updateObject start from the first row again.
                    existQuery.reset();
                }
                catch (CMException ex)
                {
                    // Any CMException from the lookup is rethrown with the path and class, and the
                    // outer catch records it.
                    CMException cmex = new CMException( ex, "cmFailImportObject",
                        new CMException.Parm[] { new CMException.Parm("Path", CMQueryUtils.getPath( store_, searchPath)),
                                                 new CMException.Parm("Class", className) });
                    throw cmex;
                }

                boolean deleteIt = false;
                boolean updateIt = false;
                boolean addIt = false;
                boolean deleteChildren = false;
                boolean updateStoreId = false;
                ArrayList<CMObjectClass> childrenClassesToRemove = null;

                try
                {
                    if (alreadyThere)
                    {
                        // Mode 7 skips the object and all its children. Mode 1 skips only the
                        // object. In both cases the store is not changed and the status is
                        // recorded as 4.
                        if ( classProcessing == 7 )
                        {
                            // children of this object are skipped
                            parentMapIgnored_.put(thisId, objectName);
                            statusDeploy = 4;
                            addDef.updateAddDef = null;
                            // Returning here still runs the finally that rolls back, and the outer
                            // finally writes the history detail.
                            return;
                        }

                        if ( classProcessing == 1)
                        {
                            statusDeploy = 4;
                            addDef.updateAddDef = null;
                            return;
                        }

                        // Mode 3 is the only mode that passes true here.
                        updateObjectOwner(addDef, (classProcessing == 3));

                        // Be sure that default properties are preserved
                        restoreDefaultProperties( addDef);

                        // update using the correct tenant if the object exists
                        setTenantIDForUpdate(searchPath, tenantID, addDef);
                        // Modes: 2 deletes and re-adds, giving a new object id. 3 and 6 update in
                        // place, and 6 also removes children of selected classes. 4 updates and
                        // removes children. 5 is a shallow update.
                        if ( classProcessing == 2 )
                        {
                            //delete and then add in order to get new objectId
                            deleteIt = true;
                            //add the object
                            addIt = true;

                            statusDeploy = 2;
                        }
                        else if (( classProcessing == 3 ) ||
                               ( classProcessing == 6 ))
                        {
                            //update object because it is there
                            updateIt = true;

                            statusDeploy = 3;

                            if ( objectPolicies_ )
                            {
                                // Resolution 1 keeps the store's existing policies. When security
                                // references are postponed, the policies live in updateAddDef, so
                                // they are removed from there.
                                if ( objectPoliciesConflictResolution_ == 1 )
                                {
                                    if ( validateOpts_.postponeSecurityReferences)
                                    {
                                        if(addDef.updateAddDef != null)
                                        {
                                            addDef.updateAddDef.remove(CMProperty.POLICIES);
                                            addDef.updateAddDef.remove(CMProperty.USERCAPABILITYPOLICIES);
                                        }
                                    }
                                    else
                                    {
                                        addDef.remove(CMProperty.POLICIES);//don't change policies if already there and not asked to
                                        addDef.remove(CMProperty.USERCAPABILITYPOLICIES);
                                    }
                                }
                                else if ( objectPoliciesConflictResolution_ == 2 )
                                {
                                    // Resolution 2 replaces policies. A null value is written only
                                    // when neither the main nor the postponed definition carries
                                    // policies, which erases the value already in the store.
                                    if(!addDef.contains(CMProperty.POLICIES) && (addDef.updateAddDef == null || !addDef.updateAddDef.contains(CMProperty.POLICIES)))
                                    {
                                        addDef.put(CMProperty.POLICIES, null);//make sure that the CS value is erased
                                    }

                                    if(!addDef.contains(CMProperty.USERCAPABILITYPOLICIES) && (addDef.updateAddDef == null || !addDef.updateAddDef.contains(CMProperty.USERCAPABILITYPOLICIES)))
                                    {
                                        addDef.put(CMProperty.USERCAPABILITYPOLICIES, null);//make sure that the CS value is erased
                                    }
                                }
                            }

                            // contacts of existing objects are kept
                            addDef.remove(CMProperty.CONTACTEMAIL);
                            if ( validateOpts_.postponeSecurityReferences)
                            {
                                if(addDef.updateAddDef != null)
                                {
                                    addDef.updateAddDef.remove(CMProperty.CONTACT);
                                }
                            }
                            else
                            {
                                addDef.remove(CMProperty.CONTACT);
                            }

                            if ( classProcessing == 6 )
                            {
                                deleteChildren = true;
                                childrenClassesToRemove = getClassesToRemoveChildrenOf(objectClassThis);
                            }
                        }
                        else if ( classProcessing == 4 )
                        {
                            updateIt = true;
                            deleteChildren = true;
                            statusDeploy = 2;
                        }
                        else if ( classProcessing == 5 )
                        {
                            // update without a deep update
                            statusDeploy = 2;
                            updateIt = true;
                            // In shallow mode, groups and roles keep their original creation time.
                            if ( objectClassThis == CMObjectClass.GROUP || objectClassThis == CMObjectClass.ROLE )
                            {
                                addDef.remove(CMProperty.CREATIONTIME);
                                if ( objectClassThis == CMObjectClass.ROLE
                                        && searchPath.equals( "CAMID(\"::System Administrators\")") )
                                {
                                    addDef.remove(CMProperty.MEMBERS);
                                    if(addDef.updateAddDef != null)
                                    {
                                        addDef.updateAddDef.remove(CMProperty.POLICIES);
                                        addDef.updateAddDef.remove(CMProperty.OWNER);

                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        addIt = true;
                        updateObjectOwner(addDef, false);
                    }

                    // When security references are postponed, ID-based references are resolved
                    // later from importUpdateList_.
                    if ( ! validateOpts_.postponeSecurityReferences)
                    {
                        resolveIDBasedReferences( addDef, false, true, null);
                    }

                    if ( objectClassThis == CMObjectClass.SCHEDULE )
                    {
                        validateScheduleObject(addDef, updateIt);
                    }

                // A transaction is opened only for an update or an add. Skipped objects reach the
                // commit check with nothing open.
                if (updateIt)
                {
                    store_.beginTransaction();
                    if ( deleteChildren )
                    {
                        try
                        {
                            // delete children
                            deleteChildren(addDef.searchPath, objectClassThis, childrenClassesToRemove);
                        }
                        catch(Exception ex)
                        {
                            if(ex instanceof CMStoreNotAvailable)
                            {
                                criticalError = true;
                            }
                            throw new CMException( ex, "cmFailImportUpdateDeleteChildren" );
                        }
                    }
                    else if (objectClassThis.subclassof(CMObjectClass.BASEREPORT)) {
                        // delete the report's descendants
                        String descendantsSearchPath = constructReportDescendantsSearchPath(queryPath);
                        try {
                            delete.deleteDescendants(store_,
                                descendantsSearchPath, 10, true);
                        } catch (Exception ex) {
                            if(ex instanceof CMStoreNotAvailable)
                            {
                                criticalError = true;
                            }
                            throw new CMException( ex, "cmFailImportDelete" );
                        }
                    } else if (objectClassThis == CMObjectClass.UPLOADEDFILE) {
                        // delete the uploaded file's descendants
                        String descendantsSearchPath = constructUploadedFileDescendantsSearchPath(queryPath);
                        if (descendantsSearchPath != null) {
                            try {
                                delete.deleteDescendants(store_,
                                    descendantsSearchPath, 10, true);
                            } catch (Exception ex) {
                                if(ex instanceof CMStoreNotAvailable)
                                {
                                    criticalError = true;
                                }
                                throw new CMException( ex, "cmFailImportDelete" );
                            }
                        }
                    }

                    try
                    {
                        updateObject(existQuery, addDef.names(), addDef.values());
                        // The model temp file cached under this object id would be stale after the
                        // update.
                        if (objectClassThis == CMObjectClass.MODEL) {
                            // the cached model temp file is stale
                            CMDbStoreFactory.tempfileCache_.remove(CMDbStoreFactory.tempfileCache_.getNewTempFileCacheKey(objectId, CMProperty.MODEL));
                        }
                    }
                    catch(Exception ex)
                    {
                        if(ex instanceof CMStoreNotAvailable)
                        {
                            criticalError = true;
                        }
                        throw new CMException( ex, "cmFailImportUpdate" );
                    }
                }
                else if (addIt)
                {
                    store_.beginTransaction();
                    String now = null;
                    Object retention = null;
                    // The timestamp is taken only for a top-level object, and it is written to the
                    // parent below.
                    if (parentId == 0)
                    {
                        now = CMDateUtils.getIsoDate();
                    }

                    try
                    {
                        try
                        {
                            CMProperty parentProps[] = null;

                            if (objectClassThis.isRetainable())
                            {
                                parentProps = new CMProperty[] { CMProperty.RETENTIONS };
                            }

                            // The parent is read with RETENTIONS only when the class is
                            // retainable. getValue(0) below depends on that.
                            parentQuery = store_.executeQuery(new CMStoreXPath(parentPath), parentProps, null,
                                                              9,
                                                              2, null);
                        }
                        catch(CMStoreObjectNotFound ex)
                        {
                            // When the parent is missing and this is a replace, the existing
                            // object's descendants are still deleted before the failure is raised.
                            if (deleteIt)
                            {
                                try
                                {
                                    delete.deleteDescendants(store_, addDef.searchPath, 10, true);
                                }
                                catch(Exception ex1)
                                {
                                    if(ex1 instanceof CMStoreNotAvailable)
                                    {
                                        criticalError = true;
                                    }
                                    throw new CMException( ex, "cmFailImportDelete" );
                                }
                            }
                            throw new CMException("cmFailImportNoParent",
                                                  new CMException.Parm[] { new CMException.Parm("Path",
                                                                                                CMQueryUtils.getPath(store_,
                                                                                                                     parentPath)) });
                        }

                        if (!parentQuery.next())
                        {
                            if (deleteIt)
                            {
                                try
                                {
                                    delete.deleteDescendants(store_, addDef.searchPath, 10, true);
                                }
                                catch(Exception ex)
                                {
                                    if(ex instanceof CMStoreNotAvailable)
                                    {
                                        criticalError = true;
                                    }
                                    throw new CMException( ex, "cmFailImportDelete" );
                                }
                            }
                            throw new CMException("cmFailImportNoParent",
                                                  new CMException.Parm[] { new CMException.Parm("Path",
                                                                                                CMQueryUtils.getPath(store_,
                                                                                                                     parentPath)) });
                        }
                        if (objectClassThis.isRetainable())
                        {
                            retention = parentQuery.getValue(0);
                        }

                        // The add and the maximum-occurrence checks run before the existing object
                        // is deleted. A failure here leaves the object in place.
                        validateAdd(parentQuery.getSearchPath(), addDef);
                        try
                        {
                            // deleteIt is passed so the check can account for the object that is
                            // about to be deleted.
                            validateMaxOccurence(addDef, parentQuery, deleteIt);
                        }
                        catch(Exception ex)
                        {
                            if(ex instanceof CMStoreNotAvailable)
                            {
                                criticalError = true;
                            }
                            throw new CMException( ex, "cmFailImportDelete" );
                        }

                        int parentTenantId = parentQuery.getTenantID();

                        // the new object takes the tenant of its parent
                        setTenantIdForAdd(queryPath, parentTenantId, addDef);
                    }
                    catch(Exception ex)
                    {
                        if(ex instanceof CMStoreNotAvailable)
                        {
                            criticalError = true;
                        }
                        throw new CMException( ex, "cmFailImportAdd" );
                    }

                    if (deleteIt)
                    {
                        try
                        {
                            delete.deleteDescendants(store_, addDef.searchPath, 10, true);
                            // When the object is replaced, its store ID is restored after the
                            // commit, and only if it was being preserved.
                            updateStoreId = preserveStoreId; // the deleted object's store ID is restored after the commit
                        }
                        catch(Exception ex)
                        {
                            if(ex instanceof CMStoreNotAvailable)
                            {
                                criticalError = true;
                            }
                            throw new CMException( ex, "cmFailImportDelete" );
                        }
                    }

                    CMStoreQueryResults addResult = null;

                    try
                    {
                        // the names are passed to addObject separately
                        addDef.remove(CMProperty.NAME);
                        addResult = addObject(parentQuery, objectClassThis, addDef, objectNames);
                        addResult.next();

                        ancestors = addResult.getAncestors();

                        defaultName = addResult.getName();
                        objectId = addResult.getObjectID();

                        // Adding a top-level object also updates the parent's modification time,
                        // in the same transaction.
                        if (parentId == 0)
                        {
                            // update the parent's modification time for top-level objects
                            parentQuery.reset();
                            ArrayList<CMProperty> upProps = new ArrayList<CMProperty>();
                            ArrayList<Object> upValues = new ArrayList<Object>();
                            upProps.add(CMProperty.MODIFICATIONTIME);
                            upValues.add(now);
                            updateObject(parentQuery, upProps, upValues);
                        }

                        addResult.release();
                        addResult = null;

                        // Now, check if retention is required.
                        if (retention != null)
                        {
                            try
                            {
                                CMRetentionRuleArray rules = (CMRetentionRuleArray)retention;
                                CMRetentionRule rule = rules.getRule(objectClassThis);
                                if (rule != null)
                                {
                                    // If the parent's retention rule removed the new object, the
                                    // object and its children are treated as ignored. With
                                    // classProcessing at 0, no references, store ID mapping or
                                    // history detail are recorded for it.
                                    if (executeRetentionRule(store_, rule, parentPath, objectId))
                                    {
                                        // ignore the object when the retention rule applied to it
                                        parentMapIgnored_.put(thisId, objectName);
                                        classProcessing = 0;
                                    }
                                }
                            }
                            catch (CMException ex)
                            {
                                throw new CMException(ex, "cmRetentionFailed");
                            }
                        }
                    }
                    catch (Exception ex)
                    {
                        if(ex instanceof CMStoreNotAvailable)
                        {
                            criticalError = true;
                        }
                        throw new CMException( ex, "cmFailImportAdd" );
                    }
                    finally
                    {
                        CMQueryUtils.safeQueryResultsRelease(addResult);
                    }
                }

                // The commit happens only when a transaction was opened above. The store ID is
                // checked after the commit, so that the new object's ID is read from the store.
                if (store_.inTransaction())
                {
                    store_.commitTransaction();
                    if (updateStoreId)
                    {
                        if(!srcStoreId.equals(store_.getObjectStoreID(objectId)))
                        {
                            updateObjectStoreId(objectId, srcStoreId);
                        }
                    }
                }

                // The source-to-destination store ID mapping lets later objects that point to the
                // source ID be redirected to this object.
                if (classProcessing != 0 )
                {
                    collectReferences(addDef);

                    dstStoreId = store_.getObjectStoreID(objectId);

                    if(srcStoreId != null)//the archive may have no store id for the object
                    {
                        //add source id
                        validateOpts_.storeIDSubstitutes.put(srcStoreId, dstStoreId);
                    }

                    // The postponed update is keyed by the destination store ID. It is queued only
                    // while security references are postponed, and is otherwise left on addDef.
                    if (addDef.updateAddDef != null)
                    {
                        // the update is postponed while security references are postponed
                        addDef.updateAddDef.storeID = dstStoreId;
                        if (validateOpts_.postponeSecurityReferences)
                        {
                            importUpdateList_.add(addDef.updateAddDef);
                            addDef.updateAddDef = null;
                        }
                    }
                }
            }
            catch (Exception ex)
            {
                CMException cmex = new CMException( ex, "cmFailImportObject",
                    new CMException.Parm[] { new CMException.Parm("Path", CMQueryUtils.getPath( store_, searchPath)),
                                             new CMException.Parm("Class", className) });
                // This marks the wrapped failure with error level 40000.
                cmex.ErrorLevel = 40000;
                throw cmex;
            }
            finally
            {
                // Any transaction still open after an early return or an exception is rolled back
                // here.
                rollbackOpenTransaction();
            }
            }
            else
            {
                // Without a parent path the object is not imported and no history is written for
                // it.
                classProcessing = 0;
            }
        }
        catch (CMException ex)
        {
            statusDeploy = 7;
            objectsFailed_++;

            // An upgrade failure is reported as a CMDataUpgradeException. The flag is reset so
            // that the next object is not tagged with it.
            if (upgradeInProgress_) {// upgrade exception
                CMDataUpgradeException udgEx = new CMDataUpgradeException(ex, objectName);
                errorOnObject = udgEx;
                upgradeInProgress_ = false;// reset upgrade here

            }
            else {
                errorOnObject = ex;
            }
            // Only a store-unavailable error stops the whole deployment. Other failures are
            // recorded and the import continues with the next object.
            if(criticalError)
            {
                throw ex;
            }
        }
        finally
        {
            // Both result sets are released on every path, including early returns.
            CMQueryUtils.safeQueryResultsRelease(parentQuery);
            CMQueryUtils.safeQueryResultsRelease(existQuery);

            lockMgr_.releaseLocks();

            // report objects that are not valid in their container
            if (errorOnObject == null)
            {
                // The containment check runs only when no other error is already being reported.
                errorOnObject = checkInvalidContainmentObject(statusDeploy, searchPath);
            }

            try
            {
                // A detail record is written for every processed object. Upgrade failures are
                // recorded even when classProcessing is 0.
                if (classProcessing != 0 || (errorOnObject != null && errorOnObject instanceof CMDataUpgradeException))
                {
                    int id = -1;

                    // Successful objects get a detail record only at recording level 3 or higher.
                    // Errors always get one.
                    if ((recordingLevel_ >= 3 || errorOnObject != null))
                    {
                        id = deploymentHistory.safeAddDetail( searchPath, detailParentId, objectClassThis, defaultName,
                                                              objectNames, ancestors,
                                                              statusDeploy, errorOnObject, false);
                    }

                    // warn when a preserved store ID was not kept
                    if (preserveStoreId && classProcessing != 1 && classProcessing != 7 &&
                      !srcStoreId.equalsIgnoreCase(dstStoreId) && statusDeploy != 7)
                    {
                        errorOnObject = generateStoreIdNotPreservedWarning(objectId, srcStoreId, dstStoreId);
                        if (id == -1)
                        {
                            id = deploymentHistory.safeAddDetail( searchPath, detailParentId, objectClassThis, defaultName,
                                                              objectNames, ancestors,
                                                              statusDeploy, errorOnObject, false);
                        }
                        else //update the existing detail record with the warning
                        {
                            deploymentHistory.updateDetail( searchPath, id, -1, errorOnObject);
                        }
                    }

                    // Children imported later read these ids from parentMap_, through the same
                    // object stored there.
                    if (thisParentInfo != null)
                    {
                        thisParentInfo.detailObjectId = id;
                        thisParentInfo.objectId = objectId;
                    }

                    if (addDef != null && addDef.updateAddDef != null)
                    {
                        // The postponed update carries the detail id, so that its outcome can be
                        // attached to this history record.
                        addDef.updateAddDef.detailId = id;
                    }

                    // schedules are validated after the import
                    if (objectClassThis == CMObjectClass.SCHEDULE)
                    {
                        AddValidateAfterItem(objectId, searchPath, objectClassThis, id);
                    }

                    objectsReportCount_++;
                }
            }
            catch (CMException cmEx)
            {
                lockMgr_.releaseLocks();

                CMIndications.logException(new CMException(cmEx, "cmErrorDeploymentDetail2",
                                                           new CMException.Parm[] {
                                                                   new CMException.Parm("path", searchPath)
                                                           }));
            }

            serializeAddDef(addDef);

            // This is checked after every object, so that a stop request ends the import between
            // objects.
            assertRunning();
        }
    }
//end of importObject method
}
