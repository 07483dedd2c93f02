/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.xml): XML text escaping and
 * XPath selection on dom4j trees (evaluated by jaxen).
 */
package com.norbevia.cmutils.xml;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.XPath;

public class XMLUtils
{
	/**
	 * The text with &, <, >, " and ' written as entities; null stays null.
	 */
	public static String escape(String s)
	{
		return escape(s, true);
	}

	/**
	 * The text with &, < and > written as entities, and " and ' too when escapeQuotes (for
	 * attribute values); null stays null.
	 */
	public static String escape(String s, boolean escapeQuotes)
	{
		if (s == null)
			return null;
		StringBuilder out = null;
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			String entity = null;
			switch (c)
			{
			case '&':
				entity = "&amp;";
				break;
			case '<':
				entity = "&lt;";
				break;
			case '>':
				entity = "&gt;";
				break;
			case '"':
				entity = escapeQuotes ? "&quot;" : null;
				break;
			case '\'':
				entity = escapeQuotes ? "&apos;" : null;
				break;
			}
			if (entity != null && out == null)
				out = new StringBuilder(s.length() + 16).append(s, 0, i);
			if (out != null)
			{
				if (entity != null)
					out.append(entity);
				else
					out.append(c);
			}
		}
		return out == null ? s : out.toString();
	}

	/**
	 * Same as escape(String): the text as XML character data or attribute value.
	 */
	public static String encode(String s)
	{
		return escape(s, true);
	}

	/**
	 * Turns the five predefined entities and character references (&#n; and &#xh;) back into
	 * characters; other text, including unknown entities, is kept.
	 */
	public static String unescape(String s)
	{
		if (s == null || s.indexOf('&') < 0)
			return s;
		StringBuilder out = new StringBuilder(s.length());
		int i = 0;
		while (i < s.length())
		{
			char c = s.charAt(i);
			int end = c == '&' ? s.indexOf(';', i) : -1;
			String decoded = end > i ? decodeEntity(s.substring(i + 1, end)) : null;
			if (decoded == null)
			{
				out.append(c);
				i++;
			}
			else
			{
				out.append(decoded);
				i = end + 1;
			}
		}
		return out.toString();
	}

	/**
	 * The elements the XPath expression selects from the node (an element or a document).
	 */
	public static List<Element> selectNodes(Node node, String xpath)
	{
		return elementsOf(node.selectNodes(xpath));
	}

	public static List<Element> selectNodes(XPath xpath, Element element)
	{
		return elementsOf(xpath.selectNodes(element));
	}

	private static List<Element> elementsOf(List<?> nodes)
	{
		List<Element> elements = new ArrayList<Element>(nodes.size());
		for (Object node : nodes)
		{
			if (node instanceof Element)
				elements.add((Element) node);
		}
		return elements;
	}

	private static String decodeEntity(String name)
	{
		if (name.equals("amp"))
			return "&";
		if (name.equals("lt"))
			return "<";
		if (name.equals("gt"))
			return ">";
		if (name.equals("quot"))
			return "\"";
		if (name.equals("apos"))
			return "'";
		if (name.length() > 1 && name.charAt(0) == '#')
		{
			try
			{
				int code = name.charAt(1) == 'x' || name.charAt(1) == 'X'
						? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1));
				return new String(Character.toChars(code));
			}
			catch (IllegalArgumentException e)
			{
				return null;
			}
		}
		return null;
	}
}
