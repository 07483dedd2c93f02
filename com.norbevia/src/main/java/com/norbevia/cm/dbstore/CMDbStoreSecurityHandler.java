package com.norbevia.cm.dbstore;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.cam.azn.AznUtil;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.trustedServices.trustedService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decides, one object at a time, whether a query result is kept, dropped or raises a permission
 * exception, and records the per-permission results of the last check for callers to read back.
 */
public class CMDbStoreSecurityHandler
{
    /**
     * Set to appropriate index if permission found
     */
    private int iTraverse  = NOT_SET;
    /**
     * Each index is the first position of that permission name in permissions_, or NOT_SET when it
     * is absent; a later duplicate name is never indexed.
     */
    private int iExecute   = NOT_SET;
    private int iRead      = NOT_SET;
    private int iWrite     = NOT_SET;
    private int iSetPolicy = NOT_SET;
    
    /**
     * Indicate that read permission failed for the current object - if system
     * is not enforcing read permission, this allows us to return the object
     * rather than raising a security exception
     */
    private boolean currObjectDeniedRead;
    
    /**
     * Indicate that setPolicy permission failed for the current object - if
     * the corresponding option is set, this allows the caller to handle it
     * rather than raising a security exception
     */
    private boolean currObjectDeniedSetPolicy;
    
    /**
     * The option flags to use for this iteration.
     */
    private int queryOptions;

    /**
     * The set of permissions that need checking.
     */
    private List<String> permissions_;
    
    /**
     * How many of the permissions must be enforced, which is a prefix of
     * the permissions being checked.
     */
    private int numEnforcedPerms;
    
    /**
     * The set of indexes of permissions enumerated in the permissions_ list 
     * of which at least one must be granted for the object to be kept.
     * If null, objects are not filtered by these permissions.
     */
    private int[] filterPermissions;

    /**
     * The array of results of the last access check of all requested 
     * permissions.
     * 0 indicates the permission is granted.
     * 1 indicates the permission is denied.
     */
    private int[] currPolicyCheckResults;

    /**
     * A bit set indicating which policies applied to the object
     */
    private int currPoliciesPermissions;

    private static final int NOT_SET = -1;
    
    /**
     * Preferred constructor
     * 
     * @param permissions
     *        The permissions to enforce; they form the prefix of the checked
     *        permissions. If null or empty, no permissions are enforced.
     * 
     * @param filterPermissions
     *        Denotes the set of indexes of permissions enumerated in the
     *        permissions parameter of which at least one must be granted for
     *        the object to be returned. Pass null to skip this filtering.
     * @param otherPermissions
     *        The set of permissions not to be enforced but to be verified (that
     *        is, their value passed back to the query caller). Pass null
     *        to skip any optional permission checks.
     *           
     * @param dbOptions
     *        The query options
     */
    public CMDbStoreSecurityHandler(
            List<String> permissions,
            int[] filterPermissions,
            List<String> otherPermissions,
            int dbOptions)
    {
        this.filterPermissions = filterPermissions;
        this.queryOptions = dbOptions;

        // Enforced permissions are added first so that indexes below numEnforcedPerms are exactly
        // the enforced ones, with the verify-only permissions after them.
        permissions_ = new ArrayList<String>();
        
        // Keep track of the boundary of the enforced perms
        if (permissions != null)
        {
            permissions_.addAll(permissions);
            this.numEnforcedPerms = permissions.size();
        }
        
        if (otherPermissions != null)
            permissions_.addAll(otherPermissions);
        
        // With an empty list the results array stays null; keepObjectAfterAccessChecks returns
        // early on an empty list, so the array is never touched then.
        if (!permissions_.isEmpty())
        {
            // Init permission indices based on list of permissions
            initPermissionIndices();
                
            // Options 1, 8 and 32 each need a particular permission in the list, because later
            // checks index the results array with it; failing here stops a -1 index from appearing
            // mid-query.
            if (hasOption(1))
            {
                if (iSetPolicy == NOT_SET)
                    throw new IllegalStateException(
                        "setPolicy must be one of the permissions being "
                        + "checked if force is turned on");
            }
                
            if (hasOption(8))
            {
                if (iTraverse == NOT_SET)
                    throw new IllegalStateException(
                        "read must be one of the permissions being "
                        + "checked for a target of a move or copy");
            }
            
            if (hasOption(32))
            {
                if (iExecute == NOT_SET)
                    throw new IllegalStateException("execute must be one of "
                        + "the permissions being checked for a parent "
                        + "when creating a runHistory");
            }
                
            // One slot per permission in list order, so with two enforced and one other permission
            // the array has length 3 and slot 2 is verify-only.
            this.currPolicyCheckResults = new int[permissions_.size()];
        }
    }
    
    /**
     * Utility to initialize the permission indices
     */
    private void initPermissionIndices()
    {
        // Index search happens once here, so per-object checks compare ints rather than strings.
        for (int i = 0; i < permissions_.size(); ++i)
        {
            switch (permissions_.get(i))
            {
                case "setPolicy":
                    if (iSetPolicy == NOT_SET) iSetPolicy = i;
                    break;

                case "write":
                    if (iWrite == NOT_SET) iWrite = i;
                    break;

                case "execute":
                    if (iExecute == NOT_SET) iExecute = i;
                    break;
                    
                case "traverse":
                    if (iTraverse == NOT_SET) iTraverse = i;
                    break;

                case "read":
                    if (iRead == NOT_SET) iRead = i;
                    break;
            }
        }
    }
    
    /**
     * Utility to query options
     * 
     * @param opt
     *       the option flag to query
     * @return
     *       true if the option is set
     */
    private boolean hasOption(int opt)
    {
        // Options are bit flags; for example 0x21 has both 1 and 32 set.
        return ((queryOptions & opt) != 0);
    }
    
    /**
     * The main utility to perform access checks for a specified object in the
     * indicated cache. At this point, we know that access checks are required,
     * so we won't bother checking if that is the case.
     */
    private final int[] performAccessChecks(
                CMCacheQueryInstance query,
                int objectIndex,
                int objectID,
                byte[] policies) throws CMException
    {
        int[] results = null;
        
        // Without policies, acquire them from the query when filtering
        // permissions are in use
        if (policies == null && filterPermissions != null)
        {
            // No policies available, so we MUST get it to determine if we need
            // to return the object - the user needs just one of the 
            // filterPermissions for the object to be returned
            try
            {
                policies = query.getAcquiredPolicy(objectIndex, 1);
            }
            catch (CMCacheException ex)
            {
                throw new CMStoreUnexpected(ex,
                    "cmStoreUnexpectedErrCacheCheckAccess");
            }
        }
        
        if ( policies==null )
        {
            try
            {
                results = query.checkAccess(objectIndex, 0);
                if ( results != null )
                    return results;

                // A null from the cache is taken to mean nothing was denied, and the current
                // results array is returned; callers get that array itself, not a copy.
                return this.currPolicyCheckResults;
            }
            catch (CMCacheException ex)
            {
                throw new CMStoreUnexpected(ex,
                        "cmStoreUnexpectedErrCacheCheckAccess");
            }
            catch (CMCacheAccessDenied ex)
            {
                // Mode 0 is expected never to deny, so a denial here is treated as an internal
                // inconsistency rather than a permission error.
                throw new IllegalStateException("Cache threw "
                    + "AccessDenied exception when it should not");
            }
        }
        else
        {
            try
            {
                // Static requests and requests for administrators grant all
                // permissions
                CMExecutionContext context = CMExecutionContext.get();
                // bGrantAll makes the bulk check grant everything for static requests and
                // administrators, while it still reports per permission.
                boolean bGrantAll = context.executingStaticRequest() ||
                                    context.getCurrentUserIsAdministrator();
    
                // Call AAA to check the policies
                AznUtil azn = new AznUtil(CMServlet.AAA, 
                                          context.getAccManPassportID(),
                                          context.getCAMAdditionalInfo());
                    
                results = azn.bulkCheckAccess(
                                policies,
                                permissions_,
                                bGrantAll);
            }
            catch (AAAException ex)
            {
                throw new CMException(ex, "cmNoCheckAccess");
            }
        }
        
        return results;
    }
    
    /**
     * The main public utility that will be used by the database store 
     * implementation to determine whether an object should be filtered from
     * a query that was performing access checks or a security exception
     * thrown upon attempt to access a single object.
     * 
     * @param store
     *        The CM database store to use for looking up objects
     * @param objectClass
     *        The class of the object to check
     * @param owner
     *        Optional. The owner of the object; if null, the owner is looked
     *        up in the store.
     * @param query
     *        The cache query to use for calculating policy and checking access,
     *        if necessary.
     * @param policies
     *        Any pre-acquired policies array that can be passed to the checkAccess
     *        method of the cache. Only provide if policies were acquired.
     * @param objectID
     *        The CM ID of the object
     * @param objectIndex
     *        The index of the object in the query
     * @param captureInheritedValues
     *        Whether to compute the granted permission flags for the object
     * @return
     *        true to keep the object
     * @throws CMException 
     */
    public boolean keepObjectAfterAccessChecks (
            CMDbStore store,
            CMDbObjectClass objectClass,
            CMDbStoreObjectReference owner,
            CMCacheQueryInstance query,
            byte[] policies,
            int objectID,
            int objectIndex,
            boolean captureInheritedValues) throws CMException
    {
        boolean keep = true;
        
        // Clear the last read/setPolicy denial
        currObjectDeniedRead = false;
        currObjectDeniedSetPolicy = false;

        if (permissions_.isEmpty())
            return keep;

        CMExecutionContext currentContext = CMExecutionContext.get();
    
        // Reset all results to granted so nothing is left over from the
        // previous object
        Arrays.fill(this.currPolicyCheckResults, 0);
        
        // check if administrator access can be calculated without access checks
        if (adminCanSkipAccessChecks(
                    currentContext,
                    objectClass,
                    objectID,
                    store))
        {
            return true;
        }

        // no access check for history objects when that option is set
        if (hasOption(2) &&
            objectClass == CMObjectClass.HISTORY)
        {
            return true;
        }
        
        // if object is owned by current user, everything is granted
        if (owner != null && 
            currentContext.getCurrentUserIdentityIncludesObject(owner.getObjectID()))
        {
            // Owners keep everything, but when flags are wanted the real AAA results are used so
            // the flags reflect the policy rather than ownership.
            if (captureInheritedValues)
            {
                // We have to call the AAA provider to find out which
                // permissions are granted
                int[] results = performAccessChecks(
                        query, objectIndex, objectID, policies);
                try
                {
                    computePolicyFlags(store.getCache().CMCacheIsObjectDisabled(objectID),
                                       results);
                }
                catch (CMCacheException ex)
                {
                    throw new CMException(ex, "cmNoCheckAccess");
                }
            }
            return true;
        }

        boolean isDisabledCalculated = false;
        boolean isDisabled = false;

        boolean bAllAccessGranted = false;
        
        // check if current user has permissions on the current object
        trustedService currentService = currentContext.getTrustedService();
        if (currentService != null &&
            currentService.getAppliesToAllPermissions())
        {
            try
            {
                isDisabled = store.getCache().CMCacheIsObjectDisabled(objectID);
            }
            catch (CMCacheException ex)
            {
                throw new CMException(ex, "cmNoCheckAccess");
            }
            isDisabledCalculated = true;

            // Start with everything denied and let the trusted service
            // grant what it allows
            Arrays.fill(this.currPolicyCheckResults, 1);

            bAllAccessGranted = currentService.trustedCheckAccess(
                    currPolicyCheckResults, this.permissions_, objectClass);
        }
        
        String currentUserPassport = currentContext.getAccManPassportID();
        // With no passport, as after logout, the trusted-service results or the zero-filled
        // defaults stand.
        if ( !bAllAccessGranted
                && currentUserPassport != null ) // user may be logged out...
        {
            // Get the access check results for the current user on the
            // current object
            currPolicyCheckResults = performAccessChecks(
                                           query, objectIndex,
                                           objectID, policies);
            
            if ( captureInheritedValues )
            {
                if (!isDisabledCalculated)
                {
                    try
                    {
                        isDisabled = store.getCache().CMCacheIsObjectDisabled(objectID);
                    }
                    catch (CMCacheException ex)
                    {
                        throw new CMException(ex, "cmNoCheckAccess");
                    }
                    isDisabledCalculated = true;
                }
                // Flags come from the AAA results, before the trusted service or disabled state
                // change them below.
                computePolicyFlags(isDisabled, currPolicyCheckResults);
            }
        }
        
        if ( !bAllAccessGranted )
        {
            if (currentService != null)
            {
                if (!isDisabledCalculated)
                {
                    try
                    {
                        isDisabled = store.getCache().CMCacheIsObjectDisabled(
                                objectID);
                    }
                    catch (CMCacheException ex)
                    {
                        throw new CMException(ex, "cmNoCheckAccess");
                    }
                    isDisabledCalculated = true;
                }
                // The trusted service adjusts AAA results only on enabled objects.
                if (!isDisabled)
                {
                    // let the trusted service adjust the results
                    currentService.trustedCheckAccess(currPolicyCheckResults,
                            permissions_, objectClass);
                }
            }
            
            try
            {
                // A disabled object on which the user can neither write nor set policy is denied
                // everything, including read; when either is granted the results stay as they are.
                if ((iWrite == NOT_SET || isDenied(iWrite)) &&
                    (iSetPolicy == NOT_SET || isDenied(iSetPolicy)))
                {
                    if (!isDisabledCalculated)
                    {
                        isDisabled = store.getCache().CMCacheIsObjectDisabled(objectID);
                        isDisabledCalculated = true;
                    }
                    if (isDisabled)
                    {
                        Arrays.fill(currPolicyCheckResults, 1);				
                    }
                }
            }
            catch (CMCacheException ex)
            {
                throw new CMException(ex, "cmNoCheckAccess");
            }
        }
        
        // if the current user owns the object, grant the remaining
        // permissions
        if (owner == null)
        {
            // Owner is looked up only when the caller did not pass one; a passed-in owner that is
            // not the current user does not trigger this lookup.
            int iOwner = store.getOwnerObjectID(objectID);
            if (iOwner > 0)
            {
                for (int i = 0; i < currPolicyCheckResults.length; ++i)
                {
                    // The first denied slot triggers the ownership test; if the user owns the
                    // object, that slot and all later ones are set to granted. Slots before it
                    // were already granted.
                    if (!isGranted(i) &&
                         currentContext.getCurrentUserIdentityIncludesObject(iOwner))
                    {
                        if (captureInheritedValues)
                        {
                            // We have to call the AAA provider to find out which
                            // permissions are granted
                            int[] results = performAccessChecks(query,
                                                                objectIndex, 
                                                                objectID, 
                                                                policies);
                            try
                            {
                                computePolicyFlags(store.getCache().CMCacheIsObjectDisabled(objectID), results);
                            }
                            catch (CMCacheException ex)
                            {
                                throw new CMException(ex, "cmNoCheckAccess");
                            }
                        }
                        for (; i < currPolicyCheckResults.length; ++i)
                        {
                            currPolicyCheckResults[i] = 0;
                        }
                        // Owners skip filtering, enforcement and the option-4 parent check.
                        return true;
                    }
                }
            }
        }

        // Decide whether to keep this object based on the filter permissions
        if (filterPermissions != null)
        {
            keep = keepObjectAfterFilterPermissions();
        }
        
        if (keep)
        {
            // enforce the permissions unless forced checking is on and
            // setPolicy is granted
            if (!hasOption(1) ||
                isDenied(this.iSetPolicy))
            {
                for (int i = 0; i < numEnforcedPerms; ++i)
                {
                    if (isDenied(i))
                    {
                        // Denied read is recorded instead of thrown unless option 16 is set;
                        // denied setPolicy is recorded when option 64 is set. Any other denied
                        // enforced permission throws at once.
                        if ( i == iRead
                            && !hasOption(16))
                        {
                            currObjectDeniedRead = true;
                        }
                        else if (i == iSetPolicy &&
                            hasOption(64))
                        {
                            currObjectDeniedSetPolicy = true;
                        }
                        else
                        {
                            throwPermissionException(query, objectIndex, i);
                        }
                    }
                }
            }
        }
        
        if (keep)
        {
            // the target parent of a move or copy needs traverse
            if (hasOption(8))
            {
                if (isDenied(this.iTraverse))
                {
                    throwPermissionException(query, objectIndex, iTraverse);
                }
            }
        }
        
        // Objects with children need traverse
        if (keep)
        {
            // Option 128 enforces traverse only on objects that have children, and is bypassed
            // like the enforcement above when option 1 and setPolicy are both granted.
            if (hasOption(128) &&
                    (!hasOption(1) ||
                    isDenied(this.iSetPolicy)))
            {
                if (store.getCache().CMCacheGetHasChildren(objectID))
                {
                    if (isDenied(this.iTraverse))
                    {
                        throwPermissionException(query, objectIndex, iTraverse);
                    }
                }
            }
        }
        
        // Check that user can execute on the parent if creating a history
        if (keep)
        {
            if (hasOption(32))
            {
                if (isDenied(this.iExecute))
                {
                    throwPermissionException(query, objectIndex, iExecute);
                }
            }
        }
        
        // The parent check runs even when keep is false; option 1 switches the cache to mode 2.
        if (hasOption(4))
        {
            int option = 1;
            if (hasOption(1))
            {
                option = 2;
            }
            
            try
            {
                 query.checkAccess(objectIndex, option);
            }
            catch (CMCacheException ex)
            {
                throw new CMStoreUnexpected(ex,
                     "cmStoreUnexpectedErrCacheCheckParent");
            }
            catch (CMCacheAccessDenied ex)
            {
                // A cache denial here becomes the same permission exception type that enforcement
                // throws.
                CMDbStoreSecurityUtil.convertAccessDeniedException(
                        store.getCache(), ex);
            }
        }

        return keep;
    }

    private void throwPermissionException(CMCacheQueryInstance query,
                                          int objectIndex,
                                          int permIdx)
        throws CMException
    {
        // Get the name of the object from the cache, but don't let this
        // method do any raising
        String objectName = "<unknown>";
        try
        {
            // The path is used only in the exception message; if lookup fails the placeholder name
            // is kept.
            objectName = query.objectPath (
                    objectIndex,
                    CMDbStoreCacheUtil.getCacheSearchLocales());
        }
        catch (CMCacheException e)
        {
            // Best effort
        }
        
        CMDbStoreSecurityUtil.throwPermissionException(
                permissions_.get(permIdx), objectName);
    }
    
    /**
     * Administrators skip the access checks; only namespace permissions
     * are adjusted for them.
     * @param currentContext
     * @param objectClass
     * @param objectID
     * @param store
     * @return
     *       true if the current user is an administrator
     * @throws CMException
     */
    private boolean adminCanSkipAccessChecks(
            CMExecutionContext currentContext,
            CMDbObjectClass objectClass,
            int objectID,
            CMDbStore store) throws CMException
    {
        if (currentContext.getCurrentUserIsAdministrator())
        {
            adminAdjustNamespacePermissions(objectClass, objectID, store);
            return true;
        }
        else
            return false;
    }
    
    /**
     * For namespaces whose name does not start with ':', administrators are
     * denied traverse but granted read; traverse is granted again if the
     * user is authenticated into that namespace.
     *
     * @param objectClass
     *       The class from CM of the object being accessed
     * @param objectID
     *       The CM ID of the object being accessed
     * @param store
     * @throws CMException 
     */
    private void adminAdjustNamespacePermissions(
            CMDbObjectClass objectClass,
            int objectID,
            CMDbStore store) throws CMException
    {
        String namespaceID;
        if (objectClass == CMObjectClass.NAMESPACE)
        {
            try
            {
                namespaceID = store.getCache().CMCacheGetName(objectID, new int [] {0});
            }
            catch (Exception ex)
            {
                throw new CMStoreUnexpected(ex, "asddsa");
            }
            // Namespaces whose names start with ':' are left as they are. For others traverse is
            // denied and read granted, then traverse is granted again for the namespace the user
            // is authenticated into. This assumes a non-empty name.
            if ( namespaceID.charAt(0) != ':' )
            {
                if (this.iTraverse != NOT_SET)
                    this.currPolicyCheckResults[iTraverse] = 1;
                
                if (this.iRead != NOT_SET)
                    this.currPolicyCheckResults[iRead] = 0;
                
                // If this is the namespace in which we are currently 
                // authenticated, grant the traverse permission
                if (CMExecutionContext.get()
                                      .isUserAuthenticatedIntoNamespace(namespaceID) &&
                    this.iTraverse != NOT_SET)
                {
                    this.currPolicyCheckResults[iTraverse] = 0;
                }
            }
        }
    }
    
    /**
     * Utility to determine if a permission is granted by name by the last
     * access check. Not efficient - use methods on index if that is needed.
     * @param permission
     *        The permission to query
     * @return
     *        true if the permission is granted
     */
    public boolean hasPermission(String permission)
    {
        // Match the permission name.
        for (int i = 0; i < permissions_.size(); i++)
        {
            // The first match wins for duplicate names; a name that is not in the list throws
            // rather than returning false.
            if (permissions_.get(i).equals(permission))
                return isGranted(i);
        }

        // The requested permission is not being enforced or checked.
        throw new IllegalStateException(
            "Query for permission without properly enumerating them");    
    }

    private boolean isGranted(int idx)
    {
        return (currPolicyCheckResults[idx] == 0);
    }

    private boolean isDenied(int idx)
    {
        // Any value other than 1 counts as not denied, so isDenied is not simply the inverse of
        // isGranted.
        return (currPolicyCheckResults[idx] == 1);
    }

    public boolean readAccessDenied()
    {
        // Read denial is reported only when read is among the enforced permissions; a denied
        // verify-only read never sets the flag.
        if (iRead != NOT_SET && iRead < numEnforcedPerms)
            return currObjectDeniedRead;
        else
            return false;
    }

    public boolean setPolicyAccessDenied()
    {
        return currObjectDeniedSetPolicy;
    }
    
    public List<String> getPermissions()
    {
        return permissions_;
    }
    
    public int[] getPolicyCheckResults()
    {
        return currPolicyCheckResults;
    }
    
    /**
     * Utility to decide whether or not to keep an object based on the current
     * access check results: at least one of the filter permissions must be
     * granted.
     *
     * @return
     *       true to keep the object
     */
    private boolean keepObjectAfterFilterPermissions()
    {
        int i = 0;
        for (; i < filterPermissions.length; ++i)
        {
            if (isGranted(filterPermissions[i]))
                break;
        }
         
        // Keep the object when at least one filter index is granted; an empty filter array drops
        // every object.
        if (i >= filterPermissions.length)
            return false;
        else
            return true;
    }

    public int getGrantedPermissions()
    {
        return currPoliciesPermissions;
    }
    
    private final void computePolicyFlags(boolean isDisabled, int[] permResults)
    {
        // Flag bits: 0x1 read, 0x2 traverse, 0x4 write, 0x8 setPolicy, 0x10 execute, 0x20
        // disabled. For example, read and write granted on a disabled object give 0x25.
        currPoliciesPermissions = 0;

        if (isDisabled) currPoliciesPermissions |= 0x20;
        
        // Now set all the individual permissions that were granted
        if (permResults != null)
        {
            // A permission that is not in the list (NOT_SET) is not granted.
            if (iRead != NOT_SET && permResults[iRead] == 0) this.currPoliciesPermissions |= 0x1;
            if (iTraverse != NOT_SET && permResults[iTraverse] == 0) this.currPoliciesPermissions |= 0x2;
            if (iWrite != NOT_SET && permResults[iWrite] == 0) this.currPoliciesPermissions |= 0x4;
            if (iSetPolicy != NOT_SET && permResults[iSetPolicy] == 0) this.currPoliciesPermissions |= 0x8;
            if (iExecute != NOT_SET && permResults[iExecute] == 0) this.currPoliciesPermissions |= 0x10;
        }
    }
    
    /**
     * Utility to determine if current logged-in user is the specified object's
     * owner.
     * 
     * @param objID 
     * @return boolean 
     */
    public boolean isCurrentUserOwnerOf (int objID)
    {
        boolean isOwner = false;
        
        CMExecutionContext context = CMExecutionContext.get();
        int iOwner = -1;
        
        try
        {
            // A store error is logged and treated as not owner; only owner IDs above 0 are
            // considered.
            iOwner = context.getStore().getOwnerObjectID(objID);
        }
        catch (CMException cmEx)
        {
            CMIndications.logException(cmEx);
        }
        if (iOwner > 0 && 
            context.getCurrentUserIdentityIncludesObject (iOwner)) 
        {
            isOwner = true;
        }
        return isOwner;
    }
}
