/*
 * Captures the constructing thread's context class loader once, so later changes to that thread's
 * context loader are not seen.
 */
package com.norbevia.cm.util.resource;

public class ThreadContextResourceLoader extends AbstractResourceLoader
{

	private ClassLoader loader;

	public ThreadContextResourceLoader()
	{
		this.loader = Thread.currentThread().getContextClassLoader();
	}

	@Override
	protected ClassLoader getClassLoader()
	{
		return this.loader;
	}
}
