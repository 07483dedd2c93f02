package com.norbevia.cm.cache;

import com.norbevia.cm.server.AdvancedSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  
 *  A free list of object IDs.
 *  
 *  This class is not thread safe.
 *  
 * 
 */
public class CacheFreeList {

	// Keeps track of a number of free objects in a physical block.

	protected class CacheFreeListBlock  {

		private int  firstObj;           // First object id in this block.
		private int  lastObj;            // Last object id in this block.
		private CacheFreeListBlock nextFree; // Ptr to the next free block.
		private CacheFreeListBlock prevFree; // Ptr to the previous free block.
    
		public CacheFreeListBlock(int first, int last) {
			firstObj = first;
			lastObj = last;
		}

		public boolean contains( int id ) {
			return  firstObj <= id && id <= lastObj;
		}
    
    	int getFirst() {
    		return this.firstObj;
    	}
    
    	int getLast() {
    		return this.lastObj;
    	}
    }
  
	protected CacheFreeListBlock firstBlock_;

	private CacheFreeListBlock lastBlock_;

	private int numIDsAllocated_;

	/**
	 * Unlink a given block from the free list.
	 * @param block is the block to unlink.
	 */
	private void unlink(CacheFreeListBlock block) {
		if (block == null) {
			throw new IllegalStateException();
		}
		CacheFreeListBlock left = block.prevFree;
		CacheFreeListBlock right = block.nextFree;
      
		// Head and tail move to the neighbours, so unlinking the only block leaves the list empty.
		if( block == firstBlock_ ){
			firstBlock_ = right;
		}
      
		if( block == lastBlock_ ){
			lastBlock_ = left;
		}
      
		if( left != null ) {
			left.nextFree = right;
		}
      
		if( right != null ) {
			right.prevFree = left;
		}
	}
  
	/**
	 * Determines if two blocks can be merged.
	 * @param lowerBound  is the left-hand side block, contains all smaller free IDs than rhs block.
     * @param upperBound  the rhs block, which contains all larger free IDs than lhs block.
	 * @return true if two blocks can be merged.
	 */
	private boolean canMerge(CacheFreeListBlock lowerBound, CacheFreeListBlock upperBound) {
		boolean bMergeable = false;
      
		if (lowerBound != null && upperBound != null) {
			int first = upperBound.firstObj; 

			int last = lowerBound.lastObj; 
			// Blocks merge only when their ranges are adjacent with no gap, as when one ends at 7
			// and the other starts at 8.
			if (first - last == 1) {
				bMergeable = true;
			}
		}
		return bMergeable;
	}
  
	/**
	 * Merges two blocks. The blocks being merged must be verified before calling
	 * this method.
	 * @param lowerBound  is the left-hand side block, contains all smaller free IDs than rhs block.
     * @param upperBound  the rhs block, which contains all larger free IDs than lhs block.
	 */
	private void merge(CacheFreeListBlock lowerBound, CacheFreeListBlock upperBound) {
		// The upper block absorbs the lower block's range; the caller must first confirm that the
		// two ranges touch with canMerge.
		upperBound.firstObj = lowerBound.firstObj;
		unlink(lowerBound);
	}  
  
	/**
	 * Inserts a new free block into the free list.
	 * @param left is the pointer to the left, it can be null
	 * @param right is the pointer to the right, it can be null if the block is
	 *     inserted in the end of the list.
	 * @param blk is the new block to insert.
	 */ 
	private void insert(CacheFreeListBlock left, CacheFreeListBlock right, int blk) {
		insert(left, right, blk, blk);
	}
  
	/**
	 * Inserts a new range of free blocks into the free list.
	 * @param left is the pointer to the left, it can be null
	 * @param right is the pointer to the right, it can be null if the block is
	 *     inserted in the end of the list.
	 * @param blk1 is the lower bound of ids for the new block to  insert.
	 * @param blk2 is the upper bound of ids for the new block to  insert.
	 */ 
	private void insert(CacheFreeListBlock left, CacheFreeListBlock right, int blk1, int blk2) {
		CacheFreeListBlock middle = new CacheFreeListBlock(blk1, blk2);
      
		// For an empty list, the left and right arguments are ignored and the new block becomes
		// both head and tail.
		if (firstBlock_ == null) {
			lastBlock_ = middle;
			firstBlock_ = middle;
		} else {
			if (right == firstBlock_) {
				firstBlock_ = middle;
			}
         
			if (left == lastBlock_) {
				lastBlock_ = middle;
			}
         
			middle.nextFree = right;
			middle.prevFree = left;
        
			if (right != null) {
				right.prevFree = middle;
			}
         
			if (left != null) {
				left.nextFree = middle;
			}
      
		}
	}
    
	/**
	 * Appends a free id to the free list.
	 * @param left is the pointer to the left, it can be null
	 * @param blk is the new block to append
	 */ 
	private void append(CacheFreeListBlock left, int blk) {
		CacheFreeListBlock right = left == null ? null : left.nextFree;
		insert(left, right, blk);
	}
    
	/**
	 * Prepends a free id to the free list.
	 * @param right is the pointer to the right, it can be null
	 * @param blk is the new block to prepend
	 */ 
	private void prepend (CacheFreeListBlock right, int blk) {
		CacheFreeListBlock left = right == null ? null : right.prevFree;
		insert(left, right, blk);
	}
    
	/**
	 * Finds a CacheFreeListBlock entry which contains the id given.
	 * @param blk is the id to look for. 
	 * @return the CacheFreeListBlock entry which contains the id given. 
	 */
	protected CacheFreeListBlock findEntry(int blk) {
		CacheFreeListBlock entry = null;
		if( firstBlock_ != null ) {
			// The search starts from whichever end has a first id nearer to blk, then walks the
			// whole list in that direction; null means blk is not free.
			int distanceFirst = Math.abs(blk - firstBlock_.firstObj);
			int distanceLast = Math.abs(lastBlock_.firstObj - blk);
			if (distanceFirst < distanceLast) {
				for (entry = firstBlock_; entry != null; entry = entry.nextFree) {
					if (entry.contains(blk)) {
						break;
					}
				}
			} else {
				for (entry = lastBlock_; entry != null; entry = entry.prevFree) {
					if (entry.contains(blk)) {
						break;
					}
				}
			}
		}
		return entry;      
	}
    
	public CacheFreeList( long num_objs ) {
		// The initial block covers 0 through num_objs inclusive, so num_objs + 1 ids start free.
		// The long is cast to int, so larger values wrap.
		firstBlock_ = new CacheFreeListBlock(0, (int)num_objs);
		lastBlock_ = firstBlock_;
		numIDsAllocated_ = 0;      
	}
    
	/**
	 * Clears the Cache Free List
	 */
	void clear( ) {
		// Only the links are dropped; the allocated count is kept.
		firstBlock_ = null;
		lastBlock_ = null;
	}

	/**
	 * Allocates an id for for a new object.
	 * @return allocated id
	 */
	// If recycling is enabled, IDs from the beginning of the list 
	// are used first; otherwise IDs are taken from the last block.
	public int allocateBlock() {
		if (firstBlock_ == null) {
			throw new CacheException ("CacheFreeList.allocateFromBlock",
					"free list is empty.");
		}

		CacheFreeListBlock block;
		if (AdvancedSettings.CMCACHE_ENABLEIDRECYCLING){
			block = firstBlock_;
		} else {
			block = lastBlock_;
		}
		return allocateFromBlock (block);
	}
    
	/**
	 * Allocates a first id in the given block for a new object.
	 * @param theBlock is the block to take the id from.
	 * @return allocated id
	 */
	private int allocateFromBlock(CacheFreeListBlock theBlock) {
		int nID = theBlock.firstObj; 
		theBlock.firstObj++;
		// Once the first id passes the last, the block has no free ids left and is dropped from
		// the list.
		if (theBlock.firstObj > theBlock.lastObj) {
			unlink(theBlock);
		}
		numIDsAllocated_++;
		return nID;  
	}
        
    /**
     * Allocates an object ID from the free list.
     * @param blk is the object ID required.
     * @return allocated object ID
     */
	public int allocateBlock(int blk) {
		CacheFreeListBlock entry = findEntry(blk);
		if (entry == null) { 
			throw new CacheException ("CacheFreeList.allocateBlock()",
			"Either block is already allocated, or cache can not allocate block for the object.");
		}

		if(blk == entry.firstObj) {
			entry.firstObj ++;
			if( entry.firstObj > entry.lastObj ){
				unlink(entry);
			}
		} else if (blk == entry.lastObj) {
			// Taking the last id cannot empty the block, since firstObj < blk here.
			entry.lastObj --;
		} else {
			// An id strictly inside the block splits it: entry keeps the ids below blk and a new
			// block after it takes the ids above.
			CacheFreeListBlock left = entry;
			CacheFreeListBlock right = entry.nextFree;
         
			CacheFreeListBlock middle = new CacheFreeListBlock(blk+1, left.lastObj);
			middle.prevFree = entry;
			middle.nextFree = right;
         
			left.nextFree = middle;
         
			left.lastObj = blk-1;
         
			// The new upper block becomes the tail when entry was the tail; otherwise the old
			// successor must point back at it.
			if( left == lastBlock_ ) {
				lastBlock_ = middle;
			} else {
				right.prevFree = middle;
			}
		}
		numIDsAllocated_ ++;
		return blk;
	}
    
	/**
	 * Gets a next contiguous chunk of IDs.
	 * @param ids is the sorted list of ids to look for a contiguous chunk in.
	 * @param pos is the position within the list to begin with.
	 * @return the first and last id of the chunk. 
	 */
	private int[] getContiguousChunk(List<Integer> ids, int pos) {
		int chunkStart = ids.get(pos).intValue();
		int chunkEnd = chunkStart;
		int chunkLength = 1; 
      
		for (int i = pos +1; i < ids.size(); i++) {
			int curr = ids.get(i).intValue();
			// The post-increment compares each id with chunkStart plus its offset, so the chunk
			// ends at the first gap. With ids 4,5,6,9 starting at 4 the chunk is {4,6}.
			if (curr != (chunkStart + chunkLength++)) {
				break;
			}
			chunkEnd = curr;
		}
      
		return new int[] {chunkStart, chunkEnd};
	}
    
	/**
	 * Adds a list of ids to the free list.
	 * @param blksToFree is a list of ids to be returned to the free list.
	 */
	public void freeBlocks(ArrayList<Integer> blksToFree) {
		Collections.sort( blksToFree);
      
		CacheFreeListBlock curr = firstBlock_;
      
		int pos = 0;
		while (pos < blksToFree.size()) {
         
			// find a contiguous chunk
			int[] bounds = getContiguousChunk (blksToFree, pos);
			int firstBlock = bounds [0];
			int lastBlock = bounds [1];
         
			// move past the chunk
			pos+= (lastBlock - firstBlock + 1); 
			numIDsAllocated_ -= (lastBlock - firstBlock + 1);
         
			// iterate over the freeList
			CacheFreeListBlock left = null;
			CacheFreeListBlock right = curr != null ? curr : firstBlock_;
			// The walk stops at the first block whose first id is not below the chunk's last id,
			// or at the tail block, so right is never null afterwards unless the list was empty.
			while (right != null && right.nextFree != null) {
				if (right.firstObj < lastBlock) {
					right = right.nextFree;
				} else {
					break;
				}
			}
			left = right == null ? null : right.prevFree;
         
			// If even the tail block ends before the chunk, the chunk belongs after it, so the
			// tail becomes the left neighbour and there is no right one.
			if (right != null && right.lastObj < firstBlock) {
				left = right;
				right = null;
			}
         
			// Later chunks are larger because the list is sorted, so the next search can resume
			// from the left neighbour instead of the head.
			if (left != null) {
				curr = left;
			}
         
			// Growing the left block may close the gap to the right block; after merging, the left
			// block is unlinked, so the search resumes from right.
			if (left != null && (left.lastObj +1) == firstBlock) {
				left.lastObj = lastBlock;
				if (canMerge(left, right)) {
					merge (left, right);
					curr = right;
				}
			} else if (right != null && (right.firstObj - 1) == lastBlock) {
				right.firstObj = firstBlock;
			} else {
				insert (left, right, firstBlock, lastBlock);
			}
		}
	}

	public void freeBlock(int  blk) {
		CacheFreeListBlock right = firstBlock_;
		CacheFreeListBlock left = null;



		// Find the appropriate free block for this id.
		while (right != null && right.firstObj < blk) {
			left = right;
			right = right.nextFree;
		}

		// An id already inside a free block was never allocated, so freeing it again is rejected
		// before any link changes.
		if ((right != null && right.contains(blk)) || 
				(left != null && left.contains(blk))) {
			throw new CacheException ("CacheFreeList.freeBlock()", "Illegal attempt to free an unallocated id: " + blk);
		}

		if (right != null && (blk == right.firstObj - 1)) {
			// Extending right downward can make it touch left, as when left ends at 4, right
			// starts at 6 and 5 is freed; the two are then merged.
			right.firstObj = blk;
			if (canMerge(left, right)) {
				merge(left, right);
			}
		} else   if (left != null && (blk == left.lastObj + 1)) {
			left.lastObj = blk;
		} else {
			// With no adjacent block, a one-id block is placed before right, or after left when
			// blk is beyond every free block.
			if (right != null) {
				prepend(right, blk);
			} else {
				append(left, blk);
			}
		}
		// The count is decremented for every successful free, so it stays in step with
		// allocateBlock only while frees match earlier allocations.
		numIDsAllocated_ --;
	}

	public int numAllocatedBlocks( ) {
		return numIDsAllocated_;
	}
    
	public int computeNumAllocatedObjects(){
		CacheFreeListBlock block;
		int          numAllocated = 0;
		int          lastFree = 0;
               
		for( block = firstBlock_; block != null; block = block.nextFree ) {
			// Each pass adds the gap of allocated ids before the current free block.
			numAllocated += block.firstObj - lastFree;
			lastFree = block.lastObj + 1;
		}

		return numAllocated;
	}
      
	public int computeNumBuckets( ) {
		CacheFreeListBlock  block;
		int nBuckets = 0; 
               
		for( block = firstBlock_; block != null; block = block.nextFree ) {
			nBuckets ++;
		}
		return nBuckets;
	}
      
	/*======================================================================================
	 *  Cache Free List Allocated Objects Iterator Class
	 * =====================================================================================*/

	/**
	 * Iterates through the IDs which are allocated.
	 *
	 */
	public class AllocatedObjectsIterator {
		private CacheFreeListBlock curBlock_;
		private int                curObjectId_;
      
		public AllocatedObjectsIterator(CacheFreeListBlock first) {
			this.curBlock_ = first;
			this.curObjectId_ = 0;
		}
      
		/**
		 * Check if more elements exist.
		 * @return true if iteration has more elements. 
		 */
		public boolean hasNext() {
			// Ids remain while the cursor has not reached the current free block's first id, or
			// while another free block follows.
			if ((this.curObjectId_ != this.curBlock_.firstObj) || 
					(this.curBlock_.nextFree != null)) {
				return true;
			}

			return false;
		}
      
		/**
		 * Moves to the next element in the iteration
         * @throws IllegalStateException if hasNext doesn't return true.
		 */
		public int next() {
			// Landing on a free block's first id jumps past that block's range to the next gap of
			// allocated ids.
			while (this.curObjectId_ == this.curBlock_.firstObj) {
				if (this.curBlock_.nextFree == null) {
					throw new IllegalStateException();
				}
				this.curObjectId_ = this.curBlock_.lastObj + 1;
				this.curBlock_ = this.curBlock_.nextFree;
			}
			return this.curObjectId_ ++;
		}
	}
      
	public AllocatedObjectsIterator getAllocatedObjects(){
		return new AllocatedObjectsIterator( firstBlock_ );
	}
}
