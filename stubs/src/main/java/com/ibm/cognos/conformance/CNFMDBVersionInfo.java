/*
 * Stand-in for the maker's record of a database's and its JDBC driver's versions, as read from
 * the driver's metadata.
 */
package com.ibm.cognos.conformance;

public class CNFMDBVersionInfo
{
	private int dbMajorVersion;
	private int dbMinorVersion;
	private String productName;
	private String productVersion;
	private String driverName;
	private String driverVersion;
	private int driverMajorVersion;
	private int driverMinorVersion;

	public void setDBMajorVersion(int version)
	{
		dbMajorVersion = version;
	}

	public void setDBMinorVersion(int version)
	{
		dbMinorVersion = version;
	}

	public void setProductName(String name)
	{
		productName = name;
	}

	public void setProductVersion(String version)
	{
		productVersion = version;
	}

	public void setDriverName(String name)
	{
		driverName = name;
	}

	public void setDriverVersion(String version)
	{
		driverVersion = version;
	}

	public void setDriverMajorVersion(int version)
	{
		driverMajorVersion = version;
	}

	public void setDriverMinorVersion(int version)
	{
		driverMinorVersion = version;
	}

	public CNFMItemInfo convertToItemInfo()
	{
		return new CNFMItemInfo(productName, productVersion, dbMajorVersion, dbMinorVersion,
				driverName + " " + driverVersion + " (" + driverMajorVersion + "." + driverMinorVersion + ")");
	}
}
