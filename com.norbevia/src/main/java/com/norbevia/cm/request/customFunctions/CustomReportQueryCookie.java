/*
 * Keeps a JVM-wide set of passport ids that have asked for a cache-validator cookie. For a watched
 * passport, setCookie sets the CogCacheService cookie on the wrapped header to the current
 * System.nanoTime() value. The cookie's max age comes from the cache service configuration.
 */
package com.norbevia.cm.request.customFunctions;

import com.norbevia.cm.server.Header;
import com.norbevia.pogo.contentmanager.cache.CMCacheService;
import com.norbevia.pogo.contentmanager.cache.CacheServiceConfiguration;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CustomReportQueryCookie
{

	/**
	 * Static and synchronized, so create and delete called on any instance are seen by every
	 * instance and every thread.
	 */
	private static Set<String> watchedSessions = Collections.synchronizedSet(new HashSet<String>());

	private static final String COOKIE_NAME = "CogCacheService";
	private Header header;

	public CustomReportQueryCookie(Header header)
	{
		this.header = header;
	}

	public void create(String passportID)
	{
		watchedSessions.add(passportID);
	}

	public void delete(String passportID)
	{
		watchedSessions.remove(passportID);
	}

	private void setCookieValue()
	{
		if(header == null)
		{
			// Without a header there is nowhere to set the cookie, so nothing is done.
			return;
		}

		String value = Long.toString(System.nanoTime());

		header.setCookie(COOKIE_NAME, value, getMaxAge());
	}

	public void setCookie(String passportID)
	{
		if(passportID != null)
		{
			// Only passports registered through create get a cookie, and a null id never does.
			if(watchedSessions.contains(passportID))
			{
				setCookieValue();
			}
		}
	}

	protected String getMaxAge()
	{
		CacheServiceConfiguration config = CMCacheService.getConfig();
		// The configured time is divided by 1000 with integer division: 30000 gives "30" and 1500
		// gives "1".
		long maxAge = config.getCacheValidatorTimeToLinger() / 1000l;
		return Long.toString(maxAge);
	}

	// Test Only
	public void reset_test()
	{
		watchedSessions.clear();
	}
}
