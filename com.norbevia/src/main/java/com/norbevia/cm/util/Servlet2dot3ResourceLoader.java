/*
 * Supplies servlet resources by name and lists a directory through
 * ServletContext.getResourcePaths, turning each returned path into a name relative to the listed
 * path and returning the names sorted.
 */
package com.norbevia.cm.util;

import com.norbevia.cm.util.resource.CMResourceLoader;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Set;

import javax.servlet.ServletContext;

public class Servlet2dot3ResourceLoader implements CMResourceLoader {

	private ServletContext context;

	public Servlet2dot3ResourceLoader(ServletContext context) {
		this.context = context;
	}

	public InputStream getResourceInputStream(String resourceName) {
		return context.getResourceAsStream(resourceName);
	}

	public String[] listResourceNames(String path) {

		String[] resourceNames = null;
		// getResourcePaths gives null when nothing lies under the path, and this method then
		// returns null too.
		Set resourcePaths = context.getResourcePaths(path);
		if (resourcePaths != null) {
			Object[] resourcePathsArray = resourcePaths.toArray();
			resourceNames = new String[resourcePathsArray.length];
			for (int i = 0; i < resourceNames.length; i++) {
				String resourcePath = "";
				if (resourcePathsArray[i] != null) {
					resourcePath = resourcePathsArray[i].toString();
				}
				// An entry equal to the listed path itself is reported as ".".
				if (resourcePath.equals(path)) {
					resourceNames[i] = ".";
				} else {
					int startIndex = 0;
					int endIndex = resourcePath.length();
					// For path "/WEB-INF/", the entry "/WEB-INF/lib/" gives a start of 9 and an
					// end of 12, so the name is "lib"; an entry outside that prefix only loses its
					// leading slash.
					if (resourcePath.startsWith(path)) {
						startIndex = path.length();
					} else if (resourcePath.startsWith("/")) {
						startIndex++;
					}
					if (resourcePath.endsWith("/")) {
						endIndex--;
					}
					resourceNames[i] = resourcePath.substring(startIndex,
							endIndex);
				}
			}
		}

		if (resourceNames != null) {
			Arrays.sort(resourceNames);
		}

		return resourceNames;

	}

}
