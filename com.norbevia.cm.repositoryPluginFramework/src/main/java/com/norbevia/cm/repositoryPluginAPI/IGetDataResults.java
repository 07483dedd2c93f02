package com.norbevia.cm.repositoryPluginAPI;

/**
 * A cursor over rows of data returned from a repository.  Each row provides its metadata
 * as an {@link IDataDescriptor} and its content as a {@link DataObject}.
 *
 */
public interface IGetDataResults 
{
	/**
	 * @return
	 *   <CODE>true</CODE> if the cursor was moved to the next row or <CODE>false</CODE> if no rows remain.
	 */
    boolean next();
    /**
     * @return
     *   The {@link IDataDescriptor} associated with the current row that the cursor
     *   is pointing at.
     */
    IDataDescriptor getMetadata();
    /**
     * @return
     *   Returns the "currently" available {@link DataObject} which is the data object associated
     *   with the current row.
     */
    DataObject getDataObject();
}
