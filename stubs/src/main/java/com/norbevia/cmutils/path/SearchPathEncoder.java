/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.path): string literals for
 * search paths. Inside a literal its delimiter is written twice, as in '' within '...'.
 */
package com.norbevia.cmutils.path;

public class SearchPathEncoder
{
	/**
	 * The text with each delimiter doubled, ready to go between two delimiters.
	 */
	public static String escapeDelimiter(String src, char delimiter)
	{
		String d = String.valueOf(delimiter);
		return src.replace(d, d + d);
	}

	/**
	 * The text as a "..." literal.
	 */
	public static String quoteString(String src)
	{
		return '"' + escapeDelimiter(src, '"') + '"';
	}

	/**
	 * The text as a '...' literal.
	 */
	public static String signleQuoteString(String src)
	{
		return '\'' + escapeDelimiter(src, '\'') + '\'';
	}
}
