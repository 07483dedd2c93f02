/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.resource): where the
 * dispatcher-side client finds its resources (the server uses its own
 * com.norbevia.cm.util.resource.CMResourceLoader).
 */
package com.norbevia.cmutils.resource;

import java.io.InputStream;

public interface CMResourceLoader
{
	/**
	 * Null when the resource is not found.
	 */
	InputStream getResourceInputStream(String resourcePath);
}
