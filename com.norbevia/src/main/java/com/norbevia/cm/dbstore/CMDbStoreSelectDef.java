/*
 * Builds one SQL SELECT over CMOBJECTS (alias o) from a path-step query, a list of properties and
 * optional order-by fields, then runs it over JDBC, optionally limited to a list of CMIDs or
 * parent CMIDs. The constructor assembles three strings: selectStmt_ (select list plus LEFT OUTER
 * JOINs), whereClause_ and orderBy_. While it does so, path predicates call back into this object
 * (getColumn, getAlias, addLiteral, the exists helpers) to register join tables and bind values.
 * The shared state is a table-slot list (tables_, extraJoinExpression_, numTables_) whose
 * positions index the alias array of CMDbStorePrepStmtCache, and literals_, which must grow in the
 * same order as the placeholders are written because execute binds it front to back. cacheOnly_
 * starts true and is cleared whenever any part of the statement needs the database, so callers can
 * skip the query.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.binders.CMDbStoreDataBinder;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.deployment.DeploymentExecutionContext;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryInfo;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMPathStepTokenizer;
import com.norbevia.cm.store.path.CMStorePathPredicate;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStorePredicateElement;
import com.norbevia.cm.util.CMIntList;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Passed as the ISelectDef to predicate where-clause generation, so predicates render their SQL
 * against this statement's aliases and add their bind values to its literal list.
 */
public class CMDbStoreSelectDef implements ISelectDef {
    /**
     * Alias of CMOBJECTS in every statement built here; CMID, PCMID, TENANTID and every column of
     * a base-table property are qualified with it rather than with a join alias.
     */
    private static final String ALIAS_O = "o";
    private static final String TENANTID_COLUMN = "TENANTID";

    /**
     * Connection whose SQL generator renders all fragments, and which is handed to CMDbStoreUtil
     * when columns and literals are rendered.
     */
    private CMDbConnection connection;
    /**
     * Requested properties as passed in; may be null (the step executors pass null), in which case
     * only o.CMID is selected and the column maps stay null.
     */
    private CMProperty[] properties_;
    /**
     * Join tables by slot; slot i is written in the FROM clause with alias getTableAliases()[i],
     * so a slot number and its alias are interchangeable.
     */
    private String[] tables_;
    /**
     * Extra ON condition per slot, parallel to tables_; for CMLOCALES slots it is the whole ON
     * condition, for other tables it is ANDed after the CMID join.
     */
    private String[] extraJoinExpression_;
    /**
     * Number of used slots in tables_; slots are only ever appended, never reused by number except
     * through findTable.
     */
    private int numTables_;
    /**
     * Maps a database column position (0-based, not counting the leading CMID) to the index of the
     * property in properties_ that produced it.
     */
    private int[] columnMap_;
    /**
     * Maps a property index to its database column position, or -1 when the property is not read
     * from the database; duplicates share the position of the first property.
     */
    private int[] propertyColumnMap_;
    /**
     * Count of database column positions handed out so far, which is also the next free entry of
     * columnMap_.
     */
    private int dbPropCount_;

    /**
     * Column positions (not property indexes) of external properties; the first externalPropCount_
     * entries are valid.
     */
    private int[] externalProps_;
    private int externalPropCount_;
    private String selectStmt_;
    private String whereClause_;
    private String orderBy_;

    /**
     * True while the whole statement can be answered from cached properties; cleared by uncached
     * columns, evalDBPredicate, an order by, or a query the cache cannot resolve.
     */
    private boolean cacheOnly_;
    /**
     * Slot of the exists subquery being generated, or -1 outside one; getColumnAlias uses it to
     * qualify columns of that table with the subquery alias.
     */
    private int existsAlias_;
    /**
     * Slots taken by exists subqueries; they are left out of the outer FROM clause and ignored by
     * findTable so outer columns never bind to a subquery alias.
     */
    private BitSet tablesNotInFromClause_;

    /**
     * Column positions of inheritable, uncached, non-POLICIES properties; the first
     * inheritedPropCount_ entries are valid.
     */
    private int[] inheritableProps_;
    private int inheritedPropCount_;
    /**
     * Second select for the inheritable properties only, created lazily by getInheritanceQuery and
     * then reused.
     */
    private CMDbStoreSelectDef inheritanceQuery_;

    /**
     * One entry per multilingual property already rendered, recording the first of its two
     * default-match slots so a second use (for example in the select list and the order by) reuses
     * those joins.
     */
    private ArrayList<MLPropInfo> multilingualProps_;
    /**
     * Derby only: complex order-by expressions with their "AS scN" aliases, appended to the select
     * list so the ORDER BY can refer to the alias.
     */
    private ArrayList<String> specialOrderByCols_;

    private boolean suppressCachePredicates_;
    private boolean retrievingLobs_;
    /**
     * Parallel to ancestorIds_; used by existsAcquirableExpression to build one EXISTS per object,
     * and both must have equal length.
     */
    private int[] objectIds_;
    /**
     * Each entry is an int[] of ancestor CMIDs for the object at the same index in objectIds_.
     */
    private Object[] ancestorIds_;

    /**
     * Literals grouped per query info; before execution their CMIDs are written into a temporary
     * table instead of being bound inline.
     */
    private Map<CMStoreQueryInfo, ArrayList<Literal>> literalsNotInline_;

    /**
     * True only while a boolean predicate column is rendered between the CASE WHEN start and its
     * end.
     */
    private boolean inCaseExpression_;

    /**
     * Bind values in placeholder order, holding Literal or LiteralValue entries; execute binds
     * them starting at parameter 1.
     */
    private ArrayList<Object> literals_ = new ArrayList<Object>();

    /**
     * Predicate parsed once by init() and used when a caller asks to filter burst output.
     */
    private static CMStorePathPredicate selectBurstOutput_;

    private ICMDbStoreSqlGenerator sqlGenerator;

    /**
     * Shorthand: no burst filter, cache predicates suppressed, no class restriction, policies
     * selected, no ancestor ids, action 0.
     */
    public CMDbStoreSelectDef(
        CMDbConnection                   con,
        CMStorePathStep                  query,
        CMProperty[]                     properties,
        OrderByField[]                   orderBys)
        throws CMStoreUnexpected
    {
        this(con, query, properties, orderBys, false, true, null, true, 0);
    }

    /**
     * Same as the full constructor without ancestor or object ids, so it cannot be used for a
     * query with an acquirable property predicate.
     */
    public CMDbStoreSelectDef(
            CMDbConnection                    con,
            CMStorePathStep                   query,
            CMProperty[]                      properties,
            OrderByField[]                    orderBys,
            boolean                           filterBurstOutput,
            boolean                           suppressCachePredicates,
            CMObjectClass[]                   selectedClasses,
            boolean                           selectPolicies,
            int                               action)
            throws CMStoreUnexpected
    {
    	this(con, query, properties, orderBys, filterBurstOutput, suppressCachePredicates,
    		selectedClasses, selectPolicies, null, null, action);
    }

    /**
     * Same as the full constructor with forceDBQueryForCachedProps false, so cached properties are
     * not read from the database.
     */
    public CMDbStoreSelectDef(
        CMDbConnection                    con,
        CMStorePathStep                   query,
        CMProperty[]                      properties,
        OrderByField[]                    orderBys,
        boolean                           filterBurstOutput,
        boolean                           suppressCachePredicates,
        CMObjectClass[]                   selectedClasses,
        boolean                           selectPolicies,
        Object[]                          ancestorIds,
        int[]                             objectIds,
        int                               action)
    throws CMStoreUnexpected {
        this(con, query, properties, orderBys, filterBurstOutput, suppressCachePredicates,
        		selectedClasses, selectPolicies, ancestorIds, objectIds, false, action);
    }



    /**
     * Order matters: the select list is built first so literals from predicate columns are
     * recorded before those of the WHERE clause, matching placeholder order in the final SQL; the
     * order by is built before FROM because it can add join slots; the tenant filter is added
     * before the WHERE keyword is prefixed.
     */
    public CMDbStoreSelectDef(
        CMDbConnection                    con,
        CMStorePathStep                   query,
        CMProperty[]                      properties,
        OrderByField[]                    orderBys,
        boolean                           filterBurstOutput,
        boolean                           suppressCachePredicates,
        CMObjectClass[]                   selectedClasses,
        boolean                           selectPolicies,
        Object[]                          ancestorIds,
        int[]                             objectIds,
        boolean                           forceDBQueryForCachedProps,
        int                               action)
        throws CMStoreUnexpected {

        // Every join or exists subquery takes one slot of these 256; the BitSet is sized to the
        // same limit.
        tables_ = new String[256];
        extraJoinExpression_ = new String[256];
        cacheOnly_ = true;
        // -1 marks that no exists subquery is open.
        existsAlias_ = -1;
        tablesNotInFromClause_ = new BitSet(256);

        // ancestorIds and objectIds are checked to ensure they are
        // defined in order to construct property level tenant isolation where
        // clause for acquirable property predicate
        if ( query != null && query.hasAcquirablePropertyPredicate() &&
        		(ancestorIds == null || objectIds == null ||
        		 ancestorIds.length != objectIds.length) ) {

        	throw new IllegalStateException( "CMDbStoreSelectDef: missing ancestorIds." );
       	}

        this.connection = con;
        // All SQL fragments below come from this generator, so the statement text follows the
        // dialect of the connection.
        sqlGenerator = con.getSqlGenerator();
        ancestorIds_ = ancestorIds;
        objectIds_ = objectIds;

        StringBuffer selectStmt = new StringBuffer( 1024 );

        suppressCachePredicates_ = suppressCachePredicates;

        // With null properties the maps are never allocated and the property loop below does not
        // run.
        properties_ = properties;
        if (properties != null) {
            // One extra entry in columnMap_ and inheritableProps_ beyond the property count.
            columnMap_ = new int[properties.length+1];
            propertyColumnMap_ = new int[properties.length];
            inheritableProps_ = new int[properties.length+1];
            externalProps_ = new int[properties.length];
        }

        StringBuffer columns = new StringBuffer( 1024 );

        // determine if this query is retrieving just the locale Id
        // in this case we don't want to return the cmid
        boolean selectObjectId = true;
        // Names are compared by reference with string literals throughout this class, so only
        // behaviour names that are the identical String object match.
        if ( properties_ != null && properties_.length == 1 &&
             ((CMDbProperty) properties_[0]).getBehaviourName() == "matchLocaleGetLocale" ) {

            // With no CMID the list starts with the property itself, which is why no separator is
            // written before property 0 in this case and DISTINCT is used instead.
            selectObjectId = false;
        }

        selectStmt.append(sqlGenerator.createSelectSql());

        if ( selectObjectId ) {
            sqlGenerator.appendColumnWithAlias("CMID", ALIAS_O, selectStmt);
        }
        else {
            selectStmt.append(sqlGenerator.createDistinctSql());
        }

        // Decides for each property whether it becomes a database column, a shared column, an
        // external slot or nothing; unselected properties keep -1 in propertyColumnMap_.
        for (int i = 0; properties_ != null && i < properties_.length; i++) {
            CMDbProperty prop = (CMDbProperty) properties_[i];

            // Default: the property is not read from the database unless a branch below assigns it
            // a position.
            columnMap_[i] = -1;
            propertyColumnMap_[i] = -1;

            // With a class list, a property is kept only when some non-null class in it has the
            // property; otherwise the loop moves on with the -1 defaults.
            if (selectedClasses != null) {
                int iClass;
                for (iClass = 0; iClass < selectedClasses.length; iClass++) {
                    if ( selectedClasses[iClass] != null &&
                         selectedClasses[iClass].hasProperty(prop) ) {

                        break;
                    }
                }
                if (iClass == selectedClasses.length)
                    continue;
            }

            // POLICIES is read only when selectPolicies is set; every other property passes this
            // test.
            if (prop != CMProperty.POLICIES || selectPolicies) {
                // A column is read when the property has columns and is uncached (or caching is
                // overridden), or when it is an evalDBPredicate, which is computed in SQL.
                if (
                    (prop.columnCount() > 0 &&
                    (forceDBQueryForCachedProps || !prop.isCached() ))||
                      prop.getBehaviourName() == "evalDBPredicate" ) {

                    // skip properties that map to a column already selected
                    boolean bInclude = true;

                    // Looks back only at earlier properties that got their own column; if one is
                    // the same database property, this one shares its position and adds nothing to
                    // the select list.
                    for (int j = 0; bInclude && j < i; j++) {
                        if ( propertyColumnMap_[j] >= 0 &&
                             columnMap_[propertyColumnMap_[j]] >= 0 ){

                            // Example: properties 0 and 2 map to the same table and column;
                            // property 0 took position 0, so propertyColumnMap_[2] becomes 0 and
                            // dbPropCount_ stays unchanged.
                            CMDbProperty includedProp = (CMDbProperty) properties_[ columnMap_[propertyColumnMap_[j]] ];
                             if ( isSameDbProperty( includedProp, prop ) ){
                                 propertyColumnMap_[i] = propertyColumnMap_[j];
                                 bInclude = false;
                             }
                        }
                    }

                    if ( bInclude ) {
                        // Sticky flag: once any selected column is stored as a blob it stays true.
                        retrievingLobs_ =
                            retrievingLobs_ || prop.storedAsBlob();

                        // Array-stored properties get no select-list expression unless they are
                        // ID-based with maxOccurs 1; they still take a column position below.
                        if ( !prop.isStoredAsArray() ||
                             ( prop.isStoreIDBased() && prop.getMaxOccurs() == 1 ) ) {

                            // A separator is needed unless this is the very first expression, that
                            // is, CMID was not selected and this is property 0.
                            if ( selectObjectId || i > 0 ) {
                                columns.append(sqlGenerator.createColumnsSeparator());
                            }

                            if (prop.getBehaviourName() == "evalPredicate"
                                    || prop.getBehaviourName() == "evalDBPredicate") {

                                // The first behaviour parameter of a predicate property is the
                                // path predicate to evaluate.
                                CMStorePathPredicate pred =
                                    (CMStorePathPredicate) prop.getBehaviourParms()
                                            .get(0);
                                // Boolean predicates are wrapped in a CASE WHEN so the column
                                // yields a value rather than a condition.
                                if (prop.getType() == CMPropertyTypes.XML_BOOLEAN) {
                                    columns.append(sqlGenerator.createStartCaseWhenSql());
                                    inCaseExpression_ = true;
                                }

                                String predWhereClause;
                                try {
                                    // The predicate writes its SQL through this object, so it may
                                    // add join slots and bind values while the select list is
                                    // built.
                                    predWhereClause = pred.getWhereClause(null, this);
                                } catch (CMException ex) {
                                    throw new CMStoreUnexpected(ex, "cmStoreUnexpected");
                                }
                                columns.append(predWhereClause);
                                if (inCaseExpression_) {
                                    columns.append(sqlGenerator.createEndCaseForBooleanSql());
                                    inCaseExpression_ = false;
                                }
                                // A predicate computed in SQL means the result cannot come from
                                // the cache.
                                if (prop.getBehaviourName() == "evalDBPredicate")
                                    cacheOnly_ = false;
                            }
                            else if (prop.getBehaviourName() == "isNotNULL") {
                                // Yields the CASE result of an IS NOT NULL test on the property's
                                // column, with blob columns handled by the generator.
                                columns.append(sqlGenerator.createStartCaseWhenSql());
                                sqlGenerator.appendEndCaseForColumnIsNotNullSql(
                                        getColumn(prop, true),
                                        prop.storedAsBlob(),
                                        columns);
                            }
                            else if (prop.getBehaviourName() == "matchLocale") {
                                // Rendered as a locale-ranked COALESCE over several joins of the
                                // property's table.
                                addMultilingualProperty(prop, columns, false, false);
                            }
                            else if (prop.getBehaviourName() == "matchLocaleGetLocale") {
                                // Same joins as matchLocale, but the expression yields the matched
                                // locale id, and every join requires a non-null value.
                                addMultilingualProperty(prop, columns, false, true);
                            }
                            else if (prop.getBehaviourName() == "rankFormat") {
                                // Rendered as a 2/1 rank of how well the stored format matches the
                                // preferred one.
                                addFormatBestMatch(prop, columns);
                            }
                            else if (prop.getBehaviourName() == "rankLocale") {
                                // Rendered as a 4..1 rank of how closely the stored locale matches
                                // the user's content locale.
                                addLocaleBestMatch(prop, columns);
                            }
                            else if ( prop.isStoredAsArray() && prop.isStoreIDBased() && prop.getMaxOccurs() == 1 ) {
                                // Gets its own join slot, filtered by PROPID when the property has
                                // one.
                                addIDBaseSingleReferenceProperty(prop, columns);
                            }
                            else {
                                // Plain column, qualified with o for base-table properties or with
                                // a join alias otherwise.
                                columns.append(getColumn(prop, false));
                            }
                        }

                        // Records the column position, not the property index; dbPropCount_ is
                        // advanced only below.
                        if (prop.isExternal())
                            externalProps_[externalPropCount_++] = dbPropCount_;

                        // Inheritable uncached properties are listed so getInheritanceQuery can
                        // fetch them in a second select.
                        if (prop.isInheritable()
                                && prop != CMProperty.POLICIES
                                && !prop.isCached())
                            inheritableProps_[inheritedPropCount_++] =
                                dbPropCount_;

                        // Example: with CMID selected and properties 0 and 1 both read, property 1
                        // gets position 1, columnMap_[1] = 1, and it is result column 3 counting
                        // the leading CMID as column 1.
                        propertyColumnMap_[i] = dbPropCount_;
                        columnMap_[dbPropCount_++] = i;
                    }

                } else if (prop.isExternal()){
                    externalProps_[externalPropCount_++] = dbPropCount_;
                    propertyColumnMap_[i] = dbPropCount_;
                    columnMap_[dbPropCount_++] = i;
                }
            }
        }

        // Rendered after the select list so its literals follow those of predicate columns in
        // literals_, as the placeholders do in the final text.
        if (query != null) {
            String predWhereClause;
            try {
                predWhereClause = query.getWhereClause(this);
            } catch (CMException ex) {
                throw new CMStoreUnexpected(ex, "cmStoreUnexpected");
            }

            whereClause_ = predWhereClause;
        }
        // The burst predicate is bracketed and ANDed to the query's condition, or becomes the
        // whole condition when there is none.
        if (filterBurstOutput) {
            String predWhereClause;
            try {
                predWhereClause = getBurstOutputSelection().getWhereClause(
                        null, this);
            } catch (CMException ex) {
                throw new CMStoreUnexpected(ex, "cmStoreUnexpected");
            }

            String clause = sqlGenerator.createOpeningBracket() + predWhereClause + sqlGenerator.createClosingBracket();
            if (whereClause_ != null && whereClause_.length() > 0) {
                whereClause_ += sqlGenerator.createAndSql() + clause;
            } else {
                whereClause_ = clause;
            }
        }

        // Built before the FROM clause is written because order-by expressions can register join
        // slots, and on Derby they fill specialOrderByCols_, which must reach the select list
        // appended just below.
        orderBy_ = constructOrderBy(orderBys);
        // Any order by, or a query the cache cannot resolve, forces a database read.
        if ( (orderBy_ != null)
                || (query != null && !query.resolvableInCache()) ) {
            cacheOnly_ = false;
        }
        // Derby order-by expressions are appended after all property columns, so they never shift
        // the positions recorded in columnMap_.
        if ( specialOrderByCols_ != null && specialOrderByCols_.size() > 0 ) {
            for ( int i = 0; i < specialOrderByCols_.size(); ++i ) {
                columns.append(sqlGenerator.createOrderByColumnsSeparator());
                columns.append(specialOrderByCols_.get(i));
            }
        }

        selectStmt.append(columns.toString());

        selectStmt.append(sqlGenerator.createFromSql());
        selectStmt.append(sqlGenerator.createTableWithAliasSql("CMOBJECTS", ALIAS_O));

        // Stops at the first empty slot; exists-subquery slots are skipped but still counted.
        String[] tableAliases = CMDbStorePrepStmtCache.getTableAliases();
        for (int i = 0; i < numTables_ && tables_[i] != null; i++) {
            String alias = tableAliases[i];

            // don't include tables if they were not put in the from clause, eg
            // if we created an exists clause
            if (!tablesNotInFromClause_.get(i)) {
                selectStmt.append(sqlGenerator.createLeftOuterJoinTableWithAliasSql(tables_[i], alias));

                // CMCLASSES is related to objects through CLASSID rather than CMID.
                if (tables_[i].equals("CMCLASSES")) {
                    sqlGenerator.appendOnJoinColumns(
                          "CLASSID",
                          ALIAS_O, "CLASSID",
                          alias,
                          selectStmt);
                } else if (tables_[i].equals("CMLOCALES")) {
                    selectStmt.append(sqlGenerator.createOnSql());
                    selectStmt.append(extraJoinExpression_[i]);
                } else {
                    // Every other table is joined on CMID, with any stored extra condition
                    // (locale, PROPID) ANDed to it.
                    sqlGenerator.appendOnJoinColumns(
                            "CMID",
                            ALIAS_O, "CMID", alias, selectStmt);

                    if (extraJoinExpression_[i] != null) {
                        selectStmt.append(sqlGenerator.createAndSql());
                        selectStmt.append(extraJoinExpression_[i]);
                    }
                }
            }
        }

        // Frozen here; later exists or order-by calls no longer change the FROM clause.
        selectStmt_ = selectStmt.toString();
        // OP_MULTITENANTDEPLOYMENTQUERY is passed to the tenant check as a flag; the tenant filter is appended before
        // WHERE is prefixed below.
        if (CMExecutionContext.get().shouldDoTenantFiltering(
                (action == CMStore.OP_MULTITENANTDEPLOYMENTQUERY ? true : false))) {
            // The tenant filter is ANDed to any query condition, or becomes the whole condition.
            addTenantIDToWhereClause(sqlGenerator);
        }

        // WHERE is prefixed once, so getWhereClause returns either null or text starting with
        // WHERE, which execute(con, objectIDs) relies on when it adds AND.
        if (whereClause_ != null && whereClause_.length() > 0) {
            StringBuilder whereClause = new StringBuilder();
            whereClause.append(sqlGenerator.createWhereSql());
            whereClause.append(whereClause_);
            whereClause_ = whereClause.toString();
        }
    }

    // determine if two properties are identical from database point of view
    public boolean isSameDbProperty(CMDbProperty propA, CMDbProperty propB) {

        // Names match case-insensitively; an evalDBPredicate on propB then counts as the same by
        // name alone, any other pair only when both have the same non-zero column count and an
        // equal first table and column name.
        if ( propA.getName().equalsIgnoreCase(propB.getName() ) ) {

            if (propB.getBehaviourName() == "evalDBPredicate") {
                return true;
            }
            else if ( propA.columnCount() == propB.columnCount() &&
                            propA.columnCount() != 0 &&
                            propA.getColumn(0).getTable().equalsIgnoreCase(
                                    propB.getColumn(0).getTable() ) &&
                            propA.getColumn(0).getName().equalsIgnoreCase(
                                    propB.getColumn(0).getName() ) ) {
                    return true;
            }
        }
        return false;
    }

    /**
     * Called before WHERE is prefixed; appends the tenant condition to whereClause_ as it stands,
     * starting with AND only when a condition already exists.
     */
    private void addTenantIDToWhereClause(ICMDbStoreSqlGenerator sqlGenerator)
    {
        // Add a TENANTID predicate to the where clause, e.g.
        //  (o.TENANTID = 5 OR o.TENANTID = 8 OR o.TENANTID = 100)
        // If no readable tenant ids are known, only the rows whose TENANTID = 0
        // and, for a tenant user, the rows of the user's tenant are selected.
        CMExecutionContext ctx = CMExecutionContext.get();
        int sessionTenantID = ctx.getCurrentUserTenantId();

        // define the predicates relative to the current query
        StringBuilder tenantIDWhereClause = new StringBuilder();

        if (whereClause_ != null && whereClause_.length() > 0) {
            tenantIDWhereClause.append(sqlGenerator.createAndSql());
        }

        //if it is multiTenant deployment, add literal array into where clause
        int[] ids = null;

        DeploymentExecutionContext deploymentContext = DeploymentExecutionContext.get();

        // A multi-tenant deployment filters by the deployment's tenant list; otherwise by the
        // tenants the current user may read.
        if (deploymentContext.isMultiTenantDeployment()) {
            ids =  deploymentContext.getTenantIDIntList();
        } else {
            // Add the tenant id predicate corresponding to the current user tenant id
            ids = ctx.getReadTenantIds();
        }

        if (ids != null && ids.length > 0) {

            // Brackets are only needed around an OR chain; for ids {5} the result is just
            // o.TENANTID = 5.
            boolean needBrackets = ids.length > 1;

            if (needBrackets) {
                tenantIDWhereClause.append(sqlGenerator.createOpeningBracket());
            }

            tenantIDWhereClause.append(sqlGenerator
                    .createColumnWithAliasEqualsLiteralSql(TENANTID_COLUMN, ALIAS_O, String
                            .valueOf(ids[0])));
            for (int i = 1; i < ids.length; ++i) {
                tenantIDWhereClause.append(sqlGenerator.createOrSql());
                // o.TENANTID = n
                tenantIDWhereClause.append(sqlGenerator
                        .createColumnWithAliasEqualsLiteralSql(TENANTID_COLUMN, ALIAS_O,
                                String.valueOf(ids[i])));
            }

            if (needBrackets) {
                tenantIDWhereClause.append(sqlGenerator.createClosingBracket());
            }
        } else {
            // With no id list, a user with tenant 8 gets (o.TENANTID = 0 OR o.TENANTID = 8); a
            // user with tenant 0 gets o.TENANTID = 0 without brackets.
            if (sessionTenantID != 0) {
                tenantIDWhereClause.append(sqlGenerator.createOpeningBracket());
            }
            // o.TENANTID = 0
            tenantIDWhereClause.append(sqlGenerator
                    .createColumnWithAliasEqualsLiteralSql(TENANTID_COLUMN, ALIAS_O,
                            String.valueOf(0)));
            if (sessionTenantID != 0) {
                // o.TENANTID = n
                tenantIDWhereClause.append(sqlGenerator.createOrSql());

                tenantIDWhereClause.append(sqlGenerator.createColumnWithAliasEqualsLiteralSql(
                        TENANTID_COLUMN, ALIAS_O, String.valueOf(sessionTenantID)));
                tenantIDWhereClause.append(sqlGenerator.createClosingBracket());
            }
        }

        if (whereClause_ != null && whereClause_.length() > 0) {
            whereClause_ = whereClause_
                    + tenantIDWhereClause.toString();
        } else {
            whereClause_ = tenantIDWhereClause.toString();
        }
    }

    /**
     * Produces CASE WHEN a.col = id THEN 2 ELSE 1 END, where id is the enum id of the user's
     * FORMAT preference, or of "HTML" when the preference is null or empty, so rows in the
     * preferred format rank higher.
     */
    private void addFormatBestMatch(CMDbProperty prop, StringBuffer buffer) {
        CMExecutionContext context = CMExecutionContext.get();

        CMDbProperty propFormat = (CMDbProperty) CMProperty.FORMAT;
        String prefFormat = context.getPreference(CMPreference.FORMAT);
        int formatEnumID = -1;
        if (prefFormat != null && prefFormat.length() != 0) {
            formatEnumID = propFormat.getEnumID(prefFormat);
        } else {
            formatEnumID = propFormat.getEnumID("HTML");
        }


        String table = prop.getColumn(0).getTable();
        // Reuses the first outer slot of this table when it is already joined; otherwise adds a
        // slot.
        int tableIdx = findTable(table);
        if (tableIdx < 0) {
            tableIdx = numTables_++;
            tables_[tableIdx] = table;
        }
        String[] tableAliases = CMDbStorePrepStmtCache.getTableAliases();

        buffer.append(sqlGenerator.createStartCaseWhenSql());
        sqlGenerator.appendColumnWithAlias(prop.getColumn(0).getName(), tableAliases[tableIdx], buffer);
        buffer.append(sqlGenerator.createEqualsSql());
        buffer.append(formatEnumID);
        buffer.append(sqlGenerator.createThenSql());
        buffer.append("2");
        buffer.append(sqlGenerator.createElseSql());
        buffer.append("1");
        buffer.append(sqlGenerator.createEndWithClosingBracketSql());

    }

    /**
     * Ranks the stored locale against the first of the user's mapped content locales: 4 for its
     * internal id, 3 for its mapped id (only when that differs and is non-zero), 2 when the joined
     * CMLOCALES row maps to the mapped id, otherwise 1.
     */
    private void addLocaleBestMatch(CMDbProperty prop, StringBuffer buffer) {
        CMStringLocale[] contentLocales = CMExecutionContext.get().getCurrentUserMappedLocales();
        CMDbStoreStringLocale contentLocale = (CMDbStoreStringLocale) contentLocales[0];

        int exactMatchCount;
        // Example: internal id 12 and mapped id 10 give two exact comparisons; internal 12 and
        // mapped 12, or mapped 0, give one.
        if (contentLocale.getInternalID() != contentLocale.getMappedID() &&
            contentLocale.getMappedID() != 0)
        {
            exactMatchCount = 2;
        }
        else {
            exactMatchCount = 1;
        }

        String table = prop.getColumn(0).getTable();
        int tableIdx = findTable(table);
        if (tableIdx < 0) {
            tableIdx = numTables_++;
            tables_[tableIdx] = table;
        }
        String[] tableAliases = CMDbStorePrepStmtCache.getTableAliases();

        String basicComparePrefix = sqlGenerator.createBasicLocaleComparePrefix(prop.getColumn(0).getName(), tableAliases[tableIdx]);

        buffer.append(sqlGenerator.createStartCaseSql());
        buffer.append(basicComparePrefix);
        buffer.append(contentLocale.getInternalID());
        buffer.append(sqlGenerator.createThenSql());
        buffer.append("4");
        if (exactMatchCount > 1) {
            buffer.append( basicComparePrefix);
            buffer.append(contentLocale.getMappedID());
            buffer.append(sqlGenerator.createThenSql());
            buffer.append("3");
        }
        // Each call adds a new CMLOCALES slot, joined to the property's table rather than to
        // CMOBJECTS.
        int localeTableIdx = numTables_++;
        tables_[localeTableIdx] = "CMLOCALES";
        StringBuffer extraJoinExpressionBuffer = new StringBuffer();
        sqlGenerator.appendJoinColumnsWithAlias("LOCALEID",
                    tableAliases[localeTableIdx], prop.getColumn(0).getName(), tableAliases[tableIdx],
                    extraJoinExpressionBuffer);
        // Stored as the ON condition used for CMLOCALES when the FROM clause is written.
        extraJoinExpression_[localeTableIdx] =
                " " + extraJoinExpressionBuffer.toString() + " ";

        buffer.append(sqlGenerator.createWhenSql());
        sqlGenerator.appendColumnWithAlias("MAPDLOCALEID", tableAliases[localeTableIdx], buffer);
        buffer.append(sqlGenerator.createEqualsSql());
        buffer.append(contentLocale.getMappedID());
        buffer.append(sqlGenerator.createThenSql());
        buffer.append("2");
        buffer.append(sqlGenerator.createElseSql());
        buffer.append("1");
        buffer.append(sqlGenerator.createEndWithClosingBracketSql());
    }

    /**
     * Public entry used by predicates; rejects any property that is not a CMDbProperty before
     * delegating.
     */
    public void addMultilingualProperty(
    		CMProperty 	                      prop,
            StringBuffer                      buffer,
            boolean                           forOrderBy,
            boolean                           forSelectLocaleId
            )
    {
        if(!(prop instanceof CMDbProperty)) {
			throw new IllegalStateException("Unexpected property instance is not CMDbProperty in addMultilingualProperty");
		}
        addMultilingualProperty((CMDbProperty)prop, buffer, forOrderBy, forSelectLocaleId);
    }

    /**
     * Column 0 holds the locale id and column 1 the value; joins are added for the internal
     * locale, the mapped locale when it differs and is non-zero, and two default-match joins
     * (column 3 equal to the mapped id, column 2 equal to 1). The expression returns the value of
     * the first join that has a non-null value, or that join's locale id when forSelectLocaleId is
     * set.
     */
    private void addMultilingualProperty(
            CMDbProperty 	                      prop,
            StringBuffer                      buffer,
            boolean                           forOrderBy,
            boolean                           forSelectLocaleId
            )
    {
        CMStringLocale[] contentLocales = CMExecutionContext.get().getCurrentUserMappedLocales();
        CMDbStoreStringLocale contentLocale = (CMDbStoreStringLocale) contentLocales[0];

        int curTable;
        // A multilingual column keeps the statement cache-only only if the property itself is
        // cached.
        cacheOnly_ = cacheOnly_ && prop.isCached();

        // The table is taken from the value column, column 1.
        String table = prop.getColumn(1).getTable();
        int tableIdx = findTable(table);

        boolean bPropIsMultilingualRelated = false;
        String propName = "";
        bPropIsMultilingualRelated = prop.isMultilingualRelated();
        if (bPropIsMultilingualRelated) {
            propName = prop.getNameInTable();
        }

        int exactMatchCount;
        if (contentLocale.getInternalID() != contentLocale.getMappedID() &&
            contentLocale.getMappedID() != 0)
        {
            exactMatchCount = 2;
        }
        else {
            exactMatchCount = 1;
        }
        // If the table is already joined and the property is not multilingual-related, the
        // exact-match expression reads from the existing slots starting at tableIdx; otherwise new
        // exact-match joins are added.
        if (tableIdx < 0 || bPropIsMultilingualRelated) {
            tableIdx = numTables_++;
            tables_[tableIdx] = table;
            curTable = tableIdx;
            String[] tableAliases = CMDbStorePrepStmtCache.getTableAliases();

            // ON condition of the first exact-match join: the locale column equals the user's
            // internal locale id.
            extraJoinExpression_[curTable] =
            		sqlGenerator.createColumnWithAliasEqualsLiteralSql(prop.getColumn(0).getName(), tableAliases[curTable], String.valueOf(contentLocale.getInternalID()));

            // Multilingual-related properties share a table, so each join also restricts PROPNAME
            // to this property's name.
            if (bPropIsMultilingualRelated) {
                extraJoinExpression_[curTable] += sqlGenerator.createAndSql() + sqlGenerator.createColumnWithAliasEqualsLiteralSql(
                		"PROPNAME", tableAliases[curTable], sqlGenerator.createStringLiteralSingleQuote() + propName + sqlGenerator.createStringLiteralSingleQuote());
            }

            // When selecting the locale id, a join counts only if it carries a value.
            if ( forSelectLocaleId ) {
                extraJoinExpression_[curTable] += sqlGenerator.createAndSql() + sqlGenerator.createColumnWithAliasIsNotNullSql(
                		prop.getColumn(1).getName(), tableAliases[curTable]);
            }
            // Second exact-match join for the mapped locale, taking the slot right after the
            // first, which the expression below relies on when it reads exactMatchCount
            // consecutive slots.
            if (contentLocale.getInternalID() != contentLocale.getMappedID() &&
                contentLocale.getMappedID() != 0)
            {
                curTable = numTables_++;
                tables_[curTable] = table;
                extraJoinExpression_[curTable] = sqlGenerator.createColumnWithAliasEqualsLiteralSql(prop.getColumn(0).getName(), tableAliases[curTable], String.valueOf(contentLocale.getMappedID()));
                if (bPropIsMultilingualRelated) {
                    extraJoinExpression_[curTable] += sqlGenerator.createAndSql() + sqlGenerator.createColumnWithAliasEqualsLiteralSql("PROPNAME", 
                    		tableAliases[curTable], sqlGenerator.createStringLiteralSingleQuote() + propName + sqlGenerator.createStringLiteralSingleQuote());
                }

                if ( forSelectLocaleId ) {
                    extraJoinExpression_[curTable] += sqlGenerator.createAndSql() + sqlGenerator.createColumnWithAliasIsNotNullSql(prop.getColumn(1).getName(), tableAliases[curTable]);
                }
            }
        }

        // Now build the default match table joins.  Put an entry in the
        // multilingualProperties and table and reference the later if
        // found on a second attribute.
        int propIdx = 0;
        int propCount = 0;
        int defaultMatchIdx = 0;

        // Looks the property up by identity; propIdx == propCount afterwards means it has no
        // default-match joins yet.
        if ( multilingualProps_ != null ) {
            propIdx = 0;
            propCount = multilingualProps_.size();

            while ( propIdx != propCount &&
                    multilingualProps_.get(propIdx).property_ != prop ) {
                ++propIdx;
            }
        }
        else {
            multilingualProps_ = new ArrayList<MLPropInfo>();
        }

        // New property: two consecutive slots, defaultMatchIdx and defaultMatchIdx + 1, are added
        // and remembered in MLPropInfo.
        if ( propIdx == propCount ) {
            defaultMatchIdx = numTables_++;
            multilingualProps_.add( new MLPropInfo(prop, defaultMatchIdx));

            curTable = defaultMatchIdx;
            tables_[curTable] = table;
            String tableAlias = CMDbStorePrepStmtCache.getTableAliases()[curTable];

            // First default-match join: column 3 equals the mapped locale id.
            extraJoinExpression_[curTable] = 
            		sqlGenerator.createColumnWithAliasEqualsLiteralSql(
                    prop.getColumn(3).getName(), tableAlias,
                    String.valueOf(contentLocale.getMappedID()));

            if ( bPropIsMultilingualRelated ) {
                extraJoinExpression_[curTable] += sqlGenerator.createAndSql() + sqlGenerator.createColumnWithAliasEqualsLiteralSql(
                		"PROPNAME", tableAlias, sqlGenerator.createStringLiteralSingleQuote() + propName + sqlGenerator.createStringLiteralSingleQuote());
            }

            if ( forSelectLocaleId ) {
                extraJoinExpression_[curTable] += sqlGenerator.createAndSql() + sqlGenerator.createColumnWithAliasIsNotNullSql(prop.getColumn(1).getName(), tableAlias);
            }

            curTable = numTables_++;
            tables_[curTable] = table;
            tableAlias = CMDbStorePrepStmtCache.getTableAliases()[curTable];

            // Second default-match join: column 2 equals 1.
            extraJoinExpression_[curTable] = sqlGenerator.createColumnWithAliasEqualsLiteralSql(
                    prop.getColumn(2).getName(), tableAlias,"1");
            if ( bPropIsMultilingualRelated ) {
                extraJoinExpression_[curTable] += sqlGenerator.createAndSql() + sqlGenerator.createColumnWithAliasEqualsLiteralSql(
                		"PROPNAME", tableAlias, sqlGenerator.createStringLiteralSingleQuote() + propName + sqlGenerator.createStringLiteralSingleQuote());
            }

            if ( forSelectLocaleId ) {
                extraJoinExpression_[curTable] += sqlGenerator.createAndSql() + sqlGenerator.createColumnWithAliasIsNotNullSql(prop.getColumn(1).getName(), tableAlias);
            }
        }
        else {
            // Property seen before: its two default-match joins are reused instead of being joined
            // again.
            MLPropInfo info = multilingualProps_.get(propIdx);
            defaultMatchIdx = info.tableIdx_;
        }

        // On a case-sensitive DBMS the order-by expression is wrapped in UPPER so sorting ignores
        // case.
        if ( requiresCIHandling() && forOrderBy ) {
            buffer.append(sqlGenerator.createStartUpperSql());
        }

        // build the coalesce statement with all the table referenced in
        // the statement made above

        if ( CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY ) {
            // Derby renders the fallback as a CASE with one WHEN per join, in priority order.
            buffer.append(sqlGenerator.createStartCaseSql());
            

            // Example: tableIdx 3 and exactMatchCount 2 give WHEN a3 value IS NOT NULL THEN a3
            // value, then the same for a4, then for the default slots, say a5 and a6.
            curTable = tableIdx + exactMatchCount;
            do {
                String tableAlias = CMDbStorePrepStmtCache.getTableAliases()[tableIdx];
                buffer.append(sqlGenerator.createWhenSql());
                sqlGenerator.appendColumnWithAliasIsNotNull(prop.getColumn(1).getName(), tableAlias, buffer);
                buffer.append(sqlGenerator.createThenSql());
                if ( forSelectLocaleId ) {
                    sqlGenerator.appendColumnWithAlias(prop.getColumn(0).getName(), tableAlias, buffer);
                }
                else {
                    sqlGenerator.appendColumnWithAlias(prop.getColumn(1).getName(), tableAlias, buffer);
                }
            } while (++tableIdx < curTable);

            tableIdx = defaultMatchIdx;
            curTable = defaultMatchIdx + 2;
            while (tableIdx != curTable) {
                String alias = CMDbStorePrepStmtCache.getTableAliases()[tableIdx];
                buffer.append(sqlGenerator.createWhenSql());
                sqlGenerator.appendColumnWithAliasIsNotNull(prop.getColumn(1).getName(), alias, buffer);
                buffer.append(sqlGenerator.createThenSql());
                if ( forSelectLocaleId ) {
                    sqlGenerator.appendColumnWithAlias(prop.getColumn(0).getName(), alias, buffer);
                }
                else {
                    sqlGenerator.appendColumnWithAlias(prop.getColumn(1).getName(), alias, buffer);
                }

                ++tableIdx;
            }

            // When selecting the locale id, the CASE gets an ELSE that casts NULL to an integer.
            if(forSelectLocaleId){
            	 buffer.append(sqlGenerator.createElseCastNullAsIntegerSql());
            }
            buffer.append(sqlGenerator.createEndWithClosingBracketSql());
            
        }
        else if ( CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX ) {
            // Informix renders the fallback as nested two-argument calls; each opened call is
            // counted so it can be closed below.
            curTable = tableIdx + exactMatchCount;
            int NVLCount = 0;
            NVLCount += composeNVLSubstmt(curTable, tableIdx, buffer, forSelectLocaleId, prop, false);

            tableIdx = defaultMatchIdx;
            curTable = defaultMatchIdx + 2;
            NVLCount += composeNVLSubstmt(curTable, tableIdx, buffer, forSelectLocaleId, prop, true);

            // Example: exact slots 3 and 4 open two calls and default slots 5 and 6 open one, so
            // three closing brackets are written.
            while(NVLCount > 0){
            	buffer.append(sqlGenerator.createClosingBracket());
            	--NVLCount;
            }
        }
        else {
            // Other DBMS get one COALESCE, for example COALESCE(a3.v, a4.v, a5.v, a6.v) with two
            // exact matches.
            buffer.append(sqlGenerator.createStartCoalesceSql());
            boolean first = true;

            curTable = tableIdx + exactMatchCount;
            do {
                String alias = CMDbStorePrepStmtCache.getTableAliases()[tableIdx];
                // No separator before the first argument; the default-match arguments below always
                // follow at least one exact-match argument, so they always get one.
                if (!first) {
                    buffer.append(sqlGenerator.createColumnsSeparator());
                }
                first = false;
                if ( forSelectLocaleId ) {
                    sqlGenerator.appendColumnWithAlias(
                    		prop.getColumn(0).getName(), alias, buffer);
                }
                else {
                    sqlGenerator.appendColumnWithAlias(
                    		prop.getColumn(1).getName(), alias, buffer);
                }
            } while (++tableIdx < curTable);

            tableIdx = defaultMatchIdx;
            curTable = defaultMatchIdx + 2;
            while (tableIdx != curTable) {
                String alias = CMDbStorePrepStmtCache.getTableAliases()[tableIdx];

                buffer.append(sqlGenerator.createColumnsSeparator());
                
                if ( forSelectLocaleId ) {
                    sqlGenerator.appendColumnWithAlias(
                    		prop.getColumn(0).getName(), alias, buffer);
                }
                else {
                    sqlGenerator.appendColumnWithAlias(
                    		prop.getColumn(1).getName(), alias, buffer);
                }

                ++tableIdx;
            }
            buffer.append(sqlGenerator.createClosingBracket());
        }

        // Closes the UPPER opened above under the same condition.
        if ( requiresCIHandling() && forOrderBy ) {
            buffer.append(sqlGenerator.createClosingBracket());
        }
    }

    /**
     * Example with isEndStmt false, tableIdx 3 and curTable 5: writes "COALESCE(a3.v,
     * COALESCE(a4.v, " and returns 2. With isEndStmt true, tableIdx 5 and curTable 7, the last
     * slot gets no new call and no separator, giving "COALESCE(a5.v, a6.v" and returning 1.
     */
    private int composeNVLSubstmt( int curTable,int tableIdx,StringBuffer buffer, 
    		boolean forSelectLocaleId, CMDbProperty prop, boolean isEndStmt){
    	
    	boolean last = false;
        int NVLCount = 0;
        do
        {
            if(!(isEndStmt && last)){
            	buffer.append(sqlGenerator.createStartCoalesceSql());
                ++NVLCount;
            }
            String alias = CMDbStorePrepStmtCache.getTableAliases()[tableIdx];
            if ( forSelectLocaleId ) {
                sqlGenerator.appendColumnWithAlias(
                		prop.getColumn(0).getName(), alias, buffer);
            }
            else {
                sqlGenerator.appendColumnWithAlias(
                		prop.getColumn(1).getName(), alias, buffer);
            }

            if(!(isEndStmt && last)){
            	buffer.append(sqlGenerator.createColumnsSeparator());
            	buffer.append(" ");
            }
            ++tableIdx;
            // last is set when the loop is about to handle the final slot, and is only relevant
            // for the closing sub-statement.
            if( (tableIdx == curTable-1) && isEndStmt){
            	last = true;
            }
        } while (tableIdx < curTable);
        
        return NVLCount;
    }
    
    /**
     * Each call adds a new join slot for the property's table, even when that table is already
     * joined, so several ID-based properties do not share one join.
     */
    private void addIDBaseSingleReferenceProperty(
        CMDbProperty                  prop,
        StringBuffer                  buffer)
    {
        String table = prop.getColumn(0).getTable();
        int curTable = numTables_++;
        tables_[curTable] = table;

        String[] tableAliases = CMDbStorePrepStmtCache.getTableAliases();


        // Rows of a shared reference table are narrowed to this property by PROPID; the CMID join
        // is added when the FROM clause is written.
        if( prop.hasPropertyID() ) {
            int refPropID = prop.getPropertyID();
            extraJoinExpression_[curTable] = sqlGenerator.createColumnWithAliasEqualsLiteralSql(
            		"PROPID", tableAliases[curTable], String.valueOf(refPropID));
        }

        sqlGenerator.appendColumnWithAlias(prop.getColumn(0).getName(), tableAliases[curTable], buffer );
        cacheOnly_ = cacheOnly_ && prop.isCached();
    }

    /**
     * Public entry used by predicates; rejects any property that is not a CMDbProperty before
     * delegating.
     */
    public void addIndexProperty(CMProperty prop, StringBuffer buffer) {
       if(!(prop instanceof CMDbProperty)) {
          throw new IllegalStateException("Unexpected property instance is not CMDbProperty in addIndexProperty");
       }
       addIndexProperty((CMDbProperty)prop, buffer);
    }

    /**
     * Appends the first column of the property's index property, reusing an outer join of its
     * table when one exists; cacheability is judged on the original property.
     */
    private void addIndexProperty(CMDbProperty prop, StringBuffer buffer) {
        CMDbProperty indexProp = (CMDbProperty)prop.getIndexProperty();

        String alias = getAlias( indexProp.getColumn(0), false );
        sqlGenerator.appendColumnWithAlias(indexProp.getColumn(0).getName(), alias, buffer);
        cacheOnly_ = cacheOnly_ && prop.isCached();
    }

    public int[] getInheritedPropertyMap() {
        return inheritableProps_;
    }

    public int getInheritedPropertyCount() {
        return inheritedPropCount_;
    }

    /**
     * Built on first call only when inheritable properties exist, otherwise null; later calls
     * return the stored query and ignore the connection passed.
     */
    public CMDbStoreSelectDef getInheritanceQuery(CMDbConnection con)
            throws CMStoreUnexpected {

        if(inheritanceQuery_ == null && inheritedPropCount_ > 0) {
            CMProperty[] iProps = new CMProperty[inheritedPropCount_];

            // Maps each recorded column position back to its property through columnMap_.
            for(int propIdx=0; propIdx<inheritedPropCount_; propIdx++)
                iProps[propIdx] = properties_[ columnMap_[inheritableProps_[propIdx]] ];

            inheritanceQuery_ = newSelectDef(con, iProps);
        }

        return inheritanceQuery_;
    }

    public CMProperty[] getProperties() {
        return properties_;
    }

    public int getDbPropertyCount() {
        return dbPropCount_;
    }

    public int[] getDbPropertyMap() {
        return columnMap_;
    }

    public int[] getPropertyDBColumnMap() {
        return propertyColumnMap_;
    }

    public int getExternalPropertyCount() {
        return externalPropCount_;
    }

    public int[] getExternalPropertyMap() {
        return externalProps_;
    }

    /**
     * Meaningful only after construction; true means no part of the statement needs the database.
     */
    public boolean resolvableInCache() {
        return cacheOnly_;
    }

    public boolean retrievingLobs() {
        return retrievingLobs_;
    }

    /**
     * Runs a finished statement text using the literals recorded on this object and no CMID list.
     */
    public ResultSet execute(CMDbConnection con, String stmt)
    throws SQLException, CMException {
    	return execute(con, stmt, null, null);
    }

    // Put literals into temporary table only when generating the prepareStatement
    private void insertLiteralsIntoTempTable(CMDbConnection con)
    throws SQLException, CMException {
    	// For each query info, collects the CMIDs of its literals and writes them into its
    	// temporary table; literals without a property are skipped.
    	if (literalsNotInline_ != null){
			Set<CMStoreQueryInfo> queryIdSet = literalsNotInline_.keySet();
			
			Iterator<CMStoreQueryInfo> it = queryIdSet.iterator();			
			while (it.hasNext()) {
                final CMStoreQueryInfo queryInfo = it.next();
				ArrayList literals = (ArrayList) literalsNotInline_.get(queryInfo);
				CMIntList CMIDList = new CMIntList();
				if ( literals != null ) {
					for ( int i = 0; i < literals.size(); ++i ) {
						Literal literal = (Literal) literals.get(i);
						if ( literal.property_ != null ) {
							CMDbProperty prop = (CMDbProperty) literal.property_;
							CMDbStoreDataSerializer serializer =
									prop.getDataSerializer();
							Integer CMIDInteger = null;
							// The serialized form yields a CMID either as the first element of a
							// two-element array or as an Integer; any other form contributes
							// nothing.
							Object value = serializer.serialize( literal.value_ );
							if ( value instanceof Object[] && ((Object[])value).length == 2 ) {
								CMIDInteger = (Integer)((Object[])value)[0];
							}
							else if ( value instanceof Integer ) {
								CMIDInteger = (Integer)value;
							}

							if ( CMIDInteger != null ) {
								CMIDList.add( CMIDInteger );
							}
						}
					}
                    // Called for each query info with literals, even when none of them yielded a
                    // CMID.
                    CMDbStoreDMLDef.insertCMIDsIntoTempTable(con,
					                                         CMIDList.toArray(),
					                                         (CMDbStoreDMLDef.CMDbStoreWhereCMIDsInfo) queryInfo);
				}
			}
    	}
    }

    /**
     * The temporary-table inserts run before the query so the statement can read them. The caller
     * owns the returned result set and, through it, the statement; on failure or when no result
     * set is produced, the statement is closed here.
     */
    public ResultSet execute(CMDbConnection con, String stmt,
    						 int[] objectIDs,
                             CMDbStoreDMLDef.CMDbStoreWhereCMIDsInfo whereCMIDsInfo)
    throws SQLException, CMException {
        Statement queryStmt = null;
        ResultSet rs = null;

        try {
        	insertLiteralsIntoTempTable(con);

            // A plain Statement is enough only when there is nothing to bind; any literal or a
            // CMID list to bind needs a PreparedStatement.
            if (literals_.size() <= 0 &&
            	(whereCMIDsInfo == null || objectIDs == null)) {
                queryStmt = con.createStatement();
                rs = queryStmt.executeQuery(stmt);
            }
            else {
                PreparedStatement curStmt = con.prepareStatement(
                        stmt,
                        ResultSet.TYPE_FORWARD_ONLY);
                Object literalObject;
                queryStmt = curStmt;

                // JDBC parameters are 1-based; each binder returns the next free index, so later
                // binds continue where earlier ones stopped.
                int bindOffset = 1;

                for (int i = 0; i < literals_.size(); i++) {
                    literalObject = literals_.get(i);
                    // Plain values are bound with setObject, leaving the type to the driver.
                    if (literalObject instanceof LiteralValue) {
                        LiteralValue literal = (LiteralValue) literalObject;
                        curStmt.setObject(bindOffset++, literal.value_);
                    } else if (literalObject instanceof Literal) {
                        Literal literal = (Literal) literalObject;

                        // Literals without a property are bound as an int when they hold an
                        // Integer, otherwise as strings; Informix gets -1 as the SQL type, other
                        // DBMS get VARCHAR.
                        if (literal.property_ == null) {
                            // this is an integer in db
                            if (literal.value_ != null
                                    && literal.value_ instanceof Integer) {
                                curStmt.setInt(bindOffset++,
                                        ((Integer) literal.value_).intValue());
                            }
                            else if ( CMDbConnection.dbms_ == CMDbConnection.DBMS_INFORMIX ) {
                                CMDbStorePropertySerialization.bindParameterToPreparedStatement(
                                    curStmt,
                                    bindOffset++,
                                    CMPropertyTypes.XML_STRING,
                                    -1,
                                    -1,
                                    literal.value_);
                            }
                            else {
                                CMDbStorePropertySerialization.bindParameterToPreparedStatement(
                                    curStmt,
                                    bindOffset++,
                                    CMPropertyTypes.XML_STRING,
                                    -1,
                                    Types.VARCHAR,
                                    literal.value_);
                            }
                        }
                        else {
                            CMDbProperty prop = (CMDbProperty) literal.property_;
                            CMDbStoreDataSerializer serializer = prop.getDataSerializer();
                            Object value;
                            
                            try{
                            	// The property's serializer turns the value into the stored form
                            	// before the search binder writes it.
                            	value = serializer.serialize(literal.value_);
                            }
                            catch( CMException ex){
                            	if( prop.hasMeaning( CMPropertyMeaning.TENANTID ) ){
                            		// a tenant id that cannot be serialized is bound as -9999
                            		value = new Integer( -9999 );
                            	}
                            	else{
                            		throw ex;
                            	}
                            }

                            CMDbStoreDataBinder binder =
                                prop.getSearchDataBinder();

                            // A binder may fill more than one placeholder, so the offset it
                            // returns replaces the running index.
                            bindOffset = binder.bindData(
                                    curStmt,
                                    bindOffset,
                                    value);
                        }
                    }
                }
                // The CMID list binds last, matching its placeholders, which follow every other
                // condition in the statement text.
                if( whereCMIDsInfo != null
                	&& objectIDs != null) {
                	bindOffset =
                	    CMDbStoreDMLDef.bindWhereCMIDsInfo(
					                                    bindOffset,
					                                    curStmt,
					                                    objectIDs,
					                                    whereCMIDsInfo);
                	                                    }

                rs = curStmt.executeQuery();
            }
        } finally {
            // A non-null result set means the statement stays open for the caller.
            if (rs == null)
                CMDbStoreUtil.safeCloseStatement(queryStmt);
        }
        return rs;
    }

    /**
     * Runs select, where and order by as built by the constructor.
     */
    public ResultSet execute(CMDbConnection con) throws SQLException,
            CMException {
        String completeSelectStmt = selectStmt_;
        if (whereClause_ != null) {
            completeSelectStmt += whereClause_;
        }

        if (orderBy_ != null) {
            completeSelectStmt += orderBy_;
        }
        return execute(con, completeSelectStmt);
    }

    public ResultSet execute(CMDbConnection con, int[] objectIDs)
    throws SQLException, CMException
    {
    	return execute( con, objectIDs, false );
    }

    /**
     * Returns null for an empty id list. Otherwise the text becomes select + CMID from clause +
     * (existing WHERE ... AND, or a new WHERE) + CMID condition + order by, and the CMIDs are
     * bound after all other literals.
     */
    public ResultSet execute(CMDbConnection con, int[] objectIDs, boolean useParentIDs)
    throws SQLException, CMException {
        String completeSelectStmt = selectStmt_;

        if ( objectIDs.length == 0 ) {
            return null;
        }

        // make up where clause / from clause on cmids list
        CMDbStoreDMLDef.CMDbStoreWhereCMIDsInfo whereCMIDsInfo =
            constructWhereCMIDs(con, objectIDs, useParentIDs);
        String restOfStmt = whereCMIDsInfo.whereClause_;
        completeSelectStmt += whereCMIDsInfo.fromClause_;
        // whereClause_ already starts with WHERE, so only AND is needed before the CMID condition.
        if (whereClause_ != null && whereClause_.length() != 0) {
            completeSelectStmt += whereClause_;
            completeSelectStmt += sqlGenerator.createAndSql();
        }
        else {
            completeSelectStmt += sqlGenerator.createWhereSql();
        }
        completeSelectStmt += restOfStmt;

        if (orderBy_ != null) {
            completeSelectStmt += orderBy_;
        }

        return execute(con, completeSelectStmt, objectIDs, whereCMIDsInfo);
    }

    /**
     * A property lives on the base table when its first column belongs to CMOBJECTS, compared
     * without case.
     */
    static boolean isBaseTableColumn(CMDbProperty prop) {
        return(prop.columnCount() > 0
                && prop.getColumn(0).getTable().equalsIgnoreCase(
                        "CMOBJECTS"));
    }

    /**
     * Restricts by o.CMID, or by o.PCMID when matching the children of the given ids.
     */
    private CMDbStoreDMLDef.CMDbStoreWhereCMIDsInfo
    	constructWhereCMIDs(
                            CMDbConnection con,
                            int[]          objectIDs,
                            boolean        useParentCMIDs)
    throws SQLException, CMException {

        String idColumn = sqlGenerator.createColumnWithAliasSql(
        		"CMID", ALIAS_O);
        if (useParentCMIDs){
        	idColumn = sqlGenerator.createColumnWithAliasSql( "PCMID", ALIAS_O );
        }

        return new CMDbStoreDMLDef("").
        			constructWhereCMIDs(
        			         con,
        			         objectIDs,
        					 idColumn,
        					 true,
        					 true);
    }

    /**
     * Gets the connection from the store; the store must be a CMDbStore.
     */
    public CMStoreQueryInfo
    	constructWhereCMIDsNotInline(
                            CMStore        store,
                            int            objectIDsLength,
                            String         columnName)
    throws CMException {
        CMDbStore dbStore = (CMDbStore)store;
        CMDbConnection con = dbStore.getConnection();
        return new CMDbStoreDMLDef("").
        			constructWhereCMIDsNotInline(
	        			         con,
	        			         objectIDsLength,
	        					 columnName,
	        					 true);
    }

    /**
     * Returns null when there are no order-by fields, so the constructor keeps cacheOnly_
     * unchanged. Otherwise it returns the full ORDER BY text; each field is written as a
     * multilingual, format-rank, locale-rank or plain column expression, followed by ASC or DESC.
     */
    private String constructOrderBy(OrderByField[] orderBys) {
        if (orderBys != null && orderBys.length > 0) {
            StringBuffer orderByClause = new StringBuffer(sqlGenerator.createOrderBySql());

            StringBuffer buffer = orderByClause;

            // get sortcollation
            String sortCollationName = AdvancedSettings.SORTCOLLATION.trim();

            // Collation applies only on Oracle and SQL Server with a non-blank SORTCOLLATION
            // setting; it is never combined with the Derby special columns, which need a different
            // DBMS.
            boolean bUseCollation =
                (sortCollationName.length() > 0)
                && ((CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE)
                        || (CMDbConnection.dbms_ == CMDbConnection.DBMS_MSSQLSERVER));

            boolean bUseSpecialSortColumns = false;
            if ( CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY ) {
                bUseSpecialSortColumns = true;
            }

            // if use collation or special columns for order by, use temporary buffer first
            if ( bUseCollation || bUseSpecialSortColumns ) {
                // Without collation or special columns, buffer stays the same object as
                // orderByClause and expressions are written straight into it; otherwise each field
                // is built in this scratch buffer first.
                buffer = new StringBuffer();
            }

            for (int i = 0; i < orderBys.length; i++) {
                if (i > 0) {
                    orderByClause.append(sqlGenerator.createColumnsSeparator());
                }

                if ( bUseCollation || bUseSpecialSortColumns ) {
                    // The scratch buffer is cleared per field so each field's expression is
                    // handled on its own.
                    buffer.setLength(0);
                }

                // Only a plain column counts as simple; every other branch leaves this true.
                boolean bComplexOrderBy = true;
                CMDbProperty prop = (CMDbProperty) orderBys[i].property;
                if (prop.getBehaviourName() == "matchLocale") {
                    addMultilingualProperty(prop, buffer, true, false);
                }
                else if (prop.getBehaviourName() == "matchLocaleGetLocale") {
                    addMultilingualProperty(prop, buffer, true, true);
                }
                else if (prop.getBehaviourName() == "rankFormat") {
                    addFormatBestMatch(prop, buffer);
                }
                else if (prop.getBehaviourName() == "rankLocale") {
                    addLocaleBestMatch(prop, buffer);
                }
                else {
                    buffer.append(getColumn(prop, true));
                    bComplexOrderBy = false;
                }

                if ( bUseSpecialSortColumns ) {
                    // if needed create a special handling for an order by column, make a copy
                    // and set a reference for the order by column
                    if ( bComplexOrderBy ) {
                        if ( specialOrderByCols_ == null ) {
                            specialOrderByCols_ = new ArrayList<String>();
                        }
                        String colAlias = "sc" + String.valueOf(i);
                        specialOrderByCols_.add(buffer.toString() + sqlGenerator.createAsSql() + colAlias);
                        orderByClause.append(colAlias);
                    }
                    else {
                        orderByClause.append(buffer);
                    }
                }

                boolean canContainNationalChar = prop.canContainNationalChar();

                if ( bUseCollation ) {
                    // National-character columns get the DBMS collation; other columns are copied
                    // unchanged.
                    if ( canContainNationalChar ) {
                        // set collation ( database specific collation name provided )
                        sqlGenerator.appendOrderByForNationalCharacters(buffer, orderByClause);
                    }
                    else {
                        orderByClause.append(buffer);
                    }
                }

                if ( orderBys[i].bDescend ) { orderByClause.append(sqlGenerator.createDescSql() );
                } else {
                    orderByClause.append(sqlGenerator.createAscSql());
                }
            }

            return orderByClause.toString();
        }

        return null;
    }

    /**
     * True when the DBMS compares strings case-sensitively, which turns on UPPER in multilingual
     * order-by expressions.
     */
    public boolean requiresCIHandling() {
        return CMDbConnection.getDbmsInfo().getDbmsIsCaseSensitive();
    }

    public boolean parametersRequireCasting() {
        return CMDbConnection.dbms_ == CMDbConnection.DBMS_DB2;
    }

    /**
     * Returns the first outer slot whose table name matches exactly, skipping slots reserved for
     * exists subqueries; -1 when there is none.
     */
    private int findTable(String table) {
        for (int tableIdx = 0; tableIdx < numTables_; tableIdx++) {
            if ( tables_[tableIdx].equals(table)
            		&& !tablesNotInFromClause_.get(tableIdx)) {
                return tableIdx;
            }
        }

        return -1;
    }

    /**
     * force always takes a new slot, which is how exists subqueries get their own alias; otherwise
     * an existing outer join of the table is reused.
     */
    protected String getAlias(CMDbColumn propColumn, boolean force) {

        int tableIdx;
        if (force) {
            tableIdx = numTables_++;
            tables_[tableIdx] = propColumn.getTable();
        }
        else {
            tableIdx = findTable(propColumn.getTable());
            if (tableIdx < 0) {
                tableIdx = numTables_++;
                tables_[tableIdx] = propColumn.getTable();
            }
        }

        return CMDbStorePrepStmtCache.getTableAliases()[tableIdx];
    }

    /**
     * Logs an audit warning, then returns an empty string when the ancestor and object id arrays
     * are missing or differ in length. Otherwise it builds one bracketed OR of EXISTS subqueries,
     * one per object, each matching o.CMID to the object and the property table's CMID to the
     * object or any of its ancestors.
     */
    public String existsAcquirableExpression(CMProperty property)
    {
        CMIndications.Audit_Message_FreeFormText(
            "cmSearchByAcquirableProperty",
             new CMException.Parm[] {
                            new CMException.Parm("property", property.getName())
                            },
             50000,
            "Query",
            "ContentManagerService",
            "",
            "Warning",
            null);

        if (ancestorIds_ == null || objectIds_ == null
            || ancestorIds_.length != objectIds_.length) {
            return new String();
        }

        StringBuffer buffer = new StringBuffer();
        CMDbProperty prop = (CMDbProperty) property;

        String filter = prop.getFilter();

        // create the exists expression for each objectId
        buffer.append(sqlGenerator.createOpeningBracket());
        // Example: objectIds_ {7} and ancestorIds_ {{3, 1}} give EXISTS (... o.CMID = ? AND a.CMID
        // IN (?, ?, ?) ...) with bind values 7, 7, 3, 1 added in that order.
        for (int i = 0; i < objectIds_.length; i++) {
            if (i > 0) {
                buffer.append(sqlGenerator.createOrSql());
            }
            buffer.append(sqlGenerator.createExistsSelectFromSql());
            buffer.append(prop.getColumn(0).getTable());
            buffer.append(" ");

            // now add table alias to table map, note that we don't set the
            // correlation - thus
            // it cannot be found by the other functions
            // we don't allow other expressions in here because we need this
            // existence string to return the exists string including brackets.
            existsAlias_ = numTables_;
            // The slot is reserved before getAlias takes numTables_, so the alias belongs to this
            // subquery and stays out of the outer FROM clause.
            tablesNotInFromClause_.set(existsAlias_);

            String alias = getAlias(prop.getColumn(0), true);
            buffer.append(alias);

            buffer.append(sqlGenerator.createWhereSql());
            buffer.append(sqlGenerator.createColumnWithAliasSql(
            		"CMID", ALIAS_O));
            buffer.append(sqlGenerator.createEqualsBindParameterSymbol());
            buffer.append(sqlGenerator.createAndSql());
            // The value is added right after its placeholder is written, keeping literals_ in
            // placeholder order.
            addLiteral(null, new Integer(objectIds_[i]));
            buffer.append(alias);
            buffer.append(sqlGenerator.createAliasSeparator());
            buffer.append("CMID");
            buffer.append(sqlGenerator.createInNoSpaceSql());
            buffer.append(sqlGenerator.createOpeningBracket());
            buffer.append(sqlGenerator.createBindParameterSymbol());
            addLiteral(null, new Integer(objectIds_[i]));

            for (int j = 0; j < ((int[]) ancestorIds_[i]).length; j++) {
                buffer.append(sqlGenerator.createBindParametersSeparator());
                buffer.append(sqlGenerator.createBindParameterSymbol());
                addLiteral(null, new Integer(((int[]) ancestorIds_[i])[j]));
            }

            buffer.append(sqlGenerator.createClosingBracket());

            // properties stored in multiple records get no
            // value IS NOT NULL predicate
            if (!hasMultipleRecords(property)) {
                buffer.append(sqlGenerator.createAndSql());
                buffer.append(startIsNullExpression(property, true));
                buffer.append(endIsNullExpression(property, false));
            }
            if (filter != null && filter.length() > 0) {
                buffer.append(sqlGenerator.createAndSql());
                buffer.append(CMDbStoreUtil.substituteVars(filter, new String[] { "ALIAS" }, new String[] { alias
                        + sqlGenerator.createAliasSeparator() }));
            }

            if (property.isStoreIDBased() && property instanceof CMDbProperty) {
                appendPropertyID(buffer, property, alias);
            }
            buffer.append(sqlGenerator.createClosingBracket());
        }

        // Ends subquery mode so later column lookups use outer aliases again.
        existsAlias_ = -1;
        buffer.append(sqlGenerator.createClosingBracket());
        return buffer.toString();
    }

    /**
     * First half of a two-step EXISTS: writes only the FROM part and reserves the slot;
     * startExistsExpressionWhereClause must follow, then endExistsExpression.
     */
    public String startExistsExpressionFromClause(CMProperty property) {
        StringBuffer buffer = new StringBuffer(
                sqlGenerator.createExistsSelectFromSql());
        CMDbProperty prop = (CMDbProperty) property;

        buffer.append(prop.getColumn(0).getTable());
        buffer.append(" ");

        // now add table alias to table map, note that we don't set the
        // correlation - this must be done by the where clause for the exists
        // though to be considered
        existsAlias_ = numTables_;
        tablesNotInFromClause_.set(existsAlias_);
        String alias = getAlias(prop.getColumn(0), true);
        buffer.append(alias);

        return buffer.toString();
    }

    /**
     * Needs existsAlias_ set by startExistsExpressionFromClause; correlates the subquery to
     * o.CMID, then adds the property filter and PROPID conditions.
     */
    public String startExistsExpressionWhereClause(CMProperty property) {
        if (existsAlias_ == -1) {
            throw new IllegalStateException(
                    "startExistsExpressionWhereClause should "
                            + "be called after startExistsExpressionFromClause");
        }
        StringBuffer buffer = new StringBuffer(sqlGenerator.createWhereSql());
        CMDbProperty prop = (CMDbProperty) property;
        String filter = prop.getFilter();
        // Inside a subquery, a column of the subquery's table resolves to the subquery alias.
        String alias = getColumnAlias(prop);

        sqlGenerator.appendJoinColumnsWithAlias("CMID",
                ALIAS_O, "CMID", alias, buffer);

        if (filter != null && filter.length() > 0) {
            buffer.append(sqlGenerator.createAndSql());
            buffer.append(CMDbStoreUtil.substituteVars(filter, new String[] { "ALIAS" }, new String[] { alias
                    + sqlGenerator.createAliasSeparator() }));
        }

        if (property.isStoreIDBased() && property instanceof CMDbProperty) {
            appendPropertyID(buffer, property, alias);
        }

        return buffer.toString();
    }

    public String startExistsExpression(CMProperty property) {
    	return startExistsExpression( property, true );
    }

    /**
     * Opens an EXISTS (or a COUNT form where the DBMS needs it) over the property's table,
     * correlated on CMID and narrowed by the property filter and PROPID. For ID-based properties
     * it can also drop references to deleted objects through a CMOBJECTS join aliased d0. The
     * caller closes it with endExistsExpression.
     */
    public String startExistsExpression(CMProperty property, boolean excludeDeleteObjects) {
        StringBuffer buffer = new StringBuffer();

        if (useCountInsteadOfExistsExpression()) {
            buffer.append(sqlGenerator.createSelectCountInsteadOfExistsSql());
        } else {
            buffer.append(sqlGenerator.createExistsSelectFromSql());
        }

        CMDbProperty prop = (CMDbProperty) property;
        String filter = prop.getFilter();

        buffer.append(prop.getColumn(0).getTable());
        buffer.append(" ");

        // now add table alias to table map, note that we don't set the
        // correlation - this must be done by the where clause for the exists
        // though to be considered
        existsAlias_ = numTables_;
        tablesNotInFromClause_.set(existsAlias_);
        String aliasDeletedObjects = "d0";
        String alias = getAlias(prop.getColumn(0), true);
        buffer.append(alias);

        // The deleted-object join must follow the table alias and come before WHERE.
        if(property.isStoreIDBased() && excludeDeleteObjects ){
            appendJoinExcludeDeletedObjects( buffer, property, alias, aliasDeletedObjects);
        }

        buffer.append(sqlGenerator.createWhereSql());

        sqlGenerator.appendJoinColumnsWithAlias("CMID",
                ALIAS_O, "CMID", alias, buffer);

        if (filter != null && filter.length() > 0) {
            buffer.append(sqlGenerator.createAndSql());
            buffer.append(CMDbStoreUtil.substituteVars(filter, new String[] { "ALIAS" }, new String[] { alias
                    + sqlGenerator.createAliasSeparator() }));
        }

        if (property.isStoreIDBased()) {
            appendPropertyID(buffer, property, alias);
            if(excludeDeleteObjects){
            	appendExcludeDeletedObjects( buffer, property, aliasDeletedObjects);
            }
        }

        return buffer.toString();
    }

    /**
     * Writes " AND (a.PROPID = x OR a.PROPID = y) " for the property and each of its subproperties
     * that has a property id; writes nothing when none has one.
     */
    private void appendPropertyID( StringBuffer buffer, CMProperty property, String alias ){

        if ( property instanceof CMDbProperty ) {
            ArrayList<? extends CMProperty> subpropertiesAndSelf = ((CMDbProperty) property).getSubpropertiesAndSelf();
            boolean firstTime = true;

            for( int subpropertyIdx = 0; subpropertyIdx < subpropertiesAndSelf.size(); subpropertyIdx++ ) {
                CMDbProperty subproperty = (CMDbProperty)subpropertiesAndSelf.get( subpropertyIdx );

                if ( subproperty.hasPropertyID() ) {
                    if ( !firstTime ) {
                        buffer.append(sqlGenerator.createOrSql());
                    }
                    else {
                        buffer.append(sqlGenerator.createAndSql());
                        buffer.append( sqlGenerator.createOpeningBracket() );
                    }
                    sqlGenerator.appendColumnWithAliasEqualsLiteral("PROPID", alias, 
                    		String.valueOf(((CMDbProperty) subpropertiesAndSelf.get( subpropertyIdx )).getPropertyID()), buffer);
                    firstTime = false;
                }
            }

            if ( !firstTime ) {
                buffer.append(sqlGenerator.createClosingBracket());
                // keep a trailing space after the closing bracket
                buffer.append( " " );
            }
        }
    }

    /**
     * Adds a condition that the OBJECTCLASS column of the referenced object, reached through the
     * given alias, differs from the deleted-object class id.
     */
    private void appendExcludeDeletedObjects( StringBuffer buffer, CMProperty property, String alias ){
    	if ( property instanceof CMDbProperty ) {
    		 buffer.append(sqlGenerator.createAndSql());
    		 buffer.append(sqlGenerator.createOpeningBracket());

             sqlGenerator.appendColumnWithAliasNotEqualsLiteral(((CMDbProperty) CMProperty.OBJECTCLASS).getColumn(0).getName(),
                     alias, String.valueOf( CMObjectClass._DELETEDOBJECT.getID() ), buffer);
             buffer.append( sqlGenerator.createClosingBracket() );
             // keep a trailing space after the closing bracket
             buffer.append( " " );
    	}
    }
    
    /**
     * Joins CMOBJECTS as the given alias on the referencing row's REFCMID, so the referenced
     * object's class can be tested.
     */
    private void appendJoinExcludeDeletedObjects( StringBuffer buffer, CMProperty property, String alias, String aliasDeletedObjects){
    	if ( property instanceof CMDbProperty ) {

	        buffer.append(sqlGenerator.createLeftOuterJoinTableWithAliasSql("CMOBJECTS", aliasDeletedObjects));
	        sqlGenerator.appendOnJoinColumns( "REFCMID", alias, 
            "CMID", aliasDeletedObjects, buffer);
    	}
    }

    /**
     * Clears existsAlias_ so later columns resolve against the outer query, and returns the
     * bracket that closes the subquery.
     */
    public String endExistsExpression() {
        existsAlias_ = -1;
        return sqlGenerator.createClosingBracket();
    }

    public boolean inExistsExpression() {
        return existsAlias_ > -1 ? true : false;
    }

    public boolean suppressCachePredicates() {
        return suppressCachePredicates_;
    }

    public String getSelectStmt() {
        return selectStmt_;
    }

    public String getWhereClause() {
        return whereClause_;
    }

    public String getOrderBy() {
        return orderBy_;
    }

    public String getColumn(CMProperty property, boolean forPredicate) {
        return getColumn(property, forPredicate, false);
    }

    /**
     * Resolves the property's column and alias, clears cacheOnly_ for uncached properties, and
     * lets CMDbStoreUtil render it, telling it whether the column is LONGVARBINARY.
     */
    public String getColumn(CMProperty property, boolean forPredicate,
            boolean forIsNullPredicate) {
        CMDbProperty prop = (CMDbProperty) property;
        String alias = null;

        CMDbColumn column = getPropertyColumn(prop);

        if (!prop.isCached())
            cacheOnly_ = false;

        alias = getColumnAlias(prop);

        return CMDbStoreUtil.getPropertySelectString(connection, alias, prop,
                column.getDbType() == Types.LONGVARBINARY, forPredicate,
                forIsNullPredicate);
    }

    /**
     * NAME, DEFAULTNAME and multilingual-related properties with more than one column keep their
     * value in column 1; every other property uses column 0.
     */
    public CMDbColumn getPropertyColumn(CMProperty property) {
        CMDbProperty prop = (CMDbProperty) property;
        int colIdx = 0;

        if (prop.columnCount() > 1 &&
            (prop == CMProperty.NAME || prop == CMProperty.DEFAULTNAME ||
                prop.isMultilingualRelated()))
        {
            colIdx = 1;
        }
        return prop.getColumn(colIdx);
    }

    /**
     * Inside an exists subquery, the subquery's own table gets its alias and other tables an outer
     * join; outside, base-table properties use o and others a reused or new outer join slot.
     */
    public String getColumnAlias(CMProperty property) {
        CMDbProperty prop = (CMDbProperty) property;
        String alias = null;
        CMDbColumn column = getPropertyColumn(prop);

        if (!prop.isCached()) {
            cacheOnly_ = false;
        }

        if (existsAlias_ != -1) {
            if (tables_[existsAlias_].equals(column.getTable())) {
                alias = CMDbStorePrepStmtCache.getTableAliases()[existsAlias_];
            } else {
                alias = getAlias(column, false);
            }

        } else {
            // columns of the base table use the object alias
            if (CMDbStoreSelectDef.isBaseTableColumn(prop)) {
                alias = ALIAS_O;
            } else {
                alias = getAlias(column, false);
            }
        }
        return alias;
    }

    public String getColumnForCMID(boolean forPredicate) {
        String alias = null;

        alias = ALIAS_O;

        return sqlGenerator.createColumnWithAliasSql("CMID", alias);
    }

    /**
     * Returns null for a missing query or an empty id list, and also whenever reduceOnly is set.
     * Otherwise it returns the CMIDs, among objectIDs, that match the step, and an empty list when
     * every predicate of the step can be processed by the cache.
     */
    public static CMIntList executeStepInDB(CMStore store,
                                            CMStorePathStep query,
                                            int[] objectIDs, boolean reduceOnly)
            throws CMException {
        CMIntList referencingObjIDs = null;
        if (objectIDs == null || objectIDs.length == 0 || query == null)
            return null;

        // determine whether the step has a predicate that cannot be
        // processed by cache
        boolean stepHasDbPredicateNotContainsReferences = false;
        int predicateCount = query.Predicates != null ?
                               query.Predicates.size() : 0;
        for (int i=0; i<predicateCount;++i) {

        	// Checked once per predicate, so a long predicate list can be stopped by cancellation
        	// or timeout.
        	CMExecutionContext.checkCancelOrTimeOut();
            CMStorePredicateElement elem = query.Predicates.get(i);
            if (elem instanceof CMStorePathPredicate)
            {
                CMStorePathPredicate pathPredicate =
                    (CMStorePathPredicate)elem;

                if ( !pathPredicate.CanBeProcessedByCache( ) )
                {
                    stepHasDbPredicateNotContainsReferences = true;
                }
             }
         }

        // If only the id list needs to be reduced, no query to DB is needed
        if ( reduceOnly ) {
           return referencingObjIDs;
        }

        if ( stepHasDbPredicateNotContainsReferences ) {

            int[] reducedObjectIDs = objectIDs;
            referencingObjIDs = new CMIntList();

            ResultSet rs = null;
            CMDbStore dbStore = (CMDbStore) store;
            CMDbConnection con = dbStore.getConnection();
            try {

            	CMExecutionContext.checkCancelOrTimeOut();
                // No properties and no order by: the statement selects only o.CMID, read as column
                // 1 below; cache predicates are not suppressed.
                CMDbStoreSelectDef dbQuery = new CMDbStoreSelectDef(con,
                        query, null, null, false, false, null, true, 0);

                rs = dbQuery.execute(con, reducedObjectIDs);
                while (rs.next()) {
                    referencingObjIDs.add(rs.getInt(1));
                }
            } catch (SQLException ex) {
                CMDbStoreExceptionUtil.handleSQLException(con, ex,
                        "cmUnexpectedResultProcessingFailure");
            } finally {
                CMDbStoreUtil.safeCloseStatementViaResultSet(rs);
            }

        }


        if (referencingObjIDs == null) {
            referencingObjIDs = new CMIntList();
        }

        return referencingObjIDs;
    }

    /**
     * Runs the step over the children of parentIds by matching o.PCMID and returns their CMIDs; an
     * empty parent list yields an empty result.
     */
    public static CMIntList executeChildStepInDB(
		CMStore store,
		int[] parentIds,
		CMStorePathStep query)
    throws CMException {
        CMIntList resultIds = new CMIntList();

        ResultSet rs = null;
        CMDbStore dbStore = (CMDbStore) store;
        CMDbConnection con = dbStore.getConnection();
        try {
            CMDbStoreSelectDef dbQuery = new CMDbStoreSelectDef(con,
                    query, null, null, false, false, null, true, 0);
            rs = dbQuery.execute(con, parentIds, true);
            // The null test covers the empty-parent case, where execute returns no result set.
            while (rs != null && rs.next()) {
            	resultIds.add(rs.getInt(1));
            }
        } catch (SQLException ex) {
            CMDbStoreExceptionUtil.handleSQLException(con, ex,
                    "cmUnexpectedResultProcessingFailure");
            // Returned when handleSQLException itself does not throw.
            return resultIds;
        } finally {
            CMDbStoreUtil.safeCloseStatementViaResultSet(rs);
        }

        return resultIds;
    }

    // Temporary storage for literal inserting.
    public void addLiteralNotInline(
            CMStoreQueryInfo queryNotInline,
            CMProperty           property,
            Object               literal) {
        
        // Groups literals per query info; put stores the list again, which for an existing key is
        // the same list.
        ArrayList queryLiterals = null;
        if (literalsNotInline_ == null) {
            literalsNotInline_ = new HashMap<CMStoreQueryInfo, ArrayList<Literal>>();
        } else {
            queryLiterals = (ArrayList) literalsNotInline_.get(queryNotInline);
        }
        if (queryLiterals == null) {
            queryLiterals = new ArrayList();
        }
        queryLiterals.add(new Literal(property, literal));
        literalsNotInline_.put(queryNotInline, queryLiterals);
    }

    /**
     * Bound later with setObject, with no property-specific serialization.
     */
    @Override
    public void addLiteralValue(Object literal) {
        literals_.add(new LiteralValue(literal));
    }

    /**
     * Records the value for binding in call order and returns the placeholder text to write into
     * the SQL, so the caller must insert the returned text immediately to keep the order.
     */
    public String addLiteral(
            CMProperty           property,
            Object               literal)
    {
        literals_.add(new Literal(property, literal));

        return CMDbStoreUtil.addLiteral(connection, property, literal);
    }

    /**
     * Only blob properties on Sybase need the special IS NULL form; every other case returns
     * false.
     */
    public boolean requiresSpecialIsNullHandling(CMProperty property) {
        if ( CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE &&
            property instanceof CMDbProperty ) {

            CMDbProperty prop = (CMDbProperty) property;
            return prop.storedAsBlob();
        }
        else {
            return false;
        }
    }

    public String getIsNullExpression(String column, boolean bIsNull) {
    	return sqlGenerator.createIsNullExpression(column, bIsNull);
    }

    /**
     * Renders the column with the IS NULL flag set so CMDbStoreUtil can adapt it, then opens the
     * test.
     */
    public String startIsNullExpression(CMProperty property, boolean forPredicate) {
        return  sqlGenerator.createStartIsNullExpression(
        		getColumn(property, forPredicate, true),
                requiresSpecialIsNullHandling(property));
    }

    public String endIsNullExpression(CMProperty property, boolean isNull) {
        return sqlGenerator.createEndIsNullExpression(requiresSpecialIsNullHandling(property), isNull);
    }

    /**
     * Properties that can occupy several rows per object: names, multilingual-related ones and
     * array-stored ones; the acquirable EXISTS skips its NOT NULL test for them.
     */
    public boolean hasMultipleRecords(CMProperty property) {
        if (property instanceof CMDbProperty) {
            CMDbProperty prop = (CMDbProperty) property;
            return property == CMProperty.NAME ||
                   property == CMProperty.DEFAULTNAME ||
                   property.isMultilingualRelated() ||
                   prop.isStoredAsArray();
        } else
            return false;
    }

    public int getMaxObjectsInline() {
    	return CMDbConnection.getMaxObjectsInline();
    }
    public int getMaxRefObjectsInline() {
    	return CMDbConnection.getMaxRefObjectsInline();
    }

    /**
     * The DBMS info decides whether an EXISTS is replaced by a COUNT subquery.
     */
    public boolean useCountInsteadOfExistsExpression(){
		return CMDbConnection.getDbmsInfo().getDbmsReplaceExistsWithCount();
    }

    /**
     * Used by getInheritanceQuery; a subclass can override it to return its own kind of select.
     */
    protected CMDbStoreSelectDef newSelectDef(CMDbConnection con,
                                              CMProperty[] props)
    throws CMStoreUnexpected {
        return new CMDbStoreSelectDef(con, null, props, null);
    }

    //// Support classes and methods

    private static class MLPropInfo {
        /**
         * The multilingual property, compared by identity when it is looked up again.
         */
        CMProperty property_;
        /**
         * First of the two consecutive default-match slots for this property.
         */
        int tableIdx_;

        MLPropInfo(CMProperty prop, int tableIdx) {
            property_ = prop;
            tableIdx_ = tableIdx;
        }
    }

    /**
     * A bind value with the property that decides how it is serialized and bound; a null property
     * means a plain Integer or string.
     */
    private static class Literal {
        CMProperty property_;
        Object value_;

        Literal(CMProperty prop, Object value) {
            property_ = prop;
            value_ = value;
        }
    }

    /**
     * A bind value passed to setObject as it is.
     */
    private static class LiteralValue {
        Object value_;

        LiteralValue(Object value) {
            value_ = value;
        }
    }

    /**
     * Must run before any select with filterBurstOutput set; until then getBurstOutputSelection
     * returns null. A parse failure is turned into an IllegalStateException.
     */
    static void init() {
        StringReader reader =
            new StringReader("(isNull('_recipients') or matchesIdentity(@_UfRecipients))");

        CMPathStepTokenizer toker = new CMPathStepTokenizer( reader );

        try {
            selectBurstOutput_ = new CMStorePathPredicate(toker,-1);
        }
        catch ( Exception ex ) {
            throw new IllegalStateException("CMDbStoreSelectDef: invalid predicate " + ex.toString());
        }
    }

    private final static CMStorePathPredicate getBurstOutputSelection() {
        return selectBurstOutput_;
    }

	/**
	 * @see com.norbevia.cm.dbstore.ISelectDef#getColumnsSeparator()
	 */
	public String getColumnsSeparator() {
		return sqlGenerator.createColumnsSeparator();
	}

	/**
	 * @see com.norbevia.cm.dbstore.ISelectDef#getLiteralsSeparator()
	 */
	public String getLiteralsSeparator() {
		return sqlGenerator.createBindParametersSeparator();
	}
    
	/**
	 * Maps a column position, not a property index, back to its property; for example, position 1
	 * returns properties_[columnMap_[1]].
	 */
	public CMDbProperty getMappedProperty(int idx){return (CMDbProperty)properties_[columnMap_[idx]];}
}
