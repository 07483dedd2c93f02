/*
 * Opens resources as streams and lists names under a resource path.
 */
package com.norbevia.cm.util.resource;

import java.io.InputStream;

public interface CMResourceLoader
{
	InputStream getResourceInputStream(String resourcePath);
	String[] listResourceNames(String resourcePath);
}
