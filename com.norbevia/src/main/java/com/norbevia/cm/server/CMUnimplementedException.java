/*
 * CMException carrying the key cmNotImplemented, with the given info passed as its Value
 * parameter.
 */
package com.norbevia.cm.server;

public class CMUnimplementedException extends CMException
{
	private static final long serialVersionUID = -8516588593696069081L;

	public CMUnimplementedException(String info)
	{
		super("cmNotImplemented", new Parm("Value",info));
	}
}
