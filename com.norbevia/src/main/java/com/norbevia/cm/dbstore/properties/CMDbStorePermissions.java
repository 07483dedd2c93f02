/*
 * Stores permission strings in a fixed-size array that is kept sorted and free of duplicates,
 * where count_ tells how many leading slots hold values. add scans linearly for the insertion
 * point and shifts later entries right, while removeItem shifts them left. Each index-checked
 * reader compares against count_, not the array length.
 */
package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypeRender;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMStringArray;

import java.util.Arrays;

public class CMDbStorePermissions implements CMStringArray {

	String[] permissions_;
	int count_;
	
	public CMDbStorePermissions () {
		// Capacity is five and no method grows the array, so adding a sixth distinct value throws
		// ArrayIndexOutOfBoundsException.
		this ( new String[5]);
	}
	
	protected CMDbStorePermissions (String[] permissions) {
		permissions_ = permissions;
	}
	
	public CMPropertyTypes.Type getType() {
		return CMPropertyTypes.BIBUS_NMTOKENARRAY;
	}

	public int getSize() {
		return count_;
	}

	public String getXMLItemContent (int index, CMProperty prop, int nTabs) {
		if (index>=0 && index<count_)
			return CMPropertyTypeRender.renderStringValueAsXML(permissions_[index]);
		else
			throw new IllegalStateException ("CMDbStorePermissions.getItem: Bad array Index");
	}
	
	public Object getItem(int index) {
		if (index>=0 && index<count_)
			return new CMDbStoreString(permissions_[index]);
		else
			throw new IllegalStateException ("CMDbStorePermissions.getItem: Bad array Index");
	}
	
	public String getString(int index) {
		if (index>=0 && index<count_)
			return permissions_[index];
		else
			throw new IllegalStateException ("CMDbStorePermissions.getItem: Bad array Index");
	}
	/**
	 * Inserts the permission in sorted order, ignoring duplicates.
	 */
	public void add(Object value) {
		int i =0;
		for (i=0; i<count_; i++) {
			// Example: with a and c stored, adding b continues past a, stops at c with i=1, moves
			// c to slot 2 and writes b to slot 1.
			int c = permissions_[i].compareTo((String) value);
			if (c==0) return;
			else if (c>0) break;
		}
		if (i<count_)
			System.arraycopy(permissions_, i, permissions_, i+1, count_-i);
		permissions_[i] = (String) value;
		count_++;
	}
	
	public Object removeItem(int i) {
		String perm = permissions_[i];
		// Shifts later entries left by one so the first count_ slots stay filled and sorted.
		if (perm!=null) {
			System.arraycopy(permissions_, i+1, permissions_, i, count_-i-1);
			count_--;
			permissions_[count_] = null;
		}
		return perm;
	}

	
	public Iterable<String> items() {
		// Returns only the first count_ slots.
		return  Arrays.asList(permissions_).subList(0, count_);
	}
	
}
