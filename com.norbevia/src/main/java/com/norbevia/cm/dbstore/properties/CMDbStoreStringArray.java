package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypeRender;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMStringArray;

import java.util.ArrayList;

/**
 * Wraps repeating string elements in the BI Bus content model.
 *
 * This is similar to a general CMPropertyArray but has a specific return type for the get.
 */
public class CMDbStoreStringArray implements CMStringArray {


    /**
     * Create a new empty array.
     */
    public CMDbStoreStringArray(){
        // The list is created lazily, and a null list reads as size 0.
        stringValues_ = null;

    }

    /**
     * Create a new array.
     *
     * @param arr the initial list of strings in the array as an ArrayList
     */
    public CMDbStoreStringArray(ArrayList arr){
        // The given list is kept by reference, so later changes to it show in this array.
        stringValues_ = arr;

    }

    public CMPropertyTypes.Type getType() {
        return CMPropertyTypes.BIBUS_STRINGARRAY;
    }
    

    /**
     * @see CMPropertyArray#getSize
     */
    public int getSize() {
        if (stringValues_ == null) {
            return 0;
        }
        return stringValues_.size();
    }


    /**
     * @see CMProperty#getXMLItemContent
     */
    public String  getXMLItemContent(int index, CMProperty prop, int nTabs) {
        if (stringValues_ == null){
            throw new IllegalStateException ("CMDbStoreStringArray.getItem: Bad array Index");
        }
        // A null element renders as null instead of an XML value.
        if (stringValues_.get(index) != null) {
            return CMPropertyTypeRender.renderStringValueAsXML (
                    stringValues_.get(index).toString());
        }
        return null;
    }
    
    public String getString(int index) {
    	// Unlike getItem, there is no null-list check, so an empty-constructed array throws
    	// NullPointerException.
    	return stringValues_.get(index).toString();
    }

    /**
     * @see CMPropertyArray#getItem(int)
     *
     * @param index index of the item requested.
     */
	public Object getItem(int index){
		if (stringValues_ == null) {
			throw new IllegalStateException("CMDbStoreStringArray.getItem: Bad array Index");
		}
		return stringValues_.get(index);
	}


    /**
     * @see com.norbevia.cm.properties.CMPropertyArray#add
     *
     * @param value the added string
     */
   public void add(Object value){
        if (stringValues_ == null){
            stringValues_ = new ArrayList();
        }
        // Values are stored as their toString, so a null value throws and non-strings lose their
        // type.
        stringValues_.add(value.toString());

    }

	
	/**
	 * With a null list this throws NullPointerException instead of an index error.
	 */
	public Object removeItem(int i) {return stringValues_.remove(i);}
	

    /**
     * The list containing the strings.
     */
    private ArrayList   stringValues_;
}
