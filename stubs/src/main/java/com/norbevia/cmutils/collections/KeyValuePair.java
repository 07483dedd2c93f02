/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.collections): an immutable key
 * and value.
 */
package com.norbevia.cmutils.collections;

public class KeyValuePair<K, V>
{
	private final K key;
	private final V value;

	public KeyValuePair(K key, V value)
	{
		this.key = key;
		this.value = value;
	}

	public K getKey()
	{
		return key;
	}

	public V getValue()
	{
		return value;
	}
}
