/*
 * Supplies servlet resources by name through the ServletContext, and lists a directory by mapping
 * the path to a real file system path, returning the entry names sorted, or null when the path has
 * no real location or is not a directory.
 */
package com.norbevia.cm.util;

import com.norbevia.cm.util.resource.CMResourceLoader;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;

import javax.servlet.ServletContext;

public class Servlet2dot0ResourceLoader implements CMResourceLoader {

	private ServletContext context = null;
	
	public Servlet2dot0ResourceLoader(ServletContext context) {
		this.context = context;
	}
	
	public InputStream getResourceInputStream(String resourceName) {
		InputStream in = null;
		// Without a context, the lookup returns null instead of failing.
		if (context != null)
		{
			in = context.getResourceAsStream(resourceName);
		}
		return in;
	}

	public String[] listResourceNames(String path) {
		String fullPath = context.getRealPath(path);
		// A packaged war has no real path, so nothing can be listed.
		if (fullPath == null)
			return null;
		File directory = new File(fullPath);
		String[] resourceNames;
		if (directory.exists() && directory.isDirectory())
				resourceNames = directory.list();
		else
			resourceNames = null;
		
		if (resourceNames != null)
		{
			Arrays.sort(resourceNames);
		}
		
		return resourceNames;
	}


}
