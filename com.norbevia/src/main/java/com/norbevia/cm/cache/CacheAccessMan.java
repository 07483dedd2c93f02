/*
 * Decides whether the current passport may read, write, traverse, set policy on or run application
 * actions against cache objects, and chooses the tenant filter that queries apply.
 * checkPermissionAccess resolves an object's policy through getObjectPolicy. checkPermission then
 * asks checkAccessPolicy, which first reads an answer memoized on the PolicyCacheEntry by
 * getPolicyAccess, and otherwise calls the AAA provider and stores the result with
 * updatePolicyAccess. An access value of 0 means granted and -1 means not yet known.
 * checkTraverseAccessTree prunes a query result list by building an ancestor tree and removing
 * entries whose parent cannot be traversed; with no authenticated handle, checkPermissionAccess,
 * checkTraverseAccessTree and checkAppActionAccess do no checking.
 */
package com.norbevia.cm.cache;

import com.norbevia.CAM.AAAException;
import com.norbevia.CAM.AAA_AznRequest_t;
import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.cache.query.CacheEntryFilter;
import com.norbevia.cm.cache.query.CheckTraverseAccessTree;
import com.norbevia.cm.cache.query.CheckTraverseAccessTreeEntry;
import com.norbevia.cm.cache.query.ContextTenantIdFilter;
import com.norbevia.cm.cache.query.QueryObjectID_List;
import com.norbevia.cm.cache.query.TenantListFilter;
import com.norbevia.cm.cam.AAAProvider;
import com.norbevia.cm.deployment.DeploymentExecutionContext;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.trustedServices.trustedService;

import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CacheAccessMan implements ICacheAccessMan {
    private PoliciesCache policyCache = new PoliciesCache();
    private int action;
    /**
     * Order matters: index i here matches index i of every policy's appActions_ memo.
     */
    private String[] applicationPermissions = EMPTY_STRING_ARRAY;
    private int[] userNamespacesArray;
    private static final String[] EMPTY_STRING_ARRAY = {};
    /**
     * A null handle switches policy checking off; see isPolicyCheckingEnabled.
     */
    private String authenticatedHandle;
    private ICache cache;
    private AAAProvider aaa;
    /**
     * All constructors replace this through setAction before returning.
     */
    private CacheEntryFilter filter = CacheEntryFilter.NO_FILTERING;
    private String biBusHeader;

    private boolean accManInitialized;

    protected CacheAccessMan() {
        this(new Cache(), CMServlet.AAA);
    }

    public CacheAccessMan(ICache cache, AAAProvider aaaProvider) {
        this(cache, aaaProvider, 0);
    }

    public CacheAccessMan(ICache cache, AAAProvider aaaProvider, int act) {
        this.cache = cache;
        this.aaa = aaaProvider;
        // setAction also computes the tenant filter, at a point where no handle is set yet.
        setAction(act);
    }

    public CacheAccessMan(ICache cache, AAAProvider aaaProvider, String passportId, String biBusHeader, String[] applicationPermissions) {
        this(cache, aaaProvider, 0);
        setAuthenticatedHandle(passportId, biBusHeader);
        // The filter is computed again here because isNotFilteringContext reads
        // isPolicyCheckingEnabled, which only turns true once the handle above is set.
        setTenantFilter();
        setPermissions(applicationPermissions);
    }

    @Override
    public int getAction() {
        return action;
    }

    @Override
    public void setAction(int act) {
        action = act;
        // Any change of action recomputes the filter, since delete operations and multi-tenant
        // deployment queries select different filters.
        setTenantFilter();
    }

    @Override
    public boolean isPolicyCheckingEnabled() {
        return authenticatedHandle != null;
    }

    protected void setPoliciesCache(PoliciesCache _policyCache) {
        this.policyCache = _policyCache;
    }

    @Override
    public boolean canAccessNamespace(int cmid) {
        // The namespace entry's quick lookup property is what the execution context checks for a
        // namespace sign-in; an unknown cmid yields false.
        CacheEntry ns = cache.getObjectWithId(cmid);
        if (ns != null) {
            String camid = ns.getQuickLookupProperty();
            return CMExecutionContext.get().isUserAuthenticatedIntoNamespace(camid);
        }
        return false;
    }

    @Override
    public boolean checkAccessPolicy(String action, PolicyCacheEntry pp) {
        // pp must not be null, since getPolicyAccess reads its fields. A memoized value above -1
        // settles the answer without calling the provider: 0 grants, anything else denies.
        int access = getPolicyAccess(action, pp);
        if (access > -1) {
            return (access == 0);
        }

        // A policy with no bytes denies outright and nothing is memoized, so the next call takes
        // this path again.
        if (pp.getPolicyBytes() != null) {
            try {
                access = aaa.CheckAccess(authenticatedHandle, pp.getPolicyBytes(), null, action, biBusHeader);
            } catch (AAAException e) {
                throw new CacheException("CacheAccessMan.checkAccessPolicy", e);
            }

            // Memoized so later checks of the same action on this policy skip the provider.
            updatePolicyAccess(action, pp, access);
            return (access == 0);
        } else {
            return false;
        }
    }

    private boolean policyMatchesObject(PolicyCacheEntry pcePolicy, int cmidObject) {
        if (null != pcePolicy) {
            // A cached policy can be reused for an object when it belongs to that object, or when
            // the object does not carry its own security flag.
            return (cmidObject == pcePolicy.getObjID()) || !cache.getBooleanProperty(cmidObject, CMCache.QPROPERTY_HASSECURITY);
        } else {
            return false;
        }
    }

    private boolean permissionIsOneOf(String permissionToCheck, String... anyOfThese) {
        if ((null != permissionToCheck) && (null != anyOfThese)) {
            for (String permission : anyOfThese) {
                if (permissionToCheck.equals(permission)) {
                    return true;
                }
            }
        }
        return false;
    }

    private PolicyCacheEntry getPolicyFromDataStore(int policyObjId) {
        PolicyCacheEntry retval = null;
        ResultSet rs = null;
        try {
            // Only the first row is read, and column 2 holds the policy blob; null is returned
            // when there is no row or no blob.
            rs = cache.getCMCallbacks().getPolicies(new int[] {
                policyObjId
            });
            if (null != rs) {
                if (rs.next()) {
                    Blob blob = rs.getBlob(2);
                    if (blob != null) {
                        // JDBC blob positions start at 1, so this reads the whole blob, with its
                        // length cast to int.
                        byte[] bytes = blob.getBytes(1, (int) blob.length());
                        if (null != bytes) {
                            retval = new PolicyCacheEntry();
                            retval.initialize(policyObjId, bytes);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, SQL or otherwise, is rethrown as a CacheException; a failure closing
            // the result set is ignored.
            throw new CacheException("CacheAccessMan.getPolicyFromDataStore", e);
        } finally {
            try {
                if (null != rs) {
                    rs.close();
                }
            } catch (SQLException e) {
            }
        }
        return retval;
    }

    @Override
    public boolean checkPermissionAccess(int cmid, String action, MutableReference pCachedPolicyRef) {
        // Without a handle every object is allowed.
        if (null == authenticatedHandle) {
            return true;
        }
        PolicyCacheEntry cachedPolicy = null;
        // The reference lets a caller walking many objects pass in the previous object's policy
        // and get the resolved one back, so getObjectPolicy can skip lookups while that policy
        // still applies.
        if (null != pCachedPolicyRef) {
            cachedPolicy = (PolicyCacheEntry) pCachedPolicyRef.getReference();
        }

        cachedPolicy = getObjectPolicy(cmid, cachedPolicy);
        if (null != pCachedPolicyRef) {
            pCachedPolicyRef.setValue(cachedPolicy);
        }
        return checkPermission(action, cmid, cachedPolicy);
    }

    @Override
    public void checkAppActionAccess(List<Integer> permissionAccessResults, PolicyCacheEntry pcePolicy) throws AAAException {
        if (null == authenticatedHandle) {
            return;
        }
        // One batched provider call covers every application permission; the results come back in
        // the order of applicationPermissions.
        int[] results = bulkCheckAccess(applicationPermissions, pcePolicy.getPolicyBytes());
        if (null == pcePolicy.appActions_) {
            pcePolicy.appActions_ = new int[applicationPermissions.length];
        }
        for (int i = 0; i < applicationPermissions.length; i++) {
            pcePolicy.appActions_[i] = results[i];
            // Each result is memoized on the policy and inserted into the caller's list at
            // position i, so the list's first entries line up with applicationPermissions.
            permissionAccessResults.add(i, new Integer(results[i]));
        }
    }

    int[] bulkCheckAccess(String[] permissionRequests, byte[] policyBytes) throws AAAException {
        if ((null == permissionRequests) || (null == policyBytes)) {
            // Returns null, not an empty array, when either input is null.
            return null;
        }
        AAA_AznRequest_t[] batchCheckRequest = new AAA_AznRequest_t[permissionRequests.length];
        for (int i = 0; i < permissionRequests.length; i++) {
            // Every request carries the same policy bytes and one permission name; the provider
            // fills nAccess in place, which is read back below.
            batchCheckRequest[i] = new AAA_AznRequest_t(policyBytes, permissionRequests[i], 2, "");
        }
        aaa.BulkCheckAccess(authenticatedHandle, batchCheckRequest, biBusHeader);
        int[] retVal = new int[permissionRequests.length];
        for (int i = 0; i < permissionRequests.length; i++) {
            retVal[i] = batchCheckRequest[i].nAccess;
        }
        return retVal;
    }

    @Override
    public boolean checkDisabledAccessPolicy(PolicyCacheEntry pp) {
        boolean retval = false;
        if (null != pp) {
            // The provider is asked only when neither write nor setPolicy is already known to be
            // granted (each value is -1 or a denial). If either is 0, the disabled state does not
            // block this user.
            if ((pp.iCanWrite_ != 0) && (pp.iCanSetPolicy_ != 0)) {
                if (null == pp.getPolicyBytes()) {
                    return false;
                }
                // With no handle, a policy that has bytes passes.
                if (null == authenticatedHandle) {
                    return true;
                }
                try {
                    int[] results = bulkCheckAccess(new String[] {
                            "write", "setPolicy"
                    }, pp.getPolicyBytes());
                    pp.iCanWrite_ = results[0];
                    pp.iCanSetPolicy_ = results[1];
                    // Passing needs at least one of write or setPolicy; both results are memoized
                    // whatever they are.
                    if ((results[0] == 0) || (results[1] == 0)) {
                        retval = true;
                    }

                } catch (AAAException e) {
                    throw new CacheException("CacheAccessMan.checkDisabledAccessPolicy()", e);
                }
            } else {
                retval = true;
            }
        }
        return retval;
    }

    @Override
    public int checkSysAdminNamespaceAccess(int cmid, String action) {
        int retval = 0;
        // Returns 1 for read, 1 for traverse only when the user is signed into the namespace, and
        // 0 for everything else.
        if ("read".equals(action)) {
            retval = 1;
        } else if ("traverse".equals(action) && canAccessNamespace(cmid)) {
            retval = 1;
        }
        return retval;
    }

    @Override
    public boolean checkTraverseAccessObject(int cmid, MutableReference pCachedPolicyRef) {
        return checkPermissionAccess(cmid, "traverse", pCachedPolicyRef);
    }

    @Override
    public boolean checkTraverseAccessPolicy(PolicyCacheEntry pp) {
        return checkAccessPolicy("traverse", pp);
    }

    @Override
    public void checkTraverseAccessTree(QueryObjectID_List entries) {
        int N = entries.size();
        // With nothing to check, or with policy checking off, the list is left as it is.
        if (N == 0 || authenticatedHandle == null) {
            return;
        }

        // map[i] will hold the tree node for entry i, or null when the entry could not be placed
        // under a visible ancestor chain.
        CheckTraverseAccessTreeEntry[] map = new CheckTraverseAccessTreeEntry[N];
        CheckTraverseAccessTree t = buildTraverseAccessTree(entries, map);
        if (t != null) {
            t.checkAccess();
            trimInaccessibleObjects(map, entries);
        } else
        {
            // No entry could be placed in the tree, so the whole list goes through entries.empty()
            // instead of being trimmed entry by entry.
            entries.empty();
        }
    }

    private CheckTraverseAccessTree buildTraverseAccessTree(QueryObjectID_List entries, CheckTraverseAccessTreeEntry[] map) {
        int N = entries.size();
        boolean empty = true;
        int lastParentCmid = -1;
        CheckTraverseAccessTreeEntry lastParent = null;
        // The root node is made once, and every ancestor chain below hangs from it.
        CheckTraverseAccessTreeEntry root = createTreeNode(null, cache.getObjectWithId(CacheTypes.OBJECT_ID_ROOT));

        for (int i = 0; i < N; i++) {
            CacheEntry object = entries.entryAt(i);
            // Consecutive entries with the same parent reuse the chain built for the first of
            // them; any other entry has its chain rebuilt.
            if (object.getParent().getObjectId() != lastParentCmid) {
                // Cleared so that, if this chain cannot be built, the next entry with the same
                // parent tries again.
                lastParentCmid = -1;
                ArrayList<CacheEntry> parents = new ArrayList<CacheEntry>();
                parents.addAll(cache.getParents(object));
                lastParent = root;
                // The last element of getParents is skipped, being taken as the root created
                // above, and the rest is walked from far to near. For parents [B, A, root], j=1
                // adds A under root, j=0 adds B under A, and the object then goes under B.
                for (int j = parents.size() - 2; j >= 0 && lastParent != null; j--) {
                    lastParent = createTreeNode(lastParent, parents.get(j));
                }
            }
            // A null lastParent means some ancestor has id -1 or a tenant the user cannot see, so
            // the entry gets no node.
            if (lastParent != null) {
                map[i] = createTreeNode(lastParent, object);
                empty = false;
                lastParentCmid = object.getParent().getObjectId();
            }
        }

        // Null when no entry got a node, which checkTraverseAccessTree answers by emptying the
        // list.
        return empty ? null : new CheckTraverseAccessTree(this, root);
    }

    private CheckTraverseAccessTreeEntry createTreeNode(CheckTraverseAccessTreeEntry parent, CacheEntry coe) {
        // An id of -1, or a tenant the current context may not see, yields null, which cuts off
        // the whole branch below.
        if (coe.getObjectId() == -1) {
            return null;
        }
        if (!isValidTenancyBranch(coe)) {
            return null;
        }
        int cmid = coe.getObjectId();
        if (parent != null) {
            // findChild returns an existing node, so an ancestor shared by several entries becomes
            // one node with one policy.
            CheckTraverseAccessTreeEntry node = parent.findChild(cmid);
            if (node != null) {
                return node;
            }
        }
        // Only objects flagged with their own security get a policy, and only from the policy
        // cache; nothing is loaded from the data store here.
        PolicyCacheEntry policy = coe.getHasSecurity() ? findPolicy(cmid) : null;
        CheckTraverseAccessTreeEntry node = new CheckTraverseAccessTreeEntry(cmid, policy);
        if (parent != null) {
            parent.addChild(node);
        }
        return node;
    }

    private static boolean isValidTenancyBranch(CacheEntry coe) {
        return CMExecutionContext.get().canSeeObjectsWithTenantId(coe.getTenantId());
    }

    private void trimInaccessibleObjects(CheckTraverseAccessTreeEntry[] map, QueryObjectID_List entries) {
        int lastParentCmid = -1;
        boolean lastParentWentBad = false;
        PolicyCacheEntry lastParentWentBadPolicy = null;
        ArrayList<Integer> elementsToRemove = new ArrayList<Integer>();
        // Entries and map share indices, so entries are removed only after the loop.
        for (int i = 0, N = entries.size(); i < N; i++) {
            boolean bad = true;
            CheckTraverseAccessTreeEntry ctate = map[i];
            // Entries with no node stay bad and are removed.
            if (ctate != null) {
                CheckTraverseAccessTreeEntry node = ctate.getParent();
                // Verdicts are cached per parent. The first entry under a new parent asks the tree
                // whether that parent is denied and, if not, finds the policy it passes down;
                // later entries under the same parent copy both.
                if (node.getObjectID() != lastParentCmid) {
                    lastParentCmid = node.getObjectID();
                    lastParentWentBad = bad = node.isAccessDenied();
                    if (!bad) {
                        lastParentWentBadPolicy = getAcquiredPolicy(node);
                    }
                } else {
                    bad = lastParentWentBad;
                }
            }
            if (bad) {
                elementsToRemove.add(i);
            } else {
                // Kept entries record the nearest policy at or above their parent.
                entries.setAcquiredPolicyAt(i, lastParentWentBadPolicy);
            }
        }
        if (!elementsToRemove.isEmpty()) {
            // Removing from the highest index down keeps the remaining stored indices valid;
            // ascending removal would shift them.
            for (int i = elementsToRemove.size() - 1; i >= 0; i--) {
                entries.remove(elementsToRemove.get(i).intValue());
            }
        }
    }

    private PolicyCacheEntry getAcquiredPolicy(CheckTraverseAccessTreeEntry node) {
        // Walks from the node up toward the root and stops at the first node with a policy, which
        // may be the node itself; returns null when none has one.
        while ((node != null) && !node.hasPolicy()) {
            node = node.getParent();
        }
        return node != null ? node.getPolicy() : null;
    }

    @Override
    public PolicyCacheEntry findPolicy(int policyCMID) {
        // Only the in-memory cache is consulted; getAndCachePolicies is what fills it from the
        // store.
        return policyCache.findPolicy(policyCMID);
    }

    @Override
    public void getAndCachePolicies(List<Integer> getPoliciesBuffer) {
        // All ids go to the store in one call; column 1 of each row is the policy object id and
        // column 2 its blob.
        int[] policyObjectIds = CacheUtils.toArray(getPoliciesBuffer);
        try {
            ResultSet rs = cache.getCMCallbacks().getPolicies(policyObjectIds);
            if (null != rs) {
                while (rs.next()) {
                    int policyObjectId = rs.getInt(1);
                    Blob blob = rs.getBlob(2);
                    byte[] policyBytes = null;
                    if (null != blob) {
                        policyBytes = blob.getBytes(1, (int) blob.length());
                        if (null != policyBytes) {
                            policyCache.addPolicy(policyObjectId, policyBytes);
                        }
                    }
                    // A row without policy data is logged as a warning and skipped, so one bad row
                    // does not stop the rest.
                    if (policyBytes == null) {
                        CacheException warning = new CacheException("WARNING: No policy data found. policyObjectId=" + policyObjectId + " policyBytes=" + policyBytes);
                        CMIndications.logException(warning);
                    }
                }
                rs.close();
            }

        } catch (Exception e) {
            // Any failure, including one while reading a row, is rethrown as a CacheException.
            throw new CacheException("CacheAccessMan.getAndCachePolicies()", e);
        }
    }

    @Override
    public PolicyCacheEntry getObjectPolicy(int cmidObject, PolicyCacheEntry pcePolicy) {
        // The passed-in policy is kept when policyMatchesObject says it still applies. Otherwise
        // the policy cache is searched and, on a miss, the policy of the object that
        // cache.getPolicyObject names is read from the data store; the result may be null.
        if ((null == pcePolicy) || !policyMatchesObject(pcePolicy, cmidObject)) {
            int policyCMID = cache.getPolicyObject(cmidObject);
            pcePolicy = findPolicy(cmidObject);
            if (null == pcePolicy) {
                pcePolicy = getPolicyFromDataStore(policyCMID);
            }
        }

        return pcePolicy;
    }

    private int getPolicyAccess(String action, PolicyCacheEntry pp) {
        // Each built-in action reads its own field; a value of -1 there, or any other action,
        // falls through to the application permissions.
        if ("read".equals(action) && (pp.iCanRead_ > -1)) {
            return pp.iCanRead_;
        } else if ("write".equals(action) && (pp.iCanWrite_ > -1)) {
            return pp.iCanWrite_;
        } else if ("traverse".equals(action) && (pp.iCanTraverse_ > -1)) {
            return pp.iCanTraverse_;
        } else if ("setPolicy".equals(action) && (pp.iCanSetPolicy_ > -1)) {
            return pp.iCanSetPolicy_;
        }
        // Example: with applicationPermissions ["run","export"] and appActions_ [-1, 0], "export"
        // returns 0 (granted) while "run" returns -1, so the caller asks the provider.
        if (applicationPermissions.length > 0) {
            if (pp.appActions_ != null) {
                for (int i = 0; i < applicationPermissions.length; i++) {
                    if (applicationPermissions[i].equals(action) && (pp.appActions_[i] > -1)) {
                        return pp.appActions_[i];
                    }
                }
            }
        }
        return -1;
    }

    public void initialize(String sInitDoc) {
        // The flag lets repeated calls reach the provider only once, until terminate clears it.
        if (accManInitialized == false) {
            accManInitialized = true;
            try {
                aaa.Initialize(sInitDoc, null, null);
            } catch (AAAException e) {
                throw new CacheException("CacheAccessMan.initialize()", e);
            }
        }
    }

    @Override
    public void setPermissions(String[] applicationPermissions) {
        // Arrays.copyOf keeps later changes to the caller's array out of the lookups here; null
        // becomes an empty array.
        this.applicationPermissions = applicationPermissions == null ? EMPTY_STRING_ARRAY : Arrays.copyOf(applicationPermissions, applicationPermissions.length);
    }

    @Override
    public void setAuthenticatedHandle(String authenticatedHandle, String biBusHeader) {
        this.authenticatedHandle = authenticatedHandle;
        this.biBusHeader = biBusHeader;
    }

    @Override
    public void setTrustedService(trustedService tsService) {
        // no-op
    }

    @Override
    public void terminate(String sTerminateDoc) {
        // Provider failures on terminate are swallowed; the flag is cleared first, so a later
        // initialize reaches the provider again.
        if (accManInitialized == true) {
            accManInitialized = false;
            try {
                aaa.Terminate(sTerminateDoc, null);
            } catch (AAAException e) {
                // unsuccessful terminate, ignore
            }
        }
    }

    @Override
    public void updatePolicyAccess(String action, PolicyCacheEntry pp, int access) {
        if ("read".equals(action)) {
            pp.iCanRead_ = access;
        } else if ("traverse".equals(action)) {
            pp.iCanTraverse_ = access;
        } else if ("write".equals(action)) {
            pp.iCanWrite_ = access;
        } else if ("setPolicy".equals(action)) {
            pp.iCanSetPolicy_ = access;
        }
        // Every index matching the action is updated, so duplicate names in applicationPermissions
        // stay in step; an action matching neither a built-in nor an application permission is
        // dropped.
        for (int i = 0; i < applicationPermissions.length; i++) {
            if (applicationPermissions[i].equals(action)) {
                if (null == pp.appActions_) {
                    pp.appActions_ = new int[applicationPermissions.length];
                    // A new array is filled with -1 so the other application permissions read as
                    // not yet known.
                    Arrays.fill(pp.appActions_, -1);
                }
                pp.appActions_[i] = access;
            }
        }
    }

    private boolean checkPermission(String action, int cmid, PolicyCacheEntry cachedPolicy) {
        // With no resolvable policy, access is denied even to the owner.
        if (null == cachedPolicy) {
            return false;
        }

        if (!this.checkAccessPolicy(action, cachedPolicy)) {
            // When the policy denies, only the object's owner gets through.
            return cache.currentUserIsObjectOwner(cmid);
        }

        // A disabled object also needs write or setPolicy rights for any other action. Read on a
        // disabled object therefore passes only when the user may write or set its policy, or owns
        // it.
        if ((cache.isObjectDisabled(cmid))
                && !permissionIsOneOf(action, "write", "setPolicy")
                && !this.checkDisabledAccessPolicy(cachedPolicy)) {
            return cache.currentUserIsObjectOwner(cmid);
        }

        return true;
    }

    @Override
    public CacheEntryFilter getFilter() {
        return filter;
    }

    private void setFilter(CacheEntryFilter filter) {
        this.filter = filter;
    }

    @Override
    public String getPassportId() {
        return authenticatedHandle;
    }

    @Override
    public String[] getPermissions() {
        return applicationPermissions;
    }

    @Override
    public void setPermissions(List<String> permissions) {
        // A null list leaves the current permissions in place, unlike the array overload, which
        // resets them to empty.
        if (permissions != null) {
            setPermissions(permissions.toArray(new String[permissions.size()]));
        }
    }

    private void setTenantFilter() {
        int action = getAction();

        CacheEntryFilter tenantFilter;

        // Three cases are checked in order. A multi-tenant deployment query filters to the
        // deployment's tenant list; delete, forced delete or a context needing no filtering get
        // NO_FILTERING; anything else gets a ContextTenantIdFilter.
        if (isMultiTenantDeploymentQuery(action)) {
            DeploymentExecutionContext deploymentContext = DeploymentExecutionContext.get();
            tenantFilter = new TenantListFilter(deploymentContext.getTenantIDIntList());

        } else if (isNonFilteredAction(action) || isNotFilteringContext()) {
            tenantFilter = CacheEntryFilter.NO_FILTERING;

        } else {
            tenantFilter = new ContextTenantIdFilter();
        }
        setFilter(tenantFilter);
    }

    private boolean isNotFilteringContext() {
        CMExecutionContext ctx = CMExecutionContext.get();
        // With tenant-scoped names, only unfiltered admin access skips filtering. Otherwise
        // filtering is skipped only for a user who is not a restricted-view administrator while
        // policy checking is off.
        return ConfigurationFactory.getConfig().namesHaveTenantScope() ? ctx.hasUnfilteredAdminAccess() : !isRestrictedViewAdministrator()
            && !isPolicyCheckingEnabled();
    }

    private boolean isRestrictedViewAdministrator() {
        CMExecutionContext ctx = CMExecutionContext.get();
        // An administrator or tenant administrator counts as restricted only when lacking
        // unfiltered admin access.
        return !ctx.hasUnfilteredAdminAccess() && (ctx.getCurrentUserIsAdministrator() || ctx.isTenantAdministrator());
    }

    private boolean isMultiTenantDeploymentQuery(int action) {
        if (action == CMStore.OP_MULTITENANTDEPLOYMENTQUERY) {
            DeploymentExecutionContext deploymentContext = DeploymentExecutionContext.get();
            // Without a multi-tenant deployment, or with no tenant id list, the query falls
            // through to the other filter cases.
            return deploymentContext.isMultiTenantDeployment() && (deploymentContext.getTenantIDIntList() != null);
        }
        return false;
    }

    private boolean isNonFilteredAction(int action) {
        return action == CMStore.OP_DELETE
            || action == CMStore.OP_DELETE_FORCE;
    }
}
