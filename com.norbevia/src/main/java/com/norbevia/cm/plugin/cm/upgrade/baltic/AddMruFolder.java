/*
 * Makes sure a folder with objectClass mruFolder exists under the account template, then creates
 * per-account defaults for each upgraded item. The first upgrade call queries the store under
 * /configuration/account and, if no such folder is found, runs the upgrade script named by the
 * descriptor. The outcome is kept in a static flag shared by all instances, and a failed check
 * aborts the upgrade. Each call then reads an identifier from the id property XML and asks the
 * store to verify and create that identifier's defaults.
 */
package com.norbevia.cm.plugin.cm.upgrade.baltic;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.dbstore.CMDbStoreUpgrade;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMXMLUtils;

public class AddMruFolder implements CMUpgradePlugin
{

  /**
   * Static, so once the check succeeds every later call skips it; it stays false after a failure,
   * so the next call retries the check.
   */
  private static boolean bSrcMruFolderExists_ = false;
  private String scriptFileName = null;

  /**
   * The descriptor must be non-null, since its CLib name is read as the upgrade script file name.
   */
  public void initialize(CMPluginDescriptor desc, ICCLConfiguration config)
      throws Exception
  {
    // get upgrade script filename
    scriptFileName = desc.getCLibName();
  }

  public void terminate()
      throws Exception
  {
  }

  public CMUpgradeResult upgrade(CMUpgradeData data)
      throws Exception
  {
    String errorMessage = null;
    if (data == null)
    {
      return null;
    }

    if (!bSrcMruFolderExists_)
    {
      try
      {
        bSrcMruFolderExists_ = verifyAndCreateMruFolderToAccountTemplate(scriptFileName);
      } catch (CMException e)
      {
        errorMessage = e.getMessage();
      }

      if (!bSrcMruFolderExists_)
      {
        CMUpgradeResult result = new CMUpgradeResult();
        result.setMessage(errorMessage);
        result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
        // A failed account-template check stops the whole upgrade with abort rather than continue.
        result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_ABORT);
        return result;
      }
    }

    String camIdXML = (String) data.getPropertyValue("id");

    // Parsing sits outside any try, so an exception from malformed id XML propagates out of
    // upgrade instead of becoming a not-upgraded result.
    XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(camIdXML);
    String sCamId = null;
    if (rootEl != null)
    {
      XMLElement idXML = rootEl.getChild(0);
      XMLElement valueXML = null;
      if (idXML != null)
      {
        valueXML = idXML.getOptionalChildWithName("value");
      }
      if (valueXML != null)
      {
        sCamId = valueXML.value_;
      }
    }

    // No id value means nothing to do, so null is returned as for missing data.
    if (sCamId == null)
    {
      return null;
    }

    try
    {
      CMStore store = CMExecutionContext.get().getStore();
      store.verifyAndCreateMyDefaults(sCamId);
    } catch (CMException e)
    {
      errorMessage = e.getMessage();
    }

    CMUpgradeResult result = new CMUpgradeResult();

    if (errorMessage != null)
    {
      result.setMessage(errorMessage);
      result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
    }
    else
    {
      // No data is set, since the work is done in the store rather than in the item's properties.
      result.setData(null);
      result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
    }

    result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);

    return result;
  }

  /**
   * Returns true when an mruFolder already exists under the account template, or when none exists
   * and the script then runs.
   */
  private boolean verifyAndCreateMruFolderToAccountTemplate(String scriptFileName)
      throws CMException
  {
    // Returns normally only with true; a failed script run is wrapped in a CMException with key
    // cmErrExeInit, logged and thrown, and the query results are released in every case.
    boolean bAdded = false;
    CMStoreQueryResults results = null;
    try
    {
      String sAccountSrcPath = "/configuration/account";
      String sSrcPath = sAccountSrcPath + "/" + "*[@objectClass='mruFolder']";
      CMStoreXPath templateSrcPath = new CMStoreXPath(sSrcPath, ICMLockManager.LM_PATHUSAGE_QUERY);
      CMProperty properties[] = new CMProperty[1];
      properties[0] = CMProperty.SEARCHPATH;

      CMStore store = CMExecutionContext.get().getStore();

      results = store.executeQuery(templateSrcPath, properties, null,
          CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);

      // A null result set and one with no first row both count as the folder being absent.
      if (results == null || !results.next())
      {
        try
        {
          // Add the MRU folder to the account template
          CMDbStoreUpgrade.RunCMUpgradeScript(scriptFileName);

          bAdded = true;
        } catch (Exception e)
        {
          CMException cmex = new CMException(e, "cmErrExeInit");
          CMIndications.logException(cmex);
          throw cmex;
        }
      }
      else
      {
        // The account template already has the MRU folder
        bAdded = true;
      }
    }
    finally
    {
      if (results != null)
      {
        results.release();
      }
    }

    return bAdded;
  }
}
