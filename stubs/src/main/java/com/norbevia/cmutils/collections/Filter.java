/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.collections): the test a
 * FilterIterator or a tree traversal applies to each element.
 */
package com.norbevia.cmutils.collections;

public interface Filter<T>
{
	/**
	 * True to keep the element.
	 */
	boolean accept(T element);
}
