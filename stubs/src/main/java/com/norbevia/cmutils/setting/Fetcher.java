/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.setting): one source of a
 * setting's value.
 */
package com.norbevia.cmutils.setting;

public interface Fetcher
{
	/**
	 * The value as text, or null when this source does not set it.
	 */
	String fetch();
}
