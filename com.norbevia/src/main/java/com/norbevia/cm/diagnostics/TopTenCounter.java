/*
 * Keeps the maxEntries largest values seen, each with a data object, in an array sorted ascending,
 * so entries[0] is the smallest kept value and the last slot the largest. Single values enter
 * through increment, and update merges another counter's values. Empty slots hold zero, so
 * negative values never enter, and maxEntries must be at least one because increment reads
 * entries[0].
 */
package com.norbevia.cm.diagnostics;

public class TopTenCounter extends AbstractCounter {
	public static class Entry {
		public long value;
		public Object data;
	}
	public final int maxEntries;
	protected Entry[] entries;
	
	public TopTenCounter(int maxEntries){
		this.maxEntries = maxEntries;
		entries = new Entry[maxEntries];
		for(int i = 0; i < maxEntries; ++i){
			entries[i] = new Entry();
		}
	}
	
	public Counter getState(){
		TopTenCounter result = new TopTenCounter(maxEntries);
		result.copyEntries(this);
		return result;
	}
	
	public void increment(long delta, Object data){
		// A value equal to the smallest is still kept, and it replaces that smallest entry.
		if(delta < entries[0].value){
			return;
		}
		
		// With [1,3,5] and delta 4, search returns 1, and insertAt drops 1 to leave [3,4,5].
		int mid = search(delta, 0, maxEntries - 1);
		insertAt(mid, delta, data);
	}
	
	public void increment(long delta){
		throw new UnsupportedOperationException();
	}
	
	public void reset(){
		for(int i = 0; i < maxEntries; ++i){
			entries[i].value = 0;
			entries[i].data = null;
		}
	}
	
	public void update(Counter state){
		if(!(state instanceof TopTenCounter)){
			throw new IllegalArgumentException("state is not instance of TopTenCounter");
		}
		
		TopTenCounter other = (TopTenCounter)state;
		
		 if(other.entries[other.maxEntries - 1].value < entries[0].value){
		 	return;
		 }

		if(other.entries[0].value > entries[maxEntries - 1].value){
			copyEntries(other);
		}else{
			insertEntries(other);
		}
	}
	
	private int search(long value, int low, int high){
		 // Returns the last index in low..high whose value does not exceed value, or low if the
		 // first one already does, or high if none do.
		 for(int i = low; i <= high; ++i){
		 	if(entries[i].value > value){
		 		return (i == low) ? low : i - 1;
		 	}
		 }
		 return high;
	}
	
	private void insertAt(int pos, long delta, Object data){
		// Slots below pos slide down by one, which discards the old entries[0].
		for(int i = 0; i < pos; ++i){
			entries[i].value = entries[i+1].value;
			entries[i].data = entries[i+1].data;
		}
		
		entries[pos].value = delta;
		entries[pos].data = data;
	}

	private void insertEntries(TopTenCounter other){
		int n = Math.min(maxEntries, other.maxEntries);
		int high = maxEntries - 1;
		int idx = other.maxEntries - 1;
		
		for(int i = 0; i < n; ++i){
			Entry otherEntry = other.entries[idx--];
			if(otherEntry.value < entries[0].value){ // below our smallest kept value, so nothing more can enter
				break;
			}
			int pos = search(otherEntry.value, 0, high);
			insertAt(pos, otherEntry.value, otherEntry.data);
			if(pos == 0){ // inserted at the lowest slot, so we're done
				break;
			}
			high = pos - 1; // narrow the search window for the next insert
		}
	}
	private void copyEntries(TopTenCounter other){
		// we may have to copy fewer than maxEntries entries
		int n = Math.min(maxEntries, other.maxEntries);
		if(n < maxEntries){
			int shift = maxEntries - n; // shift ourselves to the left, assuming we have less elements than maxEntries 
			for(int i = 1; i <= shift; ++i){
				// With five slots and three incoming values, our two largest move to slots 0 and 1
				// and the other counter's three fill slots 2 to 4. Order holds only because update
				// copies when every incoming value exceeds ours.
				entries[shift -i].value = entries[maxEntries - i].value;
				entries[shift -i].data = entries[maxEntries - i].data;
			}
		}
		// copy in the remaining elements
		int destIndex = maxEntries - 1;
		int srcIndex = other.maxEntries - 1;
		for(int i = 0; i < n ; ++i){
			entries[destIndex].value = other.entries[srcIndex].value;
			entries[destIndex--].data = other.entries[srcIndex--].data;
		}
	}
	@Override
	public Counter newInstance() {
		return new TopTenCounter(maxEntries);
	}
	
	public Entry getEntry(int n){
		// n counts down from the largest, so getEntry(0) returns the largest kept value.
		return entries[maxEntries - n - 1];
	}
	
	public int maxEntries(){
		return maxEntries;
	}
}
