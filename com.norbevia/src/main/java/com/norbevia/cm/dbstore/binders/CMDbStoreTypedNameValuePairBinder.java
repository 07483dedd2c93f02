package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.util.CMObjectRef;

import java.io.ByteArrayInputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * CMDbStoreTypedNameValuePairBinder
 * 
 * Data binder for typed name/value pairs.
 * 
 * This class allows a value to be handled as a 'triple' of successive
 * columns instead of a single object.
 * 
 *
 */
public class CMDbStoreTypedNameValuePairBinder implements
		CMDbStoreDataBinder {

	/**
	 * Bind a triple into successive columns.
	 * 
	 * The two shorts are always bound. The binary data is bound unless the
	 * DBMS code is 2 and the thin driver is in use; data longer than 5000
	 * bytes is bound as a stream, shorter data as bytes.
	 * 
	 * @param parmValue triple to bind (Short, Short, byte[])
	 * @param bindIndex column number (1 is the first) to bind this first triple
	 * value into.
	 * @param p PreparedStatement to bind to
	 * @return column number after this triple has been bound
	 * 
	 */
	@Override
	public final int bindData(PreparedStatement p, int bindIndex, Object parmValue) throws SQLException { 
		// A null triple is rejected outright; a non-array value or wrong element types fail with a
		// ClassCastException on the casts below.
		if (parmValue == null)
			throw new IllegalStateException("TypedNameValue Pair cannot be null"); //$NON-NLS-1$

		// bind short values
		Object[] value = (Object[]) parmValue;
		// Each set call post-increments bindIndex, so a triple starting at column 3 fills 3, 4 and
		// 5 and returns 6.
		p.setShort(bindIndex++, ((Short) value[0]).shortValue());
		p.setShort(bindIndex++, ((Short) value[1]).shortValue());
    	
		// bind the binary data, except for DBMS code 2 with the thin driver
		if (CMDbConnection.dbms_ != CMDbConnection.DBMS_ORACLE || !CMDbConnection.getDbmsInfo().getIsThinDriver()) {
    		// A null data element fails on the length check with a NullPointerException.
    		byte[] data = (byte[]) value[2];
			// Above 5000 bytes the data goes in as a stream with its exact length; up to 5000 it
			// goes in as bytes. For example, 5001 bytes are streamed and 5000 are set directly.
			if (data.length > 5000) {
				p.setBinaryStream(bindIndex++, new ByteArrayInputStream(data), data.length);
			} else {	
				p.setBytes(bindIndex++,  data);
			}
		}
		// When the binary column was skipped, this is only two past the start, so the caller's
		// next column shifts by one.
		return bindIndex; //return new column number
	}

	
	/**
	 * Get the triple data from this result set. 
	 * The first two columns are shorts and the third is a binary stream.
	 * 
	 * @param r ResultSet to get data from
	 * @param getIndex column number (1 is the first) that contains first
	 * valueof a triple
	 * @param valueByRef receives the triple (Short, Short, InputStream)
	 * @return column number after this triple
	 * 
	 */
	@Override
	public int getData(ResultSet r, int getIndex, CMObjectRef valueByRef) throws SQLException {
		Object value = null;
		// The binary column is always the third of the triple, at getIndex + 2.
		if (CMDbConnection.dbms_ == CMDbConnection.DBMS_MSSQLSERVER || CMDbConnection.dbms_ == CMDbConnection.DBMS_SYBASE) {
			// DBMS codes 1 and 4 read the data directly as a binary stream
			value = r.getBinaryStream(getIndex + 2);
		} else {    // all others read it as a blob
			// A SQL NULL blob leaves the third element null and not an empty stream.
			Blob bValue = r.getBlob(getIndex + 2);
			if (bValue != null)
				value = bValue.getBinaryStream();
		}
		// Three columns are always consumed, whichever path read the data.
		valueByRef.set(new Object[]{new Short(r.getShort(getIndex)), new Short(r.getShort(getIndex + 1)), value});
		
        return getIndex + 3;
	}
}
