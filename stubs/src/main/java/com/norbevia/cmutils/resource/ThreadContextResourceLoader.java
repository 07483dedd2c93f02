/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.resource): loads resources with
 * the context class loader of the thread that made it.
 */
package com.norbevia.cmutils.resource;

import java.io.InputStream;

public class ThreadContextResourceLoader implements CMResourceLoader
{
	private final ClassLoader loader;

	public ThreadContextResourceLoader()
	{
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		loader = context != null ? context : ThreadContextResourceLoader.class.getClassLoader();
	}

	/**
	 * A leading slash is dropped, since class loader paths are relative to the class path roots.
	 */
	public InputStream getResourceInputStream(String resourcePath)
	{
		return loader.getResourceAsStream(resourcePath.startsWith("/") ? resourcePath.substring(1) : resourcePath);
	}
}
