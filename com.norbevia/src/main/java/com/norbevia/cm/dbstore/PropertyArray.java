/*
 * Keeps properties in an array in insertion order and answers position lookups through a HashMap
 * from property to index. The map is built lazily on the first indexOf call, and append keeps it
 * in step after that.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMProperty;

import java.util.Arrays;
import java.util.HashMap;

/**
 * array of properties - for fast retrieval 
 */
public class PropertyArray 
{
	private HashMap<CMProperty,Integer> index;
	private CMProperty[] properties;
	
	public PropertyArray(CMProperty[] props)
	{
		if(props == null)
		{
			properties = new CMProperty[0];
		}else
		{
			// The caller's array is held as is, not copied, until the first append replaces it
			// with a copy one element longer.
			properties = props;
		}
	}
	
	public CMProperty[] getArray()
	{
		return properties;
	}
	public int size()
	{
		return properties.length;
	}
	public int indexOf(CMProperty prop)
	{
		if(size() == 0)
		{
			return -1;
		}
		if(index == null)
		{
			buildIndex();
		}
		Integer idx = index.get(prop);
		return idx == null ? -1 : idx.intValue();
	}
	private void buildIndex()
	{
		// map each property to its position in the array
		index = new HashMap<CMProperty,Integer>(properties.length);
		for(int i=0;i<properties.length; ++i)
		{
			// With duplicate properties the later position overwrites the earlier one, so indexOf
			// returns the last index; append does the same once the map exists.
			index.put(properties[i], i);
		}
	}
	public boolean contains(CMProperty prop)
	{
		return indexOf(prop) != -1;
	}
	public CMProperty get(int index)
	{
		return properties[index];
	}
	
	public int append(CMProperty prop)
	{
		int idx = properties.length;
		
		// resize array
		properties = Arrays.copyOf(properties, properties.length+1);
		properties[idx] = prop;
		
		// add new property to index
		if(index != null)
		{
			index.put(prop, idx);
		}
		return idx;
	}
	
}
