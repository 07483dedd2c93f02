package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMDbStorePermissions;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.server.ExtendedUserCapabilities;
import com.norbevia.cm.server.profileSettings.SessionProfileSettings;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cmutils.hash.HashUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Presents the current user's session as a one-row query result that is built from the execution
 * context rather than read from the database.
 */
public class CMDbStoreSessionQueryResults implements CMStoreQueryResults
{

    private CMProperty EXTENDEDUSERCAPABILITIES = CMObjectClass.SESSION
            .getProperty("extendedUserCapabilities");
    
    private String passportID_;

    // An object of this type is always able to return just a single session
    // instance.
    // The instance corresponds to the session for the current user, but it's
    // not a persisted object.
    // To allow it to be returned like normal objects, the following flag
    // indicates whether or not
    // it has been returned via next().
    private boolean bNextCalledOnce_ = false;

    private PropertyArray properties;

    private CMDbStore store_ = null;

    private int sessionObjectID_ = -1;

    /**
     * When query is null, every field is left unset, so methods that read passportID_, properties
     * or store_ will not have the values they would otherwise get.
     */
    public CMDbStoreSessionQueryResults(CMDbStore store, ICMStorePath query, CMProperty[] properties) throws CMCacheException, CMCacheAccessDenied,
            CMException
    {
        // if the query is null, we will intentionally return no objects.
        // In this case, we may as well just return, leaving the instance
        // uninitialized.
        if (query == null)
            return;

        CMExecutionContext curContext = CMExecutionContext.get();
        
        passportID_ = curContext.getAccManPassportID();

        this.properties = new PropertyArray(properties);

        store_ = store;

        // Held in a one-element array because executeAdminQuery takes an array of parent object
        // ids together with a count.
        int[] curUserObjID = new int[1];

        curUserObjID[0] = curContext.getCurrentUserAccountObjectID();

        // A non-positive id means there is no user account object, so sessionObjectID_ stays -1
        // and the cache-backed properties fall back to their defaults.
        if (curUserObjID[0] > 0)
        {
            // If we have the current user's object id, then try to initialize
            // the instance with
            // the current user's list of session objects.
            // Use the same "name" parameter format we would expect to be there
            // if the real query
            // engine processed the query so that we can find a match, and if so
            // initialize it.
            CMStoreXPath sessionPath = new CMStoreXPath("/*/*[@name='" + getName() + "']");
            CMCacheQueryInstance cacheQuery = null;

            try
            {
                // Only an unambiguous single match is kept; zero or several matches leave
                // sessionObjectID_ at -1.
                cacheQuery = store.getCache().executeAdminQuery(curUserObjID, 1, sessionPath, 0);

                int objs[] = cacheQuery.resultObjects();

                if (objs != null && objs.length == 1)
                {
                    // we found the session object.
                    sessionObjectID_ = objs[0];
                }
            } catch (CMCacheException e)
            {
                // if there's an exception, we'll still initialize the instance,
                // but it
                // just won't have any results associated with it.
            } finally
            {
                // The cache query is released on every path, including when executeAdminQuery
                // returns and resultObjects throws.
                if (cacheQuery != null)
                    cacheQuery.release();
            }
        }

        return;
    }

    // member functions from CMStoreQueryResults

    public void release()
    {
        // this might be called even if nothing has been called yet.
        bNextCalledOnce_ = false;
    }

    public boolean wasAcquired()
    {
        // this will not have been acquired from the collection, it will be
        // created anew
        return false;
    }

    /**
     * Returns true exactly once until reset() or release() clears the flag, so iteration yields a
     * single row, or none when the instance was built from a null query.
     */
    public boolean next() throws CMException
    {
        if (bNextCalledOnce_ || properties == null)
        {
            return false;
        } else
        {
            // first call to next() - return just one object.
            bNextCalledOnce_ = true;
            return true;
        }
    }

    /**
     * Callers can recognise this non-persisted object by the -1 id.
     */
    public int getObjectID()
    {
        // this session object doesn't really have an "ID" in the database. Any
        // call for
        // the object id shall signal it's a special case like this by returning
        // an invalid
        // id.
        return -1;
    }

    public String getPath()
    {

        // Return the path: "~" followed by the session name.
        return "~/" + getName();

    }
    
    /**
     * The name is a hash of the passport id, so each passport gets a stable name without exposing
     * the id itself; the constructor's lookup and getPath depend on this same value.
     */
    @Override
    public String getName()
    {
		return new HashUtil().hash(passportID_);
	
    }

    @Override
    public String getSearchPath()
    {
        // Return the search path of the current user followed by the session
        // element selected by its default name.
        return CMExecutionContext.get().getCurrentUserSearchPath() + "/session[@defaultName='" + getName() + "']";
    }

    public String getSecurityReference()
    {
        return null;
    }

    public String getParentSearchPath()
    {
        // this doesn't really have any parent per-say, but we'll return the
        // search path of the user associated with the session.
        return CMExecutionContext.get().getCurrentUserSearchPath();
    }

    public int getParentObjectID()
    {
        // this doesn't really have any parent per-say.
        return -1;
    }

    public int getTenantID()
    {
        // return the current user's tenant's id.
        return CMExecutionContext.get().getCurrentUserTenantId();
    }

    public CMObjectClass getObjectClass()
    {
        return CMObjectClass.SESSION;
    }

    public void exclude()
    {

    }

    public void reset()
    {
        bNextCalledOnce_ = false;
    }

    public void rewind()
    {
        throw new UnsupportedOperationException();
    }

    public boolean supportsRewind()
    {
        return false;
    }

    CMDbStoreObjects getObjects()
    {
        return null;
    }

    public boolean supportsSkipObjects()
    {
        return false;
    }

    /**
     * Every permission check succeeds for the user's own session.
     */
    @Override
    public boolean hasPermission(String permission)
    {
        // always allow the capability
        return true;
    }

    /**
     * Properties are compared by identity against the known constants, except profileRole and
     * userProfileSettings, which are matched by name. An unrecognised property returns null.
     */
    public Object getValue(int index) throws CMException
    {
        CMProperty property = properties.get(index);
        if (property == CMProperty.OBJECTCLASS)
        {
            return CMObjectClass.SESSION;
        }
        if (property == CMProperty.DEFAULTNAME)
        {
            return getName();
        }
        if (property == CMProperty.SEARCHPATH)
        {
            return getSearchPath();
        }
        if (property == CMProperty.SEARCHPATHFORURL)
        {
            // No URL format is defined for this object type, so a fixed
            // placeholder is returned.
            return new CMDbStoreString("~~");
        }
        if (property == CMProperty.NAME)
        {
            CMDbStoreLocalizedStringArray names = new CMDbStoreLocalizedStringArray();
            String userLocale = CMExecutionContext.get().getPreference(CMPreference.CONTENTLOCALE);
            names.add(new CMDbStoreLocalizedString(CMDbStoreStringLocales.findLocale(userLocale), getName()));
            return names;
        }
        if (property == CMProperty.CREATIONTIME)
        {
            // return the time at which this session was created.
            return CMDateUtils.getIsoDate(CMExecutionContext.get().getCurrentUserSessionCreateTime());
        }
        if (property == CMProperty.MODIFICATIONTIME)
        {
            // we'll return the current time
            return CMDateUtils.getIsoDate();
        }
        if (property == CMProperty.PARENT)
        {
            CMDbStoreBaseClassArray value = new CMDbStoreBaseClassArray();
            value.add(new CMDbStoreObjectReference(getParentSearchPath()));
            return value;
        }
        // This is false unless the cached session object exists and the cache reports children.
        // Cache errors are swallowed so that reading properties never fails here.
        if (property == CMProperty.HASCHILDREN)
        {
            // the hasChildren will always be false, unless for some reason the
            // cache says otherwise.
            if (sessionObjectID_ > 0)
            {
                try
                {
                    if (store_.getCache().CMCacheGetHasChildren(sessionObjectID_) == true)
                        return new CMDbStoreString("true");
                } catch (CMCacheException e)
                {
                    // ignore any exceptions here and just return the default
                }
            }
            return new CMDbStoreString("false");
        }
        // This follows the same fallback as hasChildren: false unless the cached object says it is
        // disabled.
        if (property == CMProperty.DISABLED)
        {
            // not disabled, unless the cache says otherwise.
            if (sessionObjectID_ > 0)
            {
                try
                {
                    if (store_.getCache().CMCacheIsObjectDisabled(sessionObjectID_) == true)
                        return new CMDbStoreString("true");
                } catch (CMCacheException e)
                {
                    // ignore any exceptions here and just return the default
                }
            }
            return new CMDbStoreString("false");
        }
        if (property == CMProperty.IDENTITY)
        {
            ArrayList<CMObjectReference> userMembership = CMExecutionContext.get().getCurrentUserIdentity();

            // collect the references of the user's identity
            CMDbStoreBaseClassArray anonymousIdentities = new CMDbStoreBaseClassArray();
            for (int iIdent = 0; iIdent < userMembership.size(); ++iIdent)
            {
                anonymousIdentities.add(userMembership.get(iIdent));
            }

            return anonymousIdentities;
        }
        // Both properties share one path. A null capabilities object gives an empty array rather
        // than null.
        if (property == CMProperty.USERCAPABILITIES || property == EXTENDEDUSERCAPABILITIES)
        {
            // legacy capabilities for userCapabilities, full capabilities for
            // extendedUserCapabilities
            CMDbStoreStringArray value = new CMDbStoreStringArray();
            ExtendedUserCapabilities caps = CMExecutionContext.get().getUserCapabilities();
            if (caps == null)
                return value;

            List<String> list;
            if (property == CMProperty.USERCAPABILITIES)
            {
                list = caps.getLegacyCapabilities();
            } else
            {
                list = caps.getCapabilities();
            }
            for (String s : list)
            {
                value.add(s);
            }
            return value;
        }
        // The current user's account is appended as the last ancestor, so the chain ends at the
        // session's owner. A cache failure yields null.
        if (property == CMProperty.ANCESTORS)
        {
            CMExecutionContext conn = CMExecutionContext.get();
            try
            {
                int obj_id = conn.getCurrentUserAccountObjectID();
                CMAncestors propValue = store_.getCache().getAncestors(obj_id,
                        CMDbStoreCacheUtil.getCacheSearchLocales());
                propValue.addChild(conn.getCurrentUserDisplayName(), conn.getCurrentUserSearchPath(),
                        CMObjectClass.ACCOUNT.getName(), store_.getObjectStoreID(obj_id));
                return propValue;
            } catch (CMCacheException e)
            {
            }
            return null;
        }
        if (property == CMProperty.OWNER)
        {
            CMDbStoreBaseClassArray arr = new CMDbStoreBaseClassArray();
            arr.add(new CMDbStoreObjectReference(CMExecutionContext.get().getCurrentUserSearchPath()));
            return arr;
        }
        if (property == CMProperty.VERSION)
        {
            return new CMDbStoreString("1");
        }
        if (property == CMProperty.USAGE)
        {
            return new CMDbStoreString("object");
        }
        if (property == CMProperty.PERMISSIONS)
        {
            // create an array of values
            CMDbStorePermissions value = new CMDbStorePermissions();
            value.add("read");
            value.add("write");
            value.add("execute");
            value.add("traverse");
            return value;
        }

        if (property == CMProperty.TENANTID)
        {
            int tenantIdInt = CMExecutionContext.get().getCurrentUserTenantId();
            return new CMDbStoreString(store_.getTenantRegistry().getTenantIdStringFromInt(tenantIdInt));
        }
        else if ("profileRole".equals(property.getName()))
        {
        	CMDbStoreBaseClassArray bca = new CMDbStoreBaseClassArray();
        	CMObjectReference ref = CMExecutionContext.get().getSessionProfileRole();
        	if (ref != null)
        		bca.add(ref);
        	return bca;        	
        }
        else if ("userProfileSettings".equals(property.getName()))
        {
        	SessionProfileSettings ps = CMExecutionContext.get().getCurrentUserProfileSettings();
        	if (ps != null)
        		return new CMDbStoreString(ps.toString());
        }
        else if (property == CMProperty.EFFECTIVEGLOBALPARAMETERS)
        {
        	SessionProfileSettings ps = CMExecutionContext.get().getCurrentUserProfileSettings();
        	if (ps != null)
        		return ps.getEffectiveGlobalParameters();
        }
        else
        {
            return null;
        }

        return null;
    }

    /**
     * Looks up the index of prop in the requested property list; the result depends on how
     * PropertyArray handles a property that was not requested.
     */
    public Object getValue(CMProperty prop) throws CMException
    {
        return getValue(properties.indexOf(prop));
    }

    public boolean hasExternalProperty(CMProperty property)
    {
        // in our case, currently, we never access an external provider, so
        // return false always.
        return false;
    }

    public int getState()
    {
        return 1;
    }

    public CMAncestors getAncestors() {
        return null;
    }

	@Override
	public CMStore getStore() {
		return store_;
	}

}
