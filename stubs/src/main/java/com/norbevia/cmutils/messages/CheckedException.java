/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.messages): a checked exception
 * whose text may come from a message id or a Message.
 */
package com.norbevia.cmutils.messages;

import java.util.Locale;

public class CheckedException extends Exception
{
	private static final long serialVersionUID = 1L;

	private final Resource.Id code;
	private final Message message;

	public CheckedException(String message)
	{
		this(message, (Throwable) null);
	}

	public CheckedException(String message, Throwable cause)
	{
		super(message, cause);
		this.code = null;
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
		this.code = message.getId();
		this.message = message;
	}

	public CheckedException(Throwable cause)
	{
		super(cause);
		this.code = null;
		this.message = null;
	}

	/**
	 * The id of the message, or null when the exception was made from a plain text or a cause.
	 */
	public Resource.Id getCode()
	{
		return code;
	}

	public String getMessage()
	{
		return message != null ? message.format(Locale.getDefault()) : super.getMessage();
	}

	public String getLocalizedMessage()
	{
		return message != null ? message.format(Locale.getDefault()) : super.getLocalizedMessage();
	}
}
