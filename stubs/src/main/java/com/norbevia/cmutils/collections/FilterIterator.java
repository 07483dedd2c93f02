/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.collections): an iterator that
 * returns only the elements of another iterator that a filter accepts.
 */
package com.norbevia.cmutils.collections;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class FilterIterator<T> implements Iterator<T>
{
	private final Iterator<T> iterator;
	private final Filter<T> filter;
	private T next;
	private boolean hasNext;

	public FilterIterator(Iterator<T> iterator, Filter<T> filter)
	{
		this.iterator = iterator;
		this.filter = filter;
	}

	/**
	 * Reads ahead to the next accepted element; the filter sees each element when it is reached.
	 */
	public boolean hasNext()
	{
		while (!hasNext && iterator.hasNext())
		{
			T element = iterator.next();
			if (filter == null || filter.accept(element))
			{
				next = element;
				hasNext = true;
			}
		}
		return hasNext;
	}

	public T next()
	{
		if (!hasNext())
			throw new NoSuchElementException();
		hasNext = false;
		T result = next;
		next = null;
		return result;
	}
}
