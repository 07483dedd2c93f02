/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.system): facts about the
 * operating system the server runs on.
 */
package com.norbevia.cmutils.system;

public class SystemUtils
{
	public static boolean isRunningWindows()
	{
		return System.getProperty("os.name", "").startsWith("Windows");
	}
}
