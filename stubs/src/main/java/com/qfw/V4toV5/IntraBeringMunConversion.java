/*
 * Stand-in for the maker's converter of old member unique names (MUNs) to the current form. The
 * conversion rules are the maker's and not known here, so the stand-in converts none: it answers
 * an upgradeMembers request with an empty member list, which the callers read as "nothing to
 * replace".
 */
package com.qfw.V4toV5;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class IntraBeringMunConversion
{
	public String doMUNListConversion(String request) throws DocumentException
	{
		Document doc = DocumentHelper.parseText(request);
		Element root = doc.getRootElement();
		Element members = root.element("members");
		if (members != null)
			members.clearContent();
		return root.asXML();
	}
}
