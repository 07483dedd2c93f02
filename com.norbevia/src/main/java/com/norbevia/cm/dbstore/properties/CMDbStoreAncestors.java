package com.norbevia.cm.dbstore.properties;

import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypeRender;
import com.norbevia.cm.properties.CMPropertyTypes;

import java.util.ArrayList;

/**
 * Each instance enumerates the ancestors of a given object.
 *      For each ancestor it keeps, at the same index of parallel lists,
 *      the title, the CM search path, the object class and the store ID.
 *      Note that the same title can appear twice and that's when there are
 *      multiple ancestors. Such two ancestors are considered equivalent.
 */
public class CMDbStoreAncestors implements CMAncestors
{
    public CMPropertyTypes.Type getType() { 
		return CMPropertyTypes.BIBUS_ANCESTORINFOARRAY; 
	}

    public int getSize() { 
		return titles_.size();
	}

    public String getXMLItemContent(int index, CMProperty prop, int nTabs) { 
		// Each index must be valid in all four parallel lists; addChild and removeItem keep them
		// the same length, but writing to the public lists directly can break that.
		return CMPropertyTypeRender.renderAncestorItemValueAsXML(titles_.get(index),
				searchPaths_.get(index),classes_.get(index),  storeIDs_.get(index));
	}

    public String getName(int index) {
		return titles_.get(index).toString();
	}

    public String getSearchPath(int index) {
		return searchPaths_.get(index).toString();
	}
    
    public String getStoreID(int index) {
    	return storeIDs_.get(index).toString();
    }

    public String getObjectClass(int index) { 
		return classes_.get(index);
	}

    /**
     * Items live in the four parallel lists, so there is no single object to return; callers must
     * use the typed getters instead.
     */
    public Object getItem (int index) {return null;}
    /**
     * Adding a generic item is a no-op; addChild is the only way to append an ancestor to all four
     * lists at once.
     */
    public void add (Object item) {;}
 	public void addChild (String childName,
				          String searchPath,
				          String objClass,
				          String storeID) {
		titles_.add (childName);
		searchPaths_.add (searchPath);
		classes_.add (objClass);
        storeIDs_.add(storeID);
	 }

    /**
     * Removes index i from all four lists so they stay aligned; an index out of range throws on
     * the first list before any list changes.
     */
    public Object removeItem (int i) {
		titles_.remove(i);
		searchPaths_.remove(i);
		classes_.remove(i);
		storeIDs_.remove(i);
		
		return null;}
    public ArrayList<String> titles_ = new ArrayList<String>();
	public ArrayList<String> searchPaths_ = new ArrayList<String>();
	public ArrayList<String> classes_ = new ArrayList<String>();
	public ArrayList<String> storeIDs_ = new ArrayList<String>();
}
