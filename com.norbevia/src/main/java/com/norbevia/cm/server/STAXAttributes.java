/*
 * Stores parsed attributes in an array whose size is fixed by the constructor, then returns them
 * by index through the XMLAttributes getters. Each addAttribute call fills the next slot and
 * raises length, so only indices below getLength() hold entries, and callers must add no more than
 * numAttributes.
 */
package com.norbevia.cm.server;

import javax.xml.namespace.QName;

public class STAXAttributes implements XMLAttributes
{
	private int		length	= 0;
	
	Attribute[]		attrs;
	
	public STAXAttributes(int numAttributes)
	{
		attrs = new Attribute[numAttributes];
	}
	
	@Override
	public int getLength()
	{
		return length;
	}

	private static class Attribute
	{
		private String	localName;
		private String	qName;
		private String	type;
		private String	uri;
		private String	value;
	}
	
	public void addAttribute(String attributeLocalName, QName attributeName, String attributeType, String attributeURI, String attributeValue) {
		attrs[length]=new Attribute();
		attrs[length].localName=attributeLocalName;
		// Only the QName's local part is kept, so any prefix is dropped.
		attrs[length].qName=attributeName.getLocalPart();
		attrs[length].type=attributeType;
		// A null namespace URI is stored as an empty string, so getURI returns "" rather than
		// null.
		attrs[length].uri=attributeURI==null?"":attributeURI;
		attrs[length].value=attributeValue;
		length++;
	}
	
	@Override
	public String getLocalName(int index)
	{
		return attrs[index].localName;
	}
	
	@Override
	public String getQName(int index)
	{
		return attrs[index].qName;
	}
	
	@Override
	public String getType(int index)
	{
		return attrs[index].type;
	}
	
	@Override
	public String getURI(int index)
	{
		return attrs[index].uri;
	}
	
	@Override
	public String getValue(int index)
	{
		return attrs[index].value;
	}

}
