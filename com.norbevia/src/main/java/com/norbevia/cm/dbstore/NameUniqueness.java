/*
 * Rejects a name when another object under the same parent already carries it, throwing
 * SQLException with message ID_CMOBJECTS at the first clash. A lazily created singleton reads once
 * whether names are tenant-scoped, records the classes whose names must be unique across tenants,
 * and prebuilds SQL: one bound statement for a single name, and four templates for batches of IDs
 * whose two %s slots take the per-call FROM and WHERE fragments of the ID list. Static check
 * methods split IDs into a global group, matched against every tenant, and a tenanted group,
 * matched only against tenant 0 or the same tenant, and run one query per non-empty group.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMLocalizedString;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.util.CMIntList;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;

public class NameUniqueness
{
    /**
     * Class IDs sorted ascending, excluding TENANT, which hasGloballyUniqueName tests on its own;
     * null until the constructor fills it.
     */
    private int[] typesWithGloballyUniqueNames = null;
    /**
     * Largest entry of that array, or Integer.MAX_VALUE when it is empty, letting any higher class
     * ID skip the scan.
     */
    private int lastTypeWithGloballyUniqueName = Integer.MAX_VALUE;

    /**
     * Read once in the constructor; when false every object counts as globally named, so the
     * tenanted statements are never chosen.
     */
    private boolean namesHaveTenantScope;

    /**
     * Binds parent ID at 1 and name at 2; the tenanted form is this same text plus a tenant
     * condition that binds parameter 3.
     */
    private String singleObject;

    private String singleObject_tenanted;

    /**
     * Templates with two %s slots, the first for the ID-list FROM fragment and the second for its
     * WHERE fragment; the parent ID binds at 1 and the IDs from 2.
     */
    private String multipleObjectsWithParent;

    private String multipleObjectsWithParent_tenanted;

    /**
     * No parent is bound here: the join requiring ip.PCMID = ap.PCMID limits matches to objects
     * sharing a parent, and IDs bind from 1.
     */
    private String multipleObjects;

    private String multipleObjects_tenanted;
    
    /**
     * The JVM runs the constructor once, on the first getInstance call, and class initialization
     * makes that thread-safe; if it throws, that call gets ExceptionInInitializerError and later
     * calls NoClassDefFoundError.
     */
    private static class LazyHolder
    {
        static final NameUniqueness INSTANCE = new NameUniqueness();
    }
    
    private static NameUniqueness getInstance()
    {
        return LazyHolder.INSTANCE;
    }

    private NameUniqueness()
    {
        super();
        try
        {
            // Later configuration changes are not seen by this instance.
            this.namesHaveTenantScope = ConfigurationFactory.getConfig().namesHaveTenantScope();

            initTypesWithGloballyUniqueNames();

            // The connection serves only to obtain its SQL generator and DBMS-specific expressions
            // while the text is built; each check prepares its statement on the store's own
            // connection.
            CMDbConnection con = CMDbStoreFactory.getConnection();
            initStatementSingleObject(con);
            initStatementMultipleObjectsWithParent(con);
            initStatementMultipleObjectsWithParentTenanted(con);
            initStatementMultipleObjects(con);
            initStatementMultipleObjectsTenanted(con);
        }
        catch (CMException e)
        {
            // A static initializer cannot throw a checked exception, so CMException is wrapped.
            throw new RuntimeException(e);
        }
    }

    private void check(CMDbStore store, int objectID, String name, int parentId) throws SQLException, CMException
    {
        CMDbConnection con = store.getConnection();
        // A false result picks the tenanted statement, which reports only names held by tenant 0
        // objects or by objects of this object's tenant.
        boolean tenantScope = !hasGloballyUniqueName(store, objectID, parentId);
        /*
         * select a.CMID from CMOBJNAMES a
         * inner join CMOBJECTS ap on a.CMID = ap.CMID
         * where ap.PCMID = ? AND a.DATA = ?
         */
        PreparedStatement statement = null;
        try
        {
            statement = con.prepareStatement(tenantScope ? this.singleObject_tenanted : this.singleObject);
            statement.setInt(1, parentId);
            statement.setString(2, name);
            // The tenant comes from the cache entry of the object being named; e.g. an object of
            // tenant 5 clashes with siblings of tenant 0 or 5 but not tenant 7.
            if(tenantScope)
            {
                int tenantId = store.getCache().CMCacheGetTenantID(objectID);
                statement.setInt(3, tenantId);
            }
            ResultSet rs = statement.executeQuery();

            // The object's own stored name matches too, so every row is read and only a different
            // CMID counts as a clash; renaming an object to its current name passes.
            while (rs.next())
            {
                int cmid = rs.getInt(1);
                if (cmid != objectID)
                {
                    throw new SQLException("ID_CMOBJECTS");
                }
            }
        }
        finally
        {
            // Runs on every exit, including the clash exception; the result set is not closed
            // separately.
            CMDbStoreUtil.safeCloseStatement(statement);
        }
    }

    public static void check(CMDbStore store, int objectID, CMLocalizedStringArray name, int parentId) throws SQLException, CMException
    {
        NameUniqueness instance = getInstance();
        // One query per localized value in array order; the first clash throws and later values go
        // unchecked, and an empty array checks nothing.
        for (int n = 0; n < name.getSize(); n++)
        {
            CMLocalizedString localizedName = (CMLocalizedString)name.getItem(n);
            String localeName = localizedName.getValue();
            instance.check(store, objectID, localeName, parentId);
        }
    }

    public static void check(CMDbStore store, int[] objectIDs, int parentID) throws SQLException, CMException
    {
        NameUniqueness check = getInstance();

        int[][] groups;
        // With tenant scope off or a tenanted parent, hasGloballyUniqueName would answer true for
        // every ID, so all go to group 0 without a per-object split.
        if (!check.namesHaveTenantScope || check.isObjectTenanted(store, parentID))
        {
            groups = new int[][]{objectIDs, new int[0]};
        }
        else
        {
            groups = check.splitObjectsWithGlobalNames(store, objectIDs);
        }

        // Empty groups are skipped, so an empty ID array runs no query; group 0 uses the
        // untenanted template and group 1 the tenanted one.
        if (groups[0].length != 0)
        {
            check.executeMultipleObjectsWithParentStatement(store, groups[0], parentID, false);
        }
        if (groups[1].length != 0)
        {
            check.executeMultipleObjectsWithParentStatement(store, groups[1], parentID, true);
        }
    }

    public static void check(CMDbStore store, int[] objectIDs) throws SQLException, CMException
    {
        // On Derby a batch of several IDs goes through this method one ID at a time; a one-element
        // array no longer meets the condition, so the recursion stops at one level.
        if (requiresDerbyWorkaround(objectIDs))
        {
            processObjectsIndividually(store, objectIDs);
            return;
        }

        NameUniqueness check = getInstance();
        int[][] groups = check.splitObjectsWithGlobalNames(store, objectIDs);
        // group 0: objects with globally unique names
        // group 1: objects with tenant specific names
        if (groups[0].length != 0)
        {
            check.executeMultipleObjectsStatement(store, groups[0], false);
        }
        if (groups[1].length != 0)
        {
            check.executeMultipleObjectsStatement(store, groups[1], true);
        }
    }

    private void executeMultipleObjectsStatement(CMDbStore store, int[] ids, boolean tenanted) throws CMException, SQLException
    {
        PreparedStatement ps = null;
        CMDbConnection con  = store.getConnection();
        try
        {
            // The ID-list fragments are built on i.CMID and String.format puts them into the
            // template's two %s slots in order; only the template is a format string, so its own
            // text must hold no other % sign.
            CMDbStoreDMLDef.CMDbStoreWhereCMIDsInfo info = new CMDbStoreDMLDef("").constructWhereCMIDs(con, ids, "i.CMID", true, false);
            String template = tenanted ? multipleObjects_tenanted : multipleObjects;
            String statement = String.format(template, info.fromClause_, info.whereClause_);
            ps = con.prepareStatement(statement);
            // IDs bind from parameter 1 because these templates have no parent placeholder.
            CMDbStoreDMLDef.bindWhereCMIDsInfo(1, ps, ids, info);
            ResultSet rs = ps.executeQuery();
            // Any row is a clash, since i.CMID <> a.CMID already keeps a candidate from matching
            // its own name row.
            if (rs.next())
            {
                throw new SQLException("ID_CMOBJECTS");
            }
        }
        finally
        {
            CMDbStoreUtil.safeCloseStatement(ps);
        }
    }

    private void executeMultipleObjectsWithParentStatement(CMDbStore store, int[] ids, int parentId, boolean tenanted) throws CMException, SQLException
    {
        PreparedStatement ps = null;
        CMDbConnection con  = store.getConnection();
        try
        {
            CMDbStoreDMLDef.CMDbStoreWhereCMIDsInfo info = new CMDbStoreDMLDef("").constructWhereCMIDs(con, ids, "i.CMID", true, false);
            String template = tenanted ? multipleObjectsWithParent_tenanted : multipleObjectsWithParent;
            String statement = String.format(template, info.fromClause_, info.whereClause_);
            ps = con.prepareStatement(statement);
            // ap.PCMID = ? is taken as the first placeholder, so the ID list binds from 2.
            ps.setInt(1, parentId);
            CMDbStoreDMLDef.bindWhereCMIDsInfo(2, ps, ids, info);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                throw new SQLException("ID_CMOBJECTS");
            }
        }
        finally
        {
            CMDbStoreUtil.safeCloseStatement(ps);
        }
    }

    private int[][] splitObjectsWithGlobalNames(CMDbStore store, int[] objectIDs)
    {
        CMIntList globalObjects = new CMIntList();
        CMIntList tenantedObjects = new CMIntList();
        for (int id : objectIDs)
        {
            // -1 skips the parent test, leaving only tenant and class to decide; IDs keep their
            // input order within each group.
            if (hasGloballyUniqueName(store, id, -1))
            {
                globalObjects.add(id);
            }
            else
            {
                tenantedObjects.add(id);
            }
        }
        return new int[][]{globalObjects.toArray(), tenantedObjects.toArray()};
    }

    private static boolean requiresDerbyWorkaround(int[] objectIDs)
    {
        // A single-ID array never needs the workaround.
        return (CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY) && objectIDs.length > 1;
    }

    private static void processObjectsIndividually(CMDbStore store, int[] objectIDs) throws SQLException, CMException
    {
        int[] oneObjectID = new int[1];
        for (int i = 0; i < objectIDs.length; i++)
        {
            oneObjectID[0] = objectIDs[i];
            check(store, oneObjectID);
        }
    }

    private boolean hasGloballyUniqueName(CMDbStore store, int objectId, int parentId)
    {
        if (!this.namesHaveTenantScope)
        {
            return true;
        }
        CMCache cache = store.getCache();

        try
        {
            // -1 means no parent is known; a tenanted parent makes the name global, matching the
            // batch check that sends every ID under such a parent to group 0.
            if (parentId != -1 && isObjectTenanted(store, parentId))
            {
                return true;
            }

            // Tenant ID 0 counts as global, just as the tenant filter treats TENANTID = 0 rows as
            // clashing with every tenant.
            if (cache.CMCacheGetTenantID(objectId) == 0)
            {
                return true;
            }

            int classId = cache.CMCacheGetClass(objectId);

            // Since the array is sorted, no ID above its largest entry can be in it; this branch
            // also catches TENANT, absent from the array, and returns true only for it. E.g. with
            // largest entry 40, class 55 is tenant-scoped unless it is TENANT.
            if (classId > this.lastTypeWithGloballyUniqueName || classId == CMObjectClass.TENANT.getID())
            {
                return (classId == CMObjectClass.TENANT.getID());
            }
            for (int type : this.typesWithGloballyUniqueNames)
            {
                if (classId == type)
                {
                    return true;
                }
            }
            return false;
        }
        catch (Exception ignore)
        {
            return true;
        }
    }

    private boolean isObjectTenanted(CMDbStore store, int id)
    {
        return (store.getCache().CMCacheGetTenantID(id) != 0);
    }

    private void initTypesWithGloballyUniqueNames()
    {
        CMIntList list = new CMIntList();
        for (CMObjectClass cls : CMDbStoreFactory.getObjectClasses().getAllClasses())
        {
            // TENANT is left out because hasGloballyUniqueName tests for it directly.
            if(cls != CMObjectClass.TENANT && cls.hasGloballyUniqueName())
            {
                list.add(cls.getID());
            }
        }
        int[] array = list.toArray();
        Arrays.sort(array);
        typesWithGloballyUniqueNames = array;
        // For an empty list MAX_VALUE means the above-largest shortcut never fires and the scan
        // over nothing returns false.
        this.lastTypeWithGloballyUniqueName = (array.length == 0) ? Integer.MAX_VALUE : array[array.length - 1];
    }

    private void initStatementSingleObject(CMDbConnection con) throws CMStoreNotAvailable
    {
        SqlBuilder sql = new SqlBuilder(con.getSqlGenerator());
        // Produces: select a.CMID from the NAME table a inner join CMOBJECTS ap on a.CMID =
        // ap.CMID where ap.PCMID = ? and name of a equals the bound name.
        sql.select().column("a", "CMID").from(cmobjnames(), "a")
           .innerJoin("CMOBJECTS", "ap").on().column("a", "CMID").eq().column("ap", "CMID")
           .where().column("ap", "PCMID").equalsBindParameter().and().append(nameColumn(con, "a")).eq().append(nameBindParam(con));
        // Snapshot taken before the tenant condition is appended, since the same builder goes on
        // to produce the tenanted text.
        this.singleObject = sql.toString();
        //AND ( ap.TENANTID = 0 or ap.TENANTID = ? )
        sql.and().openBracket().column("ap", "TENANTID").equalsValue(0).or().column("ap", "TENANTID")
        .equalsBindParameter().closeBracket();
        this.singleObject_tenanted = sql.toString();
    }

    private void initStatementMultipleObjects(CMDbConnection con)
    {
        SqlBuilder sql = createBaseMultipleObjectsSelectStatement(con);
        unknowParentFromClause(sql);
        unknownParentWhereClause(sql);
        sql.append("%s");
        multipleObjects = sql.toString();
    }

    private void initStatementMultipleObjectsTenanted(CMDbConnection con) throws CMStoreNotAvailable
    {
        SqlBuilder sql = createBaseMultipleObjectsSelectStatement(con);
        unknowParentFromClause(sql);
        unknownParentWhereClause(sql);
        tenantFilter(sql);
        multipleObjects_tenanted = sql.toString();
    }

    private void initStatementMultipleObjectsWithParent(CMDbConnection con)
    {
        SqlBuilder sql = createBaseMultipleObjectsSelectStatement(con);
        sql.append("%s");
        knownParentWhereClause(sql);
        sql.append("%s");
        multipleObjectsWithParent = sql.toString();
    }

    private void initStatementMultipleObjectsWithParentTenanted(final CMDbConnection con)
    {
        SqlBuilder sql = createBaseMultipleObjectsSelectStatement(con);
        // The tenant filter reads ip.TENANTID, so this form adds the ip join that the untenanted
        // parent form leaves out.
        sql.innerJoin("CMOBJECTS", "ip").on().column("i", "CMID").eq().column("ip", "CMID");
        sql.append("%s");
        knownParentWhereClause(sql);
        tenantFilter(sql);
        multipleObjectsWithParent_tenanted = sql.toString();
    }

    private SqlBuilder createBaseMultipleObjectsSelectStatement(CMDbConnection con)
    {
        final SqlBuilder sql = new SqlBuilder(con.getSqlGenerator());
        // a is the existing name row that may clash, i the candidate from the ID list joined on
        // equal name text, and ap supplies a's parent and tenant.
        sql.select()
            .column("a", "CMID")
            .from(cmobjnames(), "a")
            .leftOuterJoin(cmobjnames(), "i").on().append(nameColumn(con, "a")).eq().append(nameColumn(con, "i"))
            .innerJoin("CMOBJECTS", "ap").on().column("a", "CMID").eq().column("ap", "CMID");
        return sql;
    }

    private void tenantFilter(SqlBuilder sql)
    {
        // Yields ( ap.TENANTID = 0 or ip.TENANTID = 0 or ap.TENANTID = ip.TENANTID ) and %s; e.g.
        // a candidate of tenant 5 clashes with an existing name in tenant 0 or 5 but not 7, and
        // the %s takes the ID-list WHERE fragment.
        sql.openBracket()
            .column("ap", "TENANTID").equalsValue(0).or()
            .column("ip", "TENANTID").equalsValue(0).or()
            .column("ap", "TENANTID").eq().column("ip", "TENANTID")
            .closeBracket().and().append("%s");
    }

    private void knownParentWhereClause(SqlBuilder sql)
    {
        // Ends with AND so the following text, the ID-list WHERE fragment or the tenant filter,
        // completes the condition.
        sql.where().column("ap", "PCMID").equalsBindParameter().and().column("i", "CMID").ne().column("a", "CMID").and();
    }

    private void unknowParentFromClause(SqlBuilder sql)
    {
        // With no bound parent, siblings are found by joining the candidate's CMOBJECTS row and
        // requiring its PCMID to equal a's.
        sql.innerJoin("CMOBJECTS", "ip")
            .on().column("i", "CMID").eq().column("ip", "CMID")
            .and().column("ap", "PCMID").eq().column("ip", "PCMID");
        sql.append("%s");
    }

    private void unknownParentWhereClause(SqlBuilder sql)
    {
        sql.where().column("i", "CMID").ne().column("a", "CMID").and();
    }

    /**
     * Taken from the NAME property's first column, so it follows whatever table that property is
     * mapped to.
     */
    private String cmobjnames()
    {
        // table backing the NAME property
        return ((CMDbProperty)CMProperty.NAME).getColumn(0).getTable();
    }

    private String nameColumn(CMDbConnection con, String alias)
    {
        // Used for both sides of the name join, so a and i are compared through the same
        // expression.
        return CMDbStoreUtil.getPropertySelectString(con, alias, (CMDbProperty)CMProperty.NAME, false, true, false);
    }

    private String nameBindParam(CMDbConnection con)
    {
        // check binds the name as parameter 2, so this text has to supply that placeholder.
        return CMDbStoreUtil.addLiteral(con, CMProperty.NAME, "");
    }

}
