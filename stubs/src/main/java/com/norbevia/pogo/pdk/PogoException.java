/*
 * Stand-in for the dispatcher's (Pogo) checked exception thrown by handlers.
 */
package com.norbevia.pogo.pdk;

public class PogoException extends Exception
{
	private static final long serialVersionUID = 1L;

	public PogoException(String message)
	{
		super(message);
	}
}
