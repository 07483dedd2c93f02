/*
 * Finds the default output of a report-like object: the best readable output under its newest
 * report version, or failing that under any report version. Callers either resolve a path to
 * exactly one object of a valid class and search the store, or first ask the cache. A cache answer
 * of -1 means no output and a positive ID means the cache's pick. A cache answer of 0 leads to an
 * optional lazy cache lookup and then the full store search. Store searches lock the context
 * object first and rank outputs by locale match, format match and, in the fallback, creation time.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringArray;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.server.UserPreferences;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMObjectRef;

class CMDbStoreDefaultOutput
{
   /**
    * A class qualifies when it may hold report versions, meaning its maximum occurrences is
    * non-zero, or when it is itself a subclass of report version.
    */
   public static boolean isValidClass(CMObjectClass objClass)
   {
      return (objClass.getMaxOccursFor(CMObjectClass.REPORTVERSION)!=0 ||
              objClass.subclassof(CMObjectClass.REPORTVERSION));
   }

   /**
    * given a report object it determines what output object this maps to.
    */
   public static String get(CMStorePath defaultOutputFor) throws CMException
   {
      // execute the query expression to determine the context object
      CMStoreQueryResults results =
         CMExecutionContext.get().getStore().executeQuery(defaultOutputFor,
                                                          null, // no properties
                                                          null, // no order by
                                                          0,    // default
                                                          1,    // limit to one when looking for a single object.
                                                          null); // no extra permissions

      // Stays null when the path selects nothing, in which case the method returns null without
      // searching for outputs.
      String searchPath=null;

      try
      {
         // Ensure that we have one and only one object
         if(results.next())
         {
            searchPath = results.getSearchPath();
            CMObjectClass curObjectClass = results.getObjectClass();
            // A second row means the path selected several objects, which is rejected with
            // cmInvalidArgGT1ObjectSel before the class check.
            if (results.next())
            {
               // this is an invalid argument, because too many objects were selected
               throw new CMException("cmInvalidArgGT1ObjectSel", new CMException.Parm("Argument", "searchPath"));
            }
            else
            {
               // Let's check the class
               if (!isValidClass(curObjectClass))
               {
                  throw new CMException("cmInvalidArgObjectBadClass", new CMException.Parm("Argument", "searchPath"));
               }
               // The cursor is reset before the output search, which runs its own queries; the
               // finally block still releases it afterwards.
               results.reset();
               //
               // find the default output object
               //
               return findOutputObject(searchPath, null);
            }
         }
         else
         {
            // no object selected.
            return null;
         }
      }
      finally
      {
         results.release();
      }
   }

   /**
    * Returns the default output's format as a one-element string array, or null when either no
    * output or no format value was found.
    */
   public static Object getDefaultOutputFormat(String searchPath)
      throws CMException
   {
      CMObjectRef defaultFormat = new CMObjectRef();
      String outputReferringTo = findOutputObject(searchPath, defaultFormat);
      if (outputReferringTo != null && defaultFormat.get() != null ) {
         CMDbStoreStringArray results = new CMDbStoreStringArray();
         results.add(defaultFormat.get());
         return results;
      }

      return null;
   }

   /**
    * Takes the preferred format from the context preference, then from the session's user
    * preferences, and falls back to HTML. It converts that format to a FORMAT enum ID and asks the
    * cache for the default output of the object at objectIndex. The cache's int result is returned
    * unchanged; cache failures are rethrown as cmUnexpectedError.
    */
   public static int getDefaultOutput(CMCacheQueryInstance qresults, int permissionFlags, int objectIndex, int[] supportedFormats) throws CMException
   {
      CMExecutionContext context = CMExecutionContext.get();
      CMDbProperty propFormat = (CMDbProperty) CMProperty.FORMAT;
      String prefFormat;
      int formatEnumID = -1;

      prefFormat = context.getPreference(CMPreference.FORMAT);
      if (prefFormat == null || prefFormat.length() == 0)
      {
         UserPreferences userPreferences = context.getCurrentUserSessionVars();
         if (userPreferences != null)
            prefFormat = userPreferences.get(CMPreference.FORMAT);
      }

      // A value that is null or empty counts as unset at both levels, so only then is the HTML
      // enum ID used.
      if (prefFormat != null && prefFormat.length() != 0)
         formatEnumID = propFormat.getEnumID(prefFormat);
      else
         formatEnumID = propFormat.getEnumID("HTML");

      try
      {
         int result = qresults.getDefaultOutput(objectIndex,
                                                permissionFlags,
                                                CMDbStoreCacheUtil.getCacheSearchLocales(),
                                                formatEnumID,
                                                supportedFormats);
         return result;
      }
      catch (CMCacheException ex)
      {
         throw new CMException(ex, "cmUnexpectedError");
      }
   }

   /**
    * Locks the indexed result object unless the thread already holds exclusive locks, then acts on
    * the cache result. A result of -1 gives null and a positive result reads that object's format
    * from the cache. A result of 0 runs the lazy lookup when enabled and then the full store
    * search from defaultOutputFor.
    */
   public static Object getDefaultOutputFormat(CMStore store, CMCacheQueryInstance qresults, String defaultOutputFor, int permissionFlags, int objectIndex) throws CMException
   {

      // Get a read lock on the context object.
      ICMLockManager lm = store.getLockManager();
      if (!lm.currentThreadHasExclusiveLocks()) {
         try {
            // Only the one result object at objectIndex is locked, with usage flag 16; lock
            // failures from the cache surface as cmUnexpectedError.
            int[] cmids = {qresults.resultObjects()[objectIndex]};
            lm.requestLocksToObjects(cmids, 16);
         }
         catch (CMCacheException ex) {
            throw new CMException(ex, "cmUnexpectedError");
         }
      }

      int rc = getDefaultOutput(qresults, permissionFlags, objectIndex, new int[] {});

      if ( rc == -1 )
      {
         // no default output exists
         return null;
      }
      else if ( rc == 0 )
      {
         // no default output has been found, this is the
         // case that we need to execute the full default
         // output search.
         if (AdvancedSettings.LAZYDEFAULTOUTPUTFORMAT)
         {
            // A null from the lazy lookup is not final: control falls through to the full store
            // search below.
            Object result = null;
            int[] cids = new int[1];
            cids[0] = qresults.resultObjects()[objectIndex];
            result = lazyDefaultOutputFormat(cids);
            if (result != null)
               return result;
            // fall through
         }

         CMObjectRef defaultFormat = new CMObjectRef();
         String outputReferringTo =  findOutputObject(defaultOutputFor, defaultFormat);
         if (outputReferringTo != null) {
            if (defaultFormat.get() != null) {
               CMDbStoreStringArray results = new CMDbStoreStringArray();
               results.add(defaultFormat.get());
               return results;
            }
         }

         return null;
      }
      else
      {
         return getCacheFormatProperty(rc);
      }
   }

   /**
    * Runs an admin cache query for the last reportVersion child of the given objects and reads the
    * format of the first hit. Access denial is swallowed and treated as no hit. The query results
    * are released on every path.
    */
   private static Object lazyDefaultOutputFormat(int[] cids) throws CMException
   {
      if (cids == null)
         return null;

      CMDbStore store = (CMDbStore)CMExecutionContext.get().getStore();

      ICMStorePath rvPath = new CMStoreXPath("/*/reportVersion[last()]");
      int reportVersionId = -1;
      CMCacheQueryInstance qresults = null;
      try
      {
         qresults = store.getCache().executeAdminQuery(cids,cids.length,rvPath,0);

         int[] cmids = qresults.resultObjects();
         if (cmids != null && cmids.length >0)
            reportVersionId = cmids[0];
         
      }
      catch (CMCacheAccessDenied ex)
      {
         //do NOTHING, best effort kind of thing.
         reportVersionId = -1;
      }
      finally
      {
         if ( qresults != null )
            qresults.release(); 
      }

      // Only a positive ID is looked up, so the initial -1 or a denied query leads to null.
      if ( reportVersionId > 0 )
         return getCacheFormatProperty(reportVersionId);

      return null;
      
   }

   /**
    * Reads integer property 12 of the object from the cache and maps it through the FORMAT enum to
    * a name. A raw value of 255 or an unmapped value yields null; otherwise the name is returned
    * in a one-element string array.
    */
   private static Object getCacheFormatProperty(int objid) throws CMException
   {
      CMDbStore store = (CMDbStore)CMExecutionContext.get().getStore();
      CMDbProperty propFormat = (CMDbProperty) CMProperty.FORMAT;

      int formatValue = store.getCache().CMCacheGetIntegerProperty(objid, 12);
      if ( formatValue == 255 )
         return null;

      String formatString = propFormat.getEnumValue((short)formatValue);
      if ( formatString == null )
         return null;

      CMDbStoreStringArray results = new CMDbStoreStringArray();
      results.add(new CMDbStoreString(formatString));
      return results;     
   }

   /*
    * give the root of a report object, it finds an output attached to its
    * latest report version.
    */
   private static String findOutputObject(String defaultOutputFor, CMObjectRef defaultFormat) throws CMException
   {
      // A null path returns null before any parsing, locking or querying happens.
      if (defaultOutputFor == null)
         return null;

      String queryExpr;
      CMStorePath queryPath = null;
      CMExecutionContext context = CMExecutionContext.get();
      CMStore store = context.getStore();

      // look for the most recent report with the specified locale and format specification.
      queryExpr = "/reportVersion[last()]/output[permission('read')]";
      try
      {
         // The fixed output step is appended to the caller's path; a parse failure becomes an
         // IllegalStateException instead of a CMException.
         queryPath = CMStoreXPath.parse( defaultOutputFor + queryExpr);
         queryPath.setLockManagerUsageFlag(10);
      }
      catch (CMStoreParseException ex)
      {
         throw new IllegalStateException("bad path: " + ex.toString());
      }

      // Get the read lock on the context object in case it is a search path
      // and we currently do not have a lock.
      CMStoreXPath toplevelpath = new CMStoreXPath(defaultOutputFor);
      // The context path itself is locked with usage flag 16 before the query runs, and the query
      // path is then marked as having its locks already obtained.
      toplevelpath.setLockManagerUsageFlag(16);
      store.getLockManager().requestLocks(toplevelpath);

      // specify that locks have been obtained previously
      queryPath.setLocksHaveBeenObtained();

      // Only FORMAT is fetched and at most one row is returned, ordered by best locale match and
      // then best format match, so getValue(0) is that output's format.
      CMStoreQueryResults results =
         context.getStore().executeQuery(queryPath,
                                                          new CMProperty[]{CMProperty.FORMAT},
                                                          new OrderByField[] {
                                 new OrderByField(true, CMProperty._BESTLOCALEMATCHRANK),
                                 new OrderByField(true, CMProperty._BESTFORMATMATCHRANK)
                                                          },
                                                          0, // default
                                                          1,  // limit to one when looking for a single object.
                                                          null); // no extra permissions

      try
      {
         if(results.next()) {
            // Single object, defaultOutput exists
            if (defaultFormat != null) {
               // The format goes back through the optional holder, while the return value is the
               // output's search path.
               defaultFormat.set(results.getValue(0));
            }
            return results.getSearchPath();
         }
      }
      finally
      {
         results.release();
      }

      // No output on the latest report version; look for outputs
      // on any report version.
      queryExpr = "/*[@objectClass='reportVersion']/output[permission('read')]";
      try
      {
         // The fallback accepts any child whose objectClass is reportVersion, and the step just
         // before the output step is also given that class explicitly.
         queryPath = CMStoreXPath.parse( defaultOutputFor + queryExpr);
         CMStorePathStep rvStep = queryPath.stepAt(queryPath.size()-2);
         rvStep.setClass(CMObjectClass.REPORTVERSION);
         queryPath.setLockManagerUsageFlag(10);
      }
      catch (CMStoreParseException ex)
      {
         throw new IllegalStateException("bad path: " + ex.toString());
      }

      // Creation time is added as a last tie-breaker, the only ordering difference from the first
      // search.
      results =
         context.getStore().executeQuery(queryPath,
                                                          new CMProperty[]{CMProperty.FORMAT},
                                                          new OrderByField[] {
                                 new OrderByField(true, CMProperty._BESTLOCALEMATCHRANK),
                                 new OrderByField(true, CMProperty._BESTFORMATMATCHRANK),
                                 new OrderByField(true, CMProperty.CREATIONTIME)
                                                          },
                                                          0, // default
                                                          1,  // limit to one when looking for a single object.
                                                          null); // no extra permissions  
      try
      {
         if(!results.next()) 
         {
            return null; // no default output found
         }
         else
         {
            if (defaultFormat != null)
            {
               defaultFormat.set(results.getValue(0));
            }
            return results.getSearchPath();
         }
      }
      finally
      {
         results.release();
      }

   }
}
