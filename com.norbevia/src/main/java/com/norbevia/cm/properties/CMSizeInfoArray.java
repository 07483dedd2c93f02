/*
 * Stores per-class count records and renders each as the inner XML of one array item.
 * getXMLItemContent picks elements by the record's runtime type, so one array can mix plain
 * counts, sized counts and output records.
 */
package com.norbevia.cm.properties;

import java.util.ArrayList;
import java.util.List;

/**
 * An array of class count
 * 
 */
public class CMSizeInfoArray implements CMArrayPropertyValue
{
	/**
	 * Holds only CMCountInfo instances; add casts, so any other object raises ClassCastException.
	 */
	private List<CMCountInfo>sizeInfoArray_;
	
	/**
	 * Construct a vector of count objects
	 */
	public CMSizeInfoArray ()
	{
		sizeInfoArray_ = new ArrayList<CMCountInfo>();
	}
	
	public CMPropertyTypes.Type getType()
	{
		return CMPropertyTypes.BIBUS_SIZEINFOARRAY;
	}

	public int getSize()
	{
		return sizeInfoArray_.size();
	}

	public String getXMLItemContent(int nIndex, CMProperty prop, int nTabs)
	{
		String className = null;
		long count = 0;
		long size = 0;

		boolean bIncludeSize = false;
		Object item = sizeInfoArray_.get(nIndex);
		// CMCountSizeInfo is tested before CMCountInfo so sized records also emit size; prop and
		// nTabs are unused.
		if(item instanceof CMCountSizeInfo){
			CMCountSizeInfo info = (CMCountSizeInfo) item;
			className = info.getClassName();
			count = info.getCount();
			size = info.getSize();
			bIncludeSize = true;
		}
		else if(item instanceof CMCountInfo){
			CMCountInfo info = (CMCountInfo) item;
			className = info.getClassName();
			count = info.getCount();
		}

		StringBuilder buffer = new StringBuilder();
		// For class "C" with count 3 and size 10 this gives objectClass C, then count 3, then size
		// 10, each integer typed xsd:integer.
		buffer.append("<objectClass xsi:type=\"cm:classEnum\">").append(className).append("</objectClass>");
		
		addIntElement(buffer, "count", count);
		if(bIncludeSize){
			addIntElement(buffer, "size", size);
		}

		// If it is an output count/size object
		if(item instanceof CMOutputCountSizeInfo){
			// Output records append dataSize and metadataSize after the count elements.
			CMOutputCountSizeInfo info = (CMOutputCountSizeInfo)item;
			// Add the first custom subprop
			addIntElement(buffer, "dataSize", info.getDataSize());
			// Add the second custom subprop
			addIntElement(buffer, "metadataSize", info.getMetadataSize());
		}
		return buffer.toString();
	}
	
	private void addIntElement(StringBuilder buffer, String elementName, long nValue){
		buffer.append("<").append(elementName).append(" xsi:type=\"xsd:integer\">").append(nValue).append("</").append(elementName).append(">");
	}
	
	public Object getItem(int nIndex)
	{
		return sizeInfoArray_.get(nIndex);
	}

	public void add(Object obj)
	{
		sizeInfoArray_.add((CMCountInfo) obj);
	}

	public Object removeItem(int i)
	{
		return sizeInfoArray_.remove(i);
	}

}
