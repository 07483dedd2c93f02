/*
 * Checked exception that carries an integer code from the constants below and an optional
 * underlying exception. No message or cause reaches Exception, so callers read the details only
 * through getCode and getException.
 */
package com.norbevia.cm.store;

public class CMCryptoDataStoreException extends Exception
{
	private static final long serialVersionUID = 8504302434219581967L;

	public static final int NOT_INITIALIZED = 1;
	public static final int RESOURCE_FAILURE = 2;
	public static final int UNEXPECTED_ERROR = 3;
	public static final int KEY_TOBIG = 4;
	public static final int MISSING_CONFIGURATION = 5;
	public static final int CLASSLOAD_FAILURE = 6;
	public static final int DUPLICATE_KEY = 7;

	public CMCryptoDataStoreException(int code)
	{
		// Same as the two-argument form with no root, so getException returns null.
		this(code,null);
	}

	public CMCryptoDataStoreException(int code,Exception root)
	{
		code_ = code;
		root_ = root;
	}

	public final int getCode()
	{
		return code_;
	}

	public final Exception getException()
	{
		return root_;
	}

	private int code_;
	private Exception root_;
}
