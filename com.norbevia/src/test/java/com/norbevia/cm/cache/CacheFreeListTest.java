package com.norbevia.cm.cache;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class CacheFreeListTest {
	/**
	 * Every id is taken, so the free list is empty when a batch of them is returned; the ids are
	 * free again afterwards and the counts follow the frees.
	 */
	@Test
	public void freeBlocksReturnsIdsToAFullList() {
		CacheFreeList list = new CacheFreeList(5);
		// Six ids, 0 through 5, are taken. Freeing three leaves 3, and taking 2 again makes 4.
		for (int id = 0; id <= 5; id++)
			list.allocateBlock(id);

		list.freeBlocks(new ArrayList<Integer>(Arrays.asList(1, 2, 4)));

		assertEquals(3, list.numAllocatedBlocks());
		assertEquals(2, list.allocateBlock(2));
		assertEquals(4, list.numAllocatedBlocks());
	}

	/**
	 * Ids 1, 4, 5 and 7 of 0..9 are taken: the allocated gaps before the free blocks add up.
	 */
	@Test
	public void computeNumAllocatedObjectsCountsEveryGap() {
		CacheFreeList list = new CacheFreeList(9);
		list.allocateBlock(1);
		list.allocateBlock(4);
		list.allocateBlock(5);
		list.allocateBlock(7);

		assertEquals(4, list.computeNumAllocatedObjects());
	}
}
