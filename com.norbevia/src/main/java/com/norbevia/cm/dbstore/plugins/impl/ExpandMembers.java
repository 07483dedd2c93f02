/*
 * Implements the expandMembers path function, which turns one or more starting search paths into
 * the accounts and contacts reachable through their members properties. execute reads the path
 * argument, splitting a union into its parts, and reads the optional includeGroups flag. It then
 * hands the paths to findMembers, which walks group membership level by level and returns a list
 * of search paths. That list becomes a CMDbStoreSearchPathResults built with the caller's
 * properties, order, operation, permissions and the current passport. Subclasses narrow which
 * members are followed by installing a Filter through setFilter; with no filter, every non-null
 * member is followed.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreSearchPathResults;
import com.norbevia.cm.dbstore.CMStoreMetadata;
import com.norbevia.cm.dbstore.plugins.NodeSetFunctionBaseImpl;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.ObjectClassMapping;
import com.norbevia.cm.store.PropertyMapping;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ExpandMembers extends NodeSetFunctionBaseImpl
{
    /**
     * Value of the second argument that also reports nested groups and roles, not just accounts
     * and contacts.
     */
    private static final String INCLUDE_GROUPS_PARAM = "includeGroups";
    /**
     * Matched literally against the input paths and against each resolved path; when groups are
     * included, reaching it makes it the whole result.
     */
    private static final String EVERYONE = "CAMID(\"::Everyone\")";
    /**
     * Checked only by handleSpecialGroups after the walk has finished.
     */
    private static final String ALL_AUTHENTICATED_USERS = 
                                "CAMID(\"::All Authenticated Users\")";
    private static final String ANONYMOUS = "CAMID(\"::Anonymous\")";

    /**
     * Decides for each member reference whether findMembers follows it; a rejected member is
     * neither queried nor reported.
     */
    protected interface Filter
    {
        public boolean allow(CMObjectReference reference);
    }

    /**
     * The order is fixed because findMembers reads each row by index: 0 is members, 1 is search
     * path, 2 is object class.
     */
    protected CMProperty[] queryProperties;
    /**
     * Null means every member is allowed; see allowMember.
     */
    protected Filter filter;

    public ExpandMembers(CMStoreMetadata metadata)
    {
        super(metadata);
        initMetadata(metadata);
    }

    private void initMetadata(CMStoreMetadata metadata)
    {
        PropertyMapping propMap = metadata.getPropertyMap();
        queryProperties = new CMProperty[]{
                                propMap.members(),
                                propMap.searchPath(),
                                propMap.objectClass()};
    }

    public int[] getArgTypes()
    {
        return new int[] { 1,
                           1073741829 };
    }

    public int getId()
    {
        return 17;
    }

    public String getName()
    {
        return "expandMembers";
    }

    public int getReturnType()
    {
        return 1; 
    }

    public boolean allowCompoundPathArguments()
    {
        return true;
    }

    protected void setFilter( 
                             Filter filter)
    {
        this.filter = filter;
    }

    public void validatePredicateFunction(
                              CMStorePathPredicateFunction predFunc)
    {
        // Do Nothing ... No specific validation necessary for this function.
    }

    public CMStoreQueryResults execute(
                              CMStore store,
                              CMStorePathStep firstStep,
                              ICMStorePath path,
                              CMProperty [] properties,
                              OrderByField [] orderBy,
                              int operation,
                              int permissions,
                              List<String> extraPermission,
                              int skipObjects,
                              int maxObjects)
                        throws CMException
    {
        // Only the first predicate of the first step is read, since it holds this function's
        // parsed call.
        CMStorePathPredicateFunction parsedFunc =
            ( CMStorePathPredicateFunction ) firstStep.Predicates.get(0);

        ArrayList<String> searchPaths = new ArrayList<String>();
        boolean includeGroupsAndRoles = false;

        // With no arguments the list stays empty, so findMembers returns an empty list and the
        // results are empty.
        if(parsedFunc.args.size() > 0) {
            ICMStorePath arg = (ICMStorePath) parsedFunc.args.get(0);
            // A union argument is split into its elements so that each one is resolved on its own.
            if (arg.isUnion())
            {
                for (int i=0; i<arg.size(); i++)
                {
                    ICMStorePath newPath = arg.compoundPathElementAt(i);
                    searchPaths.add(newPath.toString());
                }
            }
            else
            {
                searchPaths.add (arg.toString());
            }

            // The optional second argument turns on the inclusion of groups and roles.
            if (parsedFunc.args.size() > 1)
            {
                 // The comparison is exact and case-sensitive, so any other string leaves groups
                 // and roles off.
                 includeGroupsAndRoles = INCLUDE_GROUPS_PARAM.equals(
                                                 parsedFunc.getStringArgument(1));
            }
        }

        ArrayList<String> foundObjects = findMembers(store, searchPaths,
                                                     includeGroupsAndRoles);

        // The result set receives the current request's passport together with the caller's
        // permissions.
        String passportId = CMExecutionContext.get().getAccManPassportID();
        CMStoreQueryResults results = new CMDbStoreSearchPathResults(foundObjects,
                                            (CMDbStore) store,
                                            properties, 
                                            orderBy,
                                            operation,
                                            permissions,
                                            passportId,
                                            extraPermission);
        
        return(results);
    }

    /*
     * Helper method that traverses all specified SearchPaths and adds their
     * found members, to the list of SearchPaths that will be returned.
     *
     */
    private ArrayList<String> findMembers(CMStore store,
                                          ArrayList<String> querySearchPaths,
                                          boolean includeGroupsAndRoles)
                        throws CMException
    {
        ArrayList<String> foundObjects = new ArrayList<String>();

        // This is a literal string match, so it returns Everyone without running any query;
        // another spelling of the same path is not caught here.
        if (includeGroupsAndRoles &&
            querySearchPaths.contains(EVERYONE))
        {
            foundObjects.add(EVERYONE);
            return foundObjects;
        }

        ObjectClassMapping classMap = metadata.getClassMap();
        // Holds every resolved path and every member path ever queued, so a path enters moreToGo
        // only on its first add.
        HashSet<String> alreadySeen = new HashSet<String>();
        // moreToGo is the current level of the walk. The first level is the caller's own list,
        // which is only read and never added to.
        ArrayList<String> moreToGo = querySearchPaths;
        // While true, the groups being resolved are the starting paths themselves; they are
        // expanded but not reported.
        boolean firstPass = true;

        while (!moreToGo.isEmpty())
        {
            Iterator<String> iterPaths = moreToGo.iterator();

            // A fresh list collects the next level while the iterator still walks the old one.
            moreToGo = new ArrayList<String>();

            while (iterPaths.hasNext())
            {
                String strSearch = iterPaths.next();
                CMStorePath objectContext =
                                        new CMStoreXPath(strSearch);
                CMStoreQueryResults results = null;

                try
                {
                    // Each path is resolved with an admin query for the three queryProperties,
                    // whatever permissions the caller passed.
                    results = store.executeQuery(
                                           objectContext,
                                           queryProperties,
                                           null,
                                           CMStore.OP_QUERY,
                                           CMStore.PERM_ADMINQUERY,
                                           null);
                } catch (CMStoreObjectNotFound e)
                {
                    // Skip search paths that no longer resolve to an object.
                    continue;
                }

                try
                {
                    // A path that yields no row is skipped, and only the first row is examined.
                    if (!results.next())
                    {
                        continue;
                    }

                    CMObjectClass objectClass =
                                            (CMObjectClass) results.getValue(2);
                    String strPath =
                                       results.getValue(1).toString();
                    // The resolved search path is what gets recorded and reported, not the queried
                    // string.
                    alreadySeen.add(strPath);

                    // Class objects are compared by identity against the metadata's account and
                    // contact classes; every other class is treated as a group.
                    if (objectClass == classMap.account() ||
                        objectClass == classMap.contact())
                    {
                        // Found a leaf node (account or contact)
                        addToStringList(foundObjects, strPath);
                    }
                    else
                    {
                        // Example with groups included: start at group A, whose members are
                        // account U and group B. Pass one reports nothing for A and queues U and
                        // B. Pass two reports U and also B, since it is no longer the first pass,
                        // then queues B's members.
                        if (includeGroupsAndRoles && !firstPass)
                        {
                            // Reaching Everyone ends the whole walk at once with it as the only
                            // result; the finally block still releases the results.
                            if (EVERYONE.equals(strPath))
                            {
                                foundObjects.clear();
                                foundObjects.add(strPath);
                                return foundObjects;
                            }
                            else
                            {
                                addToStringList(foundObjects, strPath);
                            }
                        }

                        // Add all members of this group to queue for looking up.
                        CMDbStoreBaseClassArray membersProp =
                                               (CMDbStoreBaseClassArray) results.getValue(0);
                        // A group with no value for its members property contributes nothing
                        // further.
                        if (membersProp != null)
                        {
                            for (int i = 0; i < membersProp.getSize(); i++)
                            {
                                CMObjectReference member =
                                                (CMObjectReference) membersProp.getItem(i);
                                if (member == null)
                                    continue;

                                /*
                                 * Apply the optional filter
                                 */
                                if (!allowMember(member))
                                {
                                    continue;
                                }

                                String memberPath =
                                                      member.getSearchPath();
                                // HashSet.add returns false for a path already seen, so a member
                                // of several groups, or a cycle of groups, is queued only once.
                                if (alreadySeen.add(memberPath))
                                {
                                    moreToGo.add(memberPath);
                                }
                            }
                        }
                    }
                } finally
                {
                    if (results != null)
                    {
                        results.release();
                    }
                }
            }
            // Every later level consists of members found during the walk, so groups from here on
            // are reported.
            firstPass = false;
        }

        if (includeGroupsAndRoles)
        {
            // The seen set is passed rather than the result list, so special groups that were only
            // starting points or queued members still count.
            handleSpecialGroups(alreadySeen, foundObjects);
        }
        return (foundObjects);
    }

    /**
     * The set is findMembers' alreadySeen, and the list is replaced in place. Example: if the set
     * holds All Authenticated Users and Anonymous, a list of accounts becomes just Everyone.
     */
    private void handleSpecialGroups(HashSet<String> foundObjects, ArrayList<String> foundPaths)
    {
        /*
         * If "Everyone" was seen, it replaces the whole list.
         * Otherwise, if the authenticated users group was seen, the list is replaced by:
         * 1) "Everyone" if the Anonymous user was also seen,
         * 2) the authenticated users group otherwise.
         */
        if (foundObjects.contains(EVERYONE))
        {
            // don't even add all authenticated users here ...
            foundPaths.clear();
            foundPaths.add(EVERYONE);
        }
        else if (foundObjects.contains(ALL_AUTHENTICATED_USERS))
        {
            foundPaths.clear();
            if (foundObjects.contains(ANONYMOUS))
            {
                // replace (Everyone) ...
                foundPaths.add(EVERYONE);
            }
            else
            {
                // for an authenticated user include this role
                foundPaths.add(ALL_AUTHENTICATED_USERS);
            }
        }
    }

    /**
     * Subclasses may override this; by default it defers to the installed Filter.
     */
    protected boolean allowMember(
                           CMObjectReference member)
    {
        boolean bAllow = true;
        if ( filter != null )
        {
            bAllow = filter.allow(member);
        }

        return bAllow;
    }

    /**
     * Will add the String data to a list if the data is not already in the list.
     * 
     * @param foundObjects is the List object that we are adding data to.
     * @param objectNewValue is the String object that could be added.
     * @return boolean true of the String was inserted into the List.
     */
    private boolean addToStringList(ArrayList<String> foundObjects, String objectNewValue)
    {
        // A linear scan keeps the first-found order and drops duplicates, at the cost of one scan
        // per insert.
        if (!foundObjects.contains(objectNewValue))
        {
            foundObjects.add(objectNewValue);
            return true;
        }
        return false;
    }
}
