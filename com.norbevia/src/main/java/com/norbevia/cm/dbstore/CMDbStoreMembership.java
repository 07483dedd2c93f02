package com.norbevia.cm.dbstore;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMCAMIDHelper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Utility class for membership information gathering.
 */

public class CMDbStoreMembership
{
    /**
     * Retrieve the query select columns for finding groups and roles that a CAMID belongs to.
     * @return Select columns - select.
     */
    public static String getMembershipQuerySelect()
    {
        return membershipQuerySelect;
    }

    /**
     * Retrieve the query where clause for finding groups and roles that a CAMID belongs to.
     * @return where clause.
     */

    public static String getMembershipQueryWhere()
    {
        return membershipQueryWhere;
    }

    /**
     * Retrieve the sub-query prefix for finding a list of groups and roles.
     * @return subquery prefix.
     */
    public static String getInitialSubQueryPrefix()
    {
        return initialSubQueryPrefix;
    }
    
    /**
     * Retrieve the members column name.
     * @return column name.
     */
    public static String getMembershipColumnName()
    {
        return membershipColumnName;
    }

    /**
     * Initialize the class.
     * @throws CMException
     */
    public static void initialize() throws CMException
    {
        // The order matters: the tenant queries reuse membershipQuerySelect and
        // membershipColumnName, which only initMembersQuery sets.
        initMembersQuery();
        initTenantMembersQuery();
    }
    
    /**
     * Build some of query statements for finding group and roles.
     */
    public static void initMembersQuery()
    {
        CMDbColumn memberCol = getMEMBERSColumn();
        CMDbColumn objIDCol = getIDColumn();

        // This column name is also handed to constructWhereCMIDs in the expansion queries, so it
        // must keep the "o." alias used by membershipQuerySelect.
        membershipColumnName = "o." + memberCol.getName();
        
        // The select yields the owner CMID of each MEMBERS row, and distinct keeps one row per
        // group or role even when several matched members point at it.
        membershipQuerySelect = "select distinct o.CMID from " + memberCol.getTable() + " o ";
        membershipQueryWhere = " where ";
        // When MEMBERS has a property ID it shares its table with other properties, so rows are
        // narrowed to this property before the member filter is appended.
        if (((CMDbProperty)CMProperty.MEMBERS).hasPropertyID())
            membershipQueryWhere += "o.PROPID=" + ((CMDbProperty)CMProperty.MEMBERS).getPropertyID() + " and ";
        initialSubQueryPrefix = "select p.CMID from " + objIDCol.getTable() + " p where ";
        // On a case-sensitive DBMS the stored ID is upper-cased so it can match bind parameters
        // that the SQL generator upper-cases as well; the two sides must stay in step.
        if (CMDbConnection.getDbmsInfo().getDbmsIsCaseSensitive())
            initialSubQueryPrefix += "UPPER(p." + objIDCol.getName() + ") in (";
        else
            initialSubQueryPrefix += "p." + objIDCol.getName() + " in (";
    }
    
    /**
     * Build some of query statements for finding tenant objects.
     */
    public static void initTenantMembersQuery()
    {
        
        // This is the tenant counterpart of membershipQueryWhere; it is combined with
        // membershipQuerySelect, so initMembersQuery must have run first.
        tenantMembershipQueryWhere = " where ";
        if (((CMDbProperty)CMProperty.TENANTMEMBERS).hasPropertyID())
            tenantMembershipQueryWhere += "o.PROPID=" + ((CMDbProperty)CMProperty.TENANTMEMBERS).getPropertyID() + " and ";
        
        CMDbColumn objIDCol = ((CMDbProperty)CMProperty.TENANTID).getColumn(0);
        // The prefix opens two parentheses, one for the nested TENANTID select and one for the IN
        // list started below, which is why createTenantMembershipQueryString closes with three
        // parentheses in all.
        tenantSubQueryPrefix = "select p.CMID from " + objIDCol.getTable() + " p where p.CLASSID=" +
                                String.valueOf(CMObjectClass.TENANT.getID()) + " and " +
                                "p." + objIDCol.getName() + " in(select n.TENANTID from CMTENANTID n where ";
        if (CMDbConnection.getDbmsInfo().getDbmsIsCaseSensitive())
            tenantSubQueryPrefix += "UPPER(n.TENANTNAME) in (";
        else
            tenantSubQueryPrefix += "n.TENANTNAME in (";
    }
    
    private static CMDbColumn getMEMBERSColumn()
    {
        return ((CMDbProperty)CMProperty.MEMBERS).getColumn(0);
    }

    private static CMDbColumn getIDColumn()
    {
        return ((CMDbProperty)CMProperty.ID).getColumn(0);
    }
    
    /**
     * Add one question mark (another bind parameter) to an IN() clause 
     * that is being created for subqueries.
     * @param inClause The IN() clause string builder
     * @param isFirst If this is the first item in the IN() clause, this 
     *        will be true.  Otherwise, false.
     * @param con The DBMS connection used to determine case sensitivity
     *        and other important DBMS specific information.
     */
    protected static void addParameterToInClause(StringBuilder inClause, boolean isFirst, 
            CMDbConnection con)
    {
        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
        // Every parameter after the first is preceded by the generator's separator, so a list of n
        // parameters carries n-1 separators.
        if (!isFirst)
            inClause.append(sqlGenerator.createBindParametersSeparator());
        sqlGenerator.appendCaseSensitiveBindParameterSymbolSql(con.getDbmsIsCaseSensitive(), con.getDbms(), inClause);
    }

    
    /**
     * Generate an SQL SELECT statement for finding the groups and/or roles that 
     * directly reference any of the objects given.
     * @param camIDs The objects for which we are searching groups and roles.
     * @param startIndex The first object to include in the query.
     * @param endIndex The index after the last object to include in the query.
     *        This limits the length of the resulting statement to an
     *        acceptable size.
     * @param con The connection to use when determining DBMS specific 
     *        information.
     * @return The generated query SQL statement.
     */
    protected static String createMembershipQueryString(List<String> camIDs, 
            int startIndex, int endIndex, CMDbConnection con)
    {
        StringBuilder initialClause = new StringBuilder(1024);
        initialClause.append(membershipQuerySelect);
        initialClause.append(membershipQueryWhere);
        initialClause.append(membershipColumnName).append(" in(");
        initialClause.append(initialSubQueryPrefix);
        
        boolean isFirst = true;
        // One bind parameter is emitted per index in [startIndex, min(endIndex, size)); callers
        // must bind exactly that many values, in the same order.
        for(int i = startIndex ; i < camIDs.size() && i < endIndex ; i++)
        {
            addParameterToInClause(initialClause, isFirst, con);
            isFirst = false;
        }
        // The two parentheses close the sub-query IN list and the outer "in(" opened on the
        // membership column.
        initialClause.append("))");
        return initialClause.toString();
    }

    /**
     * Generate an SQL SELECT statement for finding the objects that 
     * directly reference the tenants with any of the tenant IDs given.
     * @param camIDs The tenant IDs for which we are searching tenants.
     * @param startIndex The first object to include in the query.
     * @param endIndex The index after the last object to include in the query.
     *        This limits the length of the resulting statement to an
     *        acceptable size.
     * @param con The connection to use when determining DBMS specific 
     *        information
     * @return The generated query SQL statement.
     */
    protected static String createTenantMembershipQueryString(List<String> camIDs, 
            int startIndex, int endIndex, CMDbConnection con)
    {
        StringBuilder initialClause = new StringBuilder(1024);
        initialClause.append(membershipQuerySelect);
        initialClause.append(tenantMembershipQueryWhere);
        initialClause.append(membershipColumnName).append(" in(");
        initialClause.append(tenantSubQueryPrefix);
        
        boolean isFirst = true;
        for(int i = startIndex ; i < camIDs.size() && i < endIndex ; i++)
        {
            addParameterToInClause(initialClause, isFirst, con);
            isFirst = false;
        }
        // Three closing parentheses: the IN list, the nested TENANTID select, and the outer "in("
        // on the membership column.
        initialClause.append(")))");
        return initialClause.toString();
    }

    private static String extractCAMID(ICMStorePath path) throws CMException
    {
        String CAMID = null;
        CMStorePathStep curStep = path.stepAt(0);
        // Only a single-step path is accepted; any longer path, or a current-user step with no
        // search path, leaves CAMID null and fails below.
        if (curStep != null && path.size() == 1)
        {
            if (curStep.bCurrentUser_)
            {
                CMExecutionContext ctx = CMExecutionContext.get();
                String currentUserSearchPath = ctx.getCurrentUserSearchPath();
                if (currentUserSearchPath != null)
                    CAMID = CMCAMIDHelper.CAMIDFromSearchPath(currentUserSearchPath);
            } else
                CAMID = curStep.getCAMIDLiteral();
        }
        // A null CAMID is reported as a bad argument to the membership function rather than being
        // passed on to the query.
        if (CAMID == null)
        {
            String membership = CMConstants.FUNC_MEMBERSHIP_DEF.getName();
            throw new CMException("cmBadFuncArg", new CMException.Parm[]{new CMException.Parm("Name", membership)});
        }
        return CAMID;
    }

    protected static ArrayList<String> getArgumentCAMIDs(
            CMStorePathPredicateFunction parsedFunc) throws CMException
    {
        ArrayList<String> camIDs = new ArrayList<String>();
        ICMStorePath arg = (ICMStorePath)parsedFunc.args.get(0);
        if (arg.isUnion())
        {
            for (int i = 0; i < arg.size(); ++i)
            {
                ICMStorePath path = arg.compoundPathElementAt(i);
                camIDs.add(extractCAMID(path));
            }
        } else
            camIDs.add(extractCAMID(arg));

        // Every caller also belongs to "::Everyone", and every caller except the anonymous one
        // also belongs to "::All Authenticated Users", so groups holding these built-ins are found
        // too.
        if ( !isLookingForAnonymous (camIDs) )
            camIDs.add("::All Authenticated Users");
        camIDs.add("::Everyone");

        return (camIDs);
    }

    /**
     * Determines if we're looking specifically for the anonymous user.
     * @param camIDs The CAMIDs being searched.
     * @return true if we're searching for the anonymous
     *         user; false if not.
     */
    private static boolean isLookingForAnonymous(List<String> camIDs)
    {
        for (String CAMID : camIDs)
        {
            // The comparison ignores case, so "::anonymous" also counts as the anonymous user.
            if (CAMID.equalsIgnoreCase("::Anonymous"))
            {
                return (true);
            }
        }
        return (false);
    }
    
    /**
     * Get the tenant CMIDs for tenants, directly and indirectly associated 
     * with the tenant IDs being searched.  Only tenants visible in the 
     * current execution context are returned.
     * @param store The CM store
     * @param tenantIDs The tenantIDs for which we are searching tenants
     * @return The CMIDs of the tenants 
     * @throws CMException If any error occurs
     */
    public static SimpleObjectIDSet getTenantsForTenantIDs(CMDbStore store,
            List<String> tenantIDs) throws CMException
    {
        SimpleObjectIDSet tenantObjectIds = new SimpleObjectIDSet();
        CMDbConnection con = store.getConnection();
        int maxItems = CMDbConnection.getMaxObjectsInline();
        int maxIndex = tenantIDs.size();
        // IDs are processed in chunks of at most getMaxObjectsInline bind parameters. For example,
        // 250 IDs with a limit of 100 give ranges [0,100), [100,200) and [200,250).
        for (int startIndex = 0 ; startIndex < maxIndex ; startIndex += maxItems)
        {
            // get the tenants for the current object range
            int endIndex = startIndex + maxItems;
            if (endIndex > tenantIDs.size())
                endIndex = tenantIDs.size();
            String stmtStr = createTenantMembershipQueryString(tenantIDs, 
                    startIndex, endIndex, con);
            PreparedStatement stmt = null;
            try
            {
                stmt = con.prepareStatement(stmtStr);
                // Bind positions are 1-based, while list positions start at startIndex, hence
                // bindIdx - 1 + startIndex.
                for (int bindIdx = 1 ; bindIdx <= endIndex - startIndex ; bindIdx++)
                    stmt.setString(bindIdx, tenantIDs.get(bindIdx - 1 + startIndex));
                ResultSet rs = stmt.executeQuery();
                while (rs.next())
                {
                    int objectID = rs.getInt(1);
                    int objectClassID = getObjectClass(store, objectID);
                    int tenantId = store.getCache().CMCacheGetTenantID(objectID);
                    // A row is kept only if it is a tenant object and its tenant is visible in the
                    // current execution context.
                    if (CMExecutionContext.get().canSeeObjectsWithTenantId(tenantId) && 
                            objectClassID == CMObjectClass.TENANT.getID())
                        tenantObjectIds.add(objectID);
                }
            } catch (SQLException ex)
            {
                CMDbStoreExceptionUtil.handleSQLException(con, ex, "cmUnexpectedQueryFailure");
            } finally
            {
                CMDbStoreUtil.safeCloseStatement(stmt);
            }
            
            /**
             * Find any new objects from this step that point to other objects.
             */
            int[] newIDs = tenantObjectIds.toArray();
            int oldIDsSize = 0;
            while (newIDs.length > 0 && oldIDsSize < tenantObjectIds.size())
            {
                oldIDsSize = tenantObjectIds.size();
                newIDs = findMoreTenantMembers(store, newIDs);
                for (int i=0; i<newIDs.length; i++)
                    tenantObjectIds.add(newIDs[i]);
            }
        }
        return tenantObjectIds;
    }

    
    /**
     * Find members in the MEMBERS column that point to tenants.
     * @param store The CM store
     * @param CMIDs The current set of IDs for which we'll find 
     *              members that point to tenants.
     * @return Array of members that point to tenants
     * @throws CMException
     */
    public static int[] findMoreTenantMembers(CMDbStore store, int[] CMIDs) throws CMException
    {
        // An empty input returns at once, so no SQL is ever built with an empty IN list.
        if (CMIDs.length <= 0)
            return new int[0];

        SimpleObjectIDSet ids = new SimpleObjectIDSet();
        StringBuilder buffer = new StringBuilder(1024);
        CMDbConnection con = store.getConnection();
        CMDbStoreDMLDef dmlDefIn = new CMDbStoreDMLDef("");
        CMDbStoreDMLDef.CMDbStoreWhereCMIDsInfo whereCMIDsInfoIn = null;

        try
        {
            whereCMIDsInfoIn = dmlDefIn.constructWhereCMIDs(con, CMIDs,
                    membershipColumnName, true, true);
        } catch (SQLException ex)
        {
            CMDbStoreExceptionUtil.handleSQLException(con, ex, "cmErrQueryMembership");
        }
        buffer.append(membershipQuerySelect);
        // The helper may contribute its own FROM part, such as a join, which must come before the
        // where clause; it relies on the "o." alias from membershipQuerySelect.
        buffer.append(whereCMIDsInfoIn.fromClause_);
        buffer.append(tenantMembershipQueryWhere);
        buffer.append(whereCMIDsInfoIn.whereClause_);
        
        PreparedStatement stmt = null;
        try
        {
            stmt = con.prepareStatement(buffer.toString());
            int bindIdx = 1;
            // Values must be bound in the same order as the placeholders that constructWhereCMIDs
            // produced.
            bindIdx = CMDbStoreDMLDef.bindWhereCMIDsInfo(bindIdx, stmt, CMIDs, whereCMIDsInfoIn);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
                int objectID = rs.getInt(1);
                int objectClassID = getObjectClass(store, objectID);
                int tenantId = store.getCache().CMCacheGetTenantID(objectID);
                if (CMExecutionContext.get().canSeeObjectsWithTenantId(tenantId) && 
                        objectClassID == CMObjectClass.TENANT.getID())
                    ids.add(objectID);
            }
        } catch (SQLException ex)
        {
            CMDbStoreExceptionUtil.handleSQLException(con, ex, "cmUnexpectedQueryFailure");
        } finally
        {
            CMDbStoreUtil.safeCloseStatement(stmt);
        }
        return ids.toArray();
    }

    
    /**
     * Get the internal object IDs of all roles and groups, directly and 
     * indirectly associated with the CAMIDs being searched.  That is, 
     * the groups and roles in which any of the CAMIDs belong to, regardless 
     * of whether they're returned in a query for groups or roles. 
     * @param camIDs The CAMIDs for which we should find the corresponding internal IDs
     * @param store The CM store
     * @return The internal IDs of the roles and groups for those CAMIDs.
     * @throws CMException If any error occurs
     */
    public static SimpleObjectIDSet getGroupAndRolesForCAMIDs(List<String> camIDs, CMDbStore store) throws CMException
    {
        SimpleObjectIDSet groupRoleObjects = new SimpleObjectIDSet();
        MembershipValidator validator = new MembershipValidator(store);
        CMDbConnection con = store.getConnection();
       
        int maxItems = CMDbConnection.getMaxObjectsInline();
        int maxIndex = camIDs.size();
        // Same chunking as in getTenantsForTenantIDs, so the IN list in each statement stays
        // within the DBMS limit.
        for (int startIndex = 0 ; startIndex < maxIndex ; startIndex += maxItems)
        {
            // get the expanded groups and roles for the current object range
            int endIndex = startIndex + maxItems;
            if (endIndex > camIDs.size())
                endIndex = camIDs.size();
            String stmtStr = createMembershipQueryString(camIDs, startIndex, endIndex, store.getConnection());
            PreparedStatement stmt = null;
            try
            {
                stmt = con.prepareStatement(stmtStr);
                for (int bindIdx = 1 ; bindIdx <= endIndex - startIndex ; bindIdx++)
                    stmt.setString(bindIdx, camIDs.get(bindIdx - 1 + startIndex));
                ResultSet rs = stmt.executeQuery();
                
                while (rs.next())
                {
                    int objectID = rs.getInt(1);
                    // Only visible groups and roles are kept, so objects that fail the validator
                    // are never fed into the next expansion step.
                    if (validator.isValidObject(objectID))
                       groupRoleObjects.add(objectID);
                }
            } catch (SQLException ex)
            {
                CMDbStoreExceptionUtil.handleSQLException(con, ex, "cmUnexpectedQueryFailure");
            } finally
            {
                CMDbStoreUtil.safeCloseStatement(stmt);
            }
            
            // Find any new groups from this step that point to groups
            // and roles.
            int[] newIDs = groupRoleObjects.toArray();
            int oldGroupSize = 0;
            while (newIDs.length > 0 && oldGroupSize < groupRoleObjects.size())
            {
                oldGroupSize = groupRoleObjects.size();
                newIDs = findMoreGroupsAndRoles(store, validator, newIDs);
                for (int i=0; i<newIDs.length; i++)
                    groupRoleObjects.add(newIDs[i]);
            }
        }

        boolean lookingForAnonymous = isLookingForAnonymous(camIDs);
        
        // The built-in groups are added directly even when no stored membership row references
        // them.
        groupRoleObjects.add(store.getInternalIdFromCAMID("::Everyone"));
        if (!lookingForAnonymous)
            groupRoleObjects.add(store.getInternalIdFromCAMID("::All Authenticated Users"));
        
        return groupRoleObjects;
    }
    
    protected static boolean isMultitenancyEnabled(CMDbStore store)
    {
        TenantRegistry registry = store.getTenantRegistry();
        // Multitenancy counts as enabled only when more than one tenant is registered.
        return registry.getTenantCount() > 1 ;
    }
    
    private static SimpleObjectIDSet getGroupsAndRolesCMIDs(CMStorePathPredicateFunction parsedFunc, 
            CMDbStore store) throws CMException
    {
        ArrayList<String> camIDs = getArgumentCAMIDs(parsedFunc);
        return getGroupAndRolesForCAMIDs(camIDs, store);
    }

    /**
     * Executes the membership function given the parse tree.
     * 
     * @param parsedFunc  The parsed query path representing the filter.
     * @param store       The store to query.
     * @param properties  The properties to return.
     * @param orderBy     The order-by fields.
     * @param operation   The operation for which we're initializing the query
     *                    results.  Used to determine default object status 
     *                    preference.
     * @param permissions Permissions to use in deciding whether an object should be added to the output list.
     * @param extraPermission Additional permissions passed on to the query results.
     * @return The query results holding the found groups and roles.
     * @throws CMException
     */
    public static CMStoreQueryResults execute(
            CMStorePathPredicateFunction parsedFunc,
            CMDbStore store,
            CMProperty[] properties, 
            OrderByField[] orderBy,
            int operation,
            int permissions,
            List<String>extraPermission) throws CMException
    {
        SimpleObjectIDSet groupRoleObjects = getGroupsAndRolesCMIDs(parsedFunc, store);
        return getMembershipQueryResults(store, properties, orderBy, operation, permissions, extraPermission, groupRoleObjects);
    }

    /**
     * Executes the membership function given the list of expanded group and role IDs.
     * 
     * @param store       The store to query.
     * @param properties  The properties to return.
     * @param orderBy     The order-by fields.
     * @param operation   The operation for which we're initializing the query
     *                    results.  Used to determine default object status 
     *                    preference.
     * @param permissions Permissions to use in deciding whether an object should be added to the output list.
     * @param extraPermission Additional permissions passed on to the query results.
     * @param groupRoleObjects The expanded group and role IDs.
     * @return The query results holding the given groups and roles.
     * @throws CMException
     */
    public static CMStoreQueryResults getMembershipQueryResults(
            CMDbStore store,
            CMProperty[] properties, 
            OrderByField[] orderBy,
            int operation,
            int permissions,
            List<String>extraPermission,
            SimpleObjectIDSet groupRoleObjects) throws CMException, CMStoreUnexpected
    {
        /**
         * Next steps:
         * 1. Add the group/role objects to the results.
         * 2. Return list of groups and roles.
         */

        int[] foundObjects = groupRoleObjects.toArray();
        CMDbStoreCacheQueryResults results = null;
        try
        {
            results = new CMDbStoreCacheQueryResults(
                    store, foundObjects, null, properties, orderBy, operation,
                    permissions, CMExecutionContext.get().getAccManPassportID(),extraPermission);
            results.setIsMembershipQuery();
        } catch (CMCacheException e)
        {
            throw new CMStoreUnexpected(e, "cmStoreUnexpected");
        } catch (CMCacheAccessDenied e)
        {
            // If this conversion returns instead of throwing, results stays null and null is
            // returned.
            CMDbStoreSecurityUtil.convertAccessDeniedException(store.getCache(), e);
        }

        return results;
    }
    
    /**
     * Get the object's class.
     * @param store
     * @param objectID
     * @return object class
     * @throws CMException
     */
    private static int getObjectClass(CMDbStore store, int objectID) throws CMException
    {
        try
        {
            return store.getCache().CMCacheGetClass(objectID);
        } catch (CMCacheException ex)
        {
            throw new CMStoreUnexpected(ex, "cmStoreUnexpectedNoObjectClass");
        }
    }
    
    /**
     * Find members in the MEMBERS column that point to groups or roles.
     * @param store The CM store
     * @param validator Decides which found objects are kept.
     * @param CMIDs The current set of IDs for which we'll find 
     *              members that point to groups or roles.
     * @return Array of IDs that point to groups or roles.  If none were
     *         found, the array returned will be empty.
     */
    private static int[] findMoreGroupsAndRoles(CMDbStore store,
                                                MembershipValidator validator,
                                                int[] CMIDs) throws CMException
    {
        if (CMIDs.length <= 0)
            return new int[0];
        
        SimpleObjectIDSet ids = new SimpleObjectIDSet();
        StringBuilder buffer = new StringBuilder(1024);
        CMDbConnection con = store.getConnection();
        CMDbStoreDMLDef dmlDefIn = new CMDbStoreDMLDef("");
        CMDbStoreDMLDef.CMDbStoreWhereCMIDsInfo whereCMIDsInfoIn = null;
        
        try
        {
            whereCMIDsInfoIn = dmlDefIn.constructWhereCMIDs(con, CMIDs,
                    membershipColumnName, true, true);
        } catch (SQLException ex)
        {
            CMDbStoreExceptionUtil.handleSQLException(con, ex, "cmErrQueryMembership");
        }
        buffer.append(membershipQuerySelect);
        buffer.append(whereCMIDsInfoIn.fromClause_);
        buffer.append(membershipQueryWhere);
        buffer.append(whereCMIDsInfoIn.whereClause_);
        
        PreparedStatement stmt = null;
        try
        {
            stmt = con.prepareStatement(buffer.toString());
            int bindIdx = 1;
            bindIdx = CMDbStoreDMLDef.bindWhereCMIDsInfo(bindIdx, stmt, CMIDs, whereCMIDsInfoIn);
            ResultSet rs = stmt.executeQuery();
            while (rs.next())
            {
                int objectID = rs.getInt(1);
                if (validator.isValidObject(objectID))
                    ids.add(objectID);
            }
        } catch (SQLException ex)
        {
            CMDbStoreExceptionUtil.handleSQLException(con, ex, "cmUnexpectedQueryFailure");
        } finally
        {
            CMDbStoreUtil.safeCloseStatement(stmt);
        }
        return ids.toArray();
    }

    /**
     * A class to handle many of the details for which we need
     * to validate whether an object with a particular object-id
     * can be seen in the context of 
     * the membership([...]) function.
     */
    private static class MembershipValidator
    {
        private CMDbStore store;
        private boolean isMultitenancyEnabled;
        private CMExecutionContext context;
        
        public MembershipValidator(CMDbStore store)
        {
            this.store = store;
            isMultitenancyEnabled = CMDbStoreMembership.isMultitenancyEnabled(store);
            context = CMExecutionContext.get();
        }

        /**
         * Checks all the relevant validation issues for the 
         * objectId to determine if it should be returned back 
         * in the membership for the ([...]) function.
         * @param objectId The object in question.
         * @return true if the object is a visible Norbevia group or role.
         * @throws CMException
         */
        public boolean isValidObject(int objectId) throws CMException
        {
            int classId = getObjectClass(store, objectId);
            // The checks are short-circuited in order, so the tenant and external checks only run
            // for groups and roles.
            return(isGroupOrRole(classId) && canTenantSeeObject(objectId) && isNorbeviaObject(objectId));
        }
        
        /**
         * Determines whether this class is a group or a role.
         * @param classId The object class ID.
         * @return true if the class is a group or a role.
         */
        private boolean isGroupOrRole(int classId)
        {
            return classId == CMObjectClass.GROUP.getID() ||
                   classId == CMObjectClass.ROLE.getID();
        }
        
        /**
         * Determines whether the objectID should be 
         * visible to the current operating user.
         * @param objectID The object in question.
         * @return true if the object can be seen by the
         *         context of the current operating user;
         *         false if not.
         */
        private boolean canTenantSeeObject(int objectID)
        {
            // multitenancy off always returns true
            if (!isMultitenancyEnabled)
            {
                return (true);
            }
            int tenantID = store.getCache().CMCacheGetTenantID(objectID);
            return context.canSeeObjectsWithTenantId(tenantID);
        }
        
        /**
         * Determines whether the objectID represents a Norbevia Group
         * or role.
         * @param objId The object in question.
         * @return true if the object represents a Norbevia Group or
         *         a Norbevia Role; false if not.
         * @throws CMCacheException 
         */
        private boolean isNorbeviaObject (int objId) throws CMCacheException
        {
            CMCache cache = store.getCache();
            // An external group or role counts as a Norbevia object only if its security reference
            // is in the built-in namespace, that is, it starts with CAMID("::.
            if ( cache.CMCacheIsObjectExternal (objId) )
            {
                String secRef = cache.CMCacheGetSecurityReference(objId);
                if ( secRef.startsWith("CAMID(\"::") )
                {
                    return true;
                }
                return false;
            }
            return (true);
        }
    }
    
    /**
     * A set of unique object IDs; add reports whether the ID was new.
     */
    public static class SimpleObjectIDSet
    {
        private HashSet<Integer> idSet = new HashSet<Integer>(1024);
        
        boolean add(int objectID)
        {
            if (idSet.contains(objectID))
                return false;
            idSet.add(objectID);
            return true;
        }
        
        public int size()
        {
            return idSet.size();
        }
        
        public int[] toArray()
        {
            int size = idSet.size();
            int[] retArray = new int[size];
            int index = 0;
            // Iteration follows HashSet order, so the order of the returned array is unspecified.
            for (Integer i : idSet)
                retArray[index++] = i;
            return retArray;
        }
    }
    
    private static String membershipQuerySelect; 
    private static String membershipQueryWhere;
    private static String initialSubQueryPrefix;
    private static String membershipColumnName;
    
    private static String tenantMembershipQueryWhere;
    private static String tenantSubQueryPrefix;
}
