package com.norbevia.cm.plugin.cm.upgrade.bering;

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

/**
 * Add a default subscription folder to the account template and each account.
 * 
 */
public class AddSubscriptionFolder implements CMUpgradePlugin
{
	/**
	 * Whether the account template's subscription folder has been verified.
	 */
	private static boolean bSrcSubscriptionFolderExists_ = false;

	/**
	 * Set from the plugin descriptor in initialize and handed to the upgrade script runner when
	 * the account template lacks a subscription folder.
	 */
	private String scriptFileName = null;

	/**
	 * @see CMUpgradePlugin#initialize
	 */
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception
	{
		scriptFileName = desc.getCLibName();
	}

	/**
	 * @see CMUpgradePlugin#terminate
	 */
	public void terminate() throws Exception
	{
	}

	/**
	 * @see CMUpgradePlugin#upgrade
	 */
	@Override
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
	{
		String errorMessage = null;

		if (data == null)
		{
			return null;
		}

		// Get the camid
		String camIdXML = (String) data.getPropertyValue("id");
		if (camIdXML == null)
		{
			return null;
		}

		// The flag is static, so once the template check succeeds no later call, from this
		// instance or any other, repeats the store query. A failed check leaves it false, so the
		// next call tries again.
		if (!bSrcSubscriptionFolderExists_)
		{
			// If we haven't checked yet, then verify the template and create if
			// necessary. Make sure we only do this once!

			try
			{
				verifyAndCreateSubscriptionFolderToAccountTemplate(scriptFileName);
				// Set only after the check or script completes without a CMException; any other
				// exception leaves the flag false and propagates.
				bSrcSubscriptionFolderExists_ = true;
			}
			catch (CMException e)
			{
				errorMessage = e.getMessage();
			}

			if (!bSrcSubscriptionFolderExists_)
			{
				// If there was a problem creating the account template sub
				// folder, just drop out now.

				CMUpgradeResult result = new CMUpgradeResult();
				result.setMessage(errorMessage);
				// Status 2 with next action 2 differs from the per-account failure below, which
				// still uses next action 1; this path never touches the account.
				result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
				result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_ABORT);
				return result;
			}
		}

		XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(camIdXML);
		String sCamId = null;

		if (rootEl != null)
		{
			// The camid value is read from the first child's "value" element; any missing level
			// leaves sCamId null and the method returns null.
			XMLElement idXML = rootEl.getChild(0);
			XMLElement valueXML = null;

			if (idXML != null)
				valueXML = idXML.getOptionalChildWithName("value");
			if (valueXML != null)
				sCamId = valueXML.value_;
		}

		if (sCamId == null)
		{
			return null;
		}

		// Verify that the user's My Subscription folder exists (create if
		// necessary)

		try
		{
			CMStore store = CMExecutionContext.get().getStore();
			// Runs for every account once the template check has passed, including accounts whose
			// folder already exists; creation is left to verifyAndCreateMyDefaults.
			store.verifyAndCreateMyDefaults(sCamId);
		}
		catch (CMException e)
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
			// No data is returned on success, so the account's properties are not rewritten by
			// this plugin.
			result.setData(null);
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
		}

		result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);

		return result;
	}

	/**
	 * Runs the upgrade script if the account template has no subscription
	 * folder.
	 * 
	 * @param scriptFileName
	 *            the upgrade script that creates the folder
	 * @throws CMException
	 *             if the script fails
	 */
	private void verifyAndCreateSubscriptionFolderToAccountTemplate(String scriptFileName) throws CMException
	{
		CMStoreQueryResults results = null;

		try
		{
			// Verify that the subsciption folder object class exists within the
			// account template

			String sAccountSrcPath = "/configuration/account";
			String sSrcPath = sAccountSrcPath + "/" + "*[@objectClass='subscriptionFolder']"; //$NON-NLS-1$
			CMStoreXPath templateSrcPath = new CMStoreXPath(sSrcPath, ICMLockManager.LM_PATHUSAGE_QUERY);
			CMProperty[] properties = { CMProperty.SEARCHPATH };

			CMStore store = CMExecutionContext.get().getStore();
			// Only the existence of one match matters, so a single next() call decides whether the
			// script runs.
			results = store.executeQuery(templateSrcPath, properties, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
			if ((results == null) || !results.next())
			{
				// account template does not have a subscription folder (add
				// one now)

				try
				{
					// Create the subscription folder within the account
					// template.

					CMDbStoreUpgrade.RunCMUpgradeScript(scriptFileName);

				}
				catch (Exception e)
				{
					// Any failure from the script, checked or unchecked, is logged and rethrown as
					// a CMException so upgrade can turn it into a status 2 result.
					CMException cmex = new CMException(e, "cmErrExeInit");
					CMIndications.logException(cmex);
					throw cmex;
				}
			}
		}
		finally
		{
			// Released in finally so the query results are freed even when the script fails and
			// the exception propagates.
			if (results != null)
			{
				results.release();
			}
		}
	}
}
