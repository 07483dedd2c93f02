package com.norbevia.crconfig.data;

/**
 * Exception used by the service manager, optionally carrying a nested
 * throwable.
 */
public class ServiceManagerException extends Exception
{
	/**
	 * Kept apart from the standard cause; only getNext returns it, and it may be null.
	 */
	private Throwable m_next;
	
	public ServiceManagerException()
	{
		super();
	}

	public ServiceManagerException(String msg)
	{
		super(msg);
	}

	/**
	 * The nested throwable is returned by getNext and is not passed to the superclass.
	 */
	public ServiceManagerException(String msg, Throwable next)
	{
		super(msg);
		m_next = next;
	}

	public Throwable getNext()
	{
		return m_next;
	}
}
