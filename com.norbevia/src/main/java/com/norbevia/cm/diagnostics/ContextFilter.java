/*
 * Matches a diagnostics context against the values each parameter must have. match passes only
 * when every filtered parameter has a context value equal to one of its accepted values. An empty
 * filter passes everything. The result is cached in the context under this filter, so later calls
 * on the same context skip the comparison.
 */
package com.norbevia.cm.diagnostics;

import java.util.HashMap;
import java.util.Map;

public class ContextFilter 
{
	protected HashMap<DiagnosticsContext.Param, String[]> filters = new HashMap<DiagnosticsContext.Param, String[]>();
	
	public boolean isEmpty()
	{
		return filters.isEmpty();
	}
	
	public void set(DiagnosticsContext.Param key, String... values)
	{
		// The context lowercases what it stores, so lowercasing here makes the comparison ignore
		// case. Setting a parameter again replaces its whole list.
		String[] lowCaseCopy = new String[values.length];
		for (int i=0; i<values.length; i++)
		{
			lowCaseCopy[i] = values[i].toLowerCase();
		}
		filters.put(key, lowCaseCopy);
	}
	
	public DiagnosticsContext.Param[] getFilterParameters()
	{
		DiagnosticsContext.Param[] result = new DiagnosticsContext.Param[filters.size()];
		filters.keySet().toArray(result);
		return result;
	}
	
	public String[] getFilterValues(DiagnosticsContext.Param param)
	{
		return filters.get(param);
		
	}
	
	public boolean match(DiagnosticsContext ctx)
	{
		if (filters.isEmpty())
			return true;
		Boolean match = ctx.getFilterResult(this);
		if (match != null)
			return match.booleanValue();

		/// this will break out of the following loop with "match" == TRUE if every filter contains every param name
		/// and every param value is equal at least to one value in the filter list.
		match = Boolean.TRUE;
		for (Map.Entry<DiagnosticsContext.Param, String[]> entry : filters.entrySet())
		{
			String value = ctx.get(entry.getKey());
			// A parameter missing from the context fails at once, and that result is not cached.
			if (value == null)
				return false;
			
			match = arrayContains(entry.getValue(), value);
			if (match == Boolean.TRUE)
				continue;
			break;
		}
		ctx.setFilterResult(this, match);
		return match.booleanValue();
	}
	
	private static Boolean arrayContains(String[] array, String value)
	{
		Boolean match = Boolean.FALSE;
		for (int i=0; i<array.length; i++)
		{
			if (value.equals(array[i]))
			{
				match = Boolean.TRUE;
				break;
			}
		}
		
		return match;
	}
}
