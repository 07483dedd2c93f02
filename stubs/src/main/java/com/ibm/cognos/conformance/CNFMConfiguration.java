/*
 * Stand-in for the maker's conformance-check configuration: whether checking is off (system
 * property cnfm.disabled=true) and the lowest database version taken as conforming for a database
 * product (system property "cnfm.minimum.<product name>", e.g. cnfm.minimum.Apache Derby=10.14;
 * Apache Derby defaults to 10.14, the line that still runs on Java 8).
 */
package com.ibm.cognos.conformance;

public class CNFMConfiguration
{
	private static final CNFMConfiguration instance = new CNFMConfiguration();

	public static CNFMConfiguration getInstance()
	{
		return instance;
	}

	public boolean getCNFMCheckingDisabled()
	{
		return Boolean.getBoolean("cnfm.disabled");
	}

	/**
	 * @return the minimum "major.minor" version for the product, or null when none is known
	 */
	String getMinimumVersion(String productName)
	{
		String minimum = System.getProperty("cnfm.minimum." + productName);
		if (minimum == null && "Apache Derby".equalsIgnoreCase(productName))
			minimum = "10.14";
		return minimum;
	}
}
