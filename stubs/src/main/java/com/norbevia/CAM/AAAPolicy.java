/*
 * Part of the sign-in (CAM) stand-in: a policy set as the access manager keeps it. Each policy
 * names a security object (a CAMID) and grants or denies permissions to it. The stored form (the
 * policy "blob") is the policy set written back as XML.
 */
package com.norbevia.CAM;

import com.norbevia.cmutils.xml.XMLUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

class AAAPolicy
{
	private static class Entry
	{
		String searchPath;
		String objectType;
		Map<String, String> access = new LinkedHashMap<String, String>();
	}

	private final List<Entry> entries = new ArrayList<Entry>();

	/**
	 * Reads a policies document: &lt;policies&gt;&lt;value&gt; with one item per policy, each with
	 * securityObject/searchPath/value and permissions items of name and access (grant or deny).
	 */
	static AAAPolicy parse(String xml) throws AAAException
	{
		AAAPolicy policy = new AAAPolicy();
		Element value = AAA.child(AAA.parse(xml), "value");
		for (Element item : AAA.children(value, "item"))
		{
			Entry entry = new Entry();
			Element securityObject = AAA.child(item, "securityObject");
			Element searchPath = AAA.child(securityObject, "searchPath");
			entry.searchPath = AAA.text(AAA.child(searchPath, "value"));
			if (entry.searchPath == null)
				entry.searchPath = AAA.text(searchPath);
			entry.objectType = (securityObject == null) ? null : securityObject.getAttribute("xsi:type");
			for (Element permission : AAA.children(AAA.child(item, "permissions"), "item"))
				entry.access.put(AAA.text(AAA.child(permission, "name")), AAA.text(AAA.child(permission, "access")));
			if (entry.searchPath != null)
				policy.entries.add(entry);
		}
		return policy;
	}

	static AAAPolicy read(byte[] blob) throws AAAException
	{
		if (blob == null)
			return new AAAPolicy();
		try
		{
			return parse(new String(blob, "UTF-8"));
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	byte[] toBlob()
	{
		try
		{
			return toXML().getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}

	String toXML()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<policies").append(AAA.NAMESPACES).append("><value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:policy[")
				.append(entries.size()).append("]\">");
		for (Entry entry : entries)
		{
			String type = entry.objectType;
			if (type == null || type.length() == 0)
				type = "baseClass";
			type = "cm:" + type.substring(type.indexOf(':') + 1);
			sb.append("<item xsi:type=\"cm:policy\"><securityObject xsi:type=\"").append(XMLUtils.escape(type))
					.append("\"><searchPath xsi:type=\"cm:stringProp\"><value xsi:type=\"xsd:string\">")
					.append(XMLUtils.escape(entry.searchPath)).append("</value></searchPath></securityObject>");
			sb.append("<permissions xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:permission[")
					.append(entry.access.size()).append("]\">");
			for (Map.Entry<String, String> permission : entry.access.entrySet())
				sb.append("<item xsi:type=\"cm:permission\"><name xsi:type=\"xsd:string\">").append(XMLUtils.escape(permission.getKey()))
						.append("</name><access xsi:type=\"cm:accessEnum\">").append(XMLUtils.escape(permission.getValue()))
						.append("</access></item>");
			sb.append("</permissions></item>");
		}
		sb.append("</value></policies>");
		return sb.toString();
	}

	/**
	 * A permission is granted when a policy of one of the identities grants it and no policy of
	 * any of them denies it; a permission no policy of theirs names is denied.
	 */
	boolean isGranted(Collection<String> identities, String permission)
	{
		boolean granted = false;
		for (Entry entry : entries)
		{
			if (!identities.contains(AAA.camid(entry.searchPath)))
				continue;
			String access = entry.access.get(permission);
			if ("deny".equals(access))
				return false;
			if ("grant".equals(access))
				granted = true;
		}
		return granted;
	}
}
