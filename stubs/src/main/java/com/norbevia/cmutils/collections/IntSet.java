/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.collections): a set of primitive
 * ints (open addressing). Removing while iterating is allowed, and removed values are not returned
 * afterwards; adding while iterating is not.
 */
package com.norbevia.cmutils.collections;

import java.util.NoSuchElementException;

public class IntSet
{
	private static final byte FREE = 0;
	private static final byte USED = 1;
	private static final byte REMOVED = 2;

	private int[] keys;
	private byte[] states;
	private int size;
	// used and removed slots; kept below half the table so a probe always meets a free slot
	private int filled;

	public IntSet()
	{
		this(16);
	}

	public IntSet(int capacity)
	{
		allocate(capacity);
	}

	public boolean add(int value)
	{
		int index = indexOf(value);
		if (index >= 0)
			return false;
		index = -1 - index;
		keys[index] = value;
		states[index] = USED;
		size++;
		if (++filled * 2 > keys.length)
			rehash();
		return true;
	}

	public boolean contains(int value)
	{
		return indexOf(value) >= 0;
	}

	public boolean remove(int value)
	{
		int index = indexOf(value);
		if (index < 0)
			return false;
		states[index] = REMOVED;
		size--;
		return true;
	}

	public Iterator iterator()
	{
		return new Iterator();
	}

	/**
	 * Walks the table in slot order.
	 */
	public class Iterator
	{
		private int index = 0;

		public boolean hasNext()
		{
			while (index < keys.length && states[index] != USED)
				index++;
			return index < keys.length;
		}

		public int next()
		{
			if (!hasNext())
				throw new NoSuchElementException();
			return keys[index++];
		}
	}

	/**
	 * The slot holding the value, or -1 - (the free slot where it would go).
	 */
	private int indexOf(int value)
	{
		int mask = keys.length - 1;
		for (int i = (value * 0x9E3779B9) >>> 7 & mask; ; i = (i + 1) & mask)
		{
			if (states[i] == FREE)
				return -1 - i;
			if (states[i] == USED && keys[i] == value)
				return i;
		}
	}

	private void allocate(int capacity)
	{
		int length = 16;
		while (length < capacity * 2)
			length <<= 1;
		keys = new int[length];
		states = new byte[length];
		size = 0;
		filled = 0;
	}

	private void rehash()
	{
		int[] oldKeys = keys;
		byte[] oldStates = states;
		allocate(size * 2);
		for (int i = 0; i < oldKeys.length; i++)
		{
			if (oldStates[i] == USED)
				add(oldKeys[i]);
		}
	}
}
