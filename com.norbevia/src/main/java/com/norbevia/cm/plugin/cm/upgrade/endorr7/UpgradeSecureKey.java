package com.norbevia.cm.plugin.cm.upgrade.endorr7;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.util.CMDataUpgradeUtils;
import com.norbevia.cmutils.xml.XMLUtils;

import java.util.HashMap;

/**
 * Converts a plain data value of bus:credential into a base64 credential XML wrapped in a
 * data/value element.
 */
public class UpgradeSecureKey implements CMUpgradePlugin
{
	private final String CREDENTIAL_XML_SECUREKEY_PREFIX	= "<credential><secureKey>";
	private final String CREDENTIAL_XML_SECUREKEY_SUFFIX	= "</secureKey></credential>";
	private final String DATA_VALUE_XML_PREFIX			= "<data><value>";
	private final String DATA_VALUE_XML_SUFFIX			= "</value></data>";
	
	/**
	 * Upgrade data tag value of bus:credential.
	 */
	@Override
	public CMUpgradeResult upgrade(CMUpgradeData upgradeData) throws Exception
	{
		CMUpgradeResult result = null;
		
		// Get data property.
		String tagValue = CMDataUpgradeUtils.getPropertyValue(upgradeData, "data");
		// Objects without a data property return null and are left unchanged.
		if (tagValue != null)
		{
			try
			{
				// Only upgrade a data property that does not start with <credential> yet.
				if (!tagValue.startsWith("<credential>"))
				{
					// Do the upgrade of the secureKey value and create new data XML property.
					HashMap<String, String> upgradedData = new HashMap<String, String>();
					// Example: data "abc" becomes <data><value>BASE64</value></data>, where BASE64
					// encodes the UTF-8 bytes of
					// <credential><secureKey>abc</secureKey></credential>.
					upgradedData.put("data", createPropertyXml(upgradeSecureKeyValue(tagValue)));
					result = CMUpgradeResultFactory.createSuccessUpgradeResult(upgradedData);
				}
			}
			catch (Exception ex)
			{
				// Create error upgrade result.
				result = CMUpgradeResultFactory.createErrorUpgradeResult(ex.getMessage());
			}
		}

		return result;
	}

	/**
	 * Wrap the escaped tagValue in credential XML and return it base64 encoded from its UTF-8 bytes.
	 * @param tagValue
	 * @return base64 encoded string.
	 */
	private String upgradeSecureKeyValue(String tagValue) throws Exception
	{
		// Escape special characters.
		String value = CREDENTIAL_XML_SECUREKEY_PREFIX + XMLUtils.escape(tagValue, false) + CREDENTIAL_XML_SECUREKEY_SUFFIX;
		// Escaping before encoding keeps characters such as < or & from breaking the credential
		// XML once decoded.
		return Base64.encode(value.getBytes("utf-8"));
	}
	
	/**
	 * Create valid bus:credential XML with base64 encoded value.
	 * @param value
	 * @return XML string like the following:
	 * 
	 * <data>
	 *   <value>
	 *	   BASE64_VALUE
	 *   </value>
	 * </data>
	 * 
	 */
	private String createPropertyXml(String value)
	{
		return DATA_VALUE_XML_PREFIX + value + DATA_VALUE_XML_SUFFIX;
	}
	
	@Override
	public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception
	{
	}

	@Override
	public void terminate() throws Exception
	{
	}

}
