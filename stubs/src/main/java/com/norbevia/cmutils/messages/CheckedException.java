/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.messages): a checked exception
 * whose text may come from a message id or a Message.
 */
package com.norbevia.cmutils.messages;

import java.util.Locale;

public class CheckedException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final Message message;

	public CheckedException(String message)
	{
		this(message, (Throwable) null);
	}

	public CheckedException(String message, Throwable cause)
	{
		super(message, cause);
		this.message = null;
	}

	public CheckedException(Resource.Id code)
	{
		this(code, null);
	}

	public CheckedException(Resource.Id code, Throwable cause)
	{
		this(new Message(code), cause);
	}

	public CheckedException(Message message)
	{
		this(message, null);
	}

	public CheckedException(Message message, Throwable cause)
	{
		super(null, cause);
		this.message = message;
	}

	public CheckedException(Throwable cause)
	{
		super(cause);
		this.message = null;
	}

	public String getMessage()
	{
		return message != null ? message.format(Locale.getDefault()) : super.getMessage();
	}
}
