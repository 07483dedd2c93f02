/*
 * Cursor over a list of data descriptors. Calling next moves forward and reports whether a row is
 * current, and getPropertyValue reads from that current row.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;
import com.norbevia.cm.repositoryPluginAPI.IDataDescriptorProperty;
import com.norbevia.cm.repositoryPluginAPI.IQueryResultObjects;

import java.util.List;

public class QueryResultObjects implements IQueryResultObjects {

	private List<IDataDescriptor> dataDescriptorList;
	
	/**
	 * Starts before the first row, so next must be called once before getPropertyValue works.
	 * Calling reset returns the cursor to this position.
	 */
	private int currentItem = -1;
	
	public QueryResultObjects(List<IDataDescriptor> dataDescriptorArray) {
		this.dataDescriptorList = dataDescriptorArray;
	}
	
	@Override
	public Object getPropertyValue(String propertyName) {
		// Calling this before the first next, or after next has returned false, puts the list
		// index out of range and throws.
		IDataDescriptorProperty property = this.dataDescriptorList.get(currentItem).getProperty(propertyName);
		if (property == null) return null;
		else return property.getValue();
	}

	@Override
	public boolean next(){
		// increment current item
		currentItem++;
		
		// return whether item is valid
		return (currentItem < this.dataDescriptorList.size());
	}

	@Override
	public void reset() {
		currentItem = -1;
	}

	@Override
	public int size() {
		// A null list reports size 0.
		return dataDescriptorList!=null?dataDescriptorList.size():0;
	}

}
