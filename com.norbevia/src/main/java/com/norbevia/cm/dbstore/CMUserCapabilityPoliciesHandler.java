/*
 * Resolves the user capability policies value for one object, either from the object's own row or
 * by inheriting it from an ancestor that has policies. A static, synchronized set of object IDs
 * known to carry policies is filled by populateUserCapabilityPoliciesSet and kept current by
 * policyUpdated, and getValue consults it to decide between reading the object's own column and
 * walking its ancestors. Policy bytes are cached in CMDbStoreFactory.userCapabilityPoliciesCache_,
 * keyed by object ID. When an ancestor's bytes are not cached yet, the handler registers the need
 * with the acquired-properties handler and subscribes, and acquiredValuePublished later adds the
 * published bytes to that cache. When the advanced setting is off, objects without their own
 * policy get the policies of the /content object, which are remembered in static fields.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStoreXPath;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

//* Responsible for acquiring user capability policies when objectsID don't have one
//* and passing them on to anyone else who needs them.
public class CMUserCapabilityPoliciesHandler extends CMAcquiredPropertySubscriber
{
    /**
     * Object IDs that carry their own policies, shared by all instances; hasPolicy reads it
     * without a null check, so populateUserCapabilityPoliciesSet or policyUpdated must have run
     * before getValue is called.
     */
    protected static Set<Integer> objectsThatHavePolicies_ = null;

    /**
     * Remembered /content policies; a null result is not remembered, so the lookup repeats until
     * it yields bytes.
     */
    private static byte[] slashContentPolicies_ = null;
    /**
     * Object ID of /content once found; -1 means not found yet, so a failed lookup is retried on
     * the next call.
     */
    private static int contentID_ = -1;

    static public void populateUserCapabilityPoliciesSet(CMDbConnection con)
    throws CMException
    {
        // Clearing the field first makes initPoliciesSet allocate a new empty set, so IDs from an
        // earlier load do not survive a reload.
        objectsThatHavePolicies_ = null;
        initPoliciesSet();
        try
        {
            // Selects every object that has the userCapabilityPolicies property; only the ID
            // column is read from each row.
            CMStorePathStep step = new CMStorePathStep("*[hasProperty('userCapabilityPolicies')]");
            CMDbStoreSelectDef selectStmt;
            selectStmt = new CMDbStoreSelectDef( con, step, null, null);

            ResultSet rs = selectStmt.execute( con );
            try
            {
                while ((rs.next()))
                {
                    // Column 1 holds the object ID, converted through its string form to an
                    // Integer so it matches the keys used by hasPolicy and policyUpdated.
                    Object id = CMDbStorePropertySerialization.getColumnByProperty( rs, 1, CMProperty._CMID );
                    objectsThatHavePolicies_.add( new Integer( id.toString() ) );
                }
            }
            finally
            {
                CMDbStoreUtil.safeCloseStatementViaResultSet( rs );
            }
        }
        catch(Exception ex)
        {
            // Any failure, SQL or otherwise, is wrapped in a CMException with this message key;
            // IDs added before the failure stay in the set.
            throw new CMException(ex, "cmFailedToLoadUserCapabilityPoliciesCache");
        }
    }

    /**
     * Keeps the ID set and the byte cache in step after a policy change: the cached bytes are
     * dropped either way, so the next read reloads them, and the ID is removed or added depending
     * on removed.
     */
    static public void policyUpdated(Integer obj_id, boolean removed)
    {
        CMUserCapabilityPoliciesHandler.initPoliciesSet();
        CMDbStoreFactory.userCapabilityPoliciesCache_.remove( obj_id );
        if( removed )
        {
            objectsThatHavePolicies_.remove( obj_id );
        }
        else
        {
            if ( !objectsThatHavePolicies_.contains( obj_id ) )
                objectsThatHavePolicies_.add( obj_id );
        }
    }

    public CMUserCapabilityPoliciesHandler(
            int objectID,
            CMDbStore store,
            CMDbStoreAcquiredPropertiesHandler acquiredPropHandler,
            CMProperty prop)
    {
        super( objectID, store, acquiredPropHandler, prop);
    }

    /**
     * An object with its own policy is served from the cache or from the column at propPosition;
     * otherwise the inherited value is returned, which is null while an ancestor's value is still
     * pending.
     */
    public Object getValue(int propPosition, ResultSet rs) throws CMException, java.sql.SQLException
    {
        if ( hasPolicy( objectID_ ) )
            return queryPolicies( propPosition, rs );
        return queryAncestors();
    }

    /**
     * Stores the published bytes under the ID of the object they came from, so later
     * getAncestorPolicy calls for that ancestor hit the cache.
     */
    public void acquiredValuePublished(CMDbStoreAcquiredValue value)
    {
        Integer acquiredFrom = new Integer(value.getAcquiredFrom());
        byte[] ucPolicies = (byte[])value.getValue();

        CMDbStoreFactory.userCapabilityPoliciesCache_.add( acquiredFrom, ucPolicies );
    }

    protected static void initPoliciesSet()
    {
        if ( objectsThatHavePolicies_ == null )
            objectsThatHavePolicies_ = Collections.synchronizedSet( new HashSet<Integer>() );
    }

    private byte[] queryAncestors()
    {
        // With the setting on, the ancestors are walked; with it off, the /content policies are
        // used regardless of ancestors.
        if ( AdvancedSettings.USERCAPABILITYPOLICIESENABLED )
        {
            int inheritedAncestorID = -1;
            try
            {
                inheritedAncestorID = getInheritedID();
            }
            catch ( CMCacheException ex )
            {
                // A cache failure is treated the same as having no ancestor with policies.
                return null;
            }
            if ( inheritedAncestorID == -1 )
                return null;

            return getAncestorPolicy( inheritedAncestorID );
        }
        return getSlashContentPolicies();
    }

    protected int getInheritedID()
            throws CMCacheException
    {
        // Returns the first ancestor, in the order the cache lists them, that is in the policies
        // set, or -1 when none is.
        int[] ancestors = store_.getCache().CMCacheGetAncestorObjects( objectID_ );
        for (int i = 0; i < ancestors.length; i++)
        {
            int ancestorID = ancestors[i];
            if ( hasPolicy( new Integer( ancestorID ) ) )
                return ancestorID;
        }
        return -1;
    }

    /**
     * On a cache hit, the value is recorded with the acquired-properties handler, tagged with the
     * source ID, and isAcquired_ is set. On a miss, the handler is told the value is required and
     * this instance subscribes, and null is returned until acquiredValuePublished fills the cache.
     */
    private byte[] getAncestorPolicy( int id )
    {
        Integer obj_id = new Integer( id );
        byte[] ucPolicies = CMDbStoreFactory.userCapabilityPoliciesCache_.get( obj_id );
        if ( ucPolicies != null )
        {
            acquiredPropHandler_.addAcquiredValue( prop_, ucPolicies, id );
            isAcquired_ = true;
            return ucPolicies;
        }
        acquiredPropHandler_.requiresAcquiredValue( prop_ );
        super.subscribe();
        return null;
    }

    /**
     * The cache is checked before the row, and bytes read from the row are cached under objectID_
     * so later calls skip the column; null is never cached.
     */
    private byte[] queryPolicies(int propPosition, ResultSet rs) throws SQLException
    {
        byte[] ucPolicies = CMDbStoreFactory.userCapabilityPoliciesCache_.get( objectID_ );
        if ( ucPolicies != null )
            return ucPolicies;

        ucPolicies = getPolicyFromResultSet(propPosition, rs);
        if ( ucPolicies != null )
            CMDbStoreFactory.userCapabilityPoliciesCache_.add( objectID_, ucPolicies );

        return ucPolicies;
    }


    protected byte[] getPolicyFromResultSet(int propPosition, ResultSet rs) throws SQLException
    {
        return (byte[])CMDbStorePropertySerialization.getColumnByProperty( rs, propPosition, prop_ );
    }

    private boolean hasPolicy(Integer objectID)
    {
        return objectsThatHavePolicies_.contains( objectID );
    }

    /**
     * Looks up /content through the current execution context's store with admin-query permission.
     * It returns -1 when there is no row or any exception occurs, and the results are released in
     * every case.
     */
    private int getContentID()
    {
        if ( contentID_ != -1 )
            return contentID_;

        CMStoreQueryResults rs = null;
        try
        {
            CMStoreXPath path = new CMStoreXPath( "/content" );
            rs = CMExecutionContext.get().getStore().executeQuery( path, null, null, 0,
                    CMStore.PERM_ADMINQUERY, null );

            if ( rs != null && rs.next() )
            {
                contentID_ = rs.getObjectID();
                return contentID_;
            }
            return -1;
        }
        catch ( Exception e )
        {
            return -1;
        }
        finally
        {
            if ( rs != null )
                rs.release();
        }
    }

    private byte[] getSlashContentPolicies()
    {
        if ( slashContentPolicies_ != null )
            return slashContentPolicies_;

        int contentID = getContentID();
        // When getAncestorPolicy returns null because the value is pending, the field stays null
        // and the next call tries again.
        slashContentPolicies_ = getAncestorPolicy( contentID );
        return slashContentPolicies_;
    }
}
