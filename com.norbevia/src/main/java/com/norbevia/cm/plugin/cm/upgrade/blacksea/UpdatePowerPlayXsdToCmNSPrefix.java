package com.norbevia.cm.plugin.cm.upgrade.blacksea;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeConstants;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Text;

/**
 * One of the dispatcher settings (options), powerPlay8OutputFormat, has the 
 * following problems:
 * <ol>
 *   <li>
 *     one of the choice values was 'HTML', which is replaced by 'PDF'
 *   </li>
 *   <li>
 *     It uses 'xsd' qualifier, which needs to be changed to 'cm'.
 *   </li>
 * </ol>
 *
 * In this class, we will fix the above two problems, with following steps:
 * 1. Call getPropertyValue to get option's XML string
 * 2. Parse the string into a DOM4j document
 * 3. Select all the item/value elements, whose 'type' attribute equals to 
       powerPlay8DataEnum or powerPlay8OutputFormatEnum
 *    3.1 For each item/value element, sets 'type' attribute to the right one
 *        (with a 'cm' prefix)
 *    3.2 If the value child element (text node) is 'HTML', changes it to
 *        'PDF' type
 * 4. Serialize the document back to a string
 * 5. Stuffs the new XML string into the map, and calls setData
 * 6. Returns the result
 */
public class UpdatePowerPlayXsdToCmNSPrefix implements CMUpgradePlugin
{
	private static final String badDataEnum = "xsd:powerPlay8DataEnum";
	
	private static final String badFormatEnum = "xsd:powerPlay8OutputFormatEnum";
	
	private static final String goodDataEnum = "cm:powerPlay8DataEnum";
	
	private static final String goodFormatEnum = "cm:powerPlay8OutputFormatEnum";
	
	private static final String badNodesXPath =
		"//item/value[@xsi:type='" + badDataEnum + "'] | " +
		"//item/value[@xsi:type='" + badFormatEnum + "']";
	
	private static final String txtChildXPath = "child::text()";
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.plugin.Interface.CMUpgradePlugin#initialize(com.norbevia.
	 * cm.plugin.Interface.CMPluginDescriptor, com.norbevia.cclcfgapi.ICCLConfiguration)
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
	 * @see com.norbevia.cm.plugin.Interface.CMUpgradePlugin#upgrade(com.norbevia.cm
	 * .plugin.Interface.CMUpgradeData)
	 */
	@SuppressWarnings("unchecked")
	public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception
	{
		if (data == null)
			return null;

		String sOptions = (String) data.getPropertyValue("options");
		
		if (sOptions == null || sOptions.length() == 0)
			return null;

		// This is a cheap substring check that skips parsing when neither bad type occurs; an
		// option without either prefix is returned unchanged as null.
		if (sOptions.indexOf(badDataEnum) == -1 
			&& sOptions.indexOf(badFormatEnum) == -1)
			return null;
		
		try
		{	
			// parses the options property value into a DOM4j document
			// to add the root element wrapping, the prefix should also be
			// added (xmlns:cm=...). Otherwise, an exception will be thrown
			// "org.dom4j.InvalidXPathException: Undeclared namespace prefix"
			StringBuffer xmlDocStrBuf = new StringBuffer();
			// The fragment is wrapped in a root that declares the CM prefixes, so the xsi prefix
			// in the XPath resolves and the cm prefix in the new attributes is bound.
			xmlDocStrBuf.append("<root ")
						.append(XMLElement.getCMPrefixes())
						.append(">")
						.append(sOptions)
						.append("</root>");
			Document doc = DocumentHelper.parseText(xmlDocStrBuf.toString());
			
			// selects all the nodes need to upgrade
			List list = doc.selectNodes(badNodesXPath);
			Iterator iter = list.iterator();
			while (iter.hasNext()) {
				Element elem = (Element) iter.next();
				// The local name "type" matches the xsi:type attribute selected by the XPath;
				// removing it and adding a new one swaps only the prefix of its value.
				Attribute attr = elem.attribute("type");
				String attrValue = attr.getText();
				// handles the powerPlay8DataEnum nodes
				if (badDataEnum.equals(attrValue)) {
					elem.remove(attr);
					elem.addAttribute("xsi:type", goodDataEnum);
				}
				// handles the powerPlay8OutputFormatEnum nodes
				// if any of the node's children(text) value is "HTML", need
				// to replace it with "PDF"
				if (badFormatEnum.equals(attrValue)) {
					elem.remove(attr);
					elem.addAttribute("xsi:type", goodFormatEnum);
					
					// loops through the node's children(text), when the
					// text value is "HTML", remove it, and add a text node
					// with "PDF" text value.
					List tList = elem.selectNodes(txtChildXPath);
					Iterator tIter = tList.iterator();
					while (tIter.hasNext()) {
						Text tElem = (Text) tIter.next();
						if (tElem != null && tElem.getText().equals("HTML")) {
							if (elem.remove(tElem)) {
								elem.addText("PDF");
							}
						}
					}
				}
			}
			// the DOM4j doc is coming from options string, so the fragment
			// will just contains the options, and won't contains the root node.
			String xmlFragment = doc.getRootElement().element("options").asXML();
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("options", xmlFragment);
			
			CMUpgradeResult upgradeResult = new CMUpgradeResult();
			upgradeResult.setData(map);
			upgradeResult.setNextAction(CMUpgradeConstants.UPGRADE_NEXT_ACTION_ENUM_CONTINUE);
			upgradeResult.setUpgradeStatus(CMUpgradeConstants.UPGRADE_STATUS_ENUM_UPGRADED);
			return upgradeResult;
		}
		catch (Exception e)
		{
			// Any parse or XPath failure is rethrown with the original options text, so the caller
			// sees the bad value.
			throw new CMException(e, "cmBadPropValue", new CMException.Parm[] {
					new CMException.Parm("options", sOptions)});
		}
	}
}
