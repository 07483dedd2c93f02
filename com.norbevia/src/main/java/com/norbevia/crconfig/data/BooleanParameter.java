/*
 * Holds an xsd:boolean parameter whose value is a Boolean, parsed leniently from text and shown
 * through localized labels.
 */
package com.norbevia.crconfig.data;

import com.norbevia.crconfig.CnfgResource;

import java.util.LinkedHashMap;

import org.dom4j.Element;

/**
 * An xsd:boolean parameter; its value is a Boolean, chosen from true and false.
 */
public class BooleanParameter extends Parameter
{
	public BooleanParameter(String namespace, String dataType)
	{
		super(namespace, dataType);
		// Keys are the accepted texts; values are the message keys getDisplayValue looks up.
		m_values = new LinkedHashMap();
		m_values.put("true", "Label.BooleanTrue");
		m_values.put("false", "Label.BooleanFalse");
	}

	public boolean load(Folder parentFolder, Element elem)
	{
		if (!super.load(parentFolder, elem))
			return false;
		String sDefault = elem.attributeValue(ATTRIB_DEFAULT_VALUE, "");
		// An empty or unrecognized default attribute leaves no default (null).
		m_defaultValue = (sDefault.length() != 0) ? toBoolean(sDefault) : null;
		return true;
	}

	private static Boolean toBoolean(Object value)
	{
		if (value instanceof Boolean)
			return (Boolean) value;
		// Trims and ignores case, so " TRUE " gives TRUE; any other text such as "yes" gives null.
		String s = value.toString().trim();
		if (s.equalsIgnoreCase("true"))
			return Boolean.TRUE;
		if (s.equalsIgnoreCase("false"))
			return Boolean.FALSE;
		return null;
	}

	public boolean setValue(Object value)
	{
		clearErrorMsg();
		Boolean b = (value == null) ? null : toBoolean(value);
		// A null or unrecognized value fails and records its text as the bad value (null becomes
		// "null").
		if (b == null)
		{
			addErrorMsg(CnfgResource.getMessage("Message.errorOnValidation.dataType"));
			m_sBadValue = String.valueOf(value);
			return false;
		}
		// The parsed Boolean is stored before the superclass call, which receives the original
		// value.
		m_currentValue = b;
		return super.setValue(value);
	}

	public String getDisplayValue()
	{
		Object value = getValue();
		if (value == null)
			return "";
		// The Boolean's text, "true" or "false", picks the label key.
		return CnfgResource.getMessage((String) m_values.get(value.toString()));
	}
}
