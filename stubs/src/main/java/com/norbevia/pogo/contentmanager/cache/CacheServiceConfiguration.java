/*
 * Stand-in for the dispatcher's (Pogo) content manager cache service configuration.
 */
package com.norbevia.pogo.contentmanager.cache;

public class CacheServiceConfiguration
{
	private final long cacheValidatorTimeToLinger;

	public CacheServiceConfiguration(long cacheValidatorTimeToLinger)
	{
		this.cacheValidatorTimeToLinger = cacheValidatorTimeToLinger;
	}

	/**
	 * How long, in milliseconds, a cache validator stays valid.
	 */
	public long getCacheValidatorTimeToLinger()
	{
		return cacheValidatorTimeToLinger;
	}
}
