/*
 * Stores ints in a growing list of fixed-size int arrays, so appending never copies earlier
 * values; element i lives in chunk i / chunkSize_ at offset i % chunkSize_. size_ is the logical
 * length, while chunks are only ever added, never dropped, so reset and a shrinking setSize keep
 * the allocated storage for reuse.
 */
package com.norbevia.cm.util;

import java.util.ArrayList;

/**
 * Holds a list of integers using a chunk size (1024 by default).
 * 
 * size is number of ints. 
 * chunk size is the array allocation units
 *
 */
public class CMIntList
{
	public CMIntList() 
	{
		
	}
	
	public CMIntList(int chunkSize) 
	{
		// A zero chunk size would make every index computation divide by zero.
		if (chunkSize <= 0)
			throw new IllegalStateException("chunkSize is not a positive number.");
		chunkSize_ = chunkSize;
	}

	public void add(int val)
	{
		int occupancy = size_; 
		int entryIndex = occupancy / chunkSize_;
		int entryOffset = occupancy % chunkSize_;

		// Because size_ grows by one per add, the target is an existing chunk or the next one to
		// append; e.g. size_ 1024 with chunk size 1024 gives chunk 1, offset 0.
		if (entryIndex > data_.size())
			throw new IllegalStateException("Internal error: wrong entryIndex");
		
		int[] chunk = null;
		if (entryIndex == data_.size())
		{
			// new chunk needed
			chunk = new int[chunkSize_];
			data_.add(chunk);
		} 
		else
			chunk = data_.get(entryIndex);
		
		// write into the chunk
		chunk[entryOffset] = val;
		
		// increment size
		++size_;		
	}
	
	public void set(int index, int val)
	{
		if (index < 0 || index >= size_)
			throw new IndexOutOfBoundsException();
		
		int entryIndex = index / chunkSize_;
		int entryOffset = index % chunkSize_;
		
		int[] chunk = data_.get(entryIndex);
		
		// write into the chunk
		chunk[entryOffset] = val;
	}

	/**
	 * Assume that the slots at the end are zero.
	 * @param sz
	 */
	public void setSize(int sz)
	{
		if (sz > size_)
		{
			// Allocates chunks up to and including chunk sz / chunkSize_; e.g. sz 1500 with chunk
			// size 1024 gives entryIndex 1, so two chunks exist, covering indices 0 to 2047.
			int entryIndex = sz / chunkSize_;
			while (entryIndex >= data_.size())
			{
				int[] chunk = new int[chunkSize_];
				data_.add(chunk);
			}
		}
		size_ = sz;
	}
	
	public int size()
	{
		return size_;
	}
	
	public int get(int index)
	{
		if (index >= size_)
			throw new IndexOutOfBoundsException();

		int entryIndex = index / chunkSize_;
		int entryOffset = index % chunkSize_;
		
		int[] chunk = data_.get(entryIndex);

		return chunk[entryOffset];
	}

	public int[] toArray()
	{
		int[] ret = new int[size_];

		int[] currChunk = null;
		int chunkNum = -1;
		int offset = -1;
		int currChunkNum = -1;	
		
		for (int i = 0; i < size_; ++i)
		{
			chunkNum = i / chunkSize_;
			offset = i % chunkSize_;
			
			// Fetches a chunk from the list only when i crosses into a new chunk, not once per
			// element.
			if (currChunk == null || currChunkNum != chunkNum)
			{
				currChunk = data_.get(chunkNum);
				currChunkNum = chunkNum;
			}
			ret[i] = currChunk[offset];
		}
		return ret;
	}
	
	public boolean contains(int val)
	{
		int[] currChunk = null;
		int chunkNum = -1;
		int offset = -1;
		int currChunkNum = -1;
		
		for (int i = 0; i < size_; ++i)
		{
			chunkNum = i / chunkSize_;
			offset = i % chunkSize_;
			
			if (currChunk == null || currChunkNum != chunkNum)
			{
				currChunk = data_.get(chunkNum);
				currChunkNum = chunkNum;
			}
			
			if (val == currChunk[offset])
				return true;
		}
		
		return false;
	}
	
	public void reset()
	{
		size_ = 0;
	}

	//////////////////////////////////////////////////
	// internal
	private int chunkSize_ = 1024;
	/**
	 * Logical element count, which can be smaller than the total capacity of the chunks in data_.
	 */
	private int size_;
	private ArrayList<int[]> data_ = new ArrayList<int[]>();
}
