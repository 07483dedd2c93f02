package com.norbevia.cm.server;
import com.norbevia.cm.constants.PortalOptionEnum;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePairArray;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.multipart.RequestAttachment;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.properties.CMRetentionRuleArray;
import com.norbevia.cm.properties.CMStringNameValuePair;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.server.profileSettings.SessionProfileSettings;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.ObjectClassMapping;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cm.util.CMSynchronizedLRUCache;
import com.norbevia.cm.util.RequestPasswordRemover;
import com.norbevia.cmutils.date.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class RequestHandler implements iRequestHandler{
	
	// the CMStore object instance
	//
	protected CMStore store_;

	// the locking instance
	//
	protected ICMLockManager lockMgr_;

	// the request manager
	//
	public RequestManager manager = null;

	// the embedded request history
	//
	protected String spRunHistory_;

	// the properly formatted XPath version of the above string
	//
	protected CMStorePath spRunHistoryStorePath_ = null;

	// the synchronous run option values
	//
	protected Map<String, Object> runOptions_;
		
	// the configuration of this request
	//
	protected IConfiguration cmConfig_ = null;

	// the current request
	//
	protected Request req_ = null;

	// the array of objects that have been locked by this request
	//
	public ArrayList<ICMStorePath> lockedPaths_ = null;

	/**
	 * Replaced as a whole by setAdvancedSettings when advanced settings change; volatile so
	 * readers see the new set. Null means no class is excluded.
	 */
	private static volatile Set<String> NoExpirationTimeUpdateClasses;
	/**
	 * Schedule types listed here skip schedule validation; matching is case-sensitive.
	 */
	static final HashSet<String> noValidationTypeList = new HashSet<String>(); 
		static{
			noValidationTypeList.add("once");
			noValidationTypeList.add("trigger");
			noValidationTypeList.add("subscription");
			noValidationTypeList.add("dailyWithIntradayRecurrence");
			noValidationTypeList.add("monthlyAbsoluteWithIntradayRecurrence");
			noValidationTypeList.add("monthlyRelativeWithIntradayRecurrence");
			noValidationTypeList.add("weeklyWithIntradayRecurrence");
			noValidationTypeList.add("yearlyAbsoluteWithIntradayRecurrence");
			noValidationTypeList.add("yearlyRelativeWithIntradayRecurrence");
		}
		
		private boolean scheduleValidationNotRequired(String strType){
			return noValidationTypeList.contains(strType);
		}
		
		private boolean isValidDaysEnum(String day){
			if (!day.equalsIgnoreCase("sunday")&&
				!day.equalsIgnoreCase("monday")&&
				!day.equalsIgnoreCase("tuesday")&&
				!day.equalsIgnoreCase("wednesday")&&
				!day.equalsIgnoreCase("thursday")&&
				!day.equalsIgnoreCase("friday")&&
				!day.equalsIgnoreCase("saturday"))
				return false;
			return true;
		}
		
		private boolean isValidWeeksEnum(String week){
			if (!week.equalsIgnoreCase("first")&&
				!week.equalsIgnoreCase("second")&&
				!week.equalsIgnoreCase("third")&&
				!week.equalsIgnoreCase("forth")&&
				!week.equalsIgnoreCase("last"))
				return false;
			return true;
		}
		
		private boolean isValidMonthsEnum(String month){
			if (!month.equalsIgnoreCase("january")&&
				!month.equalsIgnoreCase("february")&&
				!month.equalsIgnoreCase("march")&&
				!month.equalsIgnoreCase("april")&&
				!month.equalsIgnoreCase("may")&&
				!month.equalsIgnoreCase("june")&&
				!month.equalsIgnoreCase("july")&&
				!month.equalsIgnoreCase("august")&&
				!month.equalsIgnoreCase("september")&&
				!month.equalsIgnoreCase("october")&&
				!month.equalsIgnoreCase("november")&&
				!month.equalsIgnoreCase("december"))
				return false;
			return true;
		}
		
	/**
	 * Validate Existing Schedule
	 * 
	 * Ensure a schedule exists, and a crediential is associated.
	 * 
	 * @param objectId
	 * @throws CMException
	 */
	public void ValidateExistingSchedule(int objectId) throws CMException{
		
		// Example: objectId 42 gives the path "ID(42)".
		String path="ID(" + String.valueOf(objectId) + ")";
		CMStorePath scheduleIdPath = CMStoreXPath.parse(path);
		
		CMProperty prop2 = CMProperty.CREDENTIAL;
    
	CMBaseClassArray refList = (CMBaseClassArray) CMQueryUtils.getProp(store_, scheduleIdPath, prop2);
			
	// A schedule must carry at least one credential reference; only the first one is checked.
	if(refList ==null || refList.getSize()<1){
		throw new CMException("cmBadScheduleEmptyCrediential");
	}
	CMObjectReference ref = (CMObjectReference) refList.getItem(0);
	if(ref==null){
		throw new CMException("cmBadScheduleEmptyCrediential");
	}
		
		// ensure it exists..
		CMStorePath  credientalPath = 
			CMStoreXPath.parse(ref.getSearchPath());	
		
		int count;
			
		try {
				count = CMQueryUtils.getCount(store_, credientalPath);
		} 
		catch (CMException cme) {
			throw cme;
		}
			
			// The referenced credential must still exist in the store, otherwise the schedule is
			// rejected with the credential's path.
			if (count < 1) {
				throw new CMException("cmBadScheduleNoCrediential", 
				new CMException.Parm("Crediential",CMQueryUtils.getPath(store_, ref.getSearchPath())));
			}
				
		// success!!
		//
		return ;
		
	}
	
	/**
	 * @param rules
	 * @throws CMException
	 */
	public void validateRetentionRules(CMRetentionRuleArray rules) throws CMException {

		// Throws on the first invalid rule; earlier rules have already passed.
		int ruleCount = rules.getSize();

		for (int i = 0; i < ruleCount; i++) {

			CMRetentionRule rule = rules.getRule(i);
			
			validateRetentionRule(rule);
		}
	}

	/**
	 * validate the individual retention value 
	 * @param rule
	 * @throws CMException
	 */
	public void validateRetentionRule(CMRetentionRule rule) throws CMException {
		String duration = rule.getMaxDuration();
		
		// A rule without a maximum duration is accepted as is.
		if (duration != null) {
	       
			try {
				
				// Constructed only to check the format; a NumberFormatException becomes
				// cmBadDurationProp.
				new Duration(duration);
			}
			catch (NumberFormatException nfe) {
				
				throw new CMException("cmBadDurationProp", 
				new CMException.Parm("Value",duration));
			 }
		}
	}

	public boolean deleteRequestAttachment(String name){
		// favour the manager
		//
		return manager.deleteAttachment(name);
	}

	public void addRequestAttachment(String name, RequestAttachment attach) {
		manager.addRequestAttachment(name, attach);
	}
	
	/**
	 * Update the expiration time for the rule's path, unless disabled for the rule's class.
	 */
	public void updateExpirationTimeInTransaction(CMStore store, CMRetentionRule rule, String path, boolean recursive) throws CMException {
		// Classes named in the NO_EXPIRATION_TIME_UPDATE_CLASS advanced setting are skipped; the
		// update runs inside its own begin/commit pair.
		if (!isExpirationTimeUpdateDisabled(rule.getObjectClass())) {
			getTransactionManager().beginUpdatingExpirationTime();
			IExpirationTimeUpdater expirationTimeUpdater = getExpirationTimeUpdater(store);
			expirationTimeUpdater.updateExpirationTime(rule, path, recursive);
			getTransactionManager().commitUpdatingExpirationTime();
		}
	}
	
	protected IExpirationTimeUpdater getExpirationTimeUpdater(CMStore store) {
		return new ExpirationTimeUpdater(store);
	}
	
	/**
	 * @param store
	 * @param rule
	 * @param path
	 * @param obj_id
	 * @return
	 * @throws CMException
	 */
	public boolean executeRetentionRule(CMStore store, CMRetentionRule rule, String path, int obj_id) throws CMException {
		// A tenant ID of -1 is passed when no tenant is given.
		return executeRetentionRule(store, rule, path, obj_id, -1);
	}
		
	/**
	 * execute the retention rule on the given path. Delete all artifacts that match the criteria
	 * @param rule
	 * @throws CMException
	 */
	public boolean executeRetentionRule(CMStore store, CMRetentionRule rule, String path, int obj_id, int tenantID) throws CMException {
		boolean deleted = false;
		
		RetentionRulesExecutor retentionRulesExecutor = createRetentionRulesExecutor(store);
		
		// the retention rules and the expiration time update run in separate transactions
		deleted = retentionRulesExecutor.executeRetentionRules(rule, path, obj_id, tenantID);	
		
		updateExpirationTimeInTransaction(store, rule, path, false);	
		
		return deleted;
	}
	

	private boolean isExpirationTimeUpdateDisabled(CMObjectClass objectClass) {
		if (NoExpirationTimeUpdateClasses != null && NoExpirationTimeUpdateClasses.contains(objectClass.getName())) {
			return true;
		} else {
			return false;
		}
	}
	
	public CMStoreQueryResults getRetentionRuleResults(CMStore store, CMRetentionRule rule, String path) throws CMException{
		RetentionRulesExecutor retentionRulesExecutor = createRetentionRulesExecutor(store);
		return retentionRulesExecutor.getRetentionRuleResults(store, rule, path);
	}
	
	protected static CMSynchronizedLRUCache membershipCache = null;
	protected static boolean membershipCacheClear = false;

	/**
	 * Only a change to a group or role marks the cache stale; nothing is marked while the cache
	 * has not been created yet.
	 */
	protected static synchronized void modifyingClass(CMObjectClass cls) {
		if (membershipCache != null) {
			if (cls == CMObjectClass.GROUP || cls == CMObjectClass.ROLE ) {
				membershipCacheClear = true;
			}
		}
	}

	/**
	 * Clearing is deferred to this call and happens once per stale mark; membershipCache is
	 * non-null here because the flag is only set when the cache exists.
	 */
	protected static synchronized void clearMembershipCache() {

		if (membershipCacheClear) {
			membershipCache.clear();
			membershipCacheClear = false;
		}
	}

	protected static synchronized String getMembershipCachedValue(String key) {

		// obtain the cache, checking the cache size if created from scratch.
		//
		if (membershipCache == null) {
			initMembershipCache();
		}
		return (String) membershipCache.get(key);
	}

	protected static synchronized void setMembershipCachedValue(String key, String response) {

		// obtain the cache, checking the cache size if created from scratch.
		//
		if (membershipCache == null) {
			initMembershipCache();
		}
		membershipCache.add(key, response);
	}

	/**
	 * Rechecked under the class lock so concurrent first callers create only one cache.
	 */
	protected static synchronized void initMembershipCache() {
		if (membershipCache == null) {
			String cacheSize = ConfigurationFactory.getConfig().getInternalProp("CMMembershipCacheSize");

			int iCachSize = 100;
			try {
				// Any parse failure, including a missing (null) setting, leaves the default of 100
				// entries; the exception is swallowed on purpose.
				iCachSize = Integer.parseInt(cacheSize);
			} catch (Exception ex) {
			}

			membershipCache = new CMSynchronizedLRUCache(iCachSize, "MembershipCache");
		}
	}

	protected boolean updateSession(AddDef addDef) throws CMException {
		UserPreferences userPrefs = new UserPreferences();
		HashMap<CMProperty, CMPreference> prefMap = new HashMap<CMProperty, CMPreference>();

		for (UserPreferences.Iterator prefIterator = userPrefs.iterator(); prefIterator.hasNext();) {
			CMPreference pref = prefIterator.next();
			CMProperty prop = pref.getMappedProperty();
			if (null != prop) {
				prefMap.put(prop, pref);
			}
		}

		boolean isSharedAnonymous = CMExecutionContext.get().getCurrentUserIsSharedAnonymous();

		boolean updateSessionOnly = true;
		// Entries may be removed during the walk for shared anonymous users, so only they leave
		// the store-bound request.
		for (AddDef.Entry entry = addDef.firstEntry(); entry != null; entry = entry.next()) {
			CMProperty prop = entry.getProperty();
			CMPreference pref = prefMap.get(prop);
			Object value = entry.getValue();

			if (prop == CMProperty.OPTIONS) {
				CMDbStoreTypedNameValuePairArray optionArray = (value == null) ? new CMDbStoreTypedNameValuePairArray()
						: (CMDbStoreTypedNameValuePairArray) value;
				for (int i = 0; i < optionArray.getSize(); i++) {
					CMTypedNameValuePair item = optionArray.getPair(i);
					String name = item.getName();
					String typeName = item.getTypeName();
					PortalOptionEnum option = PortalOptionEnum.find(name, typeName);
					if (option != null) {
						pref = option.getMappedUserPreference();
						if (pref != null) {
							String svalue = PortalOptionEnum
									.extractUserPreferenceValueFromCMDbStoreStringNameValuePair((CMStringNameValuePair) item);
							userPrefs.set(pref, svalue);
							if (isSharedAnonymous) {
								// Removing shifts later pairs down one slot, so the index is
								// stepped back to revisit the same position; without it the next
								// pair would be skipped.
								optionArray.remove(i);
								i--;
								// Once every option has been moved into the session for a shared
								// anonymous user, the whole OPTIONS entry is dropped so nothing is
								// written to the store.
								if (optionArray.getSize() <= 0) {
									entry.remove();
								}
							}
						}
					}
				}
				// Preferences mapped to OPTIONS that received no value are set to the empty string
				// so the session update clears them instead of leaving them unset.
				for (UserPreferences.Iterator prefIterator = userPrefs.iterator(); prefIterator.hasNext();) {
					pref = prefIterator.next();
					if (pref.getMappedProperty() == prop) {
						if (prefIterator.getValue() == null) {
							prefIterator.setValue("");
						}
					}
				}

				if (optionArray.getSize() > 0) {
					updateSessionOnly = false;
				}
			} else if (prop == CMProperty.USERPROFILESETTINGS) {
				// Profile settings are updated only when the context has them; shared anonymous
				// users never send this entry to the store.
				SessionProfileSettings ps = CMExecutionContext.get().getCurrentUserProfileSettings();
				if (ps != null)
					ps.updateAccountSettings((value==null) ? null : value.toString());
				
				if (isSharedAnonymous) {
					entry.remove();
				}
			} else if (pref != null) {
				userPrefs.set(pref, (value == null) ? "" : (String) value);
				if (isSharedAnonymous) {
					entry.remove();
				}
			} else {
				updateSessionOnly = false;
			}
		}
		if (!userPrefs.isClear()) {
			manager.setCurrentUserSessionValues(userPrefs);
		}

		// Returns true only when every entry was session-only and the user is shared anonymous;
		// any entry that must reach the store forces false.
		return updateSessionOnly ? isSharedAnonymous : false;
	}
	
	/**
	 * Query style commands are allowed on a standby only when the standby readers prototype
	 * setting is on, and are matched case-sensitively; the other two ignore case.
	 */
	public static boolean canBeProcessedByStandbyCM(String commandName) {
		return (commandName.equalsIgnoreCase("getActiveContentManager")
					|| commandName.equalsIgnoreCase("elect")
		        || (AdvancedSettings.PROTOTYPE_ENABLESTANDBYREADERS 
					&& (commandName.equals("query") 
						|| commandName.equals("queryMultiple") 
						|| commandName.equals("queryMultipeCache") 
						|| commandName.equals("endSession"))));
	}

	private XMLElement decodeElementValue(XMLElement xmlElValue)
			throws Exception {

		XMLElement elem = null;
		// the container tag, <value/>"

		// might as well type it properly...
		//
		StringBuffer sValue = new StringBuffer("<value ");
		sValue.append(XMLElement.getCMPrefixes()).append(" >\r\n")
				.append(xmlElValue.value_).append("</value>");

		String value = sValue.toString();

		XMLDocParser docParser = new XMLDocParser();
		XMLDoc doc = docParser.readXML(value);

		elem = doc.getRootXMLElement();

		return elem;
	}

	/**
	 * 
	 * @param options
	 * @param params
	 * @throws CMException
	 */
	protected void addHistoryDetailReqArgs(CMDbStoreTypedNameValuePairArray options, CMDbStoreTypedNameValuePairArray params)
			throws CMException {
		ArrayList<CMProperty> propNames;
		ArrayList<Object> propValues;

		if (spRunHistory_ == null) {
			throw new CMException("cmMissingRunHistory");
		}
		// The XPath is built once from spRunHistory_ and reused; setHistoryPath does not reset it.
		if (spRunHistoryStorePath_ == null) {
			spRunHistoryStorePath_ = new CMStoreXPath(spRunHistory_);
		}

		if (spRunHistoryStorePath_ == null) {
			throw new CMException("cmMissingRunHistory");
		}

		propNames = new ArrayList<CMProperty>();
		propValues = new ArrayList<Object>();

		if (options != null) {
			propNames.add(CMProperty.OPTIONS);
			propValues.add(options);
		}

		if (params != null) {
			propNames.add(CMProperty.PARAMETERS);
			propValues.add(params);
		}

		String now = CMDateUtils.getIsoDate();
		propNames.add(CMProperty.DETAILTIME);
		propValues.add(now);

		// The detail object is named after the ISO timestamp that is also stored as its detail
		// time.
		CMDbStoreString objectName = new CMDbStoreString(now);

		// Locks from earlier work are released first so only the run history path is held while
		// the detail object is added.
		lockMgr_.releaseLocks();
		spRunHistoryStorePath_.clearLocksHaveBeenObtained();
		spRunHistoryStorePath_.setLockManagerUsageFlag(11);

		lockMgr_.requestLocks(spRunHistoryStorePath_);

		try {

			boolean closeTransaction = false;

			// A transaction is opened and committed here only if the caller is not already in one;
			// an outer transaction stays under the caller's control.
			if (!store_.inTransaction()) {
				store_.beginTransaction();
				closeTransaction = true;
			}

			CMStoreQueryResults addResult = null;

			try {

				addResult = store_.addObject(spRunHistoryStorePath_, objectName,
						CMObjectClass.HISTORYDETAILREQUESTARGUMENTS, propNames, propValues);
				if (closeTransaction)
					store_.commitTransaction();

			} finally {
				if (addResult != null) {
					addResult.release();
				}

				// Reached with the transaction still open only when the add or commit failed;
				// rollback errors are ignored so the original exception propagates.
				if (closeTransaction && store_.inTransaction()) {
					try {

						store_.rollbackTransaction();
					} catch (Exception rte) {
						// may have other exceptions...
					}
				}
			}
		} finally {
			// Locks are always released, even on failure, and the path's lock state is reset so
			// the path can be locked again on a later call.
			lockMgr_.releaseLocks();
			spRunHistoryStorePath_.clearLocksHaveBeenObtained();
		}
	}

	public void setHistoryPath(String path) {
		spRunHistory_ = path;
	}

	public void setRunOptions(Map<String, Object> runOptions) {
		runOptions_ = runOptions;
	}

	public void setReqParams(IConfiguration config, Request req) {

		cmConfig_ = config;
		req_ = req;
	}

	public boolean isRequestCancelled() {
		if (req_ == null)
			return false;
		else
			return req_.checkIfRequestHasBeenCancelled();
	}

	/**
	 * Secondary paths of the object are recorded too, so they are tracked with the primary path;
	 * lockedPaths_ must be created beforehand.
	 */
	public void addObjectContextToLockPaths(ICMStorePath op) {
		lockedPaths_.add(op);
		lockedPaths_.addAll(op.getSecondaryPaths());
	}
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		
		CMExecutionContext exec = CMExecutionContext.get();
		// Passwords are filtered out before the SOAP request goes into the text.
		String soapRequest = RequestPasswordRemover.filterOutPassword(exec.getSOAPRequest());
		if (soapRequest != null) {
			sb.append("<item name=\"SoapRequest\"><![CDATA[" + soapRequest + "]]></item>");
		}
		return sb.toString();
	}
	
	// Parse the path; the flag depends on whether a static request is executing.
	protected CMStoreXPath parsePath(String path) throws CMStoreParseException{
		// The second argument is true unless a static request is executing.
		return (CMStoreXPath) CMStoreXPath.parse(path, !CMExecutionContext.get().executingStaticRequest());
	}
	
	protected String getPath(String searchPath) throws CMException{

		String retValue = null;
		
		CMStore store = CMExecutionContext.get().getStore();
		
		CMStoreQueryResults results = null;
		try{
			
			// Only the first match is fetched; null is returned when nothing matches.
			results = store.executeQuery(new CMStoreXPath(searchPath), null, null, 0, 1, null);
			if (results.next()){
				retValue = results.getPath();
			}
		}
		finally{
			if (results != null){
				results.release();
			}
		}
		return retValue;
	}

	public CMStore getStore() {
		return store_;
	}
	
	public boolean isLimitedHeader() {
		return false;
	}
	
	public Header getHeader(){
		return manager.getHeader();
	}
	
	protected void checkReadOnlyClass(String className) throws CMException{
		
		CMObjectClass objClass = store_.getObjectClasses().getClassByName(className);
		checkReadOnlyClass(objClass);
	}
		
	protected void checkReadOnlyClass(CMObjectClass objClass) throws CMException{

		ObjectClassMapping classMapping = store_.getMetadata().getClassMap();
		// The alias root class may be changed only by a static request.
		if (objClass == classMapping.aliasRoot() && 
			!CMExecutionContext.get().executingStaticRequest()){
			throw new CMException ("cmReadOnlyObject",
					new CMException.Parm("className", objClass.getName()));
		}
	}
	
	private void setAdvancedSettings(){
		NoExpirationTimeUpdateClasses = CMStringUtils.parseParameterListSetAsComaSeparatedString(AdvancedSettings.NO_EXPIRATION_TIME_UPDATE_CLASS);
	}

	private class RequestHandlerAdvancedEttingsObserver implements AdvancedSettingsObserver{
		public RequestHandlerAdvancedEttingsObserver() {
		}

		@Override
		public void updateSettings() {
			setAdvancedSettings();			
		}
	}
}
