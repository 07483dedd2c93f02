/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.hash): the digest algorithms a
 * HashUtil can use, each served by the JDK's MessageDigest.
 */
package com.norbevia.cmutils.hash;

public enum HashProviders
{
	MD5("MD5");

	final String algorithm;

	HashProviders(String algorithm)
	{
		this.algorithm = algorithm;
	}
}
