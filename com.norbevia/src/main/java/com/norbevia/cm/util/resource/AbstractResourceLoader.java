/*
 * Resolves classpath resources through the class loader a subclass supplies, first stripping one
 * leading slash from each path. Resources come back as raw streams, as whole Strings, or as
 * directory listings sorted by name.
 */
package com.norbevia.cm.util.resource;

import com.norbevia.cm.util.CMStreamUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;

public abstract class AbstractResourceLoader implements CMResourceLoader
{
	protected abstract ClassLoader getClassLoader();
	
	public InputStream getResourceInputStream(String resourcePath)
	{
		return this.getClassLoader().getResourceAsStream(getRelativePath(resourcePath));
	}

	public String[] listResourceNames(String resourcePath)
	{
		String[] list = null;
		
		String relativePath = getRelativePath(resourcePath);
		try
		{
			URL dirURL = this.getClassLoader().getResource(relativePath);
			if (dirURL != null)
			{
				// Listing works only when the URL names a file-system directory: a jar URL makes
				// the File constructor throw IllegalArgumentException, and a non-directory makes
				// list() return null, so both cases return null.
				URI uri = new URI(dirURL.toString());
				File file = new File(uri);
				list = file.list();
			}
		}
		catch (URISyntaxException e)
		{
			list = null;
		}
		catch (IllegalArgumentException e)
		{
			list = null;
		}
		
		if (list != null)
			Arrays.sort(list);
		
		return list;
	}

	public String loadResourceIntoString(String resourcePath)
	{
		InputStream inStream = getResourceInputStream(resourcePath);
		if (inStream == null)
		{
			throw new RuntimeException("Resource not found: " + resourcePath);
		}
		
		try
		{
			// Bytes are decoded with the platform default charset.
			return new String(CMStreamUtils.readInputStreamIntoByteArray(inStream));
		}
		catch (IOException e)
		{
			throw new RuntimeException("Resource could not be loaded: " + resourcePath, e);
		}
	}

	private String getRelativePath(String resourcePath)
	{
		String relativePath;
		
		// "/a/b.txt" becomes "a/b.txt"; only one slash is removed.
		if (resourcePath.startsWith("/"))
		{
			relativePath = resourcePath.substring(1);
		}
		else
		{
			relativePath = resourcePath;
		}
		return relativePath;
	}
}
