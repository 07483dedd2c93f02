/*
 * Wraps any exception as a content error with the fixed code cmStoreDataException.
 */
package com.norbevia.cm.store;

public class CMStoreDataException extends CMStoreContentException
{
	private static final long serialVersionUID = 8487048671153508083L;

	public CMStoreDataException(Exception e)
	{
		super(e, "cmStoreDataException");
	}
}
