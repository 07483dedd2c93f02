/*
 * Keeps object references in one untyped list and reports them as the base-class array property.
 * Items go in through add or set and come back out cast to references for lookup and XML
 * rendering.
 */
package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypeRender;
import com.norbevia.cm.properties.CMPropertyTypes;

import java.util.ArrayList;

public class CMDbStoreBaseClassArray implements CMBaseClassArray {

    public CMDbStoreBaseClassArray ( ) {}

    public CMPropertyTypes.Type getType() {return CMPropertyTypes.BIBUS_BASECLASSARRAY; }
    public int getSize(){return paths_.size();}

    public String getXMLItemContent(int index, CMProperty prop, int nTabs) {
		// The cast expects every stored item to be a reference, so any other object added through
		// add fails here with a ClassCastException.
		CMObjectReference ref = (CMObjectReference)paths_.get(index);
		return CMPropertyTypeRender.renderObjectReferenceAsXML(prop, ref, nTabs, false);
    }

    public CMObjectReference getReference(int index) { 
		return (CMObjectReference)paths_.get(index); 
		
    }
	
	/**
	 * Replaces an existing slot only: ArrayList.set needs an index below the current size and
	 * never grows the list.
	 */
	public void set(int itemIdx, CMObjectReference reference) {
		paths_.set(itemIdx, reference);
	}

	public void add(Object item) {
		paths_.add(item);
	}
	
	public Object getItem(int index) {
		return paths_.get(index);
	}
	
	public Object removeItem(int index) {
		return paths_.remove(index);
	}
	/**
	 * Package-private, so classes in this package can reach the list directly.
	 */
	ArrayList paths_ = new ArrayList();
}
