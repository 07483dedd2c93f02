/*
 * Stand-in for the maker's outcome of a conformance check.
 */
package com.ibm.cognos.conformance;

public class CNFMCheckResult
{
	private final boolean ok;
	private final String output;

	CNFMCheckResult(boolean ok, String output)
	{
		this.ok = ok;
		this.output = output;
	}

	public boolean isCheckingOk()
	{
		return ok;
	}

	public String buildOutput()
	{
		return output;
	}
}
