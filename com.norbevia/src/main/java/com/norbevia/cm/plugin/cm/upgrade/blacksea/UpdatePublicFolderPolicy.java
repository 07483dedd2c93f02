/*
 * Makes sure an object's policies include entries for Express Authors and Readers. Each policy's
 * securityObject search path is scanned, and a plain substring match on each group name counts as
 * found. For each group not found, CMDataUpgradeUtils adds a policy to the parsed array: read,
 * write, traverse and execute for Express Authors, and traverse and read for Readers. The policies
 * element is then serialized back. upgrade returns null when the data, the policies string or the
 * expected XML levels are missing, or when both groups are already present. A CMException gives a
 * NOT_UPGRADED result with its message.
 */
package com.norbevia.cm.plugin.cm.upgrade.blacksea;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradeMessage;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Adds policies for Express Authors and Readers to an object's policies when
 * either of them is missing.
 */
public class UpdatePublicFolderPolicy implements CMUpgradePlugin
{

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norbevia.cm.plugin.Interface.CMUpgradePlugin#initialize(com.norbevia.cm.
	 * plugin.Interface.CMPluginDescriptor,
	 * com.norbevia.cclcfgapi.ICCLConfiguration)
	 */
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.plugin.Interface.CMUpgradePlugin#terminate()
	 */
	public void terminate() throws Exception
	{
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.norbevia.cm.plugin.Interface.CMUpgradePlugin#upgrade(com.norbevia.cm.
	 * plugin.Interface.CMUpgradeData)
	 */
	@SuppressWarnings("unchecked")
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
	{
		// No data means no change.
		if (data == null)
			return null;

		boolean errorOccured = false;
		List<CMUpgradeMessage> errorMessages = new ArrayList<CMUpgradeMessage>();
		// Extract the policies element from the policies property
		XMLElement elPolicies = null;
		boolean foundExpressAuthors = false;
		boolean foundReaders = false;
		String newPoliciesXMLString = null;
		try
		{

			// A missing or empty policies property is left untouched.
			String policiesXMLString = (String) data.getPropertyValue("policies");
			if (policiesXMLString == null || policiesXMLString.length() == 0)
				return null;
			XMLElement policiesRootXML = CMXMLUtils.convertXMLString2XMLElement(policiesXMLString);
			if (policiesRootXML == null)
				return null;
			// The converted root wraps the document, so its first child is the policies element
			// that is later serialized.
			elPolicies = policiesRootXML.getChild(0);
			if (elPolicies == null)
				return null;
			XMLElement elPolicyArray = elPolicies.getChildWithName("value");
			// The "value" child is the policy array, and each of its children is one policy item.
			if (elPolicyArray == null || elPolicyArray.children_ == null)
				return null;
			String[] ExpressAuthorActions = new String[] { "read", "write", "traverse", "execute" };
			String[] readerActions = new String[] { "traverse", "read" };
			for (Iterator<XMLElement> it = elPolicyArray.children_.iterator(); it.hasNext();)
			{
				XMLElement policy = it.next();
				if (policy == null || policy.children_ == null)
					continue;
				XMLElement elSecurityObj = policy.getChildWithName("securityObject");
				// Policies without a searchPath value are skipped and count toward neither group.
				String searchPath = elSecurityObj.getOptionalValueFromChildWithNameWithinChildWithName("searchPath", "value");

				if (searchPath == null)
					continue;
				// Substring test. For example, CAMID(":Readers") sets foundReaders, and so does
				// any other search path containing "Readers".
				if (!foundExpressAuthors && searchPath.indexOf("Express Authors") != -1)
					foundExpressAuthors = true;
				if (!foundReaders && searchPath.indexOf("Readers") != -1)
					foundReaders = true;
			}

			// Adds to elPolicyArray in place, so serializing elPolicies below picks up the new
			// entries.
			if (!foundExpressAuthors)
				CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":Express Authors\")", ExpressAuthorActions);
			if (!foundReaders)
				CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray, "CAMID(\":Readers\")", readerActions);
		}
		catch (CMException e)
		{
			// Any other exception type escapes upgrade. After a CMException the flags keep
			// whatever the scan reached, so an error with either group unseen still returns a
			// result.
			errorMessages.add(new CMUpgradeMessage(e.getMessage(), CMUpgradeConstants.SEVERITY_ERROR));
			errorOccured = true;

		}
		// If we didn't find either of those policies, then we need to do upgrade, otherwise
		// we can just return null and do no updates.
		if (foundExpressAuthors && foundReaders)
			return null;
		// At this point convert policies xml back to a string
		if (elPolicies != null)
			newPoliciesXMLString = elPolicies.makeXML(null, true, false, false);

		// In the error case the result carries the messages and status NOT_UPGRADED, and no
		// policies data.
		CMUpgradeResult result = new CMUpgradeResult();
		if (errorOccured)
		{
			result.setMessages(errorMessages);
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_NOT_UPGRADED);
		}
		else
		{
			// Data is set only when the policies element was reached and serialized.
			if (newPoliciesXMLString != null)
			{
				HashMap<String, String> upgradedData = new HashMap<String, String>();
				upgradedData.put("policies", newPoliciesXMLString);
				result.setData(upgradedData);
			}
			result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
		}
		// Continue is set whether the upgrade succeeded or failed.
		result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);

		return result;

	}

}
