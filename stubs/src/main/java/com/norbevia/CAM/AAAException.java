/*
 * Stand-in for the sign-in (CAM) library's checked exception. Its message is an XML document:
 * for a failed Authenticate the SOAP envelope whose CAM header holds the exception, otherwise an
 * exception element with its messages.
 */
package com.norbevia.CAM;

public class AAAException extends Exception
{
	private static final long serialVersionUID = 1L;

	public AAAException()
	{
	}

	public AAAException(String message)
	{
		super(message);
	}

	public AAAException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
