/*
 * Stand-in for the sign-in (CAM) library's access check request: a policy, the permission asked
 * for, and the answer (nAccess: 0 granted, 1 denied) that BulkCheckAccess fills in.
 */
package com.norbevia.CAM;

public class AAA_AznRequest_t
{
	public byte[] pPolicy;
	public String sPermission;
	public int nAccess;
	public String sContext;

	public AAA_AznRequest_t(byte[] pPolicy, String sPermission, int nAccess, String sContext)
	{
		this.pPolicy = pPolicy;
		this.sPermission = sPermission;
		this.nAccess = nAccess;
		this.sContext = sContext;
	}
}
