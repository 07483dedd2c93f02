package com.norbevia.cm.dbstore;

/**
 * Identifies the rows one user of a connection puts into the temporary id tables.
 */
public class CMDbTempTableId
{
	private final int id;

	/**
	 * Any int is accepted and the value never changes after construction.
	 */
	public CMDbTempTableId(int id)
	{
		this.id = id;
	}

	public int getId()
	{
		return id;
	}
}
