/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.url): file: URIs to file system
 * paths.
 */
package com.norbevia.cmutils.url;

import java.io.File;
import java.net.URI;

public class FileURIUtils
{
	/**
	 * The path of a file: URI such as file:///C:/data/store.
	 *
	 * @exception IllegalArgumentException if the value is not a file: URI
	 */
	public static String getPathFromURI(String uri)
	{
		return new File(URI.create(uri)).getPath();
	}
}
