/*
 * Stand-in for the maker's access-control module exception.
 */
package com.ibm.cognos.internal.camaaa.accesscontrol;

public class AccessControlException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AccessControlException(String message)
	{
		super(message);
	}
}
