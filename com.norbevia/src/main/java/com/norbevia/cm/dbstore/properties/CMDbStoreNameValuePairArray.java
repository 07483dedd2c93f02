package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMNameValuePair;
import com.norbevia.cm.properties.CMNameValuePairArray;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypeRender;
import com.norbevia.cm.properties.CMPropertyTypes;

import java.util.ArrayList;

/**
 * The CMDbStoreNameValuePairArray is an array of name/value pairs.
 */
public class CMDbStoreNameValuePairArray implements CMNameValuePairArray {

	/**
	 * Create a new empty name/value pair array.
	 */
	public CMDbStoreNameValuePairArray () {
	}


	/**
	 * {@inheritDoc}
	 */
	public CMNameValuePair getPair (int index) {
		return (CMNameValuePair) pairs_.get (index);
	}

	/**
	 * Add a new name/value pair built from the given name and value.
	 */
	public void add (String name, String value) {
		pairs_.add (new CMDbStoreNameValuePair (name, value));
	}

	/**
	 * {@inheritDoc}
	 */
	public void add (Object value) {
		// Any object is accepted here, but getPair and getXMLItemContent cast each element to
		// CMNameValuePair, so anything else fails only when it is read back.
		pairs_.add (value);
	}

	/**
	 * {@inheritDoc}
	 */
	public int getSize () {
		return pairs_.size();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getXMLItemContent (int index, CMProperty prop, int nTabs) {
		// The element is cast on every read, so a non-pair element added through add(Object)
		// throws ClassCastException here.
		CMNameValuePair pair = (CMNameValuePair) pairs_.get (index);
		return CMPropertyTypeRender.renderNameValuePairAsXML (pair.getName(),
			pair.getValue());
	}

	/**
	 * {@inheritDoc}
	 */
	 public Object getItem (int index) {
		return pairs_.get (index);
	 }

	/**
	 * {@inheritDoc}
	 */
	public CMPropertyTypes.Type getType() {
		return CMPropertyTypes.BIBUS_PARAMETERVALUEARRAY;
	}
	
	/**
	 * Removing shifts later pairs down by one index, as with any ArrayList removal.
	 */
	public Object removeItem(int i) {return pairs_.remove(i);}
	
	/**
	 * Holds the pairs in insertion order. Duplicate names are kept, and indexes follow ArrayList
	 * bounds.
	 */
	private ArrayList pairs_ = new ArrayList();
}
