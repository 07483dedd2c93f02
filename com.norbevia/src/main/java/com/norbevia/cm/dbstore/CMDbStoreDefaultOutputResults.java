/*
 * Query results that yield at most one object: the default output of a single report-like root
 * object. The constructor fetches the root and, when the results come from the cache, asks the
 * cache which output to use. When the cache cannot decide, or the results do not come from the
 * cache, it runs the newest-report-version query and then the any-report-version fallback.
 * Otherwise baseResults_ fetches the cache's chosen object by ID. next reports that single row
 * once, using the flags to account for a row the constructor has already consumed.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStoreXPath;

import java.util.ArrayList;
import java.util.List;

/** 
 * Returns the default output. The cache is asked first; if it cannot determine
 * the default output, the report versions are queried instead.
 */
public class CMDbStoreDefaultOutputResults
   extends QueryResultsWrapperQueryResults
{
   private CMStorePath rootObjectQuery_;
   /**
    * Set by the first next call so that later calls return false until reset clears it.
    */
   private boolean hasMovedNext_;
   /**
    * True when the constructor has already moved baseResults_ onto the first output, so next must
    * not advance it again.
    */
   private boolean baseResultNexted;
   
   /**
    * If the root path selects nothing, or the cache answers -1, the constructor returns without
    * assigning baseResults_. In that case next returns false.
    */
   public CMDbStoreDefaultOutputResults(CMDbStore store,
                                        CMStorePath rootObject,
                                        CMProperty properties[],
                                        int operation,
                                        int permissions,
                                        List<String> extraPermissions,
                                        int[] supportedFormats ) throws CMException
   {
      rootObjectQuery_ = rootObject;
      //
      // Fetch the root object, along with the default output format stuff
      //
      ArrayList<? extends CMProperty> props = (ArrayList) store.getPropertySets().getPropertySet().getProperties(CMPropertyMeaning.DEFAULTOUTPUTFORMAT); 
      // Only the first property with the DEFAULTOUTPUTFORMAT meaning is fetched with the root
      // object.
      if( props.isEmpty() )
         throw new IllegalStateException("could not find property with meaning DEFAULTOUTPUTFORMAT");

      CMStoreQueryResults results = store.executeQuery(rootObjectQuery_,
                                                       new CMProperty[] { props.get(0) },
                                                       null,
                                                       0, // default
                                                       CMStore.PERM_ENUMERATE,
                                                       null);

      String searchPath=null;
      int defaultOutputObjectID=0;
      try {

         // Ensure that we have one and only one object
         if(!results.next()) {
            return;
         }

         if ( results instanceof CMDbStoreCacheQueryResults ) {
            defaultOutputObjectID = ((CMDbStoreCacheQueryResults)results).getDefaultOutput(supportedFormats);

            //
            // -1 == no default output
            //  0 == cache needs help
            //  otherwise ObjectID of the default output
            //
            if ( defaultOutputObjectID == -1 ) {
               return;
            }
         }

         CMObjectClass objClass = results.getObjectClass();

         searchPath = results.getSearchPath();

         // The class and uniqueness checks run after the cache call, so a cache answer of -1
         // returns before either check.
         if (!CMDbStoreDefaultOutput.isValidClass(objClass))  {
            throw new CMException("cmInvalidArgObjectBadClass", new CMException.Parm("Argument", "searchPath"));
         } 

         if(results.next()) {
            throw new CMException("cmInvalidArgGT1ObjectSel", new CMException.Parm("Argument", "searchPath"));
         }

      } finally {
         results.release();
      }

      // Also reached for results that are not cache results, since the ID then stays at its
      // initial 0.
      if ( defaultOutputObjectID == 0) {
       
         // continue to execute query...
         CMStoreXPath fullQuery = new CMStoreXPath(searchPath + "/reportVersion[last()]/output[permission('read')]");
         baseResults_ = store.executeQuery(fullQuery,
                                           properties,
                                           new OrderByField[] {
            new OrderByField(true, CMProperty._BESTLOCALEMATCHRANK),
            new OrderByField(true, CMProperty._BESTFORMATMATCHRANK),
                                           },
                                           operation,
                                           permissions,
                                           extraPermissions,
                                           0, // default
                                           1);
         
         // Advancing here tests whether the newest report version has an output, and that row
         // becomes the one next reports.
         if (!baseResults_.next()) {
            // didn't find a default output for this latest report version
            // continue the search by executing a query which looks for any default
            // outputs
            baseResults_.release();
            // The fallback query is released separately from the first query and is not advanced
            // here, so next advances it.
            fullQuery = new CMStoreXPath(searchPath + "/*[@objectClass='reportVersion']/output[permission('read')]");
            
            
            CMStorePathStep rvStep = fullQuery.stepAt(fullQuery.size()-2);
            rvStep.setClass(CMObjectClass.REPORTVERSION);
            baseResults_ = store.executeQuery(fullQuery,
                                              properties,
                                              new OrderByField[] {
               new OrderByField(true, CMProperty._BESTLOCALEMATCHRANK),
               new OrderByField(true, CMProperty._BESTFORMATMATCHRANK),
               new OrderByField(true, CMProperty.CREATIONTIME)
                                              }, 
                                              operation,
                                              permissions,
                                              extraPermissions,
                                              0, // default
                                              1);
         } else {
            baseResultNexted = true;
         }
      } else {
         // The cache chose an output ID, so that object alone is fetched with the caller's
         // properties and permissions.
         baseResults_ = store.executeQuery(new int[]{defaultOutputObjectID},
                                           properties,
                                           null, // no orderby
                                           operation,
                                           permissions,
                                           extraPermissions);
      }
   }


   @Override
   public boolean next()
      throws CMException
   {
      // Only the first call after construction or after reset can return true.
      if((baseResults_!=null) && !hasMovedNext_) {
         hasMovedNext_=true;

         if ( baseResultNexted ) {
            return true;
         } else {
            return baseResults_.next();
         }
      }
      return false;
   }

   @Override
   public void reset()
   { 
      hasMovedNext_=false;
      // Clears the one-shot flag before the inherited reset; baseResultNexted keeps its value.
      super.reset();
   }

   @Override
   public void rewind()
   {
      // Rewinding is refused outright, matching supportsRewind returning false.
      throw new UnsupportedOperationException();
   }

   @Override
   public boolean supportsRewind()
   {
      return false;
   }      

   @Override
   public boolean supportsSkipObjects() { 
    // Follows the wrapped results when there are any, and otherwise reports false.
    if (baseResults_ != null) {
     return baseResults_.supportsSkipObjects();
    }
    return false;
   }
}
