/*
 * Stand-in for the maker's database conformance check: compares the database's major.minor
 * version with the minimum the configuration gives for its product.
 */
package com.ibm.cognos.conformance;

public class CNFMJDBCDatabaseChecking
{
	private CNFMItemInfo info;

	public void setVersionInfo(CNFMItemInfo info)
	{
		this.info = info;
	}

	public CNFMCheckResult validate()
	{
		StringBuilder out = new StringBuilder();
		out.append("Database: ").append(info.name).append(' ').append(info.versionText)
				.append(" (").append(info.majorVersion).append('.').append(info.minorVersion).append(")\n");
		out.append("Driver: ").append(info.driver).append('\n');
		String minimum = CNFMConfiguration.getInstance().getMinimumVersion(info.name);
		boolean ok;
		if (minimum == null)
		{
			ok = false;
			out.append("No minimum version is known for ").append(info.name).append(": not conforming.");
		}
		else
		{
			String[] parts = minimum.trim().split("\\.");
			int minMajor = Integer.parseInt(parts[0]);
			int minMinor = (parts.length > 1) ? Integer.parseInt(parts[1]) : 0;
			ok = info.majorVersion > minMajor || (info.majorVersion == minMajor && info.minorVersion >= minMinor);
			out.append("Minimum version ").append(minimum).append(ok ? ": conforming." : ": not conforming.");
		}
		return new CNFMCheckResult(ok, out.toString());
	}
}
