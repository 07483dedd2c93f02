/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.messages): helpers for reporting
 * exceptions.
 */
package com.norbevia.cmutils.messages;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExceptionUtils
{
	/**
	 * The stack trace of the innermost cause of the throwable.
	 */
	public static String getRootStackTrace(Throwable t)
	{
		Throwable root = t;
		while (root.getCause() != null && root.getCause() != root)
			root = root.getCause();
		StringWriter trace = new StringWriter();
		root.printStackTrace(new PrintWriter(trace));
		return trace.toString();
	}
}
