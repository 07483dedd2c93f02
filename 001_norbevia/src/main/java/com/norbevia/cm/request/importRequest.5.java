package com.norbevia.cm.request;

import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.deployment.DeploymentContext;
import com.norbevia.cm.deployment.DeploymentExecutionContext;
import com.norbevia.cm.deployment.HomeFolderIndex;
import com.norbevia.cm.deployment.PackageDeploymentInfo;
import com.norbevia.cm.properties.CMBasePropertyValue;
import com.norbevia.cm.properties.CMLocalizedString;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.CMStringArray;
import com.norbevia.cm.server.AddDef;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.CMStoreXPathStep;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

public class importRequest extends Deployment
{
    private HashMap<Long, ParentInfo> parentMap_;
    protected PackageDeploymentInfo currentPackageDeploymentInfo_;
    private HomeFolderIndex homeFolderIndex;

    private void setTenantIDForUpdate(String searchPath, int existingTenantID, AddDef addDef)
        throws CMException
    {
        // Extract TENANTID from private property
        String archiveTenant = (String)addDef.get(CMProperty.TENANTID);
        int archiveTenantID = tenantRegistry.getTenantIdIntFromString(archiveTenant, false);
        // A nonzero archive tenant, or any tenant when the entire content store is selected, must
        // equal the existing tenant; only a tenant-neutral archive entry in a partial import may
        // take over the existing object's tenant.
        if ((archiveTenantID != 0) || entireContentStoreSelect_)
        {
            // When updating an existing object, the tenant ID from the archive
            // must match the existing tenant ID.
            if (existingTenantID != archiveTenantID)
            {
                String existingTenant = tenantRegistry.getTenantIdStringFromInt(existingTenantID);
                throw new CMException("cmImportTenantIDConflict",
                                        new CMException.Parm("searchPath", searchPath),
                                        new CMException.Parm("archiveTenantID", archiveTenant),
                                        new CMException.Parm("targetTenantID", existingTenant));
            }
        }
        else
        {
            // If !entireContentStoreSelect_ and tenantId = 0, then this is an update to an existing object's path
            // Set the tenantId to the existingTenant and continue
            if (existingTenantID != 0)
            {
                // This local is not read again; only the TENANTID written into addDef below
                // carries the inherited tenant forward.
                archiveTenantID = existingTenantID;
                String existingTenant = tenantRegistry.getTenantIdStringFromInt(existingTenantID);
                addDef.put(CMProperty.TENANTID, existingTenant);
            }
        }
    }

    /**
     * A tenant-neutral parent (ID 0) leaves addDef untouched, so the archive's TENANTID, if any,
     * is kept as is.
     */
    private void setTenantIdForAdd(String searchPath, int parentTenantID, AddDef addDef)
        throws CMException
    {
        //If parent is not tenant neutral, set the tenantId in the addDef private data
        if (parentTenantID != 0)
        {
            // A new object under a tenant-owned parent is checked as if it were an update of an
            // object owned by the parent's tenant, so a neutral archive entry inherits that tenant
            // and a different one is rejected.
            setTenantIDForUpdate(searchPath, parentTenantID, addDef);
        }
    }

    static class ParentInfo
    {
        public String path_;
        public CMObjectClass objectClass_;
        public int detailObjectId = 0;
        public int objectId = -1;

        ParentInfo(String _path, CMObjectClass _objectClass)
        {
            path_ = _path;
            objectClass_ = _objectClass;
        }
    }    

    private ParentInfo createParentInfo(CMDbStoreLocalizedStringArray packageTargetNames, DeploymentContext deploymentCtx)
        throws CMStoreParseException
    {
        // Each call replaces the whole map, so parent entries from an earlier deployment are
        // dropped; key 0 always holds the top parent chosen here.
        parentMap_ = new HashMap<Long, ParentInfo>();
        ParentInfo thisParentInfo;

        // Determine the parent string from the deployment context.
        if (packageTargetNames == null && deploymentCtx == DeploymentContext.Tenants)
        {
            thisParentInfo = new ParentInfo("/" + CMObjectClass.DIRECTORY, CMObjectClass.DIRECTORY);
        }
        else if (packageTargetNames == null && deploymentCtx == DeploymentContext.Catalog)
        {
            thisParentInfo = new ParentInfo("/" + CMObjectClass.CATALOG, CMObjectClass.CATALOG);
        }
        else if (deploymentCtx == DeploymentContext.HomeFolders)
        {
            // Home folders are added below the home folder.
            thisParentInfo = new ParentInfo("/folder[@name=\"home\"]", CMObjectClass.FOLDER);
        }
        else if (packageTargetNames == null && deploymentCtx != DeploymentContext.Folder)
        {
            // Not in a package context and not a folder: the parent is the namespace root.
            thisParentInfo = new ParentInfo("CAMID(\":\")", CMObjectClass.NAMESPACE);
        }
        else if (deploymentOptionEnumImport_)
        {
            // use the target parent of the current package deployment
            thisParentInfo = createParentInfo(currentPackageDeploymentInfo_.targetParent_);
        }
        else
        {
            // default to /content
            thisParentInfo = new ParentInfo(new String("/" + CMObjectClass.CONTENT.getName()), CMObjectClass.CONTENT);
        }

        // Key 0 stands for the top-level parent; createPathInfo treats parentId 0 as that level
        // when building package queries.
        parentMap_.put((long)0, thisParentInfo);
        return thisParentInfo;
    }

    private ParentInfo createParentInfo(String parentPath)
        throws CMStoreParseException
    {
        CMStoreXPath parentSP = new CMStoreXPath(parentPath);
        // A path made of the single step CAMID(":") is the namespace root, whose step carries no
        // class predicate, so the class is set to NAMESPACE directly.
        if (parentSP.size() == 1 && ":".equals(parentSP.getCAMIDFromFirstStep()))
        {
            return new ParentInfo(parentPath, CMObjectClass.NAMESPACE);
        }
        else
        {
            // Any path not a lone CAMID(":") step takes its parent class from the class predicate
            // of the last step, so "/content/folder[@name=\"x\"]" yields FOLDER; a path with no
            // steps would fail on index -1 here.
            CMStoreXPathStep lastStep = (CMStoreXPathStep) parentSP.stepAt(parentSP.size() - 1);
            return new ParentInfo(parentPath, lastStep.classpredicate_);
        }
    }

    private static class PathInfo
    {
        String searchPath;
        String queryPath;
        PathInfo(String _searchPath, String _queryPath)
        {
            searchPath = _searchPath;
            queryPath = _queryPath;
        }
    }
    private PathInfo createPathInfo(
            CMObjectClass objectClassThis,
            String objectPath, String objectName,
            String className,
            long parentId, String parentPath,
            CMDbStoreLocalizedStringArray packageTargetNames,
            boolean excludeNameFromPath,
            XMLElement xmlElmProps,
            DeploymentContext deploymentCtx)
    {
        // We generate the search path for all the items.
        // In addition, for top-level packages and tenants, we generate
        // a separate query path.
        // For all others, the query path matches the search path.

        String searchPath = null;
        String queryPath = null;
        StringBuffer queryPathBuf = null;

        if (objectPath == null)
        {
            StringBuffer searchPathBuf = new StringBuffer();
            searchPathBuf.append(parentPath).append("/");

            if (deploymentCtx == DeploymentContext.ExternalNamespace &&
                    objectClassThis == CMObjectClass.GROUP)
            {
                // Groups in an external namespace match any class.
                searchPathBuf.append("*");
            }
            else
            {
                // Everything but GROUPS on external namespace gets a classname
                searchPathBuf.append(className);
            }

            // The query path stops before the name predicate.
            if (excludeNameFromPath)
            {
                // Taken before "[" is appended, this path ends at the class step; because
                // queryPath is then non-null, the package and tenant query buffers built below are
                // ignored.
                queryPath = searchPathBuf.toString();
            }

            // The bracket is opened before the copies below are taken, so both the query path and
            // the search path share the prefix up to and including "[".
            searchPathBuf.append("[");

            // Top-level packages match any of the localized target names
            if (objectClassThis == CMObjectClass.PACKAGE && parentId == 0)
            {
                // Copy the current searchPathBuf into queryPathBuf, then complete
                // each buffer separately.
                queryPathBuf = new StringBuffer(searchPathBuf.toString());

                // With no target names the loop runs once and matches on objectName alone.
                int size = 1;

                if (packageTargetNames != null)
                {
                    size = packageTargetNames.getSize();
                }
                // With two target names A and B the query becomes ...[@name="A" or @name="B"], so
                // a top-level package is found under any of its localized names while the search
                // path still uses objectName.
                for (int i = 0; i < size; i++)
                {
                    if (i > 0)
                    {
                        queryPathBuf.append(" or ");
                    }
                    queryPathBuf.append("@").append(CMProperty.NAME.getName()).append("=");
                    if (packageTargetNames != null)
                    {
                        CMLocalizedString lStr = packageTargetNames.get(i);
                        if (lStr != null)
                        {
                            queryPathBuf.append(CMStoreXPath.attributeQuoteString(lStr.getValue()));
                        }
                        else
                        {
                            // A missing localized entry still adds a clause matching an empty
                            // name, which keeps the or-list well formed.
                            queryPathBuf.append(CMStoreXPath.attributeQuoteString(""));
                        }
                    }
                    else
                    {
                        queryPathBuf.append(CMStoreXPath.attributeQuoteString(objectName));
                    }
                }

                queryPathBuf.append("]");
            }
            else if (objectClassThis == CMObjectClass.TENANT)
            {
                // Tenants are queried by the private property TENANTID taken
                // from the properties in the XML file.
                queryPathBuf = new StringBuffer(searchPathBuf.toString());
                queryPathBuf.append("@").append(CMProperty.TENANTID.getName()).append("=");

                // If the properties carry no usable TENANTID, the query matches an empty TENANTID.
                String tenantID = getTenantIDFromPropList(xmlElmProps);

                queryPathBuf.append(CMStoreXPath.attributeQuoteString(tenantID));
                queryPathBuf.append("]");
            }

            searchPathBuf.append("@")
                        .append(CMProperty.NAME.getName())
                        .append("=").append(CMStoreXPath.attributeQuoteString(objectName))
                        .append("]");
            searchPath = searchPathBuf.toString();
        }
        else
        {
            if (excludeNameFromPath)
            {
                queryPath = objectPath;
            }

            // For external namespace objects whose path has no predicate,
            // add the name to the search path.
            if (deploymentCtx == DeploymentContext.ExternalNamespace &&
                !(objectPath.endsWith("]")) && xmlElmProps.hasChildren())
            {
                // Start with a new buffer, since queryPath may still refer to objectPath.
                StringBuffer searchPathBuf = new StringBuffer();
                searchPathBuf.append( objectPath )
                             .append("[@").append(CMProperty.NAME.getName()).append("=")
                             .append(CMStoreXPath.attributeQuoteString(objectName))
                             .append("]");
                objectPath = searchPathBuf.toString();
            }

            searchPath = objectPath;            
        }

        // The query path falls back to the package or tenant query, and otherwise to the search
        // path itself.
        if (queryPath == null)
        {
            if (queryPathBuf != null)
            {
                queryPath = queryPathBuf.toString();
            }
            else
            {
                queryPath = searchPath;
            }
        }

        return new PathInfo(searchPath, queryPath);
    }

    private String getTenantIDFromPropList(XMLElement xmlElmProps)
    {
        // Returns the value of the non-nil TENANTID property, or an empty string if none is found.
        String tenantID = "";
        // Only direct children are scanned; if TENANTID appears more than once, the last non-nil
        // one with a value wins.
        List<XMLElement> propList = xmlElmProps.getChildren();
        if (propList != null)
        {
            ListIterator<XMLElement> iterProp = propList.listIterator();
            while (iterProp.hasNext())
            {
                XMLElement xmlElProp = iterProp.next();
                if (!xmlElProp.isNil_ && xmlElProp.name_.equals(CMProperty.TENANTID.getName()))
                {
                    XMLElement xmlElValue = xmlElProp.getOptionalChildWithName("value");
                    if (xmlElValue != null)
                    {
                        tenantID = xmlElValue.value_;
                    }
                }
            }
        }
        return tenantID;
    }

    private CMException checkInvalidContainmentObject(int statusDeploy, String searchPath)
    {
        CMException warningOnObject = null;
        DeploymentExecutionContext dCtx = DeploymentExecutionContext.get();
        try
        {
            // The flag is read once per object and always cleared in finally, so a warning raised
            // for one object never carries over to the next, even if building the warning throws.
            if (dCtx.hasInvalidContainmentObject())
            {
                // Status 7 suppresses the warning while the flag is still reset.
                if (statusDeploy != 7)
                {
                    warningOnObject =
                        new CMException("cmImportInvalidTenantContainmentOnObject",
                                        new CMException.Parm("searchPath", searchPath));
                    // The exception is returned rather than thrown, so the caller decides whether
                    // to report it as a warning.
                    warningOnObject.setErrorLevel(20000);
                }
            }
        }
        finally
        {
            dCtx.setInvalidContainmentObject(false);
        }
        return warningOnObject;
    }

    protected CMStoreQueryResults addObject(CMStoreQueryResults parentQuery, CMObjectClass objectClassThis, AddDef addDef, CMBasePropertyValue objectNames)
        throws CMException
    {
        // Each add or update builds its own notification parameters and hands them to the store
        // along with the change.
        Map<String, Object> notificationParameters = createNotificationParameters();

        CMStoreQueryResults addResult = store_.addObject(parentQuery.getObjectID(),
                                                         objectNames,
                                                         objectClassThis,
                                                         addDef.names(),
                                                         addDef.values(),
                                                         notificationParameters);
        return addResult;
    }

    protected void updateObject(CMStoreQueryResults parentQuery, ArrayList<CMProperty> upProps, ArrayList<Object> upValues)
        throws CMException
    {
        Map<String, Object> notificationParameters = createNotificationParameters();
        store_.update( parentQuery, upProps, upValues, notificationParameters);
    }

    private void collectReferences(AddDef addDef)
    {
        for (CMProperty prop : addDef.names())
        {
            // Only properties marked as generic references are gathered, and their values are
            // expected to be CMStringArray.
            if (prop.hasMeaning(CMPropertyMeaning.GENERIC_REFERENCES))
            {
                homeFolderIndex.addReferences((CMStringArray)addDef.get(prop));
            }
        }
    }

    private void addParentToLockedPaths(String parentPath) throws CMStoreParseException
    {
        // The parent path is recorded so it stays locked while the import runs.
        lockedPaths_.add(new CMStoreXPath(parentPath, 11));
    }
}
