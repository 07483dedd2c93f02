/*
 * Stand-in for the dispatcher's (Pogo) content manager cache service: its configuration, with
 * the validator linger time taken from the system property
 * com.norbevia.pogo.contentmanager.cache.cacheValidatorTimeToLinger (milliseconds, default 5 minutes).
 */
package com.norbevia.pogo.contentmanager.cache;

public class CMCacheService
{
	private static final CacheServiceConfiguration config = new CacheServiceConfiguration(
			Long.getLong("com.norbevia.pogo.contentmanager.cache.cacheValidatorTimeToLinger", 300000L).longValue());

	public static CacheServiceConfiguration getConfig()
	{
		return config;
	}
}
