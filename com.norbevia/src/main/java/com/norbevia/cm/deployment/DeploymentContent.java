/*
 * Holds one deployment content entry and converts it between an XML element and SOAP writer
 * output. loadFrom fills the public fields from child elements and resolves the object class by
 * name through the given class table. writeTo emits the same child tags but skips any whose field
 * is null, and skips namespaceFormat unless it is positive, so parts absent on load are also left
 * out on write. matchesName and isUserContent then answer questions about the loaded name and
 * class.
 */
package com.norbevia.cm.deployment;

import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.properties.MultilingualProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.util.CMSOAPWriter;

import java.util.ArrayList;

public class DeploymentContent {

	public String			filename;
	public String			namespacePath;
	public int				namespaceFormat;
	public String			searchPath;
	public CMObjectClass	objClass;
	public CMLocalizedStringArray	name;
	public ArrayList<DeploymentAncestor>	ancestors;
	public String 			storeID;

	private final static String TAG_NAMESPACE = "namespace";
	private final static String TAG_FILENAME = "filename";
	private final static String TAG_NAMESPACEFORMAT = "namespaceFormat";
	private final static String TAG_ANCESTORS = "ancestors";
	private final static String TAG_NAME = "name";
	private final static String TAG_SEARCHPATH = "searchPath";
	private final static String TAG_OBJECTCLASS = "objectClass";
	
	/**
	 * Returns true if any localized value equals the given string exactly, case included; the scan
	 * runs from the last entry down to the first.
	 */
	public boolean matchesName(String name)
	{
		for (int i = this.name.getSize()-1; i >= 0; --i)
		{
			if (this.name.get(i).getValue().equals(name))
			{
				return true;
			}
		}
		return false;
	}

	public void writeTo(CMSOAPWriter wrt)
	{
		// The filename element is always written, while every other element is optional. A
		// namespaceFormat left at the -1 default from loadFrom is never output.
		wrt.element(TAG_FILENAME).text(filename).end();
		if (namespacePath != null) wrt.element(TAG_NAMESPACE).text(namespacePath).end();
		if (namespaceFormat > 0) wrt.element(TAG_NAMESPACEFORMAT).text(String.valueOf(namespaceFormat)).end();
		if (searchPath != null) wrt.element(TAG_SEARCHPATH).text(searchPath).end();
		if (objClass != null) wrt.element(TAG_OBJECTCLASS).rawText(objClass.getName()).end();
		if (name != null)
		{
			wrt.element(TAG_NAME);
			name.writeTo(wrt, null);
			wrt.end();
		}
		if (ancestors != null)
		{
			wrt.element(TAG_ANCESTORS);
			for (DeploymentAncestor item : ancestors)
			{
				// Each ancestor is wrapped in its own item element inside the ancestors element.
				wrt.element("item");
				item.writeTo(wrt);
				wrt.end();
			}
			wrt.end();
		}
	}

	public void loadFrom(XMLElement el, CMObjectClasses classes) throws CMException
	{
		// A field whose child element is absent is not reset here, so objClass, name and ancestors
		// keep any earlier values.
		filename = el.getChildNonNullValueWithName(TAG_FILENAME);
		namespacePath = el.getOptionalChildValueWithName(TAG_NAMESPACE);
		// A missing namespaceFormat becomes -1, which writeTo then omits.
		namespaceFormat = el.getOptionalChildIntValueWithName(TAG_NAMESPACEFORMAT,-1);
		searchPath = el.getOptionalChildValueWithName(TAG_SEARCHPATH);
		String value = el.getOptionalChildValueWithName(TAG_OBJECTCLASS);
		if (value != null)
		{
			objClass = classes.getClassByName(value);
		}
		XMLElement elName = el.getOptionalChildWithName(TAG_NAME);
		if (elName != null)
		{
			name = MultilingualProperty.readTokenWithLocaleMapping(elName);
		}
		XMLElement elAncestors = el.getOptionalChildWithName(TAG_ANCESTORS);
		// A missing or childless ancestors element leaves ancestors untouched rather than making
		// an empty list.
		if (elAncestors != null && elAncestors.hasChildren())
		{
			ancestors = new ArrayList<DeploymentAncestor>();
			for (XMLElement item : elAncestors.getChildren())
			{
				DeploymentAncestor da = new DeploymentAncestor();
				da.loadFrom(item);
				ancestors.add(da);
			}
		}
	}
	
	/**
	 * A null objClass gives false; only the three listed classes count.
	 */
	public boolean isUserContent()
	{
		return objClass == CMObjectClass.NAMESPACE || objClass == CMObjectClass.NAMESPACEFOLDER || objClass == CMObjectClass.ACCOUNT; 
	}
}
