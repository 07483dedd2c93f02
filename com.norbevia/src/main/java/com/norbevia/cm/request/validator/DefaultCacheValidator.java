package com.norbevia.cm.request.validator;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.notification.Notification;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.request.validator.responseActions.ResponseValidator;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePathFunctionArgument;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cm.util.CMSynchronizedLRRCache;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

// Tracks the modified times of store objects so that validators can be calculated for requested paths.
public class DefaultCacheValidator implements ICacheValidator
{
	/**
	 * Shared by every instance; null until a "/content" path has been queried and content is a
	 * supported class.
	 */
	protected static String contentStoreID_ = null; // Content Store ID kept static since only a single content store is used
	/**
	 * Holds nanoTime stamps, which only order events within this process and are never wall-clock
	 * times.
	 */
	protected static CMSynchronizedLRRCache modTimesCache_ = new CMSynchronizedLRRCache( AdvancedSettings.VALIDATORCACHEKEYSSIZE, "ModifiedTimes"); // cache of storeIDs & their respective modified times
	private static CacheValidatorFactory factory = new CacheValidatorFactory();
	protected ValidatorLookupCache cache = null;
	
	
	@Override
	public ICacheValidatorUpdater getUpdater() {
		return new CacheValidatorUpdater();
	}


	@Override
	public ICacheValidatorCalculator getCalculator(List<String> paths, String requestValidator,
			String responseAction, ValidatorLookupCache cache) {
		// Kept on the instance as the most recent lookup cache; each calculator keeps the one it
		// was built with.
		this.cache = cache;
		return new CacheValidatorCalculator(paths, responseAction, cache.get(requestValidator), requestValidator, cache);
	}
	
	
	public static class CacheValidatorUpdater implements ICacheValidatorUpdater
	{
		private void updateModTime(String storeID) {
			if( DefaultCacheValidator.modTimesCache_.contains(storeID) ){
				// Untracked IDs are skipped, so the first request that watches an object sets its
				// starting time.
				Long time = System.nanoTime(); // Only objects that are already tracked get a new mod time
				DefaultCacheValidator.modTimesCache_.add(storeID, time);
			}
		}
			
		public void objectUpdated(Notification notification) {
			// Any operation other than "delete" counts as an update of the object and its parent.
			if( notification.getOperation().equals("delete") )
				objectDeleted(notification);
			else{
				updateModTime( notification.getStoreID() );
				updateModTime( notification.getParentStoreID() );
			}	
		}

		public void objectsUpdated(List<Notification> notifications) {
			// Null or empty input is a no-op.
			if( notifications == null || notifications.size() == 0 )
				return;
			
			Notification notification;
			Iterator<Notification> iterator = notifications.iterator();
			while( iterator.hasNext() ){
				notification = iterator.next();
				objectUpdated(notification);
			}	
		}
		
		
		/**
		 * Removal makes later calculators return a null modified time for that ID until it is
		 * watched again.
		 */
		private void objectDeleted(Notification notification) {
			if( !notification.isParent() ) // Deleting a single object vs. deleting a parent
				DefaultCacheValidator.modTimesCache_.remove( notification.getStoreID() ); // Stop tracking a simple object that was deleted
			else
				updateModTime(notification.getStoreID()); // A deleted parent only gets its mod time updated
			updateModTime(notification.getParentStoreID()); // Also update the parent's mod time
		}
	}// end class CacheValidatorUpdater

	

	/**
	 * Inner class so it can reach the enclosing instance's lookup cache.
	 */
	public class CacheValidatorCalculator implements ICacheValidatorCalculator
	{
		private IValidator calculatedValidator;
		private IValidator requestValidator;
		
		protected HashMap<String,Object> storeIDs_; // store Ids for this request, mapped to their CMObjectClass or to a flag when the class doesn't matter
		
		private List<String> paths_;
		private String responseAction;
		private ResponseValidator postAction;
		private final ValidatorLookupCache cache;
		
		
		/**
		 * Resolves the store IDs of the requested paths and, when their modified times are known,
		 * builds the validator for the current state of those objects.
		 * 
		 * @param paths
		 * @param responseAction
		 * @param validator
		 * @param requestValidatorKey
		 */
		public CacheValidatorCalculator(List<String> paths, String responseAction, IValidator validator, String requestValidatorKey)
		{
			this(paths, responseAction, validator, requestValidatorKey, DefaultCacheValidator.this.cache);
		}
		
		private CacheValidatorCalculator(List<String> paths, String responseAction, IValidator validator, String requestValidatorKey, ValidatorLookupCache cache)
		{
			this.cache = cache;
			this.paths_ = paths;
			this.getStoreIds(paths); // Initial store ID list
			this.requestValidator = validator;
			this.responseAction = responseAction;
			// A NotSupportedValidator never equals anything, so building a calculated validator
			// would gain nothing.
			if(this.requestValidator instanceof NotSupportedValidator){
				return; // No modified time to calculate a new validator from
			}
			// Gets null when any store ID is untracked or none resolved, leaving canCheck false.
			this.calculatedValidator = cache.buildValidator(this.getModifiedDate(),this.paths_);
		}
		
		
		private boolean addStoreIDToWatchList(String storeID, CMObjectClass objClass)
		{
			// Only classes the factory supports get tracked; a null class is never tracked.
			if(objClass != null && factory.isDefaultSupportedClass(objClass.getName()) ){
				modTimesCache_.add(storeID, System.nanoTime());
				return true;
			}
			return false;
		}
		
		private void setContentStoreID(String storeID)
		{
			if(factory.isDefaultSupportedClass( CMObjectClass.CONTENT.getName() ) ) // Only keep the content store ID when content is a supported class
				contentStoreID_ = storeID;
		}
		protected void setContentStoreID_test(String storeID) { this.setContentStoreID(storeID); }
		protected boolean addStoreIDToWatchList_test(String storeID, CMObjectClass objClass) { return this.addStoreIDToWatchList(storeID, objClass); }
		
		
		private String getContentStoreID()
		{
			return DefaultCacheValidator.contentStoreID_;
		}
		
		
		private boolean isTrackable(CMObjectClass objClass)
		{
			if( objClass == null )
				return false;
			return factory.isDefaultSupportedClass( objClass.getName() );
		}
		
		
		private boolean tryAddStoreIDToWatchList(String storeID, CMObjectClass objectClass)
		{
			// Check and add happen under one lock so a concurrent request cannot reset an existing
			// mod time.
			synchronized(modTimesCache_){
				if( !modTimesCache_.contains(storeID) )
					if(!this.addStoreIDToWatchList(storeID, objectClass) )
						return false;
			}
			return true;
		}
		
		
		private Long getModTime(String storeID)
		{
			return (Long)modTimesCache_.get(storeID);
		}
		
		
		private boolean isBeingTracked(String storeID)
		{
			return modTimesCache_.contains(storeID);
		}
		
		
		@Override
		public boolean validatorMatches() {
			if( !canCheck() )
				return false;
			return requestValidator != null && calculatedValidator.equals( requestValidator);
		}
		
		
		@Override
		public String calculateNewValidator(InputStream response) { // Response POST action
			
			// Try and get a validator again if nothing came from the initial calculator test
			if( calculatedValidator == null ){
				if(this.addStoreIDsToWatch() )
					calculatedValidator = cache.buildValidator(this.getModifiedDate(), paths_);
			}
			
			if( calculatedValidator == null ){ // Still nothing, so fall back to the response action
				postAction = factory.getResponseAction(responseAction);
				return postAction.getNewValidator(CMExecutionContext.get().getAccManPassportID(), cache, requestValidator, response);
			}
			return cache.cacheNewValidator(calculatedValidator);
		}
		
		
		@Override
		public Long getModifiedDate() {
			// Returns the largest mod time across IDs, e.g. times 100 and 250 give 250, or null
			// when any ID is untracked.
			Long mostRecent = null; // Stays null when there are no store IDs

			if( storeIDs_ != null && storeIDs_.keySet() != null){
				Long modTime;
				String storeID;
				Iterator<String> iter = storeIDs_.keySet().iterator();
				while( iter.hasNext() ){
					storeID = iter.next();
					modTime = this.getModTime(storeID);
					if( modTime == null )
						return null;
					
					// Starting at 0 works because nanoTime values stored here are compared only
					// with each other.
					if( mostRecent == null )
						mostRecent = new Long(0);
					if( mostRecent < modTime )
						mostRecent = modTime;
				}
			}
			return mostRecent;
		}
		
		
		/**
		 * All or nothing: an empty map, an ID mapped to the "_valid" flag, or an unsupported class
		 * returns false.
		 */
		protected boolean addStoreIDsToWatch() {
			if( storeIDs_ != null && storeIDs_.keySet() != null){
				Iterator<String> iter = storeIDs_.keySet().iterator();
				if(!iter.hasNext())
					return false;
				while( iter.hasNext() ){
					String sID = iter.next();
					Object objectClass = storeIDs_.get(sID);
					// IDs found without a query carry a flag instead of a class, so they cannot be
					// added here.
					if(! (objectClass instanceof CMObjectClass) )
						return false;
					if( !this.tryAddStoreIDToWatchList( sID, (CMObjectClass)objectClass) )
						return false;
				}
				return true;
			}
			return false;
		}

		
		private boolean checkCheatedStoreID(String storeID) { // store ID already in this request's list with a trackable class
			if( storeIDs_ == null )
				return false;
			Object objClass = storeIDs_.get(storeID);
			if( objClass == null || !(objClass instanceof CMObjectClass) )
				return false;
			return this.isTrackable( (CMObjectClass)objClass );
		}
		
		
		protected boolean addCheatedStoreIDs(String searchPath, CMStoreXPath pXPath){ // Some paths contain known storeIDs, so the store query can be skipped for them
			if(searchPath == null)
				return false;
			if( !isPathCheatable(pXPath) )
				return false;
			
			String storeID,contentStoreID;
			// A "/content" path reuses the content store ID recorded by an earlier query.
			if(searchPath.startsWith("/content")){
				contentStoreID = getContentStoreID();
				if(contentStoreID != null){ // null until the content store ID has been resolved once
					if(storeIDs_ == null)
						storeIDs_ = new HashMap<String, Object>();
					storeIDs_.put(contentStoreID, CMObjectClass.CONTENT);
					return true;
				}
			}else{
				storeID = this.getStoreID(pXPath);
				if( InternalStoreId.validate(storeID) )
					if(this.isBeingTracked(storeID) || this.checkCheatedStoreID(storeID) ){
						if(storeIDs_ == null)
							storeIDs_ = new HashMap<String, Object>();
						// An existing class entry is not overwritten with the flag.
						if(!storeIDs_.containsKey(storeID))
							storeIDs_.put(storeID, "_valid");
						return true;
					}
			}
			return false;
		}
		
		
		private String getStoreID(CMStoreXPath pXPath)
		{
			// Uses the last step when it calls STOREID, otherwise the step before a trailing child
			// step.
			if(pXPath.stepAt( pXPath.size() - 1 ).getNodeSetFunction() == CMConstants.FUNC_STOREID_DEF )
				return this.resolveStoreID(pXPath.stepAt( pXPath.size() - 1 ));
			return this.resolveStoreID(pXPath.stepAt( pXPath.size() - 2 ));
		}

		
		private String resolveStoreID(CMStorePathStep step)
		{
			CMStorePathPredicateFunction fxn = (CMStorePathPredicateFunction) step.Predicates.get(0); // The STOREID predicate function
			CMStorePathFunctionArgument arg = (CMStorePathFunctionArgument) fxn.args.get(0); // First argument is the storeID
			String storeID = arg.toString();
			// A length of 35 is taken to mean the ID still carries its surrounding quotes.
			if(storeID.length() == 35)
				storeID = CMStringUtils.removeQuotes(storeID); // quoted storeID
			return storeID;
		}
		
		
		private boolean isPathCheatable(CMStoreXPath pXPath) { // can the storeID of this path be known without querying the store?
			if( pXPath == null || pXPath.size() == 0 )
				return false;
			if(pXPath.stepAt(0).toString().equals("/content")){// Paths that start with "/content"
				if(pXPath.size() == 1) // "/content" alone
					return true;
				else if(pXPath.size() == 2 && pXPath.stepAt(1).toString().startsWith("/*") ) // "/content/*[@.]"
					return true;
				return false;
			}
			// Otherwise the path qualifies only when it ends in a STOREID call, directly or
			// followed by one child step.
			if( pXPath.stepAt( pXPath.size() - 1 ).getNodeSetFunction() == CMConstants.FUNC_STOREID_DEF ) // last step is a STOREID call
				return true;
			else if( lastStepIsSlashStar(pXPath) ) // child step, check if the parent is a STOREID call
				return secondLastStepIsStoreID(pXPath);
			return false;
		}
		

		protected void getStoreIds(List<String> paths)
		{
			if ( paths == null ) return;
			Iterator<String> iter = paths.iterator();
			while (iter.hasNext())
			{
				try
				{
					String searchPath = iter.next();
					CMStoreXPath path = new CMStoreXPath(searchPath);
					// Paths whose ID is known skip the store query.
					if ( addCheatedStoreIDs(searchPath, path) )
						continue; // storeID known without a query
					CMStoreQueryResults rs = null;
					try
					{
						path = normalizePath(path)	;			
						// Only the first row is read, so each path contributes at most one store
						// ID.
						rs = CMExecutionContext.get().getStore().executeQuery(path, new CMProperty[]
						{
								CMProperty.STOREID, CMProperty.OBJECTCLASS
						}, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY,
								null);
						if (rs != null && rs.next())
						{
							if ( this.storeIDs_ == null )
								this.storeIDs_ = new HashMap<String,Object>();
							if (rs.getValue(0) != null)
							{
								String storeID = rs.getValue(0).toString();
								storeIDs_.put(storeID, rs.getObjectClass());
								if(searchPath.equals("/content")) // remember the content store ID for later lookups
									this.setContentStoreID(storeID);
							}
						}
					}
					catch (Exception e)
					{
						// One failed path leaves the request with no store IDs, so no validator
						// can be calculated.
						this.storeIDs_ = null; // One failed path makes the whole validator unusable
						return;
					}
					finally
					{
						if (rs != null)
							rs.release();
					}
				}catch (Exception e)
				{
					this.storeIDs_ = null;
					return;
				}
			}
		}
		
		// This is for things that end in /@* or /*
		private CMStoreXPath normalizePath(CMStoreXPath path) throws CMStoreParseException
		{
			CMStoreXPath _path = path;
			if(lastStepIsSlashStar(path) && secondLastStepIsStoreID(path)) // /STOREID('')/@* or /STOREID('')/* are replaced with /STOREID('')
				_path = new CMStoreXPath(path.stepAt( path.size() - 2 ).toString());
			return _path;
		}
		
		
		private boolean secondLastStepIsStoreID(CMStoreXPath path) {
			return path.stepAt( path.size() - 2 ).getNodeSetFunction() == CMConstants.FUNC_STOREID_DEF;
		}
		
		
		private boolean lastStepIsSlashStar(CMStoreXPath path) {
			// A single-step path has no parent step, so it never counts.
			if( path.size() > 1 ){
				CMStorePathStep step = path.stepAt( path.size() - 1 ); // At least 2
				return step.getAxis() == 1; // child axis
			}
			return false;
		}
		
		
		@Override
		public boolean canCheck() {
			return calculatedValidator != null;
		}

		
		@Override
		public boolean canFetchModifiedDate() {
			if( calculatedValidator != null )
				return true;
			// May start tracking the request's IDs as a side effect.
			return this.addStoreIDsToWatch();
		}
		
		
		@Override
		public boolean responseValidated() {
			return postAction != null && postAction.validated();
		}
		
	}// end class CacheValidatorCalculator
	
}
