package com.norbevia.cm.request;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.accman.CMCAMNamespace;
import com.norbevia.cm.deployment.DeploymentContext;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multitenancy.CMTenantIDConflictException;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMBasePropertyValue;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.properties.CMRetentionRuleArray;
import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.server.AddDef;
import com.norbevia.cm.server.CMDataUpgradeException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMBuildVersion;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMProxyAccountData;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMTempOutputStream;
import com.norbevia.cmutils.xml.XMLUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class importRequest extends Deployment {
    private HashMap<Long, ParentInfo> parentMap_;
    private HashMap<Long, String> parentMapIgnored_;
    private HashMap<String, ParentInfo> missingParentObjs_;
    private CMTempOutputStream orphanObjStream_;
    private int orphanCount_;

    static class ParentInfo {
        public String path_;
        public int detailObjectId;
        public CMObjectClass objectClass_;
        public int objectId;

        ParentInfo(String path, CMObjectClass objectClass) {
            detailObjectId = 0;
            objectId = -1;
            path_ = path;
            objectClass_ = objectClass;
        }
    }

    private CMBuildVersion archiveBuildVersion_ = new CMBuildVersion(0, 0, 0, 0);
    private boolean doUpgrades_;
    private boolean upgradeInProgress_ = false;
    private boolean namespaceFormatsValidated = false;

    private static class PathInfo {
        String searchPath;
        String queryPath;

        PathInfo(String searchPath, String queryPath) {
            this.searchPath = searchPath;
            this.queryPath  = queryPath;
        }
    }

    public void importUserObject(XMLElement xmlElm) throws CMException {
        boolean criticalError = false;
        int statusDeploy = 1;
        CMException errorOnObject = null;
        CMAncestors ancestors;
        String defaultName = null;
        String className = null;
        CMStoreQueryResults existQuery = null;
        CMStoreQueryResults parentQuery = null;
        String parentPath = null;
        CMObjectClass objectClassThis = null;
        int classProcessing = 0;
        AddDef addDef = null;
        String searchPath = null;
        ancestors = null;
        CMBasePropertyValue objectNames = null;
        ParentInfo thisParentInfo = null;
        int detailParentId = 0;
        ParentInfo pInfo = null;
        int objectId = -1;
        boolean preserveStoreId = false;
        String objectName = null;
        String srcStoreId = null;
        String dstStoreId = null;
        int archiveTenantIDInt = 0;
        try {
            resetLockedPaths();
            // parentMap_ is only tested here; the createParentInfo call is expected to set up the
            // parent map before any lookups by parentId further down.
            if(parentMap_ == null) {
                thisParentInfo = createParentInfo(null, DeploymentContext.ExternalNamespace);
            }
            XMLElement elClass = xmlElm.getChildWithName("class");
            // When upgrades are on and applyUpgrades returns false, the element is dropped without
            // an error and without a history entry.
            if(doUpgrades_ && !applyUpgrades(elClass, xmlElm))
                return;
            objectName = xmlElm.getChildValueWithName("name");
            className  = elClass.value_;
            objectClassThis = store_.getObjectClasses().getClassByName(className);
            String objectPath = xmlElm.getOptionalChildValueWithName("path");
            srcStoreId = xmlElm.getOptionalChildValueWithName("storeID");
            String queryPath = null;
            defaultName = objectName;
            long thisId = xmlElm.getOptionalChildLongValueWithName("id", -1L);
            long parentId = xmlElm.getChildLongValueWithName("parentId");

            // The namespace format check runs only while namespaceFormatsValidated is false, and
            // only for the element with id 1 that is an ACCOUNT with a path.
            if(!namespaceFormatsValidated) {
                if(thisId == 1L && objectClassThis == CMObjectClass.ACCOUNT && objectPath != null) {
                    try {
                        String normalizedObjectPath = AccMan.normalizeExternalSearch(objectPath);
                        // If the normalized search path differs from the path in the archive, the
                        // archive uses a namespace format this system does not accept; failing as
                        // critical stops the whole import rather than this one object.
                        if(normalizedObjectPath != null && !objectPath.equals(normalizedObjectPath)) {
                            criticalError = true;
                            CMCAMNamespace namespace = CMCAMIDHelper.getNamespaceFromCAMID(CMCAMIDHelper.CAMIDFromSearchPath(objectPath));
                            throw new CMException("cmIncompatibleNSFormat", new CMException.Parm("Name", namespace.getName()));
                        }
                    } catch(AAAException aex) {
                        criticalError = true;
                        throw new CMException(aex, "cmNameSpaceQueryErr");
                    }
                }
            }
            // A parentId of -1 means the parent is identified by path instead of by id; with no
            // parentPath either, the element is skipped.
            if(parentId == -1) {
                String parentPathInArchive = xmlElm.getOptionalChildValueWithName("parentPath");
                if(parentPathInArchive == null)
                    return;
                parentPath = reconstructSearchPath(parentPathInArchive);
                String sPath = null;
                if(deploymentLogging_) {
                    StringBuffer sPathBuf = new StringBuffer(parentPath);
                    sPathBuf.append("/");
                    sPathBuf.append(className);
                    if(objectName != null) {
                        sPathBuf.append("[@name=");
                        sPathBuf.append(CMStoreXPath.attributeQuoteString(objectName));
                        sPathBuf.append("]");
                    }
                    sPath = sPathBuf.toString();
                }
                // missingParentObjs_ maps a parent path to its ParentInfo. A key with a null value
                // means orphans are waiting for that path, and a non-null value means the parent
                // has since been imported.
                pInfo = missingParentObjs_.get(parentPath);
                if(pInfo == null) {
                    // The parent has not been imported yet: keep the object aside as an orphan.
                    if(deploymentLogging_)
                        log_.logString("###SKIPPING " + sPath);
                    // Recording the path with a null value lets the later import of that parent
                    // fill in its ParentInfo, so the stored orphans can be attached on a later
                    // pass.
                    missingParentObjs_.put(parentPath, null);
                    try {
                        // Orphans are written as UTF-8 XML to the temporary stream and counted,
                        // and attachments read for this element are reset because the element is
                        // not imported now.
                        orphanObjStream_.write(xmlElm.makeXML("", true, false).getBytes("UTF-8"));
                        orphanCount_++;
                        resetAttachments();
                        return;
                    } catch(Exception e) {
                        throw new CMException(e);
                    }
                }
                if(deploymentLogging_)
                    log_.logString("###Found parentInfo for " + sPath);
            } else {
                pInfo = (ParentInfo)parentMap_.get(parentId);
            }
            if(objectClassThis == CMObjectClass.ACCOUNT) {
                processAccountGenericDocumentReferences(xmlElm);
            }
            XMLElement xmlElmProps = xmlElm.getChildWithName("props");
            boolean excludeNameFromPath = false;
            CMObjectClass parentCls = null;
            if(pInfo != null) {
                parentPath = pInfo.path_;
                detailParentId = pInfo.detailObjectId;
                parentCls = pInfo.objectClass_;
                // If the parent allows at most one child of this class, and that limit is not per
                // tenant, the path identifies the child by class alone without its name.
                if(parentCls.getMaxOccursFor(objectClassThis) == 1 && !parentCls.isMaxOccursPerTenant(objectClassThis))
                    excludeNameFromPath = true;
            }
            PathInfo info = createPathInfo(objectClassThis, objectPath, objectName, className, parentId, parentPath, null, excludeNameFromPath, xmlElmProps, DeploymentContext.ExternalNamespace);
            searchPath = info.searchPath;
            queryPath  = info.queryPath;
            // classProcessing encodes the action: 0 skip, 1 keep existing, 2 replace, 3 update, 4
            // update and delete children, 5 update. checkIgnoredObject may lower it to 0.
            classProcessing = classProcessed(objectClassThis, DeploymentContext.ExternalNamespace, parentCls);
            classProcessing = checkIgnoredObject(objectName, classProcessing, thisId, parentId, DeploymentContext.ExternalNamespace);
            if(classProcessing == 0)
                return;
            // Without a resolved parent path there is nowhere to add the object, so it is skipped.
            if(parentPath == null)
                return;
            // An element with no properties can only be matched against an existing object, never
            // used to overwrite one.
            if(!xmlElmProps.hasChildren())
                classProcessing = 1;
            // The run history store path is added to the lock set on every call because
            // resetLockedPaths clears the set at the start.
            spRunHistoryStorePath_.clearLocksHaveBeenObtained();
            spRunHistoryStorePath_.setLockManagerUsageFlag(11);
            lockedPaths_.add(spRunHistoryStorePath_);
            xmlElmProps.xsiType_ = className;

            addDef = getObjectIntoAddDef(xmlElmProps, 15, true, archiveBuildVersion_);
            if(addDef.isDataSetOutput && dataSetPlugin_ != null) {
                processDataSetOutput(addDef);
            }
            // The class and name are taken again from the AddDef because getObjectIntoAddDef may
            // change them while processing properties.
            objectClassThis = addDef.objectClass;
            className = objectClassThis.getName();
            objectNames = addDef.localizedName;
            archiveTenantIDInt = tenantRegistry.getTenantIdIntFromString(addDef.tenantIDStr, true);

            // Required model properties are only checked at recording level 3 or higher; an error
            // found here is reported but does not stop the import.
            if(recordingLevel_ >= 3)
                errorOnObject = verifyRequiredModelProperties(addDef, errorOnObject);
            if(objectClassThis != CMObjectClass.ACCOUNT)
                addDef.put(CMProperty.NAME, addDef.localizedName);
            // The archive store ID is kept only when that option is set and the ID passes
            // validation; it is lowercased with the English locale so locale case rules do not
            // change the value.
            if(preserveStoreIDs_ && InternalStoreId.validate(srcStoreId)) {
                addDef.put(CMProperty.STOREID, srcStoreId.toLowerCase(Locale.ENGLISH));
                preserveStoreId = true;
            }
            boolean alreadyThere = false;
            if(deploymentLogging_)
                log_.logString("Importing " + searchPath);
            thisParentInfo = null;
            // Only objects with a positive id and a name or path are registered, so their children
            // can find them by parentId.
            if(thisId > 0L && (addDef.localizedName != null || objectPath != null)) {
                thisParentInfo = new ParentInfo(XMLUtils.unescape(searchPath), objectClassThis);
                parentMap_.put(Long.valueOf(thisId), thisParentInfo);
                // Resolve orphans that were waiting for this object as their parent.
                String searchPath1 = reconstructSearchPath(searchPath);
                // The unescaped form is compared so it matches the parentPath keys that
                // reconstructSearchPath produced for orphans.
                if(missingParentObjs_.containsKey(searchPath1)) {
                    if(deploymentLogging_)
                        log_.logString("###Updating " + searchPath1);
                    missingParentObjs_.put(searchPath1, thisParentInfo);
                }
            }

            addDef.searchPath = new CMStoreXPath(queryPath);
            validateObjectProperties(addDef);
            // Locks taken while validating are released here so the lock set can be requested
            // again below.
            lockMgr_.releaseLocks();

            try {
                // The flag 4 is added to the required permissions only when object policies are
                // imported.
                int permissions = 18;
                if(objectPolicies_)
                    permissions |= 4;

                if(objectClassThis == CMObjectClass.ACCOUNT && objectPath != null) {
                    try {
                        // If the account already existed, the logon name and user ID are not imported.
                        CMProxyAccountData data = store_.createSecurityProxyObject(addDef.searchPath.getCAMIDFromFirstStep(), null, CMObjectClass.ACCOUNT, archiveTenantIDInt, true);
                        if(data.accountExisted()) {
                            addDef.remove(ACCOUNT_FIRSTLOGONNAME);
                            addDef.remove(ACCOUNT_USERID);
                        }
                    } catch(CMTenantIDConflictException ex) {
                        // The ancestors and search path are taken from the conflict so the failure
                        // is reported against the existing object.
                        ancestors = ex.getAncestors();
                        searchPath = ex.getSearchPath();
                        throw ex;
                    }
                    // Release all locks
                    lockMgr_.releaseLocks();
                }

                // Need to lock the path here.
                addParentToLockedPaths(parentPath);

                // ok now get the user locks and then continue.
                lockMgr_.requestLocks(lockedPaths_);

                CMProperty existQueryProps[] = { CMProperty.ANCESTORS };
                existQuery = store_.executeQuery(addDef.searchPath, existQueryProps, null, 9, permissions, null);

                if(existQuery.next()){
                    alreadyThere = true;
                    objectId = existQuery.getObjectID();
                    objectClassThis = existQuery.getObjectClass();
                    searchPath = existQuery.getSearchPath();
                    ancestors = (CMAncestors)existQuery.getValue(0);
                    defaultName = existQuery.getName();
                    // A second match means the path matched more than one object through different
                    // language names, so the target is ambiguous.
                    if(existQuery.next()){
                        throw new CMException("cmImportMultilingualNameConflict");
                    }

                    // Objects in RunHistoryIDs_ are always updated with their children deleted,
                    // whatever mode was chosen.
                    if(RunHistoryIDs_.contains(objectId))
                        classProcessing = 4;
                } else if(objectPath != null) {
                    throw new CMException("cmImportObjMissing");
                }
                // The cursor is reset so store_.update can reuse it for the update path.
                existQuery.reset();

            } catch(CMException ex) {
                // Tell them which object we are talking about.
                CMException cmex = new CMException(ex, "cmFailImportObject", new CMException.Parm[] { new CMException.Parm("Path", CMQueryUtils
                    .getPath(store_, searchPath)), new CMException.Parm("Class", className) });
                throw cmex;
            }
            try {
                boolean deleteIt = false;
                boolean updateIt = false;
                boolean addIt = false;
                boolean deleteChildren = false;
                boolean updateStoreId = false;

                if(alreadyThere) {
                    if(classProcessing == 1) {
                        // Mode 1 keeps the existing object: it is reported with status 4 and not
                        // written.
                        statusDeploy = 4;
                        addDef.updateAddDef = null;
                        return;
                    } else {
                        updateObjectOwner(addDef, classProcessing == 3);
                        restoreDefaultProperties(addDef);
                        if(classProcessing == 2) {
                            deleteIt = true;
                            addIt = true;
                            statusDeploy = 2;
                        } else if(classProcessing == 3) {
                            updateIt = true;
                            statusDeploy = 3;
                            if(objectPolicies_) {
                                // Policy conflict mode 1 keeps the target's policies. Mode 2
                                // clears any policies the archive does not set by writing null
                                // explicitly.
                                if(objectPoliciesConflictResolution_ == 1) {
                                    addDef.remove(CMProperty.POLICIES);
                                    addDef.remove(CMProperty.USERCAPABILITYPOLICIES);
                                } else if(objectPoliciesConflictResolution_ == 2) {
                                    if(!addDef.contains(CMProperty.POLICIES))
                                        addDef.put(CMProperty.POLICIES, null);
                                    if(!addDef.contains(CMProperty.USERCAPABILITYPOLICIES))
                                        addDef.put(CMProperty.USERCAPABILITYPOLICIES, null);
                                }
                            }
                            // On update the existing contact settings are kept.
                            addDef.remove(CMProperty.CONTACTEMAIL);
                            addDef.remove(CMProperty.CONTACT);
                        } else if(classProcessing == 4) {
                            updateIt = true;
                            deleteChildren = true;
                            statusDeploy = 2;
                        } else if(classProcessing == 5) {
                            updateIt = true;
                            statusDeploy = 2;
                        }
                    }
                } else {
                    addIt = true;
                    updateObjectOwner(addDef, false);

                }
                resolveIDBasedReferences(addDef, false, true, null);
                if(objectClassThis == CMObjectClass.SCHEDULE) {
                    validateScheduleObject(addDef, updateIt);
                }
                if(updateIt) {
                    store_.beginTransaction();
                    if(deleteChildren == true) {
                        try {
                            deleteChildren(addDef.searchPath, objectClassThis, null);
                        } catch(Exception ex) {
                            if(ex instanceof CMStoreNotAvailable)
                                criticalError = true;
                            throw new CMException(ex, "cmFailImportUpdateDeleteChildren");
                        }
                    }
                    try {
                        store_.update(existQuery, addDef.names(), addDef.values());
                    } catch(Exception ex) {
                        if(ex instanceof CMStoreNotAvailable)
                            criticalError = true;
                        throw new CMException(ex, "cmFailImportUpdate");
                    }

                } else if(addIt) {
                    store_.beginTransaction();
                    String now = null;
                    Object retention = null;
                    // Only top-level children (parentId 0) get a timestamp; it is taken before the
                    // add and written to the parent's modification time afterwards.
                    if(parentId == 0)
                        now = CMDateUtils.getIsoDate();
                    try {
                        try {
                            CMProperty parentProps[] = null;
                            // The parent's retention rules are read only for retainable classes.
                            if(objectClassThis.isRetainable()) {
                                parentProps = (new CMProperty[] {
                                    CMProperty.RETENTIONS
                                });
                            }
                            parentQuery = store_.executeQuery(new CMStoreXPath(parentPath), parentProps, null, 9, 2, null);
                        } catch(CMStoreObjectNotFound ex) {
                            // In replace mode the old object is still removed before reporting the
                            // missing parent.
                            if(deleteIt) {
                                try {
                                    delete.deleteDescendants(store_, addDef.searchPath, 10, true);
                                } catch(Exception ex1) {
                                    if(ex1 instanceof CMStoreNotAvailable)
                                        criticalError = true;
                                    throw new CMException(ex1, "cmFailImportDelete");
                                }
                            }
                            throw new CMException("cmFailImportNoParent", new CMException.Parm("Path",
                                CMQueryUtils.getPath(store_, parentPath)));
                        }
                        if(parentQuery.next() == false) {
                            if(deleteIt) {
                                try {
                                    delete.deleteDescendants(store_, addDef.searchPath, 10, true);
                                } catch(Exception ex) {
                                    if(ex instanceof CMStoreNotAvailable)
                                        criticalError = true;
                                    throw new CMException(ex, "cmFailImportDelete");
                                }
                            }
                            throw new CMException("cmFailImportNoParent", new CMException.Parm("Path",
                                CMQueryUtils.getPath(store_, parentPath)));
                        }
                        if(objectClassThis.isRetainable())
                            retention = parentQuery.getValue(0);
                        try {
                            validateMaxOccurence(addDef, parentQuery, deleteIt);
                        } catch(Exception ex) {
                            if(ex instanceof CMStoreNotAvailable)
                                criticalError = true;
                            throw new CMException(ex, "cmFailImportDelete");
                        }
                    } catch(Exception ex) {
                        if(ex instanceof CMStoreNotAvailable)
                            criticalError = true;
                        throw new CMException(ex, "cmFailImportAdd");
                    }
                    // In replace mode the old object is deleted just before the add, in the same
                    // transaction; the store ID may then need to be put back after commit.
                    if(deleteIt) {
                        try {
                            delete.deleteDescendants(store_, addDef.searchPath, 10, true);
                            updateStoreId = preserveStoreId;
                        } catch(Exception ex) {
                            if(ex instanceof CMStoreNotAvailable) {
                                criticalError = true;
                            }
                            throw new CMException(ex, "cmFailImportDelete");
                        }
                    }
                    CMStoreQueryResults addResult = null;
                    try {
                        // NAME was put in only for validation and lookups; addObject takes the
                        // localized names as a separate argument.
                        addDef.remove(CMProperty.NAME);
                        addResult = store_.addObject(parentQuery.getObjectID(), objectNames, objectClassThis, addDef.names(), addDef.values());
                        addResult.next();
                        ancestors = addResult.getAncestors();
                        defaultName = addResult.getName();
                        objectId = addResult.getObjectID();
                        if(parentId == 0L) {
                            parentQuery.reset();
                            ArrayList<CMProperty> upProps = new ArrayList<CMProperty>();
                            ArrayList<Object> upValues = new ArrayList<Object>();
                            upProps.add(CMProperty.MODIFICATIONTIME);
                            upValues.add(now);
                            store_.update(parentQuery, upProps, upValues);
                        }
                        addResult.release();
                        addResult = null;
                        if(retention != null) {
                            try {
                                CMRetentionRuleArray rules = (CMRetentionRuleArray)retention;
                                CMRetentionRule rule = rules.getRule(objectClassThis);
                                // If the retention rule removes the new object, its id is marked
                                // as ignored so its children are skipped, and it is not recorded
                                // as processed.
                                if(rule != null && executeRetentionRule(store_, rule, parentPath, objectId)) {
                                    parentMapIgnored_.put(Long.valueOf(thisId), objectName);
                                    classProcessing = 0;
                                }
                            } catch(CMException ex) {
                                throw new CMException(ex, "cmRetentionFailed");
                            }
                        }
                    } catch(Exception ex) {
                        if(ex instanceof CMStoreNotAvailable) {
                            criticalError = true;
                        }
                        throw new CMException(ex, "cmFailImportAdd");
                    } finally {
                        CMQueryUtils.safeQueryResultsRelease(addResult);
                    }
                }
                if(store_.inTransaction()) {
                    store_.commitTransaction();
                    // The store may assign a new ID on add, so the source ID is written back only
                    // after commit, and only if it differs.
                    if(updateStoreId && !srcStoreId.equals(store_.getObjectStoreID(objectId)))
                        updateObjectStoreId(objectId, srcStoreId);
                }
                if(classProcessing != 0) {
                    dstStoreId = store_.getObjectStoreID(objectId);
                    if(addDef.updateAddDef != null) {
                        addDef.updateAddDef.storeID = dstStoreId;
                    }
                }
            } catch(Exception ex) {
                CMException cmex = new CMException(ex, "cmFailImportObject", new CMException.Parm[] { new CMException.Parm("Path", CMQueryUtils
                    .getPath(store_, searchPath)), new CMException.Parm("Class", className) });
                // Failures at this stage are wrapped with level 40000 and the object's path and
                // class.
                cmex.ErrorLevel = 40000;
                throw cmex;
            } finally {
                // Any transaction left open by an exception is rolled back here, so a failed
                // object leaves nothing behind.
                rollbackOpenTransaction();
            }

        } catch(CMException ex) {
            statusDeploy = 7;
            objectsFailed_++;
            // Errors raised during an upgrade are wrapped as upgrade errors, and the flag is
            // cleared for the next element.
            if(upgradeInProgress_) {
                CMDataUpgradeException upEx = new CMDataUpgradeException(ex, objectName);
                errorOnObject = upEx;
                upgradeInProgress_ = false;
            } else {
                errorOnObject = ex;
            }
            // Only store outages and invalid namespace formats end the whole import; other errors
            // are recorded and the import continues with the next element.
            if(criticalError) {
                throw ex;
            }
        } finally {
            CMQueryUtils.safeQueryResultsRelease(parentQuery);
            CMQueryUtils.safeQueryResultsRelease(existQuery);
            lockMgr_.releaseLocks();
            if(errorOnObject == null) {
                errorOnObject = checkInvalidContainmentObject(statusDeploy, searchPath);
            }
            try {
                // Record the object in the deployment history unless it was not processed
                // and has no upgrade error.
                if(classProcessing != 0 || errorOnObject != null && errorOnObject instanceof CMDataUpgradeException) {
                    // Below recording level 3 only failures get a detail entry; -1 means no entry
                    // was made.
                    int id = (recordingLevel_ >= 3 || errorOnObject != null) ? deploymentHistory.safeAddDetail(searchPath, detailParentId, objectClassThis,
                        defaultName, objectNames, ancestors, statusDeploy, errorOnObject, false) : -1;
                    // Report a warning when a preserved store ID did not end up on the target
                    // object, except for objects that failed.
                    if(preserveStoreId && !srcStoreId.equalsIgnoreCase(dstStoreId) && statusDeploy != 7) {
                        errorOnObject = generateStoreIdNotPreservedWarning(objectId, srcStoreId, dstStoreId);
                        if(id == -1) {
                            id = deploymentHistory.safeAddDetail(searchPath, detailParentId, objectClassThis, defaultName, objectNames, ancestors, statusDeploy,
                                errorOnObject, false);
                        } else {
                            deploymentHistory.updateDetail(searchPath, id, -1, errorOnObject);
                        }
                    }

                    // The detail id is kept so that children record this object as their detail
                    // parent.
                    if(thisParentInfo != null)
                        thisParentInfo.detailObjectId = id;

                    if(addDef != null && addDef.updateAddDef != null)
                        addDef.updateAddDef.detailId = id;
                    objectsReportCount_++;
                }
            } catch(CMException cmEx) {
                CMIndications.logException(new CMException(cmEx, "Failed to create deployment detail for object " + searchPath));
                // No reason to not release other locks after a safe add detail should fail
                lockMgr_.releaseLocks();
            }
            // The AddDef is serialized and the run status is checked even when the object was
            // skipped or failed.
            serializeAddDef(addDef);
            assertRunning();
        }
    }
}
