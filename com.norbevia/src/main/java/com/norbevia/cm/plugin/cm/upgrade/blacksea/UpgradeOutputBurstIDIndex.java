/*
 * Rewrites an output object's burstID property so that it holds the XML of the first child of the
 * parsed value, and reports the object as upgraded. When the string gives no root element, or the
 * root has no first child, the original string is written back unchanged.
 */
package com.norbevia.cm.plugin.cm.upgrade.blacksea;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.HashMap;

public class UpgradeOutputBurstIDIndex implements CMUpgradePlugin {
	public UpgradeOutputBurstIDIndex() {
	}

	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config)
			throws Exception {
	}

	public void terminate() throws Exception {
	}

	@Override
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {
		if (data == null) {
			return null;
		}
		String burstIDXMLString = (String) data.getPropertyValue("burstID");
		// Without a burstID property the method returns null; every other path returns an upgraded
		// result.
		if( burstIDXMLString == null )
			return null ;			//shouldn't happen for Output
		
		CMUpgradeResult result = new CMUpgradeResult();
	    XMLElement rootEl = CMXMLUtils.convertXMLString2XMLElement(burstIDXMLString);
	    if (rootEl != null) {
	      XMLElement namesEl = rootEl.getChild(0);
	      if (namesEl != null) {
	    	  // Only the first child is serialised, so the wrapping root element and any further
	    	  // children are left out of the stored value.
	    	  burstIDXMLString = namesEl.makeXML("",true,false,false);
	      }
	    }
	    result.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
		HashMap<String, String> upgradedData = new HashMap<String, String>();
		upgradedData.put("burstID", burstIDXMLString);
			
		result.setData(upgradedData);
		result.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
		return result;
	  }
	}
