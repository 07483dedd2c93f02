package com.norbevia.cm.request;

import com.norbevia.cm.dbstore.properties.CMDbStoreRetentionRuleArray;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multitenancy.ReadTenantFilter;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMRetentionRule;
import com.norbevia.cm.server.AddDef;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.TriggerDef;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMIntList;
import com.norbevia.cm.util.CMQueryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public abstract class ModifyingQuery extends AbstractQuery
{
  public static class RequestInfo
  {
    //input
    public ArrayList<AddDef> addDefs_;
    public XMLElement requestElement_;
    public boolean failInvalidReferences_ = true;
    public boolean updateTenantIDRecursive = false;
    /**
     * When set to true, indicates that tenantID is included in the property list and the value of
     * the tenantId is non-empty.
     */
    public boolean forceTenantIdUpdateOnDescendants = false;
    /**
     * Some operations (Update) will fault if they can't find any objects to operate on. Others
     * (Modify with a nonsense filter) will NOT fault. In the former case, faultOnEmptySelection is
     * set to true and in the latter case it is set to false.
     */
    public boolean faultOnEmptySelection = true;
  }

  public ModifyingQuery(CMStore store)
  {
    super(store);
  }

  /**
   * Builds an AddDef for each of the given object class elements.
   *
   * @param aClassList list of objects class XMLElements
   * @param lockType   lock needed for the objects
   */
  protected ArrayList<AddDef> getObjectsIntoAddDefs(List<XMLElement> aClassList,
                                                    int lockType) throws CMException
  {
    // Output buffering and secondary-stream redirection are switched off while the add defs are
    // built and put back before returning. This keeps any output produced while building them out
    // of the caller's stream.
    StringBuffer addBufferSave = addBuffer_;
    addBuffer_ = null;
    boolean bRedirect_save = bUseSecondaryStream_;
    bUseSecondaryStream_ = false;
    ArrayList<AddDef> addDefs = new ArrayList<AddDef>();

    if (aClassList != null) {
      ListIterator<XMLElement> iterClass = aClassList.listIterator();
      while (iterClass.hasNext()) {
        XMLElement xmlElClass = iterClass.next();
        // Null entries in the list are skipped.
        if (xmlElClass == null)
          continue;
        // A read-only class throws here, which aborts the whole list, so no add defs are returned
        // for any of the elements.
        checkReadOnlyClass(xmlElClass.xsiType_);
        AddDef addDef = getObjectIntoAddDef(xmlElClass, lockType, false);
        if (addDef != null)
          addDefs.add(addDef);
      }
    }
    addBuffer_ = addBufferSave;
    bUseSecondaryStream_ = bRedirect_save;
    return addDefs;
  }

  protected void validateObjectProperties(AddDef addDef, boolean failInvalidReferences)
          throws CMException
  {
    RequestHandler.ValidateOptions options = new RequestHandler.ValidateOptions();
    options.failInvalidReferences = failInvalidReferences;

    validateObjectProperties(addDef, options);
  }

  /**
   * Executes the trigger definitions within one AddDef.
   */
  protected void executeTriggerDefs(ArrayList<TriggerDef> triggerDefs)
          throws CMException
  {
    for (TriggerDef triggerDef : triggerDefs) {

      int operation = triggerDef.getOperation();
      int permission = triggerDef.getPermission();
      boolean failTransaction = triggerDef.getFailTransaction();

      // only update operations are executed
      if (operation == 1) {

        CMStoreQueryResults results = null;
        try {
          results = store_.executeQuery(triggerDef.getSearchPath(), null, null,
              CMStore.OP_UPDATE,
              permission, null);

          if (results != null && results.next()) {
            store_.update(results, triggerDef.getProps(), triggerDef.getValues());
          }
        } catch (CMException e) {
          // With failTransaction set, the error ends the loop and reaches the caller. Otherwise it
          // is logged and the remaining trigger defs still run.
          if (failTransaction)
            throw e;
          else
            CMIndications.logException(e);
        } finally {
          // The results are released on every path, including when the error is only logged.
          if (results != null)
            results.release();
        }
      }
    }
  }

  protected void prepareTriggerDefs(AddDef addDef, ICMStorePath searchPath, ICMStorePath addPath)
          throws CMException
  {
    // With no add def, no trigger defs are prepared and no lock paths change.
    if (addDef == null)
      return;

    // If the trigger name of an authored report changes, set up trigger defs that update
    // the trigger name on the schedules of that report and of its report views.
    if (addDef.objectClass.subclassof(CMObjectClass.AUTHOREDREPORT)) {

      // Without a search path nothing is done here.
      if (searchPath != null
          && addDef.contains(CMProperty.TRIGGERNAME)) {
        String triggerName = (String) addDef.get(CMProperty.TRIGGERNAME);

        CMStoreQueryResults results = null;

        try {
          CMProperty[] queryTriggerProps = {CMProperty.TRIGGERNAME};
          int triggerIdx = 0;

          String querySearchPath = searchPath.getOriginalPath();

          results = store_.executeQuery(new CMStoreXPath(querySearchPath), queryTriggerProps, null,
              CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null, 0, Integer.MAX_VALUE);

          if (results != null && results.next()) {

            do {
              Object oldTriggerVal = results.getValue(triggerIdx);
              String oldTriggerName = (oldTriggerVal != null) ? oldTriggerVal.toString() : null;

              // If the trigger names are same obviously there is nothing
              // to do.
              if (triggerName != oldTriggerName
                  && !(triggerName != null && triggerName.equals(oldTriggerName))) {

                ArrayList<CMProperty> triggerDefProps = new ArrayList<CMProperty>();
                ArrayList<Object> triggerDefValues = new ArrayList<Object>();

                triggerDefProps.add(CMProperty.TRIGGERNAME);
                triggerDefValues.add(triggerName);

                // Clearing the trigger name (null or empty) only writes TRIGGERNAME. A non-empty
                // name also forces TYPE to "trigger".
                if (triggerName != null && triggerName.length() > 0) {
                  // Set the type as trigger.
                  triggerDefProps.add(CMProperty.TYPE);
                  triggerDefValues.add("trigger");
                }

                String reportSearchPath = results.getSearchPath();
                // For a report at search path P, this targets only "P/schedule", the schedules
                // directly under that report.
                String reportSchedulesSearchPath = reportSearchPath + "/schedule";

                // Only the schedules directly under this report are targeted, rather
                // than any schedule whose base matches the search path.
                addDef
                    .addTriggerDef(new TriggerDef(new CMStoreXPath(reportSchedulesSearchPath),
                        triggerDefProps, triggerDefValues, 1));

                // Obtain schedule paths for report views based on their base (report) path.
                String reportViewSchedulesSearchPath = "//reportView[containsReferences(@" +
                    "base," + reportSearchPath + ")]/schedule";

                addDef.addTriggerDef(
                    new TriggerDef(new CMStoreXPath(reportViewSchedulesSearchPath),
                        triggerDefProps, triggerDefValues, 1));
              }
            } while (results.next());
          }
        } finally {
          // The results are released even if building a trigger def throws.
          if (results != null)
            results.release();
        }
      }
    } else if (addDef.objectClass == CMObjectClass.SCHEDULE) {

      String type = (String) addDef.get(CMProperty.TYPE);

      if (type != null && type.equals("trigger")) {

        // if addPath is available then just use its schedule path, otherwise
        // use the search path value of addDef which could return multiple object ids.
        ArrayList<String> scheduleSearchPaths = new ArrayList<String>();
        // With an add path there is exactly one schedule path. Otherwise the search path may
        // resolve to several schedules.
        if (addPath != null) {
          scheduleSearchPaths.add(addPath.toString() + "/schedule");
        } else if (searchPath != null) {
          // The search path can match more than one schedule.
          CMStoreQueryResults scheduleResults = null;

          try {
            scheduleResults = store_
                .executeQuery(addDef.searchPath, null, null, CMStore.OP_QUERY,
                    CMStore.PERM_ADMINQUERY, null);

            if (scheduleResults != null && scheduleResults.next()) {
              do {
                scheduleSearchPaths.add(scheduleResults.getSearchPath());
              } while (scheduleResults.next());
            }
          } finally {
            if (scheduleResults != null)
              scheduleResults.release();
          }
        }

        for (int i = 0; i < scheduleSearchPaths.size(); i++) {
          CMStoreXPath scheduleSearchPath = new CMStoreXPath(scheduleSearchPaths.get(i));

          CMStoreQueryResults parentResults = null;
          String triggerName = null;

          try {
            // Query the parent's base property. If it is set, use the trigger name of the
            // referenced object, otherwise use the parent's own trigger name.
            CMProperty[] parentProps = {CMProperty.BASE, CMProperty.TRIGGERNAME};
            // The parent of the schedule path is the object the schedule belongs to.
            parentResults = store_.executeQuery(scheduleSearchPath.getParent(), parentProps, null,
                CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);

            if (parentResults != null && parentResults.next()) {

              // When the parent has a BASE reference, the trigger name comes only from the
              // referenced object. The parent's own TRIGGERNAME is then ignored, even if the
              // referenced object has none.
              if (parentResults.getValue(0) != null) {

                CMBaseClassArray value = (CMBaseClassArray) parentResults.getValue(0);

                // Only the first reference in BASE is used.
                if (value.getSize() > 0) {
                  CMObjectReference ref = value.getReference(0);

                  if (ref != null) {

                    String reportSearchPath = ref.getSearchPath();
                    CMStoreQueryResults reportResults = null;

                    try {

                      CMProperty[] reportProps = {CMProperty.TRIGGERNAME};
                      reportResults = store_
                          .executeQuery(new CMStoreXPath(reportSearchPath), reportProps, null,
                              CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);

                      if (reportResults != null && reportResults.next() &&
                          reportResults.getValue(0) != null)
                        triggerName = reportResults.getValue(0).toString();
                    } finally {
                      if (reportResults != null)
                        reportResults.release();
                    }
                  }
                }
              } else if (parentResults.getValue(1) != null)
                triggerName = parentResults.getValue(1).toString();
            }
          } finally {
            if (parentResults != null)
              parentResults.release();
          }

          // A null or empty trigger name adds no trigger def for this schedule, so its stored name
          // is left unchanged.
          if (triggerName != null && triggerName.length() > 0) {

            ArrayList<CMProperty> triggerDefProps = new ArrayList<CMProperty>();
            ArrayList<Object> triggerDefValues = new ArrayList<Object>();

            triggerDefProps.add(CMProperty.TRIGGERNAME);
            triggerDefValues.add(triggerName);

            addDef.addTriggerDef(new TriggerDef(scheduleSearchPath, triggerDefProps, triggerDefValues,
                1));
          }
        }
      }
    }

    // Add an object context to the paths used for locking.
    if (addDef.triggerDefs != null) {
      // The lock usage flag is set before the object context is added, so the locking paths carry
      // the trigger def's lock type.
      for (TriggerDef triggerDef : addDef.triggerDefs) {
        CMStoreXPath triggerSearchPath = triggerDef.getSearchPath();

        if (triggerSearchPath != null) {
          triggerSearchPath.setLockManagerUsageFlag(triggerDef.getLockType());
          addObjectContextToLockPaths(triggerSearchPath);
        }
      }
    }
  }

  /**
   * Validates that the current user can access the given credential.
   */
  protected void validateCredentialAccess(AddDef addDef)
          throws CMException
  {
    CMBaseClassArray propValue = (CMBaseClassArray) addDef.get(CMProperty.CREDENTIAL);

    if (propValue != null && propValue.getSize() > 0) {
      CMObjectReference ref = propValue.getReference(0);

      if (ref != null) {
        String credentailAccountPath = ref.getSearchPath();
        CMExecutionContext currContext = CMExecutionContext.get();
        CMStore store = currContext.getStore();
        // back up the readTenantFilter before augmenting it; it is restored afterwards
        ReadTenantFilter backedUpTenantFilter = currContext.getReadTenantFilter();
        checkAndAugmentReadTenantIds(currContext, store);
        try {
          if (!store_.currentUserCanAccessCredential(credentailAccountPath, false)) {
            throw new CMException("cmNoCredentialAccessSchedule");
          }
        } finally {
          currContext.setReadTenantFilter(backedUpTenantFilter);
        }
      }
    }
  }

  /**
   * Validates that an archive root is configured and that the uri property of the archive
   * location object class does not contain parent directory references.
   */
  protected void validateArchiveLocation(AddDef addDef)
          throws CMException
  {
    String archiveRoot = ConfigurationFactory.getConfig().getArchiveRoot();
    if (archiveRoot == null) {
      throw new CMException("cmMissingArchiveRoot");
    }

    CMObjectClass archiveLocation = CMObjectClass.ARCHIVELOCATION;
    CMProperty prop = archiveLocation.getProperty("uri");
    String propValue = (String) addDef.get(prop);
    if (propValue != null) {
      // Reject a uri that contains "../" or "..\"
      String path = propValue.toString();
      // A path such as "a/../b" or "a\..\b" is rejected. Other paths pass unchanged.
      if (path.indexOf("../") != -1 || path.indexOf("..\\") != -1) {
        throw new CMException(
            "cmInvalidArchivePath",
            new CMException.Parm("Path", path));
      }
    }
  }

  /**
   * <p>When the object runs as the owner or with the owner's capabilities, checks that the
   * current user can access the credential of the owner (or of the given account path).</p>
   *
   * @param addDef               the add def for the schedule or report
   * @param credentailAccountPath the search path of the account to check when the add def has
   *                             no owner
   * @return true if the check is needed but no account path is available
   * @throws CMException if the current user cannot access the credential
   */
  protected boolean mustVerifyOwnerCredential(AddDef addDef, String credentailAccountPath)
          throws CMException
  {
    boolean shouldCheckOwnerCredentialAccess = false;

    // Does the object run as owner or with owner capabilities?

    String runAsOwnerValue = (String) addDef.get(CMProperty.RUNASOWNER);

    // Any case of "true" counts, such as "TRUE". A null or any other value means no check.
    if (runAsOwnerValue != null && runAsOwnerValue.equalsIgnoreCase("true")) {
      shouldCheckOwnerCredentialAccess = true;
    }

    String runWithOwnerValue = (String) addDef.get(CMProperty.RUNWITHOWNERCAPABILITIES);

    if (!shouldCheckOwnerCredentialAccess && runWithOwnerValue != null && runWithOwnerValue
            .equalsIgnoreCase("true")) {
      shouldCheckOwnerCredentialAccess = true;
    }

    if (shouldCheckOwnerCredentialAccess) {

      CMBaseClassArray ownerPropValue = (CMBaseClassArray) addDef.get(CMProperty.OWNER);

      if (ownerPropValue != null && ownerPropValue.getSize() > 0) {
        CMObjectReference ref = ownerPropValue.getReference(0);

        if (ref != null) {
          // An owner reference takes precedence over the account path passed in.
          credentailAccountPath = ref.getSearchPath();
        }
      }

      // After a successful check the result is false. True is returned only when a check was
      // required and no account path could be found.
      if (credentailAccountPath != null) {
        shouldCheckOwnerCredentialAccess = false;
        if (!store_.currentUserCanAccessCredential(credentailAccountPath, true)) {
          throw new CMException("cmNoCredentialAccess",
              new CMException.Parm("accountPath", credentailAccountPath));
        }
      }
    }

    return shouldCheckOwnerCredentialAccess;
  }

  /**
   * Adds the default retention rules of the object class for every object class that has no
   * retention rule yet.
   */
  protected void setDefaultRetentionRules(AddDef addDef)
  {
    CMDbStoreRetentionRuleArray rules = (CMDbStoreRetentionRuleArray) addDef
        .get(CMProperty.RETENTIONS);
    if (rules == null)
      rules = new CMDbStoreRetentionRuleArray();

    int orgSize = rules.getSize();

    for (CMRetentionRule rule : addDef.objectClass.getDefaultRetentionRules()) {
      // A rule already present for an object class is kept, and defaults only fill the gaps. When
      // two defaults share an object class, only the first is added, because the array grows as
      // the loop runs.
      if (null == rules.getRule(rule.getObjectClass()))
        rules.add(rule);
    }

    // The property is written only if a rule was added. A fresh empty array is therefore never
    // stored.
    if (rules.getSize() != orgSize)
      addDef.put(CMProperty.RETENTIONS, rules);
  }

  /**
   * Writes the given objects to the output.
   *
   * @param indent     The indent white space to use. Can be null for no indent
   * @param object_ids An array of object ids to output.
   */
  protected void writeObjects(String indent, CMIntList object_ids)
  {
    // This change to the field persists beyond this call. Later writes also treat the list as
    // absent.
    if (propertiesList_ != null && propertiesList_.size() == 0)
      propertiesList_ = null; // an empty property list is treated as none

    int nIndent = indent == null ? 0 : indent.length();
    int objCount = object_ids.size();

    for (int i = 0; i < objCount; i++) {
      try {
        int objID = object_ids.get(i);

        String storeID = store_.getObjectStoreID(objID);

        if (propertiesList_ != null) // we want the full object
        {
          CMStoreXPath path = CMStoreXPath.fromStoreID(storeID);
          executeQuery(nIndent, path);
        } else { // everything needed is available from the object store
          String searchPath = store_.getObjectSearchPath(objID);
          String objName = store_.getObjectName(objID);
          CMObjectClass objClass = store_.getObjectClass(objID);

          emitObject(indent, objClass, objName, searchPath, storeID);
        }
      } catch (CMException ex) {
        // A failure on one object is logged and skipped, and the remaining objects are still
        // written.
        CMIndications.logException(ex);
      }
    }
  }

  @Override
  public void validate(IConfiguration c, Request r)
    throws CMException
  {
    if ((null == requestsInfo_) || requestsInfo_.isEmpty())
      return;

    // Only the first request info is validated. Any further entries are not checked here.
    RequestInfo info = (RequestInfo) requestsInfo_.get(0);

    for (AddDef addDef : info.addDefs_) {
      validateAddDef(addDef, info);
    }
  }

  protected void validateAddDef(AddDef addDef, RequestInfo info)
    throws CMException
  {
    // A null list means no property is restricted to administrators or trusted services.
    if (addDef.canBeSetByAdminOrTrustedProps == null) {
      return;
    }

    CMExecutionContext ctx = CMExecutionContext.get();
    // For a caller who is neither an administrator nor a trusted service, the restricted
    // properties are dropped silently rather than rejected.
    if (!ctx.getCurrentUserIsAdministrator() && null == ctx.getTrustedService()) {
      for (CMProperty prop : addDef.canBeSetByAdminOrTrustedProps) {
        addDef.remove(prop);
      }
    }
  }

  protected void assertCredentialAccess(CMBaseClassArray ownerValue) throws CMException
  {
    if ((ownerValue != null) && ownerValue.getSize() > 0) {
      CMObjectReference ref = ownerValue.getReference(0);
      if (null != ref) {
        String propOwner = ref.getSearchPath();
        if (!store_.currentUserCanAccessCredential(propOwner, true)) {
          throw new CMException("cmNoCredentialAccess",
            new CMException.Parm("accountPath", propOwner));
        }
      }
    }
  }

  protected void assertObjectVersionMatches(
      CMStorePath path,
      int permissions,
      String expectedVersion) throws CMException
  {
    // A null expected version skips the check completely.
    if (expectedVersion != null) {
      CMProperty[] queryProps = new CMProperty[] {CMProperty.VERSION};

      CMStoreQueryResults results = null;
      try {
        results = store_.executeQuery(path, queryProps, null,
            CMStore.OP_UPDATE, permissions, null);
        // If the path matches nothing, no mismatch is raised.
        if (results.next()) {
          String actualVersion = results.getValue(0).toString();
          if (!expectedVersion.equals(actualVersion)) {
            throw new CMException("cmVersionMismatch",
               new CMException.Parm("Path", path));
          }
        }
      } finally {
        CMQueryUtils.safeQueryResultsRelease(results);
      }
    }
  }
}
