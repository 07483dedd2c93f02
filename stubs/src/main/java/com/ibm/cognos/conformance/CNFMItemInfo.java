/*
 * Stand-in for the maker's description of the item a conformance check looks at: here a database
 * product, its version and the driver used to reach it.
 */
package com.ibm.cognos.conformance;

public class CNFMItemInfo
{
	final String name;
	final String versionText;
	final int majorVersion;
	final int minorVersion;
	final String driver;

	CNFMItemInfo(String name, String versionText, int majorVersion, int minorVersion, String driver)
	{
		this.name = name;
		this.versionText = versionText;
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.driver = driver;
	}
}
