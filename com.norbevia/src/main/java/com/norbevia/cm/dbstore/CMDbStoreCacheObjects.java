package com.norbevia.cm.dbstore;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMDbStorePermissions;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMDescendantModifiedProperty;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.ICMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.routing.RoutingManager;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.store.path.CMStorePathFunctionArgument;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStorePredicateStringLiteral;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMIntList;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Map;

public class CMDbStoreCacheObjects extends CMDbStoreObjectsBase {
   /**
    * Object IDs in query result order; currObjectIndex_ indexes this array and is also the
    * position passed to the query's per-object methods (parent, policy, path, name).
    */
   int selectedObjects_[];
   /**
    * One bit per index of selectedObjects_: next() sets the bit of each index it reaches and
    * exclude() clears it; trim() removes every index whose bit is clear. Stays null when the first
    * constructor gets no results.
    */
   BitSet objectsSelected_;
   CMCacheQueryInstance query_;
   ICMDbStore store_;
   /**
    * Starts at -1 so the first next() lands on index 0. The state starts at 1 for each object, and
    * next() adds bit 2 for external objects, giving 3.
    */
   int currObjectIndex_ = -1,
        currObjectID_,
        currObjectState_;
   CMObjectClass currObjectClass_;
   String currObjectPath_;
   /**
    * When true, getSearchPath returns the object's security reference instead of its search path
    * whenever that reference is non-null.
    */
   private boolean bReturnReferencesAsSearchPath_;
   /**
    * Cleared at the start of every getValue call; set only when the DISABLED value was computed by
    * the cache or a POLICIES value came back non-null.
    */
   boolean wasAcquired_;


   /**
    * A failure reading the query results is rethrown as CMStoreUnexpected. With zero results the
    * bit set is never created; next() then returns false at once, because index 0 is not below
    * length 0.
    */
   public CMDbStoreCacheObjects(ICMDbStore store, ICMProperty properties[], CMCacheQueryInstance query) throws CMException {
      super(properties);
      query_ = query;
      store_ = store;

      try {
         selectedObjects_ = query.resultObjects();
      }
      catch (CMCacheException e1) {
         throw new CMStoreUnexpected(e1, "cmStoreUnexpectedCacheQuery");
      }
      if (selectedObjects_.length == 0)
         return;

      objectsSelected_ = new BitSet(selectedObjects_.length);
   }

   /**
    * Negative IDs are dropped before querying; for example {5, -1, 7} becomes {5, 7}. The admin
    * query runs only when at least one ID is left, otherwise query_ is null, which release()
    * tolerates. properties_ is null here, so getValue throws for any index on an instance built
    * this way.
    */
   protected CMDbStoreCacheObjects(CMDbStore store, int resultObjects[]) throws CMException, CMCacheAccessDenied {
      super(null);
      CMIntList objs = new CMIntList(resultObjects.length);
      for(int i = 0; i < resultObjects.length; i++) {
         if(resultObjects[i] >= 0) {
            objs.add(resultObjects[i]);
         }
      }
      int [] cacheObjs = objs.toArray();
      if(cacheObjs.length > 0) {
         CMStoreXPath path = new CMStoreXPath("/*");
         String cacheQueryPath = path.getCacheQueryPath();
         query_ = store.getCache().executeAdminQuery(cacheObjs, cacheObjs.length, cacheQueryPath, 0, CMDbStoreLockUtil.getLockUsageFromAction(0), true);
      }
      else {
         query_ = null;
      }
      store_ = store;
      selectedObjects_ = cacheObjs;
      objectsSelected_ = new BitSet(cacheObjs.length);
   }

   /**
    * Runs release() when the object is collected, in case the caller never released the query.
    */
   public void finalize() throws Throwable {
      release();
   }

   /**
    * Errors from the query's own release are swallowed, and the finally block clears query_ even
    * then, so a second call does nothing.
    */
   public void release() {
      try {
         if (query_ != null) {
            try {
               query_.release();
            }
            catch (Exception e) {
               // ignore
            }
         }
      }
      finally {
         query_ = null;
      }
   }

   /**
    * Loops until it lands on an object that is not deleted or runs past the end. Deleted objects
    * are still marked in objectsSelected_, so reset() keeps them in the query.
    */
   public boolean next() throws CMException {
      boolean bReturn;
      do {
         bReturn = false;

         // Once past the end, each further call keeps incrementing the index and keeps returning
         // false.
         currObjectIndex_++;
         if (currObjectIndex_ < selectedObjects_.length) {
            currObjectID_ = selectedObjects_[currObjectIndex_];
            try {

               currObjectClass_ = store_.getObjectClass(currObjectID_);
               currObjectState_ = 1;
               // Clears the path cached by getPath() so that it is looked up again for the new
               // object.
               currObjectPath_ = null;

               if (currObjectClass_ == null) {
                  // This throw sits inside the try, so the catch below wraps it again as
                  // cmStoreUnexpectedValueFail.
                  throw new CMStoreUnexpected(null, "cmStoreUnexpectedNoObjectClass");
               }

               // external objects whose CAMID is external get the extra state bit
               if (currObjectClass_.isExternal()) {
                  // The first path step is expected to hold a node-set function whose first
                  // argument's first expression is a string literal CAMID. Any other shape that
                  // reaches the casts fails with ClassCastException and becomes
                  // cmStoreUnexpectedValueFail.
                  ICMStorePath path = new CMStoreXPath(store_.getCache().CMCacheGetSearchPath(currObjectID_, CMDbStoreCacheUtil.getCacheSearchLocales()));
                  CMStorePathStep step = path.stepAt(0);
                  if (step.getNodeSetFunction() != null) {
                     CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction) step.Predicates.get(0);
                     if (parsedFunc.args.size() > 0) {
                        CMStorePathFunctionArgument arg = (CMStorePathFunctionArgument) parsedFunc.args.get(0);
                        CMStorePredicateStringLiteral camidLiteral = (CMStorePredicateStringLiteral) arg.PredicateExpressions.get(0);
                        if (CMCAMIDHelper.CAMIDIsExternal(camidLiteral.literal)) {
                           currObjectState_ |= 2;
                        }
                     }
                  }
               }

            }
            catch (Exception ex) {
               throw new CMStoreUnexpected(ex, "cmStoreUnexpectedValueFail");
            }
            objectsSelected_.set(currObjectIndex_);
         }
         bReturn = currObjectIndex_ < selectedObjects_.length;
      } while (bReturn && currObjectClass_ == CMObjectClass._DELETEDOBJECT);

      return bReturn;
   }

   /**
    * Chooses the value by identity: the first matching branch wins, and a property that matches no
    * branch returns null. Only CMCacheException is wrapped; other CMExceptions pass through
    * unchanged.
    */
   public Object getValue(int index) throws CMException {
      Object theObject = null;

      // Any index outside properties_ fails with ArrayIndexOutOfBoundsException, and so does every
      // index when properties_ is null.
      if ((properties_ == null) || (index < 0) || (index >= properties_.length)) {
         throw new ArrayIndexOutOfBoundsException(index);
      }

      CMDbProperty prop = (CMDbProperty) properties_[index];
      wasAcquired_ = false;

      try {
         if (prop == CMProperty.ANCESTORS) {
            theObject = store_.getCache().getAncestors(currObjectID_, CMDbStoreCacheUtil.getCacheSearchLocales());
         }
         else if (prop == CMProperty.SEARCHPATH) {
            theObject = getSearchPath();

         }
         else if (prop == CMProperty.SEARCHPATHFORURL) {
            CMCache cache = store_.getCache();
            theObject = new CMDbStoreString(cache.CMCacheGetSearchPath(currObjectID_, CMDbStoreCacheUtil.getCacheSearchLocales()));

         }
         else if (prop == CMProperty.NAME) {
            List<String> values = new ArrayList<String>();
            List<Integer> locales = new ArrayList<Integer>();
            store_.getCache().CMCacheGetAllNames(currObjectID_, values, locales);
            int nameCount;
            int nameIdx;
            CMDbStoreLocalizedStringArray names;

            names = new CMDbStoreLocalizedStringArray();

            for (nameIdx = 0, nameCount = values.size(); nameIdx != nameCount; ++nameIdx) {
               names.add(new CMDbStoreLocalizedString(CMDbStoreStringLocales.findLocale(locales.get(nameIdx).shortValue()), values.get(nameIdx)));
            }

            theObject = names;
         }
         else if (prop == CMProperty.DEFAULTNAME) {
            theObject = new CMDbStoreString(store_.getCache().CMCacheGetName(currObjectID_, CMDbStoreCacheUtil.getCacheSearchLocales()));

         }
         else if (prop == CMProperty.OBJECTCLASS) {
            theObject = currObjectClass_;

         }
         else if (prop == CMProperty.STOREID) {
            String storeId = getStoreID();
            theObject = storeId == null ? null : new CMDbStoreString(storeId);

         }
         else if (prop == CMProperty.DISABLED) {
            // 0 means the cached flag is not set, so the cache has to work it out
            int value = store_.getCache().CMCacheGetIntegerProperty(currObjectID_, 6);
            boolean disabledValue = false;

            // A cached value of 1 means true and any other nonzero value means false; only 0 calls
            // the cache to compute the flag, and that case counts as acquired.
            if (value == 0) {
               disabledValue = store_.getCache().CMCacheIsObjectDisabled(currObjectID_);
               wasAcquired_ = true;
            }
            else {
               disabledValue = value == 1;
            }
            theObject = new CMDbStoreString(CMXMLUtils.getBooleanXMLValue(disabledValue));
         }
         else if (prop == CMProperty.POLICIES) {
            byte[] value = null;

            try {
               // Reads the policy acquired for the current result position, not the one for the
               // object ID.
               value = query_.getAcquiredPolicy(currObjectIndex_, 1);
            }
            catch (CMCacheException ex) {
               throw new CMStoreUnexpected(ex, "cmStoreUnexpectedErrAquirePolicy");
            }

            if (value != null) {
               wasAcquired_ = true;
            }
            theObject = value;

         }
         else if (prop == CMProperty.PARENT) {
            // Object ID 0 gets a null parent; any other object gets a one-element array holding a
            // reference that carries the parent's class, search path and store ID.
            if (currObjectID_ == 0) {
               theObject = null;
            }
            else {
               int parentID = query_.objectParent(currObjectIndex_);
               String parentSearchPath = store_.getCache().CMCacheGetSearchPath(parentID, CMDbStoreCacheUtil.getCacheSearchLocales());
               String parentStoreID = store_.getObjectStoreID(parentID);

               CMDbStoreBaseClassArray value = new CMDbStoreBaseClassArray();

               CMDbStoreObjectReference reference = new CMDbStoreObjectReference(parentID, store_.getObjectClass(parentID), parentSearchPath);
               reference.setStoreID(parentStoreID);
               value.add(reference);

               theObject = value;
            }
         }
         else if (prop.getBehaviourName() == "parameterString") {
            // The first behaviour parameter names a configuration property; when that property is
            // absent the value is null rather than an empty string.
            String parameterName = prop.getBehaviourParms().get(0).toString();
            String confValue = ConfigurationFactory.getConfig().getNorbeviaProp(parameterName);
            if (confValue == null) {
               theObject = null;
            }
            else {
               theObject = new CMDbStoreString(confValue);
            }
         }
         else if (prop.getBehaviourName() == "parameterBoolean") {
            String parameterName = prop.getBehaviourParms().get(0).toString();
            String confValue = ConfigurationFactory.getConfig().getNorbeviaProp(parameterName);
            if (confValue == null) {
               theObject = null;
            }
            else
               theObject = new CMDbStoreString(CMXMLUtils.getBooleanXMLValue(CMXMLUtils.parseBooleanAttribute(confValue)));
         }
         else if (prop.getBehaviourName() == "parameterPropertyValue") {
            String parameterName = prop.getBehaviourParms().get(0).toString();
            // Returns the configured object itself, not wrapped in a CMDbStoreString.
            theObject = ConfigurationFactory.getConfig().getObject(parameterName);
         }
         else if (prop == CMProperty.LASTCONFIGURATIONMODIFICATIONTIME) {
            theObject = CMDescendantModifiedProperty.get();
         }
         else if (prop == CMProperty._HASRECIPIENTS) {
            theObject = store_.getCache().CMCacheGetBooleanProperty(currObjectID_, 15);
         }
         else if (prop == CMProperty._HASRECIPIENTSEMAIL) {
            theObject = store_.getCache().CMCacheGetBooleanProperty(currObjectID_, 16);
         }
         else if (prop == CMProperty.COMMONSYMMETRICKEY) {
            theObject = CMExecutionContext.get().getCommonSymmetricKey();
         }
         else if (prop == CMProperty.CACHEDCACERTIFICATES) {
            theObject = CMExecutionContext.get().getCACertificates();
         }
         else if (prop == CMProperty.HASCHILDREN) {
            // Calls the cache directly; unlike hasChildren(), a cache error here goes to the outer
            // catch and is thrown.
            theObject = new CMDbStoreString((store_.getCache().CMCacheGetHasChildren(currObjectID_) ? "true" : "false"));
         }
         else if (prop == CMProperty.PACKAGEBASE) {
            CMAncestors propValue = store_.getCache().getAncestors(currObjectID_, CMDbStoreCacheUtil.getCacheSearchLocales());
            // Scans ancestors from the last entry back to the first and stops at the first package
            // it meets. For example, with [root, package P, folder F] it checks F at index 2 and
            // then returns P's search path from index 1.
            for (int ancestor = propValue.getSize() - 1; ancestor >= 0; --ancestor) {
               String sClassName = propValue.getObjectClass(ancestor);
               if (sClassName.equalsIgnoreCase(CMObjectClass.PACKAGE.getName())) {
                  theObject = new CMDbStoreString(propValue.getSearchPath(ancestor));
                  break;
               }
            }
            if (null == theObject) {
               // When no ancestor is a package, the package base defaults to the root path "/".
               theObject = new CMDbStoreString("/");
            }
         }
         else if (prop == CMProperty.DISPATCHERPATH) {
            // Classes that lack this property yield null; otherwise the value is the name stored
            // under locale 0.
            if (currObjectClass_.hasProperty(prop)) {
               String dpValue = store_.getCache().CMCacheGetName(currObjectID_, new int[] { 0 });
               if (dpValue != null) {
                  theObject = new CMDbStoreString(dpValue);
               }
            }
         }
         else if (prop == CMProperty.TASKID || prop == CMProperty.EVENTID || prop == CMProperty.DOCUMENTID) {
            if (currObjectClass_.hasProperty(prop)) {
               // Uses the exact-name lookup for locale 0, so unlike DISPATCHERPATH and ID there is
               // no locale search list.
               String dpValue = store_.getCache().CMCacheGetExactName(currObjectID_, 0);
               if (dpValue != null) {
                  theObject = new CMDbStoreString(dpValue);
               }
            }
         }
         else if (prop.hasMeaning(CMPropertyMeaning.DEFAULTOUTPUTFORMAT)) {
            // Uses getSearchPath(), so on a membership or CAM-internal query the security
            // reference can be passed instead.
            theObject = CMDbStoreDefaultOutput.getDefaultOutputFormat(store_, query_, getSearchPath(), 0, currObjectIndex_);
         }
         else if (prop == CMProperty.ID) {
            if (currObjectClass_.hasProperty(prop)) {
               String idValue = store_.getCache().CMCacheGetName(currObjectID_, new int[] { 0 });
               if (idValue != null) {
                  theObject = new CMDbStoreString(idValue);
               }
            }
         }
         else if (prop == CMProperty.PERMISSIONS) {
            // Grants every action in ALL_ACTIONS only when the execution context requires no
            // access check; in any other case it throws.
            if (false == CMExecutionContext.get().requireAccessCheck()) {
               CMDbStorePermissions value = new CMDbStorePermissions();
               for (int actnIdx = 0, actnCount = CMConstants.ALL_ACTIONS.length; actnIdx != actnCount; ++actnIdx) {
                  value.add(CMConstants.ALL_ACTIONS[actnIdx]);
               }
               theObject = value;
            }
            else {
               throw new IllegalStateException("Should not be retrieving the permissions property through this class unless current security context is administrator or fully trusted");
            }
         }
         else if (prop == CMProperty.ROUTINGSERVERGROUP) {
            theObject = RoutingManager.getInstance().determineRouting(currObjectID_);
         }
         else if (prop == CMProperty.ROUTINGSERVERGROUPEDITION) {
            theObject = new CMDbStoreString("");
         }
         else if (prop == CMProperty.TENANTID) {
            int tenantID = store_.getCache().CMCacheGetTenantID(currObjectID_);
            theObject = new CMDbStoreString(store_.getTenantRegistry().getTenantIdStringFromInt(tenantID));
         }
         else if (prop == CMProperty.VERSION) {
            int version = store_.getCache().getVersionNumber(currObjectID_);
            theObject = new CMDbStoreString(Integer.toString(version));
         }
         else if(prop.isStoredAsArray()){
           // Array-valued properties are read through the database connection rather than from the
           // cache.
           theObject = CMDbStoreUtil.getArray(store_.getICMDbConnection(), prop, currObjectID_);

         }
      }
      catch (CMCacheException e) {
         throw new CMStoreUnexpected(e, "cmStoreUnexpectedValueFail");
      }
      return theObject;
   }

   public int getDefaultOutput(int supportedFormats[]) throws CMException {
      // Uses the same result position as getValue, so it must be called after next().
      return CMDbStoreDefaultOutput.getDefaultOutput(query_, 0, currObjectIndex_, supportedFormats);
   }

   public boolean wasAcquired() {
      return wasAcquired_;
   }

   public int getObjectID() {
      return currObjectID_;
   }

   public int[] getObjectIDs() {
      return selectedObjects_;
   }

   /**
    * A cache error is logged and the object is reported as having no children.
    */
   public boolean hasChildren() {
      try {
         return store_.getCache().CMCacheGetHasChildren(currObjectID_);
      }
      catch (CMCacheException e) {
         CMException cmex = new CMException(e, "cmErrCacheIn", new CMException.Parm[] { new CMException.Parm("Location", "CacheObjects.hasChildren") });
         CMIndications.logException(cmex);
      }
      return false;
   }

   public String getPath() {
      // Computed lazily once per object; if the lookup fails the error is logged, the field stays
      // null and the next call tries again.
      if (currObjectPath_ == null) {
         try {
            currObjectPath_ = query_.objectPath(currObjectIndex_, CMDbStoreCacheUtil.getCacheSearchLocales());
         }
         catch (Exception ex) {
            CMStoreUnexpected cmex = new CMStoreUnexpected(ex, "cmStoreUnexpectedValueFail");
            CMIndications.logException(cmex);
         }
      }
      return currObjectPath_;
   }

   public String getSearchPath() {
      if (bReturnReferencesAsSearchPath_) {
         String sp = getSecurityReference();
         if (sp != null)
            return sp;
      }

      try {
         return store_.getCache().CMCacheGetSearchPath(currObjectID_, CMDbStoreCacheUtil.getCacheSearchLocales());
      }
      catch (CMException e) {
         CMException cmex = new CMException(e, "cmErrCacheIn", new CMException.Parm[] { new CMException.Parm("Location", "CacheObjects.getSearchPath") });
         CMIndications.logException(cmex);
         return null;
      }
   }

   public InternalStoreId getInternalStoreID() {
      return store_.getInternalStoreId(currObjectID_);
   }

   public String getStoreID() {
      try {
         return store_.getObjectStoreID(currObjectID_);
      }
      catch (CMException e) {
         CMException cmex = new CMException(e, "cmErrCacheIn", new CMException.Parm[] { new CMException.Parm("Location", "CacheObjects.getStoreID") });
         CMIndications.logException(cmex);
         return null;
      }
   }

   public int getParentObjectID() {
      // Reads cache integer property 5, the same value getParentSearchPath resolves to a search
      // path.
      return store_.getCache().CMCacheGetIntegerProperty(currObjectID_, 5);
   }

   public String getParentSearchPath() {
      try {
         int parentID = store_.getCache().CMCacheGetIntegerProperty(currObjectID_, 5);
         return store_.getCache().CMCacheGetSearchPath(parentID, CMDbStoreCacheUtil.getCacheSearchLocales());
      }
      catch (CMCacheException e) {
         // The cache error is logged under the location "CacheObjects.getSearchPath" and null is
         // returned; other CMExceptions are logged as they are.
         CMException cmex = new CMException(e, "cmErrCacheAddRollBack", new CMException.Parm[] { new CMException.Parm("Location", "CacheObjects.getSearchPath") });
         CMIndications.logException(cmex);
      }
      catch (CMException e) {
         CMIndications.logException(e);
      }
      return null;
   }

   public int getTenantID() {
      return store_.getCache().CMCacheGetTenantID(currObjectID_);
   }

   public int getVersion() {
      return store_.getCache().getVersionNumber(currObjectID_);
   }

   public String getSecurityReference() {
      try {
         return store_.getCache().CMCacheGetSecurityReference(currObjectID_);
      }
      catch (CMCacheException e) {
         CMException cmex = new CMException(e, "cmErrCacheIn", new CMException.Parm[] { new CMException.Parm("Location", "CacheObjects.getName") });
         CMIndications.logException(cmex);
         return null;
      }
   }

   /**
    * Resolved through the query by result position; a cache error is logged, any other CMException
    * is dropped, and both give null.
    */
   public String getName() {
      try {
         return query_.objectName(currObjectIndex_, CMDbStoreCacheUtil.getCacheSearchLocales());
      }
      catch (CMCacheException e) {
         CMException cmex = new CMException(e, "cmErrCacheIn", new CMException.Parm[] { new CMException.Parm("Location", "CacheObjects.getName") });
         CMIndications.logException(cmex);
      }
      catch (CMException e) {
         // ignore
      }
      return null;
   }

   /**
    * Only clears the bit; the object stays in the query until reset() trims it.
    */
   public void exclude() {
      objectsSelected_.clear(currObjectIndex_);
   }

   /**
    * Trims before moving the index back to -1, so the following next() starts at index 0 of the
    * trimmed results.
    */
   public void reset() {
      trim();
      currObjectIndex_ = -1;
   }

   /**
    * Walks indexes from the end and trims each run of clear bits as one inclusive range, so
    * indexes that are still pending do not shift. For example, with 5 objects and bits {0, 1, 4}
    * set, indexes 2 and 3 are trimmed as trimObjects(2, 3). Indexes that next() never reached are
    * also clear and are trimmed as well.
    */
   private void trim() {
      boolean someRemoved = false;
      for (int i = selectedObjects_.length; i > 0; i--) {
         if (objectsSelected_ != null && !objectsSelected_.get(i - 1)) {
            int maxIdx = i - 1;
            // Moves i down to the start of the run, so afterwards index i is the lowest clear bit
            // in it and maxIdx is the highest.
            for (; i > 0 && !objectsSelected_.get(i - 1); i--)
               ;
            someRemoved = true;

            try {
               query_.trimObjects(i, maxIdx);
            }
            catch (CMCacheException e1) {
               CMException cmex = new CMException(e1, "cmErrResetQuery");
               CMIndications.logException(cmex);
            }
            if (i == 0)
               break;
         }
      }
      if (someRemoved) {
         try {
            // Reloads the IDs from the trimmed query, then marks every remaining index as
            // selected.
            selectedObjects_ = query_.resultObjects();
         }
         catch (CMCacheException e1) {
            CMException cmex = new CMException(e1, "cmErrResetQuery");
            CMIndications.logException(cmex);
         }
      }
      objectsSelected_ = new BitSet(selectedObjects_.length);
      objectsSelected_.set(0, selectedObjects_.length);
   }

   /**
    * Sets the index to 0 without trimming, so the bit set and the query stay unchanged.
    */
   public void rewind() {
      currObjectIndex_ = 0;
   }

   /**
    * The store deletes through this cursor itself, so its current state is part of the call.
    */
   public int delete(boolean clearInvalidReferences) throws CMException {
      return store_.delete(this, clearInvalidReferences);
   }

   public int delete2(boolean clearInvalidReferences, Integer maxObjsInTransaction) throws CMException {
      return store_.delete2(this, clearInvalidReferences, maxObjsInTransaction);
   }

   public void update(List<CMProperty> props, List<Object> values, Map<String, Object> additionalParameters) throws CMException {
      store_.update(this, props, values, additionalParameters);
   }
   
   public CMStoreQueryResults move(int parent_objid, String sNewFileName) throws CMException
   {
      // Passes the query rather than this cursor, so the store works on the query's result set.
      return store_.move(query_, parent_objid, sNewFileName);
   }

   public CMCacheQueryInstance getQuery() {
      return query_;
   }

   /**
    * Hands the query to the caller and clears the field, so release() and finalize() no longer
    * release it; the caller then owns it.
    */
   public CMCacheQueryInstance getQuery(boolean bRemove) {
      CMCacheQueryInstance ret = query_;
      query_ = null;
      return ret;
   }

   /**
    * Answers true only when no access check is required; otherwise it throws instead of evaluating
    * the permission.
    */
   public boolean hasPermission(String permission) {
      if (false == CMExecutionContext.get().requireAccessCheck()) {
         return true;
      }
      throw new IllegalStateException("Should not be testing permission property through this class unless current security context is administrator or fully trusted");
   }

   public int getState() {
      return currObjectState_;
   }

   /**
    * Throws on every call whatever the property.
    */
   public boolean hasExternalProperty(CMProperty property) {
      throw new IllegalStateException("CMDbStoreCacheObjects.hasExternalProperty called for a non external property");
   }

   public CMObjectClass getObjectClass() {
      return currObjectClass_;
   }

   public void setIsMembershipQuery() {
      // The flag follows whether the current execution context is running a static request.
      bReturnReferencesAsSearchPath_ = CMExecutionContext.get().executingStaticRequest();
   }

   public void setIsCAMInternal(boolean b) {
      bReturnReferencesAsSearchPath_ = b;
   }
   
   public CMStore getStore() {
      return store_;
   }

}
