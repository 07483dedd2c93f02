/*
 * Keeps four parallel lists with one entry per added child: class, search path, localized name and
 * store ID. Each entry can be rendered as XML element content. Only addChild adds entries, so an
 * index means the same child in every list, and the getters and the XML builder all read by that
 * shared index.
 */
package com.norbevia.cm.deployment;

import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;

public class DeploymentAncestors
{
	/**
	 * Appends to all four lists together so they stay the same length; null arguments are stored
	 * as given.
	 */
	public void addChild(String objClass, String searchPath, CMDbStoreLocalizedStringArray name, String storeID)
	{
		classes_.add(objClass);
		searchPaths_.add(searchPath);
		names_.add(name);
		storeIDs_.add(storeID);
	}

	public int getSize() { return names_.size(); }

	public CMDbStoreLocalizedStringArray getName(int index)
	{
		return (CMDbStoreLocalizedStringArray) names_.get(index);
	}

	public String getSearchPath(int index)
	{
		// toString throws NullPointerException on an entry added as null, whereas
		// getXMLItemContent skips null fields.
		return searchPaths_.get(index).toString();
	}

	public String getStoreID(int index)
	{
		return storeIDs_.get(index).toString();
	}

	public String getObjectClass(int index)
	{
		return classes_.get(index).toString();
	}


	public String getXMLItemContent(int index)
	{
		// An empty list yields an empty string, but a bad index on a non-empty list still throws
		// IndexOutOfBoundsException.
		if (getSize() == 0) return "";
		
		CMDbStoreLocalizedStringArray name = (CMDbStoreLocalizedStringArray) names_.get(index);
		String searchPath = (String) searchPaths_.get(index);
		String objClass = (String) classes_.get(index);
		String storeID = (String) storeIDs_.get(index);

		StringBuffer buffer = new StringBuffer();

		if(objClass != null)
			buffer.append("<objectClass xsi:type=\"cm:classEnum\">").
				   append(objClass).append("</objectClass>");
	
		if(searchPath != null)
			buffer.append("<searchPath xsi:type=\"xsd:string\">").
				   append(com.norbevia.cm.util.CMXMLUtils.encode(searchPath)).
				   append("</searchPath>");

		// The xsi:type suffix comes from the STOREID property's type name instead of a fixed
		// literal.
		if(storeID != null)
			buffer.append("<storeID xsi:type=\"cm:").
				   append(CMProperty.STOREID.getType().getName()).
				   append("\">").
				   append(com.norbevia.cm.util.CMXMLUtils.encode(storeID)).
				   append("</storeID>");
	   
   		// Each localized entry becomes its own item, e.g. two entries yield
   		// <name><item>…</item><item>…</item></name>.
   		if(name != null)
		{
			buffer.append("<name>");

			for (int iName = 0; iName < name.getSize(); iName++)
			{
			  	buffer.append("<item>");

		  		String str = name.getXMLItemContent(iName, CMProperty.NAME, 0);
				buffer.append(str);

				buffer.append("</item>");
		  	}

			buffer.append("</name>");
		}
	   

	   return buffer.toString();
	}


	/**
	 * These are raw lists, so the casts in the readers rely on addChild having stored these types.
	 */
	private ArrayList names_ = new ArrayList();
	private ArrayList searchPaths_ = new ArrayList();
	private ArrayList classes_ = new ArrayList();
	private ArrayList storeIDs_ = new ArrayList();
}
