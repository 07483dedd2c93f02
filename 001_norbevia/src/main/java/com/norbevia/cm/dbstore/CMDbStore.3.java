package com.norbevia.cm.dbstore;
import com.norbevia.cclcfgapi.CCLConfigurationException;
import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.dbstore.plugins.NodeSetFunction;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.indications.CMPerfIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMConfiguration;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathFunctionArgument;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStorePredicateInteger;
import com.norbevia.cm.store.path.CMStorePredicateStringLiteral;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMIntList;
import com.norbevia.cm.util.CMQueryUtils;
import java.util.ArrayList;

public class CMDbStore implements CMStore
{

  /* global and static data */
  static private boolean g_bLogExecuteCalls_ = false;

  /* interface methods */

  public CMStoreQueryResults executeQuery(CMStorePath context,
                                          CMProperty[] properties,
                                          OrderByField[] orderBy,
                                          int operation,
                                          int permissions,
                                          ArrayList extraPermission,
                                          int skipObjects,
                                          int maxObjects,
                                          boolean sqlChunkingHint
                                         )
  throws CMException
  {

    // Compound paths return here, before lock handling, the cancel check, proxy suppression and
    // the perf counter.
    if (context.isUnion())
    {
      return (executeCompoundQuery (context, properties, orderBy, operation, permissions, extraPermission, skipObjects, maxObjects));
    }

    if (context.getLockManagerUsageFlag() < 0)
    {// not pre-determined based on operation
      CMDbStoreLockUtil.setContextLockUsage(context, operation);
    }
    // Make sure this thread has not been selected to be cancelled or
    // has not already timed out
    CMExecutionContext.checkCancelOrTimeOut();
    // Assigned only on the paths that reach the final return; every other path returns its own
    // result object.
    CMDbStoreCacheQueryResults results;

    // The finally re-enables proxy creation and stops the query counter on every exit from this
    // block, including the early returns.
    try
    {
    // permission bit 0x2000: obtain the locks through the lock manager
    if ((permissions & 0x2000) != 0)
    {
      // Overrides any usage flag chosen by setContextLockUsage above.
      context.setLockManagerUsageFlag(10);
      getLockManager().requestLocks(context);
    }
    
    CMExecutionContext.get().suppressProxyCreation();
    CMPerfIndications.StartCounter(CMPerfIndications.CTR_PERF_CM_STORE_QUERY_ENTER,"query");
    // The property list is built only while tracing is on. Each name is followed by a space, and
    // null properties give an empty Props value.
    if (g_bLogExecuteCalls_)
    {
      StringBuffer properitesBuf = new StringBuffer();
      if (properties != null)
        for (int i = 0; i < properties .length; i++)
        {
          properitesBuf.append(properties[i].getName());
          properitesBuf.append(" ");
        }
      CMIndications.CMTrace("cmTrcExecuteQuery",
                new CMException.Parm("Query",context.getOriginalPath()),
                new CMException.Parm("Props",properitesBuf.toString()));
    }

    // TODO:  support camid() function in compounds
    // for now, function can only be evaluated on first step as a stepValue
    if (context.isUnion())
    {
      for (int i = 0; i < context.size(); i++)
      {
        CMStorePath query = context.compoundPathElementAt (i);
        CMConstants.FunctionDef function = null;
        if (query.size() > 0 &&
            (function = query.stepAt (0).getNodeSetFunction()) != null &&
            function == CMConstants.FUNC_CAMID_DEF)
        {
          // get camid from QUERY
        }
      }

      return (null);
    }

    if (operation == 0 && context.getOriginalPath().equals("~~") &&
        CMExecutionContext.get().getAccManPassportID() != null)
    {
      try
      {
        // A "~~" path with operation 0 and a passport is answered from the session. If
        // convertAccessDeniedException returns, processing continues with the normal resolution
        // below.
        return new CMDbStoreSessionQueryResults (this, context, properties);
      }
      catch ( CMCacheException e )
      {
        throw new CMStoreUnexpected(e,"cmStoreUnexpected");
      }
      catch ( CMCacheAccessDenied e )
      {
        CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
      }
    }

    // Current-user steps are resolved before numSteps and firstStep are read, so both reflect the
    // resolved path.
    context.ResolveCurrentUserSteps(true);
    int numSteps = context.size();
    // An empty path has no first step, which skips both the function dispatch and the directory
    // routing.
    CMStorePathStep firstStep = numSteps > 0 ? context.stepAt(0) : null;
    CMConstants.FunctionDef function = null;
    if (firstStep != null &&
        (function = firstStep.getNodeSetFunction()) != null)
    {
      // plugin nodeset functions take precedence
      NodeSetFunction newFunction = (NodeSetFunction)getSearchPathFunction(function.getName());

      if (newFunction != null)
      {
        // The plugin receives maxObjects ahead of skipObjects.
        CMStoreQueryResults nsfResults = newFunction.execute(this,
                                                             firstStep,
                                                             context,
                                                             properties,
                                                             orderBy,
                                                             operation,
                                                             permissions,
                                                             extraPermission,
                                                             maxObjects,
                                                             skipObjects);
        return ( nsfResults );

      }
      // For spec. functions
      else if (function == CMConstants.FUNC_CAMID_DEF)
      {
        String CAMID = null;
        // camid() expects its first predicate to be the parsed function and its first argument to
        // start with a string literal; other shapes fail the casts. With no argument, CAMID stays
        // null, nothing here returns, and the query continues to the directory check and the plain
        // cache query.
        CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)firstStep.Predicates.get(0);
        if (parsedFunc.args.size() > 0)
        {
          CMStorePathFunctionArgument arg = (CMStorePathFunctionArgument)parsedFunc.args.get(0);
          CMStorePredicateStringLiteral  camidLiteral = (CMStorePredicateStringLiteral)arg.PredicateExpressions.get(0);
          CAMID = camidLiteral.literal;
        }
        if (CAMID != null )
        {
          if (CMCAMIDHelper.CAMIDIsExternal(CAMID))
          {
            String namespaceID = CMCAMIDHelper.getNamespaceIDFromCAMID(CAMID);
            // The security result set is used only when bit 0x8000 is clear, operation is 0, a
            // passport exists, and the path is either camid() alone or camid() plus one step that
            // isCAMQueryStep accepts. Every other external CAMID is rewritten below into a store
            // path.
            if ((permissions & 0x8000) == 0 &&
                (
                  (numSteps == 1) ||
                  ((numSteps == 2) && isCAMQueryStep (CAMID, context, context.stepAt (1)))
                ) &&
                operation == 0 &&
                CMExecutionContext.get().getAccManPassportID() != null)
            {
              return new CMDbStoreSecurityQueryResults(this, context,
                                         properties, orderBy, operation,
                                         permissions,
                                         CMExecutionContext.get().getAccManPassportID(),
                                         extraPermission,
                                         skipObjects, maxObjects );
            }

            // attributeQuoteString supplies the quoting for the namespace id. The CAMID sits
            // inside literal single quotes, so it is encoded against the ' delimiter.
            CMStoreXPath newPath = new CMStoreXPath("/directory/namespace[@id="
                                    +CMStoreXPath.attributeQuoteString(namespaceID)
                                    +"]//*[@id='"
                                    +CMStoreXPath.attributeEncodeString(CAMID,'\'')
                                    +"']", context.getLockManagerUsageFlag());

            // The steps of context from index 1 on are appended, so whatever follows camid() is
            // evaluated relative to the matched object, e.g. camid(...)/folder becomes the
            // rewritten path followed by /folder.
            newPath.append(context, 1);
            // The rewritten path keeps the context's lock usage flag and is marked as already
            // locked.
            newPath.setLocksHaveBeenObtained();
            try
            {
              results = new CMDbStoreCacheQueryResults(this,
                                                       newPath,
                                                       properties,
                                                       orderBy,
                                                       operation,
                                                       permissions,
                                                       CMExecutionContext.get().getAccManPassportID(),
                                                       extraPermission,
                  sqlChunkingHint);
              return(results);
            }
            catch ( CMCacheException e )
            {
              throw new CMStoreUnexpected(e,"cmStoreUnexpected");
            }
            catch ( CMCacheAccessDenied e )
            {
              CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
            }

          }
          else // an internal CAMID
          {
            CMStoreXPath newPath = null;
            String namespaceID = CMCAMIDHelper.getNamespaceIDFromCAMID(CAMID);

            try
            {
              if (CAMID.startsWith(":") && !CMCAMIDHelper.isFixedCAMID(CAMID))
              {
                if (CAMID.startsWith("::"))
                {
                  int object_id = CMCAMIDHelper.objectIdFromInternalCAMID(CAMID);
                  // An object id of 0 or less skips the direct lookup and falls through to
                  // NorbeviaNSPathFromCAMID.
                  if (object_id > 0 )
                  {
                    String ref = getCache().CMCacheGetSecurityReference(object_id);
                    // The "::" form is taken only when the object's stored security reference
                    // equals CAMID("<the CAMID>") exactly. Any mismatch, including a null
                    // reference, returns an empty result over context rather than an error.
                    if (ref != null && ref.equals("CAMID(\"" + CAMID + "\")"))
                    {
                      int[] objectID = { object_id };
                      CMDbStoreCacheQueryResults results1 = new CMDbStoreCacheQueryResults(this,
                                                                  objectID,
                                                                 context,
                                                                 properties,
                                                                 orderBy,
                                                                 operation,
                                                                 permissions,
                                                                 CMExecutionContext.get().getAccManPassportID(),
                                                                 extraPermission);
                      // Only the direct "::" hit is flagged as a membership query.
                      results1.setIsMembershipQuery();
                      return(results1);
                    }
                    else
                    {
                      int[] initialObject = new int[0];
                      return (new CMDbStoreCacheQueryResults(this,
                                                             initialObject,
                                                             context,
                                                             properties,
                                                             orderBy,
                                                             operation,
                                                             permissions,
                                                             CMExecutionContext.get().getAccManPassportID(),
                                                             extraPermission));
                    }
                  }
                }
              
                String norbeviaNSPath = CMCAMIDHelper.NorbeviaNSPathFromCAMID(CAMID);
                newPath = new CMStoreXPath(norbeviaNSPath, context.getLockManagerUsageFlag());
              }

              if (newPath == null)
              {
                // CAMIDs that do not start with ":", and fixed ones, match any child of /directory
                // with that id. The external branch above matches only namespace children.
                newPath = new CMStoreXPath("/directory/*[@id="
                                        +CMStoreXPath.attributeQuoteString(namespaceID)
                                        +"]//*[@id='"
                                        +CMStoreXPath.attributeEncodeString(CAMID,'\'')
                                        +"']", context.getLockManagerUsageFlag());
              }

              newPath.append(context, 1);
              newPath.setLocksHaveBeenObtained();
              results = new CMDbStoreCacheQueryResults(this, newPath,
                                           properties, orderBy, operation, permissions,
                                           CMExecutionContext.get().getAccManPassportID(),
                                           extraPermission);
              return (results);
            }
            catch ( CMCacheException e )
            {
              throw new CMStoreUnexpected(e,"cmStoreUnexpected");
            }
            catch ( CMCacheAccessDenied e )
            {
              CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
            }
          }
        }
      }
      else if (function == CMConstants.FUNC_IDENTITYOBJECTS_DEF)
      {
        return new CMDbStoreSecurityQueryResults(this, context, properties,
                                                 orderBy, operation,
                                                 permissions,
                                                 CMExecutionContext.get().getAccManPassportID(),
                                                 extraPermission);
      }
      else if (function  == CMConstants.FUNC_ID_DEF)
      {
        CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)firstStep.Predicates.get(0);
        CMStorePathFunctionArgument idArg = (CMStorePathFunctionArgument)parsedFunc.args.get(0);
        CMStorePredicateInteger idExpr = (CMStorePredicateInteger)idArg.PredicateExpressions.get(0);
          
        // A single id taken from the integer literal; no range check is made here.
        int[] objectID = { idExpr.digit };
        try
        {
          return new CMDbStoreCacheQueryResults(this,
                                                objectID,
                                                context,
                                                properties,
                                                orderBy,
                                                operation,
                                                permissions,
                                                CMExecutionContext.get().getAccManPassportID(),
                                                extraPermission);
        }

        catch ( CMCacheAccessDenied ex )
        {
          CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), ex);
        }
      catch ( CMCacheException ex )
      {
          throw new CMStoreUnexpected(ex, "cmStoreUnexpected");
      }

      }
      else if (function == CMConstants.FUNC_MEMBERSHIP_DEF)
      {
        CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)firstStep.Predicates.get(0);
        return CMDbStoreMembership.execute(parsedFunc, this, properties, orderBy, operation,
                                           permissions, extraPermission);
      }
      else if (function == CMConstants.FUNC_DATASRCSIGNON_DEF)
      {
        try 
        {
          // datasources must be children of the norbevia namespace
          CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)firstStep.Predicates.get(0);
          CMStorePath newContext = null;
          if (parsedFunc.args.size() > 0)
          {
            Object arg = parsedFunc.args.get(0);
            // The argument must be exactly CMStoreXPath; getClass() equality rejects subclasses.
            if (arg.getClass() == CMStoreXPath.class)
            {
              newContext = (CMStorePath)arg;
            }
          }

          if (newContext == null)
          {
            // With no path argument, the data source results start from no objects (null array,
            // count 0).
            return new CMDbStoreDataSourceQueryResults(null, 0, this, context, properties, orderBy, operation,
                                                       permissions,
                                                       CMExecutionContext.get().getAccManPassportID(),
                                                       extraPermission);

          }
          String sCAMQuery = newContext.getCAMQuery();
          // A plain text prefix test: only camid(':') in either quoting, or the norbevia namespace
          // selected by name in either quoting, is accepted. Any other spelling, e.g. reordered
          // predicates, returns null.
          if (sCAMQuery.startsWith("CAMID(\":\")") ||
              sCAMQuery.startsWith("CAMID(':')") ||
              // check for simple pattern matching on norbevia namespace
              sCAMQuery.startsWith("/directory/*[@objectClass='namespace'][@name=\"cognos\"]/") ||
              sCAMQuery.startsWith("/directory/*[@objectClass='namespace'][@name='cognos']/"))
          {
            CMStoreQueryResults queryResults = null;
            try
            {
              // The inner query reuses the caller's properties, operation and permissions. It is
              // released in the finally below on every exit, including the returns.
              queryResults = executeQuery(newContext, properties, orderBy, operation, permissions, extraPermission, skipObjects, maxObjects);

              // determine the starting objects
              if (queryResults != null && queryResults.next())
              {
                int numObjects = 0;
                CMIntList start_objects = new CMIntList();
                do
                {
                  // Only DATASOURCE objects become starting objects. If none are found the result
                  // is null, not an empty result set.
                  if (queryResults.getObjectClass() == CMObjectClass.DATASOURCE)
                  {
                    start_objects.add(queryResults.getObjectID());
                    numObjects++;
                  }
                } while ( queryResults.next() );
                
                if (numObjects == 0)
                {
                  return null;
                }
                else
                {
                  return(new CMDbStoreDataSourceQueryResults(start_objects.toArray(), numObjects, this, context, properties, orderBy, operation,
                                                             permissions,
                             CMExecutionContext.get().getAccManPassportID(),
                             extraPermission));
                }
              }
              return null;
            }
            finally
            {
              CMQueryUtils.safeQueryResultsRelease(queryResults);
            }
          }
          return null;
        }
        catch ( CMCacheException e )
        {
          throw new CMStoreUnexpected(e,"cmStoreUnexpected");
        }
        catch ( CMCacheAccessDenied e )
        {
          CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
        }
      }
      else if (function == CMConstants.FUNC_DEFAULTOUTPUT_DEF)
      {
        CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)firstStep.Predicates.get(0);
        if (parsedFunc.args.size() > 0)
        {
          CMStorePath arg = (CMStorePath)parsedFunc.args.get(0);
          String formatPref = null;
          String localePref = null;
          try
          {
            // Format and locale hints are read only when at least three arguments are present:
            // argument 1 is the format and argument 2 is the locale.
            if (parsedFunc.args.size() > 2)
            {
              CMExecutionContext xContext = CMExecutionContext.get();
              String formatHint = parsedFunc.args.get(1).toString();
              if (formatHint != null && formatHint.length() > 2)
              {
                // The first and last characters are dropped, so a 5-character hint keeps its
                // middle 3. Hints of 2 characters or fewer are ignored.
                formatHint = formatHint.substring(1,formatHint.length()-1);
                CMDbProperty propFormat = (CMDbProperty)CMProperty.FORMAT;
                // An unknown format name leaves the FORMAT preference unchanged. formatPref is
                // saved only when an override is made, so the finally restores only what was
                // changed.
                if (propFormat.getEnumID(formatHint) != -1)
                {
                 formatPref = xContext.getPreference(CMPreference.FORMAT);
                 xContext.setPreference(CMPreference.FORMAT, formatHint);
                }
              }

            
              String localeHint = parsedFunc.args.get(2).toString();
              if (localeHint != null && localeHint.length() > 2)
              {
                localeHint = localeHint.substring(1,localeHint.length()-1);
                try {
                  ICCLConfiguration oConfig = CMConfiguration.getCCLConfig();
                  // The locale is normalized and then mapped if it is not a valid content locale.
                  // If a configuration call throws, the CONTENTLOCALE preference is left as it
                  // was.
                  localeHint = oConfig.normalizeLocale(localeHint);
                  if (!oConfig.validateContentLocale(localeHint))
                    localeHint = oConfig.mapContentLocale(localeHint, false);
                  localePref = xContext.getPreference(CMPreference.CONTENTLOCALE);
                  xContext.setPreference(CMPreference.CONTENTLOCALE, localeHint);
                } catch (CCLConfigurationException e) {}
              }
            }

            if (numSteps == 1)
            {
              return (new CMDbStoreDefaultOutputResults(this, arg, properties, operation, permissions, extraPermission));
            }

            CMDbStoreDefaultOutputResults defOutResults = null;
            // get the object id of the target for patching context later
            try
            {
              defOutResults = new CMDbStoreDefaultOutputResults(this, arg, null, 0, 0, null);
              if (defOutResults.next())
              {
                int[] initialObject = new int[1];
                initialObject[0] = defOutResults.getObjectID();
                CMStoreXPath defOutPath = new CMStoreXPath( "/*" );
                defOutPath.append(context, 1);
                return(new CMDbStoreCacheQueryResults(this,
                                                      initialObject,
                                                      defOutPath,
                                                      properties,
                                                      orderBy,
                                                      operation,
                                                      permissions,
                                                      CMExecutionContext.get().getAccManPassportID(),
                                                      extraPermission));            
              }
              else
              {
                // No default output target gives an empty result set over context, not null.
                int[] initialObject = new int[0];
                return(new CMDbStoreCacheQueryResults(this,
                                                      initialObject,
                                                      context,
                                                      properties,
                                                      orderBy,
                                                      operation,
                                                      permissions,
                                                      CMExecutionContext.get().getAccManPassportID(),
                                                      extraPermission));         
              }
            }
            catch ( CMCacheAccessDenied e )
            {
            }
            finally
            {
              if (defOutResults != null)
              {
                defOutResults.release();
              }
            }
          }
          finally
          {
            // Only preferences that were saved with a non-null value are put back.
            if (formatPref != null)
            {
              CMExecutionContext.get().setPreference(CMPreference.FORMAT, formatPref);
            }
            if (localePref != null)
            {
              CMExecutionContext.get().setPreference(CMPreference.CONTENTLOCALE, localePref);
            }
          }
        }
      }
      else if (function == CMConstants.FUNC_URLID_DEF)
      {
        CMStorePathPredicateFunction parsedFunc = (CMStorePathPredicateFunction)firstStep.Predicates.get(0);
        return (executeURLIDFunction (parsedFunc, context, properties, orderBy, operation, permissions, extraPermission, skipObjects, maxObjects));
      }
      else if (function == CMConstants.FUNC_EXPANDREFERENCES_DEF)
      {
        try
        {
          return (ExpandReferences.execute(this, context, properties, orderBy, operation, permissions, extraPermission));
        }
        catch ( CMCacheException e )
        {
          throw new CMStoreUnexpected(e,"cmStoreUnexpected");
        }
        catch ( CMCacheAccessDenied e )
        {
          CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
        }
      }

    }

    // handle access to objects in namespaces under the directory root
    // (e.g., /directory/<namespace>/folder).
    if (operation == 0 && numSteps > 1 && !firstStep.isDescendant() &&
        CMExecutionContext.get().getAccManPassportID() != null   && !context.getOriginalPath().startsWith("~") && context.getOriginalPath().indexOf("@id=") < 0)
    {
      CMStorePath rootPath = context.getParent(1);
      if (context.getLocksHaveBeenObtained()) rootPath.setLocksHaveBeenObtained();
      int rootObjectID = -1;
      try
      {
        // A missing root leaves rootObjectID at -1, and a class lookup failure leaves objClassID
        // at -1. Either one skips the directory routing.
        rootObjectID = getObjectID(rootPath);
      }
      catch ( CMStoreObjectNotFound e )
      {
      }
      if (rootObjectID != -1)
      {
        int objClassID = -1;
        try
        {
          objClassID = getCache().CMCacheGetClass(rootObjectID);

        }
        catch ( CMCacheException ex )
        {
        }
        if (objClassID == CMObjectClass.DIRECTORY.getID() &&
            !CMExecutionContext.get().executingStaticRequest())
        {
          CMStorePathStep step = context.stepAt(1);
          // The branch is taken only when the second step contains wildcards and is not a
          // descendant step.
          if (step.TestContainsWildCards() && !step.isDescendant() && operation == 0)
          {
            if (context.size() == 2 && operation == 0)
            {
              // test if user can read this directory
              try
              {
                return new CMDbStoreCacheQueryResults(this, context,
                                           properties, orderBy, operation,
                                           permissions,
                                           CMExecutionContext.get().getAccManPassportID(),
                                           extraPermission);
              }
              catch ( CMCacheException e )
              {
                throw new CMStoreUnexpected(e,"cmStoreUnexpected");
              }
              catch ( CMCacheAccessDenied e )
              {
                CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
              }
            }
            else
            {
            CMStorePath namespace_path = new CMStoreXPath(context.getSubpath(2),context.getLockManagerUsageFlag());
            if (context.getLocksHaveBeenObtained()) namespace_path.setLocksHaveBeenObtained();            
            int namespace_id;
            try
            {       
              namespace_id = getObjectID(namespace_path);
              try
              {
                int[] cacheLocales = new int[1];
                cacheLocales[0] = 0;
                String sCAMID = getCache().CMCacheGetName(namespace_id, cacheLocales);

                // The namespace named ":" is not routed this way; it falls through to the plain
                // cache query below.
                if (!sCAMID.equalsIgnoreCase(":"))
                {
                String sCAMIDPath = "CAMID(\"" + sCAMID + "\")";

                // TODO: hierarchy, as it is now it would not trim to leaf of
                // hierarchy if belong is a hierarchy

                namespace_path = new CMStoreXPath(sCAMIDPath);
                namespace_path.append(context, 2);

                // the security part is taken care in the query
                return new CMDbStoreSecurityQueryResults(this, namespace_path, properties,
                                           orderBy, operation,
                                           permissions,
                                           CMExecutionContext.get().getAccManPassportID(),
                                           extraPermission,
                                           skipObjects, maxObjects );
                }

              }
              catch ( CMCacheException ex )
              {
              }

            }
            catch ( CMStoreObjectNotFound e )
            {
              // If the first two steps match no object, the query fails with
              // cmBadNamespaceSelection instead of returning an empty result.
              throw new CMException("cmBadNamespaceSelection");
            }
            }
          }
        }
      }
    }

    // operation 9 is queried as operation 0
    if (operation == 9)
      operation = 0;


    // otherwise ask the cache the normal way...

    try
    {
      // Only this general path and the external CAMID rewrite pass sqlChunkingHint on.
      results = new CMDbStoreCacheQueryResults ( this,
                                       context,
                                       properties,
                                       orderBy,
                                       operation,
                                       permissions,
                                       CMExecutionContext.get().getAccManPassportID(),
                                       extraPermission,
                  sqlChunkingHint );
    }
    catch ( CMCacheException e )
    {
      throw new CMStoreUnexpected(e,"cmStoreUnexpected");
    }
    catch ( CMCacheAccessDenied e )
    {
      CMDbStoreSecurityUtil.convertAccessDeniedException(getCache(), e);
      // Reached only if convertAccessDeniedException returns; the caller then receives null.
      return(null);
    }
    }
    finally
    {
      CMExecutionContext.get().enableProxyCreation();
      CMPerfIndications.StopCounter(CMPerfIndications.CTR_PERF_CM_STORE_QUERY_ENTER,"query");
    }
    return(results);
  }



  /**
   * Execute a query (using object ids)
   */
  public CMStoreQueryResults executeQuery(int[] object_ids,
                                          CMProperty[] properties,
                                          OrderByField[] orderBy,
                                          int operation,
                                          int permissions,
                                          ArrayList extraPermission)
  throws CMException
  {
    return(executeQuery( object_ids, properties, null, orderBy, operation,
                              permissions, extraPermission ));
  }

}
