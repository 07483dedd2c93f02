/*
 * Stand-in for the dispatcher's (Pogo) path-info mapping handler: maps the leading part of a
 * request's path info to the service that answers it, longest prefix first.
 */
package com.norbevia.pogo.handlers.logic;

import com.norbevia.pogo.pdk.BasicHandler;
import com.norbevia.pogo.pdk.MessageContext;
import com.norbevia.pogo.pdk.PogoEngine;
import com.norbevia.pogo.pdk.PogoException;

import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

public class PathinfoMappingHandler extends BasicHandler
{
	/** path-info prefix to service name, longest prefix first */
	private Map<String, String> lookupMap = new TreeMap<String, String>(new LengthComparator());

	public PathinfoMappingHandler()
	{
		super(null);
	}

	/**
	 * Orders longer prefixes before shorter ones, equal lengths alphabetically.
	 */
	public class LengthComparator implements Comparator<String>
	{
		public int compare(String a, String b)
		{
			int diff = b.length() - a.length();
			return (diff != 0) ? diff : a.compareTo(b);
		}
	}

	/**
	 * Routing by the map is the host's part; nothing to do here.
	 */
	public void invokeImpl(MessageContext mc) throws PogoException
	{
	}

	public void compose_impl(PogoEngine engine) throws PogoException
	{
	}
}
