package com.norbevia.crconfig;

import com.norbevia.crconfig.data.Constants;

import java.util.HashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of the UI documents (labels, descriptions and help of the configuration items and
 * wizards). Each node names its bundle in its msgBase attribute ("config" when it names none);
 * setResourceBundle loads a bundle before a node's texts are read. An empty key gives
 * null, a key missing from the bundle is returned as it is; mnemonics are marked as in
 * CnfgResource.
 */
public class CnfgUIDocResource
{
	/**
	 * Bundles are cached by name, with null kept for a bundle that failed to load, so each missing
	 * bundle is looked up and logged only once.
	 */
	private static Map m_bundles = new HashMap();
	private static char m_lastAccelerator;

	public static synchronized void setResourceBundle(String msgBase)
	{
		getBundle(msgBase);
	}

	public static synchronized String getMessage(String key, String msgBase)
	{
		// This returns before m_lastAccelerator is updated, so an empty key leaves the previous
		// accelerator in place.
		if (key == null || key.length() == 0)
			return null;
		ResourceBundle bundle = getBundle(msgBase);
		String text = key;
		if (bundle != null)
		{
			try
			{
				text = bundle.getString(key);
			}
			catch (MissingResourceException e)
			{
				if (CnfgLog.isDebugEnabled())
					CnfgLog.debug("CnfgUIDocResource::getMessage() - missing key '" + key + "' in '" + msgBase + "'.");
			}
		}
		int[] index = new int[1];
		text = CnfgResource.stripAccelerator(text, index);
		// The field is static, so getLastAccelerator reflects the most recent getMessage call from
		// any caller. It is '\0' when the text has no mnemonic.
		m_lastAccelerator = (index[0] >= 0) ? text.charAt(index[0]) : '\0';
		return text;
	}

	public static char getLastAccelerator()
	{
		return m_lastAccelerator;
	}

	private static ResourceBundle getBundle(String msgBase)
	{
		String sName = (msgBase == null || msgBase.length() == 0) ? Constants.MCF_MSG_BASE_NAME : msgBase;
		if (!m_bundles.containsKey(sName))
		{
			ResourceBundle bundle = null;
			try
			{
				bundle = ResourceBundle.getBundle(sName, CnfgResource.getLocale());
			}
			catch (MissingResourceException e)
			{
				CnfgLog.error("CnfgUIDocResource::getBundle() - no resource bundle '" + sName + "'.");
			}
			m_bundles.put(sName, bundle);
		}
		return (ResourceBundle) m_bundles.get(sName);
	}
}
