package com.norbevia.crconfig;

/**
 * Platform and Java version tests for the few places that work around platform behaviour.
 */
public class CnfgPlatform
{
	/**
	 * Lower-cased once, so the tests ignore case; a missing property gives "" and every test is
	 * false.
	 */
	private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

	public static boolean isHPUXPlatform()
	{
		return OS_NAME.startsWith("hp-ux");
	}

	public static boolean isSolarisPlatform()
	{
		return OS_NAME.startsWith("sunos") || OS_NAME.startsWith("solaris");
	}

	public static boolean isLinuxPlatform()
	{
		return OS_NAME.startsWith("linux");
	}

	public static boolean isJava13VM()
	{
		// Matches "1.3" and every "1.3.x" version string.
		return System.getProperty("java.version", "").startsWith("1.3");
	}
}
