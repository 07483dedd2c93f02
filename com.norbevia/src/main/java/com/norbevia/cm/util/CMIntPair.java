package com.norbevia.cm.util;

/**
 * A pair of ints, ordered by the left value only.
 */
public final class CMIntPair implements Comparable<CMIntPair>
{
	public CMIntPair()
	{
	}
	
	public CMIntPair(int l, int r)
	{
		this.left = l;
		this.right = r;
	}
	
	public int left;
	public int right;
	
	/**
	 * Pairs with equal left values compare as 0 whatever their right values are, so sorted sets
	 * treat them as duplicates.
	 */
	public int compareTo(CMIntPair a)
	{
		// sort by left
		if ( left == a.left )
			return 0;
		if ( left < a.left )
			return -1;
		return 1;
	}
}
