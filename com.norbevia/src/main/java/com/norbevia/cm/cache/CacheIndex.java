package com.norbevia.cm.cache;

import com.norbevia.cm.cache.entry.CacheEntry;

import java.util.ArrayList;
import java.util.List;

public class CacheIndex  {

	private List<CacheEntry> index_;

	public CacheIndex(int i){
		this.index_ = new ArrayList<CacheEntry>(i);
	}

	public CacheIndex(){
		this.index_ =  new ArrayList<CacheEntry>();
	}
	/**
	 * 
	 * @param objectId
	 * @return the entry, or null if objectId is beyond the end of the index
	 */
	public CacheEntry get(int objectId){ 
		// Negative ids are not caught here and go on to the list access.
		if (objectId >= this.size()){
			return null;
		}
		return this.index_.get( objectId);
	}
	public int size(){
		return this.index_.size();
	}

	public void set(int objectId, CacheEntry object){
		// add null objects until we make a legit position 
		int size = this.size();
		if (objectId >= size){
			// The index grows with null entries through objectId so that set has a valid slot. For
			// example, size 2 and objectId 4 adds slots 2, 3 and 4.
			for (int i = size; i <= objectId; i++){
				this.index_.add( i, null);
			}
		}
		this.index_.set( objectId, object);
	}
	public void clear(){
		this.index_.clear();
	}
}
