package com.norbevia.cm.cmtop.core.data.filters;

import com.norbevia.cm.cmtop.core.data.CMTopMasterRow;
import com.norbevia.cm.cmtop.core.data.CMTopRow;

/**
 * CMTopRowFilter specifies an interface for
 * filtering CMTopRow objects out of CMTopTables.<br>
 * <br>
 * A CMTopRowFilter should implement evaluate(CMTopRow row) which returns true
 * if the CMTopRow passes the filter and false if it does not.<br>
 * <br>
 * A CMTopRowFilter should also provide a human readable representation via
 * getSummary.
 */
public interface CMTopRowFilter {

	/**
	 * Tests the specified row against this filter
	 * 
	 * @param row
	 *            The row to test
	 * @return true if the row passed the filter, false otherwise
	 */
	boolean evaluate(CMTopRow row);
	
	/**
	 * 
	 * @return a human readable representation of this rowfilter
	 */
	public String getSummary();

	/**
	 * Validates this rowfilter against the specified table schema
	 * 
	 * @param schema
	 *            The schema to validate against
	 * @return true if this rowfilter is a valid rowfilter for the specified
	 *         schema
	 */
	boolean validate(CMTopMasterRow schema);

	/**
	 * 
	 * @return the name for this row filter
	 */
	String getName();

	/**
	 * 
	 * @param name
	 *            The name for this row filter
	 */
	void setName(String name);
}
