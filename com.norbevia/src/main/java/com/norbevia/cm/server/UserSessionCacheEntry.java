package com.norbevia.cm.server;

import com.norbevia.cm.cam.AAAProvider_OpenIDProxy;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.profileSettings.ProfilesManager;
import com.norbevia.cm.server.profileSettings.SessionProfileSettings;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreDuplicateObject;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMAAAObjectPropertiesDoc;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMQueryUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains the user session for a recently accessed user.
 */
public class UserSessionCacheEntry implements Cloneable
{
	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	/**
	 * A unique ID associated with the passport.
	 */
	public String accManPassportID_;

	/**
	 * The session context from Ostrich (only needed for AccMan authentication).
	 */
	public String sessionContext_;

	private String currentUser_;
	private Boolean isAnonymousUser_;
	private boolean isMultipleNamespaceSession_;
	
	public String currentUserDisplayName_;
	public String currentUserAncestorsLocale_;
	public List<String> currentUserAncestors_;
	public ArrayList<String> currentUserAncestorsNames_;
	public ArrayList<String> currentUserAncestorsClasses_;
	public ArrayList<String> currentUserAncestorsPaths_;
	public ArrayList<String> currentUserAncestorsStoreIDs_;
	public String currentUserSearchPath_;
	public ArrayList<CMObjectReference> currentUserIdentity_;
	public String currentUserPath_;
	public String currentUserInternalPath_;

	/**
	 * The namespaces that were used to authenticate this session (via multi-namespace logon).
	 */
	private String[] currentUserNamespaces_ = EMPTY_STRING_ARRAY;

	public String currentUserDirectoryName_;
	public UserPreferences userPreferences_ = new UserPreferences();

	private boolean isSystemAdministrator_;
	private boolean isTenantAdministrator_;
	private ExtendedUserCapabilities capabilities;

	/**
	 * The time when this entry was created.
	 */
	public Date creationTime_;
	/**
	 * The initial value is 1, and both constructors overwrite it with the current time.
	 */
	public long lastAuthenticateTimeMillis_ = 1; // number of milliseconds since Jan 1, 1970
	public HashMap<String, HashSet<String>> currentUserRoutingHints_;
	public SessionProfileSettings profileSettings;

	/**
	 * The ID of the account in the account store.
	 */
	private int currentUserAccountObjectID_;
	private int currentSessionObjectID_;
	
	private int tenantId_;
	private int[] readTenantIds_;
	private int[] boundedTenantIds_;

	/**
	 * Gets the User account StoreId
	 * 
	 * @return The account StoreId
	 */
	public int getCurrentUserAccountObjectID() {
		return currentUserAccountObjectID_;
	}

	/**
	 * Sets the User account StoreId
	 * 
	 * @param accountObjectID the account StoreId
	 * 
	 */
	public void setCurrentUserAccountObjectID(int accountObjectID) {
		currentUserAccountObjectID_ = accountObjectID;
	}

	/**
	 * Clone another instance of this class. Note that performance counters are not
	 * updated for cloned objects.
	 */
	@Override
	public Object clone()
	{
		UserSessionCacheEntry result = null;
		try
		{
			result = (UserSessionCacheEntry)super.clone();
			// The preferences are copied, so the clone doesn't share them with this entry. Every
			// other reference field is shared. The counters aren't touched, so delete() on both
			// this entry and its clone decrements the counters twice.
			result.userPreferences_ = new UserPreferences(userPreferences_);
		}
		catch (CloneNotSupportedException cnse)
		{
			// cannot happen
		}
		return result;
	}

	/**
	 * Create a new UserSessionCacheEntry from the passport ID passed in.
	 *
	 * @param currentPassportID
	 */
	public UserSessionCacheEntry(String currentPassportID) {
		init(currentPassportID);
		Authenticated();
	}

	/**
	 * Create a new UserSessionCacheEntry for the authenticated user.
	 *
	 * @param authRsp an authentication response for a new session
	 * @param createOpenidProxy flag to create a security proxy for the openid
	 */
	public UserSessionCacheEntry(AccManAuthResponse authRsp, boolean createOpenidProxy) throws CMException {
		// The user info is processed before init, and init then reads accManPassportID_ as set by
		// processUserInfo.
		processUserInfo(authRsp, createOpenidProxy);
		init(accManPassportID_);
		Authenticated();
	}

	/**
	 * Checks if this session is valid.
	 * 
	 * @return true if this instance is properly initialized
	 */
	public boolean isValid()
	{
		// A session is valid only with a passport, a user and a positive account ID.
		if (accManPassportID_ == null || currentUser_ == null || currentUserAccountObjectID_ <= 0)
			return false;
		else
			return true;
	}


	private void init(String currentPassportID)
	{
		creationTime_ = CMDateUtils.getTime();
		accManPassportID_ = currentPassportID;
	}

	@Override
	public String toString()
	{
		return "passportID=" + accManPassportID_ +
				 ",creationTime=" + creationTime_ +
				 ",accountID=" + currentUserAccountObjectID_ +
				 ",currentUser=" + currentUser_ +
				 ",currentUserName=" + currentUserDisplayName_ +
				 ",lastAuthTime=" + lastAuthenticateTimeMillis_;
	}

	/**
	 * Get session context
	 * 
	 * @return the session context
	 */
	public String getSessionContext()
	{
		return sessionContext_;
	}

	/**
	 * @param sessionContext the session context
	 */
	public void setSessionContext(String sessionContext)
	{
		this.sessionContext_ = sessionContext;
	}


	/**
	 * Get tenant unique identifier
	 * 
	 * @return the identifier
	 */
	public int getTenantId()
	{
		return tenantId_;
	}
	
	public void setTenantId(int tenantId)
	{
		tenantId_ = tenantId;
	}
	
	public int[] getReadTenantIds()
	{
		return readTenantIds_;
	}
	
	public void setReadTenantIds(int[] tenantIds)
	{
		readTenantIds_ = tenantIds;
	}
	
	public int[] getBoundedTenantIds()
	{
		return boundedTenantIds_;
	}
	
	public boolean hasBoundedTenantIds()
	{
		return boundedTenantIds_ != null;
	}

	/**
	 * Get current user
	 * 
	 * @return the current user
	 */
	public String getCurrentUser()
	{
		return currentUser_;
	}
	
	/**
	 * Can the current user access everything?
	 */
	public boolean isSystemAdministrator()
	{
		return isSystemAdministrator_;
	}
	
	public boolean isTenantAdministrator()
	{
		return isTenantAdministrator_;
	}

	public boolean isAnonymousUser() {
		// An unset value counts as not anonymous.
		if (null != isAnonymousUser_)
			return isAnonymousUser_;
		return false;
	}

	public void setCurrentUser(String newUser) {
		currentUser_ = newUser;
	}

	public void setIsSystemAdministrator(boolean newVal)
	{
		boolean oldVal = isSystemAdministrator_;
		isSystemAdministrator_ = newVal;

		// The counter goes up only on a false to true change, so repeated calls don't count twice.
		// Setting the flag back to false does not decrement the counter here.
		if (newVal && !oldVal)
		{
			// The new value is "true" and old value is "false", so we increase the count.
			UserSessionCache.PERF_COUNTER_SESSIONS_SYS_ADMIN.incr();
		}
	}

	private void setIsTenantAdministrator(boolean newVal)
	{
		boolean oldVal = isTenantAdministrator_;
		isTenantAdministrator_ = newVal;

		if (newVal && !oldVal)
		{
			// The new value is "true" and old value is "false", so we increase the count.
			UserSessionCache.PERF_COUNTER_SESSIONS_TENANT_ADMIN.incr();
		}
	}

	/**
	 * Each session is counted once in TOTAL, on its first assignment. Moving between anonymous and
	 * authenticated moves the count between the ANONYM and AUTHOR counters.
	 */
	private void setIsAnonymousUser(boolean newVal) {
		// Adjust perf counters
		if (null == isAnonymousUser_)
		{
			UserSessionCache.PERF_COUNTER_SESSIONS_TOTAL.incr();
		}
		// We already have a value, so replace it
		else if (isAnonymousUser_ == Boolean.TRUE)
		{
			UserSessionCache.PERF_COUNTER_SESSIONS_ANONYM.decr();
		}
		else if (isAnonymousUser_ == Boolean.FALSE)
		{
			UserSessionCache.PERF_COUNTER_SESSIONS_AUTHOR.decr();
		}

		// Now install the new value
		isAnonymousUser_ = newVal;

		// Adjust perf counters for the new value
		if (isAnonymousUser_ == Boolean.TRUE)
		{
			UserSessionCache.PERF_COUNTER_SESSIONS_ANONYM.incr();
		}
		else if (isAnonymousUser_ == Boolean.FALSE)
		{
			UserSessionCache.PERF_COUNTER_SESSIONS_AUTHOR.incr();
		}
	}


	/**
	 * This undoes every count this entry added and resets the flags, so a second call does not
	 * decrement again.
	 */
	private void decrementPerfCounters()
	{
		// Reduce the number of currently known elevated access contexts
		if (isSystemAdministrator_)
		{
			UserSessionCache.PERF_COUNTER_SESSIONS_SYS_ADMIN.decr();
		}
		isSystemAdministrator_ = false;

		if (isTenantAdministrator_)
		{
			UserSessionCache.PERF_COUNTER_SESSIONS_TENANT_ADMIN.decr();
		}
		isTenantAdministrator_ = false;

		if (null != isAnonymousUser_)
		{
			UserSessionCache.PERF_COUNTER_SESSIONS_TOTAL.decr();
		}

		if (isAnonymousUser_ == Boolean.TRUE)
		{
			UserSessionCache.PERF_COUNTER_SESSIONS_ANONYM.decr();
		}
		else if (isAnonymousUser_ == Boolean.FALSE)
		{
			UserSessionCache.PERF_COUNTER_SESSIONS_AUTHOR.decr();
		}
		isAnonymousUser_ = null;
	}
	/**
	 * Get session account ID
	 * 
	 * @return the session account ID
	 */
	public int getCurrentSessionObjectID() {
		return currentSessionObjectID_;
	}

	/**
	 * Set session account ID
	 * 
	 * @param currentSessionObjectID
	 */
	public void setCurrentSessionObjectID(int currentSessionObjectID) {
		currentSessionObjectID_ = currentSessionObjectID;
	}

	/**
	 * Delete the user session.
	 */
	public void delete() {
		if (profileSettings != null) {
			profileSettings.delete();
			profileSettings = null;
		}

		decrementPerfCounters();
	}

	/**
	 * Records the current time as the last authentication time.
	 */
	public void Authenticated() {
		lastAuthenticateTimeMillis_ = System.currentTimeMillis();
	}


	/**
	 * Takes the information from the AccMan authentication response and updates the user session.
	 *
	 * @param authRsp an authentication response for a new session
	 * @param createOpenidProxy flag to create a security proxy for the openid
	 */
	public void processUserInfo(AccManAuthResponse authRsp, boolean createOpenidProxy) throws CMException
	{
		CMExecutionContext ctx = CMExecutionContext.get();

		/*
		 * Update the user session with the authentication context.
		 */
		accManPassportID_ = authRsp.getPassportID();
		sessionContext_ = authRsp.getSessionContext();

		/*
		 * Install our session so it is available for the store operations done during identity processing.
		 */
		ctx.getContext().setCurrentUserSession(this);

		// If available, save the trusted credential in the context
		String trustedCredential = authRsp.getTrustedCredential();
		if (trustedCredential != null)
		{
			ctx.setTrustedCredential(trustedCredential);
		}


		// Construct the group memberships of the client:
		if (setIdentity(authRsp.getQueryResult(), createOpenidProxy))
		{
			resetIdentityDependentProps();
		
			// Load account specific profile preferences
			profileSettings = ProfilesManager.getInstance().createSessionProfileSettings(ctx);
			
			initCapabilities();
		}
	}
	
	protected void initCapabilities() throws CMException
	{
		capabilities = ExtendedUserCapabilities.create(getUserCapabilitiesRequiresAccessCheck());
	}
	
	private boolean getUserCapabilitiesRequiresAccessCheck()
	{
		if (isSystemAdministrator())
		{
			return false;
		}
		
		CMExecutionContext ctx = CMExecutionContext.get();
		RequestManager reqMgr = ctx.getContext().getRequestManager();
		return ((reqMgr != null) && reqMgr.isClonePassportAction());
	}

	private boolean setIdentity(List<XMLElement> items, boolean bCreateProxy) throws CMException {
		if (items == null)
			return false;

		CMExecutionContext ctx = CMExecutionContext.get();
		CMStore store = ctx.getStore();
		
		TenantRegistry tenantRegistry = store.getTenantRegistry();

		// The set starts from the namespaces already known, so repeated authentications merge
		// namespaces rather than replace them.
		HashSet<String> namespaces = new HashSet<String>(Arrays.asList(currentUserNamespaces_));
		ArrayList<CMObjectReference> members = new ArrayList<CMObjectReference>();
			
		for (XMLElement el : items)
		{
			if (el == null)
				continue;

			CMObjectClass identityClass = AccMan.getObjectClassFromTypeAttr(el.xsiType_);
			String sPath = el.getChildValue("searchPath", "value");
			String sUserID;
			if (sPath.startsWith("CAMID")) {
				sUserID = CMCAMIDHelper.CAMIDFromSearchPath(sPath);
			}
			else {
				sUserID = sPath;
			}

			CMObjectReference ref = null;
			if (isAccountObjectClass(identityClass)) {
				// Only the first account item in the list sets the user fields, because
				// currentUserPath_ is non-null after it. Any later account items still get an
				// account reference and join the members.
				if (currentUserPath_ == null) {
					// We use only the first account as the user identity
					// anything after that is really a group membership
					currentUserAncestorsLocale_ = CMExecutionContext.get().getCurrentUserContentLocale().getLocaleID();
					currentUserSearchPath_ = sPath;
					setCurrentUser(sUserID);
					// Only the exact id "::Anonymous" marks the session as anonymous. The same
					// test picks the fixed anonymous path in setCurrentUserPath.
					boolean isAnonymous = sUserID.equals("::Anonymous");
					setIsAnonymousUser(isAnonymous);
					
					setCurrentUserPath(isAnonymous);

					currentUserDisplayName_ = el.getChildValue("defaultName", "value");

					XMLElement elAncestors = el.getChild("ancestors", "value");
					if (elAncestors != null) {
						// Pick up the ancestors provided on the authenticated user.
						List<Ancestor> ancestorsList = extractAncestors(elAncestors, sPath);
						setCurrentUserAncestors(ancestorsList);
					}					
					// This test also catches ancestors that were set before this call, so the
					// internal path can be built even when this item has no ancestors element.
					if (currentUserAncestors_ != null)
					{
						buildInternalUserPath();
					}
				
					extractTenancy(tenantRegistry, el);
				}

				// Get the Account StoreID while querying the proper SEG for group memberships
				// This call will also upgrade the session account CAMID reference to an object reference
				ref = createAccountObjectReference(ctx, sPath, bCreateProxy);

				// If the single sign-on user is for an OpenID account, update the
				// corresponding account proxy with its attributes
				if (CMCAMIDHelper.isOpenIDNamespaceObject(sUserID)) {
					saveOpenIdAccountProperties(ref.getSearchPath());
				}
			}
			else
			// All kinds of group membership:
			{
				if (sPath.indexOf("::System Administrators") >= 0) {
					setIsSystemAdministrator(true);
				}
				if (sPath.indexOf("::Tenant Administrators") >= 0) {
					setIsTenantAdministrator(true);
				}

				// Identities starting with a colon are resolved through the store
				if (sUserID.startsWith(":")) {
					CMStoreXPath path = (CMStoreXPath)CMStoreXPath.parse(sPath);
					ref = normalizeSecurityReference(store, path, true, false, false, false);
				}
				else {
					// Save a reference to that group
					ref = new CMDbStoreObjectReference(identityClass, sPath, sPath);

					// Save all CAM namespaces we belong to for later search limitations:
					if (identityClass == CMObjectClass.NAMESPACE) {
						namespaces.add(sUserID);
					}
					// Is this an OpenID group membership?
					else if (identityClass == CMObjectClass.GROUP && CMCAMIDHelper.isOpenIDNamespaceObject(sUserID)) {
						// If so, try to connect this group to the OpenID security proxy ...
						saveOpenIDGroupProperties(ref.getSearchPath(), sUserID);
					}
				}	
			}
			// A store ID that still can't be resolved here is left null and the reference is still
			// added to the members. This cast assumes every reference without a store ID is a
			// CMDbStoreObjectReference.
			if (ref.getStoreID() == null) {
				try {
					String storeID = CMCAMIDHelper.normalizeStoreID(ref.getSearchPath()); 
					((CMDbStoreObjectReference)ref).setStoreID(storeID);
				}
				catch (CMException e) {
					// Group identities might not be in the same namespace did not get resolved by store - ignore this
				}
			}
			members.add(ref);
		}

		// Update user session values:
		currentUserNamespaces_ = namespaces.toArray(EMPTY_STRING_ARRAY); 	// All namespaces found during identity merge
		currentUserIdentity_ = CMExecutionContext.mergeMembers(currentUserIdentity_, members);

		return true;
	}

	/**
	 * Create the cross LSP reference for the user reference, update and optimize secondary structures along the way.
	 * 
	 * @param ctx the CM context
	 * @param sPath the LSPSearchPath for the account
	 * @return CAM fully qualified Reference in case this is an account
	 * @throws CMException bad search path or LSP connection problem
	 */
	private CMObjectReference createAccountObjectReference(CMExecutionContext ctx, String sPath, boolean bCreateProxy) throws CMException
	{
		CMObjectReference ref;
		CMStore store = ctx.getStore();

		// Search and create proxy accounts as needed
		int userID = getCurrentUserAccountObjectID();
		// Once an account ID is set, later accounts are only normalized. The proxy flag is passed
		// on, but the account lookup and the ancestor store ID fill are skipped.
		if (userID > 0)
		{
			// We already have the account ID
			CMStoreXPath path = (CMStoreXPath)CMStoreXPath.parse(sPath);
			return normalizeSecurityReference(store, path, true, bCreateProxy, false, false);
		}
			
		try
		{
			userID = store.getUserAccountObjectID(CMCAMIDHelper.CAMIDFromSearchPath(sPath),
					currentUserAncestors_, ctx.getTrustedCredential(), bCreateProxy ? tenantId_ : -1);
			setCurrentUserAccountObjectID(userID);
		}
		catch (CMException e)
		{
			// Only a proxy creation failure stops authentication. Any other lookup error is logged
			// as a warning, and the reference is built with whatever account ID userID holds,
			// which may be 0 or below, and isValid then returns false.
			if (e.getCode().equals("cmSearchErrCreateProxy"))
				throw e;

			e.ErrorLevel = 40000; // warning level message
			CMIndications.logException(e);
		}
		getAncestorsStoreIDs();
		ref = new CMDbStoreObjectReference(userID, CMObjectClass.ACCOUNT, sPath, sPath);
		
		return ref;
	}


	/**
	 * Fill the current user ancestor lists from the given ancestors.
	 *
	 * @param ancestors  List of ancestors
	 */
	private void setCurrentUserAncestors(List<Ancestor> ancestors)
	{
		int size = ancestors.size();
		currentUserAncestors_ = new ArrayList<String>(size);
		currentUserAncestorsClasses_ = new ArrayList<String>(size);
		currentUserAncestorsNames_ = new ArrayList<String>(size);
		currentUserAncestorsPaths_ = new ArrayList<String>(size);
		currentUserAncestorsStoreIDs_ = new ArrayList<String>(size);

		for (Ancestor ancestor : ancestors)
		{
			currentUserAncestors_.add(ancestor.m_key);
			currentUserAncestorsClasses_.add(ancestor.m_objectClass);
			currentUserAncestorsNames_.add(ancestor.m_title);
			currentUserAncestorsPaths_.add(ancestor.m_searchPath);
			currentUserAncestorsStoreIDs_.add(ancestor.m_storeID);
		}
	}


	private void setCurrentUserPath(boolean isAnonymous)
	{
		if (isAnonymous)
		{
			currentUserPath_ = "/directory/namespace[@id=':']/account[@id=\"::Anonymous\"]";
		}
		else
		{
			currentUserPath_ = "/directory//*[@id=" + CMStoreXPath.attributeQuoteString(getCurrentUser()) + "]";
		}
	}

	private void buildInternalUserPath()
	{
		int n = currentUserAncestors_.size();
		String tailPath = "/*[@id=" + CMStoreXPath.attributeQuoteString(getCurrentUser()) + "]";
		// The internal path hangs the user's id under the key of the last ancestor. Adding it to
		// the ancestors list makes that list one entry longer than the paths and store ID lists.
		currentUserInternalPath_ = currentUserAncestors_.get(n-1) + tailPath;
		currentUserPath_ = currentUserInternalPath_;
		currentUserAncestors_.add(currentUserInternalPath_);
	}

	/**
	 * Try to find a group proxy which is associated with the given search path and create / connect one if needed.
	 * 
	 * @param searchPath the search path for the group found in a group membership
	 * @param sID the CAMID for the OpenID group itself
	 * @throws CMException error encountered searching or modifying the proxy
	 */
	private void saveOpenIDGroupProperties(String searchPath, String sID) throws CMException
	{
		CMExecutionContext ctx = CMExecutionContext.get();
		CMStore store = ctx.getStore();
		CMStoreQueryResults rs = null;

		try
		{
			// Look for permanent connection from proxy to namespace group in store:
			CMStoreXPath path = new CMStoreXPath(searchPath, 10);
			store.getLockManager().requestLocks(path);
			rs = store.executeQuery(path, null, null, 0, 33280, null);
			
			// If we found an existing proxy, then we are finished:
			if (rs.next())
			{
				return;
			}
					
		}
		finally
		{
			if (rs != null)
			{
				rs.release();
			}
			// Locks are released in every case, including the early return when a proxy already
			// exists. That means creating the proxy below runs without this lock.
			store.getLockManager().releaseLocks();
		}
		
		//Otherwise create and connect a group proxy:
		createGroupProxy(sID);
		updateGroupProxy(searchPath, sID);
	}

	private void updateGroupProxy(String searchPath, String sID) throws CMException
	{
		ArrayList<CMProperty> props = new ArrayList<CMProperty>();
		ArrayList<Object> propValues = new ArrayList<Object>();
		getGroupPropsFromAAA(searchPath, props, propValues);

		CMExecutionContext ctx = CMExecutionContext.get();
		CMStore store = ctx.getStore();

		CMStoreQueryResults rs = null;
		String sProxyPath = "/directory/namespace[@id=" + CMStoreXPath.attributeQuoteString(CMCAMIDHelper.getNamespaceIDFromCAMID(sID)) + 
				"]/" + "/group[@id=" + CMStoreXPath.attributeQuoteString(sID) + "]";
		CMStoreXPath path = new CMStoreXPath(sProxyPath, 13);
		store.getLockManager().requestLocks(path);

		// A new transaction is started only when none is open, so a caller's transaction is joined
		// and left for the caller to commit.
		boolean useTransaction = !store.inTransaction();

		try
		{
			if (useTransaction)
			{
				store.beginTransaction();
			}
			if (!props.isEmpty()) 
			{
				// Update with the properties received from the OpenID AAA
				rs = store.executeQuery(path, null, null, CMStore.OP_UPDATE, 
											0x200/*QR_ALLOW_SECURITY_REFERENCES*/, null);
				store.update(rs, props, propValues);
				rs.release();
				rs = null;
			}
			if (useTransaction)
			{
				store.commitTransaction();
				// Clearing the flag after commit keeps the finally block from rolling back a
				// committed transaction.
				useTransaction = false;
			}
		}
		finally
		{
			CMQueryUtils.safeQueryResultsRelease(rs);
			if (useTransaction)
			{
				store.rollbackOpenTransaction();
			}
			store.getLockManager().releaseLocks();
		}
	}

	private void createGroupProxy(String sID) throws CMException
	{
		CMExecutionContext ctx = CMExecutionContext.get();
		CMStore store = ctx.getStore();			
		ArrayList<String> ancestors = CMCAMIDHelper.getOpenIDNSAncestors(sID);
		store.createSecurityProxyObject(sID, ancestors, CMObjectClass.GROUP, -1, false);
	}


	/**
	 * Select group propertes from OpenID AAA
	 * 
	 * @param searchPath - proxy group searchpath
	 * @param props - output list of storeprops
	 * @param propValues - output list of store values
	 * @throws CMException
	 */
	private void getGroupPropsFromAAA(String searchPath, ArrayList<CMProperty> props, ArrayList<Object> propValues) throws CMException
	{
		ArrayList<CMProperty> grpProps = new ArrayList<CMProperty>();
		grpProps.add(CMProperty.DEFAULTNAME);
		CMAAAObjectPropertiesDoc aaaQuery = new CMAAAObjectPropertiesDoc(searchPath, AAAProvider_OpenIDProxy.AAA_PASSTHROUGH_TAG, 
				CMObjectClass.GROUP, grpProps.toArray(new CMProperty[0]));
		
		for (int i = 0; i < grpProps.size(); ++i)
		{
			Object value = aaaQuery.getValue(i);
			if (value != null)
			{
				props.add(grpProps.get(i));
				propValues.add(value.toString());
			}
		}
	}
	
	/**
	 * Find the proxy account for this OpenID single sign-on user and update it with attributes received.
	 * 
	 * @param spath the LSP search path for the user in the namespace (NOT the proxy searchpath)
	 * @throws CMException
	 */
	private void saveOpenIdAccountProperties(String spath) throws CMException {

		ArrayList<CMProperty> accountProps = new ArrayList<>();
		for( CMProperty prop : CMObjectClass.ACCOUNT.getProperties()) {
			if (prop.isExternal()) {
				accountProps.add(prop);
			}
		}

		accountProps.add(CMProperty.DEFAULTNAME);		
		accountProps.add(CMProperty.CONTENTLOCALE);	
		accountProps.add(CMProperty.PRODUCTLOCALE);	
		CMAAAObjectPropertiesDoc aaaQuery = new CMAAAObjectPropertiesDoc(spath, AAAProvider_OpenIDProxy.AAA_PASSTHROUGH_TAG, 
				CMObjectClass.ACCOUNT, accountProps.toArray(new CMProperty[0]));

		ArrayList<CMProperty> props = new ArrayList<CMProperty>();
		ArrayList<Object> propValues = new ArrayList<Object>();
		String defaultName = null;
		for (int i = 0; i < accountProps.size(); ++i) {
			Object value = aaaQuery.getValue(i);
			if(value != null) {
				CMProperty prop = accountProps.get(i);
				if (prop == CMProperty.DEFAULTNAME) {
					// DEFAULTNAME is held back and appended last, so the duplicate-object retry
					// below can strip it off by removing the final entry. An empty name counts as
					// absent.
					defaultName = value.toString();  // we might not be able to set DefaultName
					if (defaultName.isEmpty()) {
						defaultName = null;
					}
				}
				else {
					props.add(prop);
					propValues.add(value);
				}
			}
		}
		
		if (defaultName != null) {
			props.add(CMProperty.DEFAULTNAME);
			propValues.add(defaultName);
		}

		if (props.isEmpty()) 
			return;

		CMExecutionContext ctx = CMExecutionContext.get();
		CMStore store = ctx.getStore();	

		CMStoreXPath path = new CMStoreXPath(spath, 13);
		try {
			updateAccountProxy(store, path, props, propValues);
		}
		catch (CMStoreDuplicateObject e) {
			// The retry drops only the last property, which is DEFAULTNAME because it was added
			// last. If there is no default name, the duplicate error is ignored and nothing is
			// updated.
			if (defaultName != null) {
				int n = props.size() - 1;
				props.remove(n);
				propValues.remove(n);
				updateAccountProxy(store, path, props, propValues);
			}
		}
	}
	
	private void updateAccountProxy(CMStore store, CMStoreXPath path, ArrayList<CMProperty> props, ArrayList<Object> propValues) 
				throws CMException {
		CMStoreQueryResults rs = null;
		boolean useTransaction = !store.inTransaction();
		CMProperty[] qprops = null;

		if (props.contains(CMProperty.PRODUCTLOCALE) || props.contains(CMProperty.CONTENTLOCALE))
		{
			qprops = new CMProperty[] {CMProperty.CONTENTLOCALE, CMProperty.PRODUCTLOCALE};
		}
		
		try {
			store.getLockManager().requestLocks(path);
			if (useTransaction)
			{
				store.beginTransaction();
			}
			
			rs = store.executeQuery(path, qprops, null, CMStore.OP_UPDATE, CMStore.PERM_ADMINQUERY, null);
			if (!rs.next())
				return;

			// We may need to remove specific props that have already been set to non-null values
			removePropertyIfAlreadySet(CMProperty.CONTENTLOCALE, rs, props, propValues);
			removePropertyIfAlreadySet(CMProperty.PRODUCTLOCALE, rs, props, propValues);
			// The results cursor was moved by next(), so it is reset before the update walks it
			// again.
			rs.reset();

			// Update remaining props ...
			store.update(rs, props, propValues);
			if (useTransaction)
			{
				store.commitTransaction();
				// Clearing the flag after commit keeps the finally block from rolling back a
				// committed transaction. An early return when no account matches also rolls back
				// the transaction begun here.
				useTransaction = false;
			}
		}
		finally {
			CMQueryUtils.safeQueryResultsRelease(rs);
			if (useTransaction)
			{
				store.rollbackOpenTransaction();
			}
			store.getLockManager().releaseLocks();
		}
	}
	
	private void removePropertyIfAlreadySet(CMProperty prop, CMStoreQueryResults rs, ArrayList<CMProperty> props, ArrayList<Object> values) throws CMException
	{
		int pos = props.indexOf(prop);
		if (pos != -1)
		{
			if (rs.getValue(prop) != null)
			{
				props.remove(pos);
				values.remove(pos);
			}
		}
	}
		
	/**
	 * Update the user session with the tenancy information retrieved from AccMan
	 *  
	 * @param registry the tenant registry
	 * @param el the ostrich element to get the tenant information from
	 * @throws CMException 
	 */
	private void extractTenancy(TenantRegistry registry, XMLElement el) throws CMException
	{
		String tenantIdString = el.getChildValue("tenantID", "value");
		tenantId_ = registry.getTenantIdIntFromString(tenantIdString, false);
		
		// Try to get the (current) tenant impersonated by this session.
		XMLElement writeTenantID = el.getChild("writeTenantID", "value");
		if (null != writeTenantID)
		{
			String impersonatedTenantIDString = writeTenantID.value_;
			if (null == impersonatedTenantIDString)
			{
				impersonatedTenantIDString = "";
			}
			// A writeTenantID child overrides the home tenant. If it has no value, the empty
			// string is used instead.
			tenantId_ = registry.getTenantIdIntFromString(impersonatedTenantIDString, false);
		}
		
		// Try to get the (bounded and implicitly also the readable) tenants for this session.
		XMLElement readTenantIds = el.getOptionalChildWithName("readTenantIDs");
		if (readTenantIds != null)
		{
			List<XMLElement> readTenantIdChildren = readTenantIds.getChildren();
			if (readTenantIdChildren != null)
			{
				Set<String> readTenants = new HashSet<String>(readTenantIdChildren.size() + 1);
				// Add an empty tenant Id string, so our null tenant is visible, even when absent in the header:
				readTenants.add("");
				
				for (XMLElement idEl : readTenantIdChildren)
				{
					if (idEl.value_ != null)
					{
						readTenants.add(idEl.value_);
					}
				}
				boundedTenantIds_ = registry.getTenantIdsAsIntArray(readTenants, true);
				// The bounded and readable tenants share one array, so changing one also changes
				// the other.
				setReadTenantIds(boundedTenantIds_);
			}
		}
	}


	/**
	 * Checks whether the given identity class is an account.
	 * 
	 * @param identityClass - member object class
	 * @return true if class is account
	 */
	protected boolean isAccountObjectClass(CMObjectClass identityClass)
	{
		return identityClass == CMObjectClass.ACCOUNT;
	}

	protected CMObjectReference normalizeSecurityReference(
			CMStore store, CMStoreXPath objectContext, boolean normalizeCAMIDs, boolean createProxy, boolean mustExist, boolean bAcquireLocks) 
			throws CMException {
		return CMCAMIDHelper.normalizeSecurityReference(store, objectContext, normalizeCAMIDs, createProxy, mustExist, bAcquireLocks);
	}


	/**
	 * Parse the ancestors information of an AccMan identity
	 * 
	 * @param valueEl - ancestors value XML
	 * @param camObject - object search path (used for error reporting)
	 * @return the list of ancestors
	 * @throws CMException
	 */
	private ArrayList<Ancestor> extractAncestors(XMLElement valueEl, String camObject) throws CMException
	{
		List<XMLElement> items = valueEl.getChildren();

		String previousAncestor = ""; // Use empty string, in case we have to prepend the directory root later on
		int numNodes = items.size();
		
		// At least two ancestor nodes are required. An ancestor without a search path is rejected
		// after its item is parsed.
		if (numNodes < 2)
			throw new CMException("cmBadCAMPropValue", 
					  new CMException.Parm[] { 
							new CMException.Parm("Property", CMProperty.ANCESTORS.getName()), 
							new CMException.Parm("Object", camObject) });
		
		ArrayList<Ancestor> retArray = new ArrayList<Ancestor>(numNodes);
		for (XMLElement itemEl : items)
		{
			Ancestor ancestor = new Ancestor();
			retArray.add(ancestor);
			for (XMLElement el : itemEl.getChildren())
			{
				String valueName = el.name_;
				String value = el.value_;
				
				if (valueName.equals("objectClass"))
				{
					ancestor.m_objectClass = value; 
				}
				else
					if (valueName.equals("title"))
					{
						ancestor.m_title = value; 
					}
					else
						if (valueName.equals("storeID"))
						{
							ancestor.m_storeID = value; // store may not provide storeID
						}
						else
							if (valueName.equals("searchPath"))
							{
								// Translate from LSP Search Path to a local CM ObjectReference in Recursive XPath per current store (SDM) path convention
								
								ancestor.m_searchPath = value;
								
								String sNodePath = value;
								// A null search path leaves m_key unset, and this ancestor is then
								// rejected by the check after the loop.
								if (sNodePath == null) {}// One of the ancestors didn't have a search path?
								else
									if (sNodePath.startsWith("/"))  // Full path was provided
									{
										ancestor.m_key = sNodePath;
										previousAncestor = sNodePath;
									}
									else
									{ // Search path is not complete, so we assume that the ancestor store did not send the complete hierarchy
										// This becomes a sub-path
										// The search path is either a clean CAMID or directory
										if (sNodePath.startsWith("CAMID('"))
											sNodePath = sNodePath.substring(sNodePath.indexOf('\'') + 1, sNodePath.lastIndexOf('\''));
										else
										if (sNodePath.startsWith("CAMID(\""))
											sNodePath = sNodePath.substring(sNodePath.indexOf('"') + 1, sNodePath.lastIndexOf('"'));

										previousAncestor += "/*[@id="+CMStoreXPath.attributeQuoteString(sNodePath)+"]";
										ancestor.m_key = previousAncestor;
									}
							}
			}

			if (ancestor.m_searchPath == null)
			{ // Not all mandatory values were provided
				throw new CMException("cmBadCAMPropValue", 
						  new CMException.Parm[] { 
								new CMException.Parm("Property", CMProperty.ANCESTORS.getName()), 
								new CMException.Parm("Object", camObject) });
			}
		}
		return retArray;
	}
	
	
	private void getAncestorsStoreIDs() throws CMException
	{
		if ((null != currentUserAncestorsPaths_) && (null != currentUserAncestorsStoreIDs_))
		{
			
			CMExecutionContext ctx = CMExecutionContext.get();
			
			int pathListSize = currentUserAncestorsPaths_.size();
			// The loop runs over the store ID list. Any index past the end of the path list gets a
			// null search path and its store ID is left unchanged.
			for (int i = 0; i < currentUserAncestorsStoreIDs_.size(); ++i) // We go through the storeID list because the path list may be a bit shorter
			{
				String searchPath = (pathListSize > i) ? currentUserAncestorsPaths_.get(i) : null;
				String storeID = currentUserAncestorsStoreIDs_.get(i);
				if (null == storeID && null != searchPath)
				{
						// We need to get the storeID for the root node.  It changes across installations
						// of CM so we can't hard code it.
						if (searchPath.equals("/directory"))
							storeID = ctx.getStore().getDirectoryStoreID();
						else
							storeID = CMCAMIDHelper.normalizeStoreID(searchPath);
						// Only null store IDs are filled in. A store ID the identity provider
						// already gave is kept as it is.
						currentUserAncestorsStoreIDs_.set(i, storeID);
				}
			}
		}
	}


	private void resetIdentityDependentProps()
	{
		// We may have a different group membership, clear the routing hints:
		currentUserRoutingHints_ = null;
	}


	public ExtendedUserCapabilities getUserCapabilities()
	{
		return capabilities;
	}
	
	public void setIsMultipleNamespaceSession(boolean isMultipleNamespaceSession)
	{
		this.isMultipleNamespaceSession_ = isMultipleNamespaceSession;
	}

	public boolean getIsMultipleNamespaceSession()
	{
		return isMultipleNamespaceSession_;
	}

	/**
	 * Get list of all namespaces which where authenticated when creating this session.
	 * 
	 * @return an array of all CAM IDs for the authenticated namespaces, possibly empty
	 */
	public String[] getAuthenticatedNamespaces()
	{
		return currentUserNamespaces_;
	}

	public List<Integer> getIdentityAccounts()
	{
		List<Integer> result = new java.util.ArrayList<Integer>();
		// This throws if no identity has been set yet.
		for (int i = 0; i < currentUserIdentity_.size(); ++i)
		{
			CMObjectReference objRef = currentUserIdentity_.get(i); 
			if (isAccountObjectClass(objRef.getObjectClass()))
			{
				result.add(new Integer(objRef.getObjectID()));
			}
		}
		return result;
	}

	private class Ancestor
	{
		private String m_objectClass; // CM objectClass
		private String m_searchPath;  // LSP search path - will remain null if no search path was specified
		private String m_title;       // LSP id - user-readable name of the node
		private String m_storeID;     // store id
		private String m_key;         // this is the translated CM XPath for this particular object (equivalent to ObjectReference.Key)

		@Override
		public String toString()
		{
			return m_searchPath;
		}
	}

}
