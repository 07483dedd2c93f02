package com.norbevia.cm.util.factory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Takes the class name from a property of a properties file found through the thread's context
 * class loader. A missing or unreadable file gives no name.
 */
public class CMFactoryContextClassLoaderLocator implements CMFactory.Locator {
	private final String fileName;
	private final String property;

	public CMFactoryContextClassLoaderLocator(String fileName, String property) {
		this.fileName = fileName;
		this.property = property;
	}

	@Override
	public String locate() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = CMFactoryContextClassLoaderLocator.class.getClassLoader();
		}
		// The name is a resource path from the class path root. ClassLoader resource names take no
		// leading slash.
		InputStream in = loader.getResourceAsStream(fileName);
		if (in == null) {
			return null;
		}
		try {
			Properties props = new Properties();
			// Properties.load from a stream reads ISO 8859-1.
			props.load(in);
			// A missing property gives null, so CMFactory moves on to the next locator.
			return props.getProperty(property);
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}
}
