/*
 * Lets a plugin open a named resource as a stream and list the resource names in a folder.
 */
package com.norbevia.cm.repositoryPluginFramework;

import java.io.InputStream;

public interface IPluginResourceLoader
{
	public InputStream getResourceInputStream(String name);

	public String[] listResourceNames(String folderName);
}
