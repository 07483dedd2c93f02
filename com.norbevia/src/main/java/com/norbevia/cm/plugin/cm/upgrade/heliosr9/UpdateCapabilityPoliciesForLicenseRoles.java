package com.norbevia.cm.plugin.cm.upgrade.heliosr9;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.cm.upgrade.common.UpdateCapabilityPolicies;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * UpdateCapabilityPoliciesForLicenseRoles. This is a CMUpgradePlugin. It updates
 * the policies for the user capabilities that are applicable to some
 * or all License roles. 
 */
public class UpdateCapabilityPoliciesForLicenseRoles extends
        UpdateCapabilityPolicies {
	private static final String ATTR_ACCESS = "access";
	/**
	 * Maps a user capability enum to every role policy configured for it through the plugin
	 * parameter; a capEnum that repeats appends to its list instead of replacing it.
	 */
	HashMap<String, List<CapabilityData>> capabilityDataMap_ = new HashMap<String, List<CapabilityData>>();

	@Override
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config)
	        throws Exception {

		// The "capabilities" parameter holds XML whose first child lists item elements with
		// capEnum, roleInitMsg, actions and an optional access attribute.
		String param = (String) desc.getParameters().get("capabilities");

		// process capabilities XML passed in as the plugin parameter
		XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(param);
		if (rootEl == null)
			return; // no parameters passed in.
		XMLElement paramEl = rootEl.getChild(0);

		if (paramEl == null) {
			return;
		}

		List<CapabilityData> capDataList = null; // list of CapabilityData objects for a particular user
		        // capability enum

		for (XMLElement itemEl : paramEl.children_) {
			// find user capability enum value
			String userCapabilityEnum = itemEl.getAttribute("capEnum");
			if (userCapabilityEnum == null) {
				// A missing attribute throws and stops initialization; items already read stay in
				// the map.
				throw missingAttributeException("capEnum");
			}

			String roleInitMsgId = itemEl.getAttribute("roleInitMsg");
			if (roleInitMsgId == null) {
				throw missingAttributeException("roleInitMsg");
			}

			String actions = itemEl.getAttribute("actions");
			if (actions == null) {
				throw missingAttributeException("actions");
			}
			String access = itemEl.getAttribute(ATTR_ACCESS);
			// An absent or empty access attribute defaults to "grant".
			if(access == null || access.isEmpty()) {
				access = "grant";
			}

			// get list of CapabilityData objects for the
			// userCapabilityEnum.
			capDataList = capabilityDataMap_.get(userCapabilityEnum);
			if (capDataList == null) {
				capDataList = new ArrayList<CapabilityData>();
				capabilityDataMap_.put(userCapabilityEnum, capDataList);
			}

			capDataList.add(new CapabilityData(roleInitMsgId, actions, access));
		}
	}

	@Override
	protected String findCapabilityToUpgrade(String userCapabilityVal) {
		String capEnumToUpgrade = null;

		if (userCapabilityVal != null) {
			Set<String> capEnums = capabilityDataMap_.keySet();
			for (String cap : capEnums) {
				if (userCapabilityVal.equals(cap)) {
					capEnumToUpgrade = cap;
					break;
				}
			}
		}
		return capEnumToUpgrade;
	}

	@Override
	protected String getUpdatedPolicies(String userCapEnum,
	        String policiesXMLString) throws CMException {
		// get the list of capability data for this user capability enum
		List<CapabilityData> capDataList = capabilityDataMap_
		        .get(userCapEnum);

		// capDataList is assumed non-null here, so userCapEnum must come from
		// findCapabilityToUpgrade.
		for (CapabilityData capData : capDataList) {
			// construct search path of the new roles being assigned policies
			String roleCAMID = capData.getNewRoleSearchPath();

			// check if role has already been added to policies
			if (policiesXMLString.indexOf(roleCAMID) != -1) {
				// role has already been applied to policies... do nothing
				return null;
			}
		}

		// policy for none of the roles was found.
		// assign new roles policies for the list of roles for the specific
		// capability enum.
		String newPoliciesXMLString = addItemsToPolicies(policiesXMLString,
		        capDataList);

		return newPoliciesXMLString;
	}

	/*
	 * Adds new policies to list of policies. 
	 * @param policiesXMLString        current policies XML 
	 * @param capDataList              List of CapabilityData objects for current capability
	 * 
	 * @return new policies XML 
	 */
	private String addItemsToPolicies(String policiesXMLString,
	        List<CapabilityData> capDataList) throws CMException {
		XMLElement elPolicies = null;

		// convert policies XML string to XMLElement object
		XMLElement policiesRootXML = CMXMLUtils
		        .convertXMLString2XMLElement(policiesXMLString);
		if (policiesRootXML == null) {
			return null;
		} else {
			elPolicies = policiesRootXML.getChild(0);
			if (elPolicies == null) {
				return null;
			}
		}

		// get array of policy objects
		XMLElement elPolicyArray = elPolicies
		        .getChildWithName("value");
		// Returns null when there is no policy array with children, so the caller makes no change.
		if (elPolicyArray != null && elPolicyArray.children_ != null) {
			for (CapabilityData capData : capDataList) { // loop through list
				        // of
				        // CapabilityData
				        // objects
				String searchPath = capData.getNewRoleSearchPath();
				
				CMDataUpgradeUtils.addPolicyToPolicyArray(elPolicyArray,
					searchPath, capData.getActions(), capData.getAccess());
			}

			return elPolicies.makeXML(null, true, false, false);
		}

		return null;
	}
}
