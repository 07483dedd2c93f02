/*
 * Holds per-thread request attributes, such as user, component and command, that diagnostics
 * filters test against. Each thread gets its own context from the thread local on first get.
 * Values are stored lowercased under lowercase keys, so a Param and its lowercase name reach the
 * same entry. The context also caches each ContextFilter's match result until reset or restore
 * clears it.
 */
package com.norbevia.cm.diagnostics;

import java.util.HashMap;

public class DiagnosticsContext
{
	public static enum Param
	{
		USER, REQUESTER, COMPONENT, REQUEST, COMMAND;
		
		public String toString()
		{
			return name().toLowerCase();
		}
	}
	
	protected static final ThreadLocal<DiagnosticsContext> tls = new ThreadLocal<DiagnosticsContext>() 
	{
		public DiagnosticsContext initialValue() 
		{
			return new DiagnosticsContext();
		}
	};
	
	protected HashMap<String, String> map = new HashMap<String, String>();
	protected HashMap<ContextFilter, Boolean> filterCache = new HashMap<ContextFilter, Boolean>();
	
	public String get(String key)
	{
		return map.get(key);
	}
	
	public String get(Param key)
	{
		return map.get(key.toString());
	}

	public void set(String key, String value)
	{
		// A null value removes the key, so get then returns null as for a key that was never set.
		if (value != null)
			map.put(key, value.toLowerCase());
		else
			map.remove(key);
	}

	public void set(Param key, String value)
	{
		if (value != null)
			map.put(key.toString(), value.toLowerCase());
		else
			map.remove(key.toString());
	}
	
	public void setUser(String user)
	{
		set(Param.USER, user);
	}
	
	public void setRequester(String requester)
	{
		set(Param.REQUESTER, requester);
	}
	
	public void setComponent(String component)
	{
		set(Param.COMPONENT, component);
	}
	
	public void setRequest(String request)
	{
		set(Param.REQUEST, request);
	}
	
	public void setCommand(String command)
	{
		set(Param.COMMAND, command);
	}
	
	public static DiagnosticsContext get()
	{
		return tls.get();
	}
	
	public void reset()
	{
		map.clear();
		filterCache.clear();
	}
	
	public static Param getParam(String name)
	{
		try {
			// The lookup ignores case, so "user" gives USER. An unknown name gives null instead of
			// an exception.
			return Param.valueOf(name.toUpperCase());
		}
		catch (IllegalArgumentException e) {
			return null;
		}
	}
	
	public DiagnosticsContext save()
	{
		// Only the values are copied, and the copy starts with an empty filter cache. restore
		// likewise clears this context's cache before taking the saved values.
		DiagnosticsContext clone = new DiagnosticsContext();
		clone.map.putAll(map);
		return clone;
	}
	
	public void restore(DiagnosticsContext ctx)
	{
		reset();
		map.putAll(ctx.map);
	}
	
	protected Boolean getFilterResult(ContextFilter filter)
	{
		return filterCache.get(filter);
	}
	
	protected void setFilterResult(ContextFilter filter, Boolean result)
	{
		filterCache.put(filter, result);
	}
	
}
