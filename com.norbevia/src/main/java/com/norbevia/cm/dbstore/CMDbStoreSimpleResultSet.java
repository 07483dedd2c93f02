/*
 * Presents an int array of object IDs as a one-column, forward-only JDBC ResultSet with one row
 * per array element. A cursor index starts before the first row. next() moves it forward, and the
 * numeric getters and getObject read the element under it. Access by index accepts only column 1,
 * while the by-name reads ignore the name they are given. first, last, beforeFirst and afterLast
 * set the cursor directly, and close() changes nothing, so an instance can be walked again. Most
 * other ResultSet methods throw IllegalStateException, and the Class-typed getObject overloads
 * throw SQLFeatureNotSupportedException.
 */
package com.norbevia.cm.dbstore;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;

/**
    implements ResultSet interface
**/

public class CMDbStoreSimpleResultSet implements ResultSet{

	/**
	 * The rows of the result, one ID per row. The constructor stores the caller's array reference
	 * without copying it, so later changes the caller makes to the array show up in reads. A null
	 * array makes next() and the getters fail with NullPointerException when they read its length.
	 */
	private int[] objectIDs_;
	/**
	 * Zero-based cursor into objectIDs_. -1 means before the first row and objectIDs_.length means
	 * after the last row. Only 0 through length-1 name a real row, and getRow reports that as
	 * current_ + 1.
	 */
	private int current_ = -1;

	/**
	 * Package-private, so only classes in com.norbevia.cm.dbstore can create an instance. The
	 * cursor starts at -1, so the first next() lands on index 0.
	 */
	CMDbStoreSimpleResultSet(int[] objectIDs){
		objectIDs_ = objectIDs;
	}

	/**
	 * Trace with {7, 9}: the calls return true (index 0), true (index 1) and false (index 2). Any
	 * later call also returns false, because this first check stops the cursor once it reaches
	 * length, so it never moves past the after-last position.
	 */
	public boolean next() throws SQLException {
		if(current_ == objectIDs_.length) 
			return false;
		// The increment comes before the bounds test so that the first call moves from -1 onto row
		// 0. For an empty array the first call goes from -1 to 0, which equals length, and returns
		// false.
		current_++;
		if(current_ == objectIDs_.length)
			return false;
		else
			return true;
	}
	/**
	 * There are no resources to release. The cursor and the array are left as they are, so reads
	 * and repositioning still work after close().
	 */
	public void close() throws SQLException {}
	/**
	 * The rows are plain ints, which cannot be null, so no read can ever produce SQL NULL.
	 */
	public boolean wasNull() throws SQLException { return false; }
	/**
	 * Non-numeric getters throw the unchecked IllegalStateException rather than SQLException. A
	 * caller that catches only SQLException around the read will not catch it.
	 */
	public String getString(int columnIndex) throws SQLException { throw new IllegalStateException("getString() is called on CMDbStoreSimpleResultSet."); }
	public boolean getBoolean(int columnIndex) throws SQLException { throw new IllegalStateException("getBoolean() is called on CMDbStoreSimpleResultSet."); }
	public byte getByte(int columnIndex) throws SQLException { throw new IllegalStateException("getByte() is called on CMDbStoreSimpleResultSet."); }
	public short getShort(int columnIndex) throws SQLException { throw new IllegalStateException("getShort() is called on CMDbStoreSimpleResultSet."); }
	/**
	 * Checks first that the cursor is on a row, then that the column is 1. With {7, 9} after one
	 * next(), getInt(1) returns 7, and getInt(2) throws even though a row is current.
	 */
	public int getInt(int columnIndex) throws SQLException { 
		if(current_ < 0 || current_ >= objectIDs_.length) 
			throw new IllegalStateException("No current row in CMDbStoreSimpleResultSet.");
		if(columnIndex != 1) 
			throw new IllegalStateException("No such column in CMDbStoreSimpleResultSet.");
		return objectIDs_[current_]; 
	}
	/**
	 * Same checks as getInt. The int is widened to long, which is always exact.
	 */
	public long getLong(int columnIndex) throws SQLException {
		if(current_ < 0 || current_ >= objectIDs_.length)
			throw new IllegalStateException("No current row in CMDbStoreSimpleResultSet.");
		if(columnIndex != 1)
			throw new IllegalStateException("No such column in CMDbStoreSimpleResultSet.");
		return objectIDs_[current_]; 
	}
	/**
	 * Widening int to float is exact only up to 2^24 in magnitude. For example, 16777217 comes
	 * back as 16777216.0f.
	 */
	public float getFloat(int columnIndex) throws SQLException {
		if(current_ < 0 || current_ >= objectIDs_.length)
			throw new IllegalStateException("No current row in CMDbStoreSimpleResultSet.");
		if(columnIndex != 1)
			throw new IllegalStateException("No such column in CMDbStoreSimpleResultSet.");
		return objectIDs_[current_]; 
	}
	/**
	 * Every int converts to double exactly, so this returns the stored ID unchanged apart from its
	 * type.
	 */
	public double getDouble(int columnIndex) throws SQLException {
		if(current_ < 0 || current_ >= objectIDs_.length)
			throw new IllegalStateException("No current row in CMDbStoreSimpleResultSet.");
		if(columnIndex != 1)
			throw new IllegalStateException("No such column in CMDbStoreSimpleResultSet.");
		return objectIDs_[current_]; 
	}
	/**
	 * The scaled BigDecimal read throws, even though the stored values are numeric.
	 */
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException { throw new IllegalStateException("getBigDecimal() is called on CMDbStoreSimpleResultSet."); }
	public byte[] getBytes(int columnIndex) throws SQLException { throw new IllegalStateException("getBytes() is called on CMDbStoreSimpleResultSet."); }
	/**
	 * The date, time, timestamp and stream getters by index throw, because no column here holds
	 * those types.
	 */
	public java.sql.Date getDate(int columnIndex) throws SQLException { throw new IllegalStateException("getDate() is called on CMDbStoreSimpleResultSet."); }
	public java.sql.Time getTime(int columnIndex) throws SQLException { throw new IllegalStateException("getString() is called on CMDbStoreSimpleResultSet."); }
	public java.sql.Timestamp getTimestamp(int columnIndex) throws SQLException { throw new IllegalStateException("getString() is called on CMDbStoreSimpleResultSet."); }
	public java.io.InputStream getAsciiStream(int columnIndex) throws SQLException { throw new IllegalStateException("getString() is called on CMDbStoreSimpleResultSet."); }
	public java.io.InputStream getUnicodeStream(int columnIndex) throws SQLException { throw new IllegalStateException("getString() is called on CMDbStoreSimpleResultSet."); }
	public java.io.InputStream getBinaryStream(int columnIndex) throws SQLException { throw new IllegalStateException("getString() is called on CMDbStoreSimpleResultSet."); }
	/**
	 * The by-name non-numeric getters throw just like their by-index versions.
	 */
	public String getString(String columnName) throws SQLException { throw new IllegalStateException("getString() is called on CMDbStoreSimpleResultSet."); }
	public boolean getBoolean(String columnName) throws SQLException { throw new IllegalStateException("getString() is called on CMDbStoreSimpleResultSet."); }
	public byte getByte(String columnName) throws SQLException { throw new IllegalStateException("getByte() is called on CMDbStoreSimpleResultSet."); }
	public short getShort(String columnName) throws SQLException { throw new IllegalStateException("getShort() is called on CMDbStoreSimpleResultSet."); }
	/**
	 * Only the cursor is checked here; columnName is never examined. Any label, including null,
	 * returns the current ID, whereas the by-index form rejects every column but 1.
	 */
	public int getInt(String columnName) throws SQLException { 
		if(current_ < 0 || current_ >= objectIDs_.length)
			throw new IllegalStateException("No current row in CMDbStoreSimpleResultSet.");
		return objectIDs_[current_]; 
	}
	/**
	 * Same as the by-name getInt: any name is accepted, and the int is widened to long.
	 */
	public long getLong(String columnName) throws SQLException {
		if(current_ < 0 || current_ >= objectIDs_.length)
			throw new IllegalStateException("No current row in CMDbStoreSimpleResultSet.");
		return objectIDs_[current_]; 
	}
	/**
	 * Any name is accepted. The widening to float follows the same rounding as the by-index
	 * getFloat.
	 */
	public float getFloat(String columnName) throws SQLException {
		if(current_ < 0 || current_ >= objectIDs_.length)
			throw new IllegalStateException("No current row in CMDbStoreSimpleResultSet.");
		return objectIDs_[current_]; 
	}
	/**
	 * Any name is accepted, and the ID is returned exactly as a double.
	 */
	public double getDouble(String columnName) throws SQLException {
		if(current_ < 0 || current_ >= objectIDs_.length)
			throw new IllegalStateException("No current row in CMDbStoreSimpleResultSet.");
		return objectIDs_[current_]; 
	}
	/**
	 * The remaining by-name getters for decimal, binary, date, time and stream values throw.
	 */
	public BigDecimal getBigDecimal(String columnName, int scale) throws SQLException { throw new IllegalStateException("getString() is called on CMDbStoreSimpleResultSet."); }
	public byte[] getBytes(String columnName) throws SQLException { throw new IllegalStateException("getString() is called on CMDbStoreSimpleResultSet."); }
	public java.sql.Date getDate(String columnName) throws SQLException { throw new IllegalStateException("getString() is called on CMDbStoreSimpleResultSet."); }
	public java.sql.Time getTime(String columnName) throws SQLException { throw new IllegalStateException("getString() is called on CMDbStoreSimpleResultSet."); }
	public java.sql.Timestamp getTimestamp(String columnName) throws SQLException { throw new IllegalStateException("getString() is called on CMDbStoreSimpleResultSet."); }
	public java.io.InputStream getAsciiStream(String columnName) throws SQLException { throw new IllegalStateException("getAsciiStream() is called on CMDbStoreSimpleResultSet."); }
	public java.io.InputStream getUnicodeStream(String columnName) throws SQLException { throw new IllegalStateException("getUnicodeStream is called on CMDbStoreSimpleResultSet."); }
	public java.io.InputStream getBinaryStream(String columnName) throws SQLException { throw new IllegalStateException("getBinaryStream() is called on CMDbStoreSimpleResultSet."); }
	/**
	 * getWarnings throws instead of returning null, so code that checks warnings after reading
	 * rows has to expect the exception.
	 */
	public SQLWarning getWarnings() throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void clearWarnings() throws SQLException { throw new IllegalStateException("Not implemented."); }
	public String getCursorName() throws SQLException { throw new IllegalStateException("Not implemented."); }
	/**
	 * No metadata object is available. Callers cannot discover the column count or type and must
	 * already know there is one integer column.
	 */
	public ResultSetMetaData getMetaData() throws SQLException { throw new IllegalStateException("Not implemented."); }
	/**
	 * The cursor test rejects index -1 and index length, then the column must be 1. The ID comes
	 * back boxed as an Integer, so with {7, 9} at index 1 this returns Integer 9.
	 */
	public Object getObject(int columnIndex) throws SQLException {
		if(current_ < 0 || current_ == objectIDs_.length)
			throw new IllegalStateException("No current row in CMDbStoreSimpleResultSet.");
		if(columnIndex != 1)
			throw new IllegalStateException("No such column in CMDbStoreSimpleResultSet.");
		return new Integer(objectIDs_[current_]);
	}
	/**
	 * Applies the same cursor test as getObject(int), but columnName is ignored, so any label
	 * yields the boxed current ID.
	 */
	public Object getObject(String columnName) throws SQLException {
		if(current_ < 0 || current_ == objectIDs_.length)
			throw new IllegalStateException("No current row in CMDbStoreSimpleResultSet.");
		return new Integer(objectIDs_[current_]); 
	}
	/**
	 * findColumn throws, so callers cannot turn a label into index 1. By-name callers rely on the
	 * by-name getters ignoring the label.
	 */
	public int findColumn(String columnName) throws SQLException { throw new IllegalStateException("Not implemented."); }
	/**
	 * Character streams are not offered for either index or label.
	 */
	public java.io.Reader getCharacterStream(int columnIndex) throws SQLException { throw new IllegalStateException("getCharacterStream() is called on CMDbStoreSimpleResultSet."); }
	public java.io.Reader getCharacterStream(String columnName) throws SQLException { throw new IllegalStateException("getCharacterStream() is called on CMDbStoreSimpleResultSet."); }
	/**
	 * The unscaled BigDecimal getters also throw; callers wanting a numeric value must use getInt,
	 * getLong, getFloat, getDouble or getObject.
	 */
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException { throw new IllegalStateException("getBigDecimal() is called on CMDbStoreSimpleResultSet."); }
	public BigDecimal getBigDecimal(String columnName) throws SQLException { throw new IllegalStateException("getBigDecimal() is called on CMDbStoreSimpleResultSet."); }
	/**
	 * An empty array always gives false here, even with the cursor at -1. For {7} this is true
	 * before the first next() and false after it.
	 */
	public boolean isBeforeFirst() throws SQLException {
		return (current_ < 0 && objectIDs_.length > 0);
	}	
	/**
	 * Needs both the after-last index and at least one row. For {7}, it becomes true after the
	 * second next() returns false.
	 */
	public boolean isAfterLast() throws SQLException {
		return (current_ == objectIDs_.length && objectIDs_.length > 0);
	}
	/**
	 * True only while the cursor sits on index 0, for example after first() or after one next().
	 */
	public boolean isFirst() throws SQLException {
		return (current_ == 0);
	}
	/**
	 * Compares the cursor with length-1. For {7, 9, 4}, this is true once the cursor reaches index
	 * 2.
	 */
	public boolean isLast() throws SQLException {
		return (current_ == objectIDs_.length - 1);
	}	
	/**
	 * Moves the cursor back to -1, so the next call to next() starts again at row 0. This allows a
	 * second pass over the same array.
	 */
	public void beforeFirst() throws SQLException {
		current_ = -1;
	}
	/**
	 * Puts the cursor at length, so next() returns false straight away and the getters throw until
	 * the cursor is moved back.
	 */
	public void afterLast() throws SQLException {
		current_ = objectIDs_.length;
	}
	/**
	 * Jumps to index 0 and reports whether a row exists there, which is false for an empty array.
	 */
	public boolean first() throws SQLException {
		current_ = 0;
		return (objectIDs_.length > 0);
	}
	/**
	 * Jumps to the last index. For {7, 9} the cursor goes to 1, this returns true, and getInt(1)
	 * then gives 9.
	 */
	public boolean last() throws SQLException {
		current_ = objectIDs_.length - 1;
		return (objectIDs_.length > 0);
	}
	/**
	 * Returns the 1-based row number, or 0 when no row is current. For example, cursor index 1
	 * gives row 2, and the before-first and after-last positions give 0.
	 */
	public int getRow() throws SQLException {
		if(current_ < 0 || current_ >= objectIDs_.length)
			return 0;
		return current_ + 1;
	}
	/**
	 * absolute, relative and previous are not available. The cursor moves only forward through
	 * next(), or by the direct jumps above.
	 */
	public boolean absolute(int row) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public boolean relative(int rows) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public boolean previous() throws SQLException { throw new IllegalStateException("Not implemented."); }
	/**
	 * The fetch direction cannot be changed. getFetchDirection below always reports forward.
	 */
	public void setFetchDirection(int direction) throws SQLException { throw new IllegalStateException("Not implemented."); }
	/**
	 * Reports FETCH_FORWARD, which matches next() being the only step-by-step move.
	 */
	public int getFetchDirection() throws SQLException { return ResultSet.FETCH_FORWARD; }
	/**
	 * Fetch size cannot be set or read, because all rows are already in memory in the array.
	 */
	public void setFetchSize(int rows) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public int getFetchSize() throws SQLException { throw new IllegalStateException("Not implemented."); }
	/**
	 * getType and getConcurrency throw, so callers cannot ask about scrollability or updatability
	 * and must assume forward reads only.
	 */
	public int getType() throws SQLException { throw new IllegalStateException("Not implemented."); }
	public int getConcurrency() throws SQLException { throw new IllegalStateException("Not implemented."); }
	/**
	 * Row-change status is unavailable; no row can be inserted, updated or deleted through this
	 * result set.
	 */
	public boolean rowUpdated() throws SQLException { throw new IllegalStateException("Not implemented."); }
	public boolean rowInserted() throws SQLException { throw new IllegalStateException("Not implemented."); }
	public boolean rowDeleted() throws SQLException { throw new IllegalStateException("Not implemented."); }
	/**
	 * Every by-index update method throws, so the rows are read-only through this interface.
	 */
	public void updateNull(int columnIndex) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateByte(int columnIndex, byte x) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateShort(int columnIndex, short x) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateInt(int columnIndex, int x) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateLong(int columnIndex, long x) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateFloat(int columnIndex, float x) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateDouble(int columnIndex, double x) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateString(int columnIndex, String x) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateDate(int columnIndex, java.sql.Date x) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateTime(int columnIndex, java.sql.Time x) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateObject(int columnIndex, Object x, int scale) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateObject(int columnIndex, Object x) throws SQLException { throw new IllegalStateException("Not implemented."); }
	/**
	 * The by-name update methods throw in the same way as the by-index ones.
	 */
	public void updateNull(String columnName) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateBoolean(String columnName, boolean x) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void updateByte(String columnName, byte x) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void updateShort(String columnName, short x) throws SQLException { throw new IllegalStateException("Not implemented."); }        
	public void updateInt(String columnName, int x) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void updateLong(String columnName, long x) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void updateFloat(String columnName, float x) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void updateDouble(String columnName, double x) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void updateBigDecimal(String columnName, BigDecimal x) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void updateString(String columnName, String x) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void updateBytes(String columnName, byte[] x) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void updateDate(String columnName, java.sql.Date x) throws SQLException { throw new IllegalStateException("Not implemented."); }
	public void updateTime(String columnName, java.sql.Time x) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void updateTimestamp(String columnName, java.sql.Timestamp x) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void updateAsciiStream(String columnName, java.io.InputStream x, int length) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void updateBinaryStream(String columnName, java.io.InputStream x, int length) throws SQLException { throw new IllegalStateException("Not implemented."); }        
	public void updateCharacterStream(String columnName, java.io.Reader reader, int length) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void updateObject(String columnName, Object x, int scale) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void updateObject(String columnName, Object x) throws SQLException { throw new IllegalStateException("Not implemented."); }
        /**
         * Insert, update, delete, refresh and cursor moves to the insert row all throw, because
         * there is no underlying table to write to.
         */
        public void insertRow() throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void updateRow() throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void deleteRow() throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void refreshRow() throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void cancelRowUpdates() throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void moveToInsertRow() throws SQLException { throw new IllegalStateException("Not implemented."); }
        public void moveToCurrentRow() throws SQLException { throw new IllegalStateException("Not implemented."); }
        /**
         * No Statement stands behind this result set, so getStatement throws instead of returning
         * one.
         */
        public Statement getStatement() throws SQLException { throw new IllegalStateException("Not implemented."); }
        /**
         * The map-based getObject and the Ref, Blob, Clob and Array getters by index all throw.
         */
        public Object getObject(int columnIndex,java.util.Map type) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public Ref getRef(int columnIndex) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public Blob getBlob(int columnIndex) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public Clob getClob(int columnIndex) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public Array getArray(int columnIndex) throws SQLException { throw new IllegalStateException("Not implemented."); }
	/**
	 * The same type-mapped and LOB getters by name also throw.
	 */
	public Object getObject(String columnName,java.util.Map type) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public Ref getRef(String columnName) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public Blob getBlob(String columnName) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public Clob getClob(String columnName) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public Array getArray(String columnName) throws SQLException { throw new IllegalStateException("Not implemented."); }
        /**
         * Calendar-based date, time and timestamp reads throw for both index and name.
         */
        public java.sql.Date getDate(int columnIndex,java.util.Calendar cal) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public java.sql.Date getDate(String columnName,java.util.Calendar cal) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public java.sql.Time getTime(int columnIndex,java.util.Calendar cal) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public java.sql.Time getTime(String columnName,java.util.Calendar cal) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public java.sql.Timestamp getTimestamp(int columnIndex,java.util.Calendar cal) throws SQLException { throw new IllegalStateException("Not implemented."); }
        public java.sql.Timestamp getTimestamp(String columnName,java.util.Calendar cal) throws SQLException { throw new IllegalStateException("Not implemented."); }

	
	public URL getURL(int columnIndex) throws SQLException {
		// URL reads throw for column indexes.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.getURL not implemented");
	}

	public void updateArray(int columnIndex, Array x) throws SQLException {
		// Array, Blob, Clob and Ref updates by index throw, matching the read-only behaviour
		// above.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateArray not implemented");
	}

	public void updateBlob(int columnIndex, Blob x) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateBlob not implemented");
	}

	public void updateClob(int columnIndex, Clob x) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateClob not implemented");
	}

	public void updateRef(int columnIndex, Ref x) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateRef not implemented");
	}
	
	public URL getURL(String columnName) throws SQLException {
		// URL reads by name throw as well.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.getURL not implemented");
	}

	public void updateArray(String columnName, Array x) throws SQLException {
		// Array, Blob, Clob and Ref updates by name throw like their by-index versions.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateArray not implemented");
	}

	public void updateBlob(String columnName, Blob x) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateBlob not implemented");
	}

	public void updateClob(String columnName, Clob x) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateClob not implemented");
	}

	public void updateRef(String columnName, Ref x) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateRef not implemented");
	}
	

	/*****************************   Not implemented features  ************************
	*********************************************************************************/
	@Override
	public int getHoldability() throws SQLException {
		// Holdability cannot be queried. Nothing here depends on transaction commits anyway.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.getHoldability not implemented.");
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		// National character streams cannot be read by index.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.getNCharacterStream not implemented.");
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		// National character streams cannot be read by label either.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.getNCharacterStream not implemented.");
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		// NClob reads throw for column indexes.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.getNClob not implemented.");
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		// NClob reads throw for labels.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.getNClob not implemented.");
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		// getNString throws for an index. Only numeric reads and getObject give back the stored
		// ID.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.getNString not implemented.");
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		// getNString throws for a label too.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.getNString not implemented.");
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		// There is no row identifier beyond the cursor position, so getRowId throws.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.getRowId not implemented.");
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		// getRowId by label throws the same way.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.getRowId not implemented.");
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		// SQLXML values are not offered by index.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.getSQLXML not implemented.");
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		// SQLXML values are not offered by label.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.getSQLXML not implemented.");
	}

	@Override
	public boolean isClosed() throws SQLException {
		// isClosed throws instead of reporting a state. Since close() changes nothing, the
		// instance can still be read after close().
		throw new IllegalStateException("CMDbStoreSimpleResultSet.isClosed not implemented.");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException {
		// The ASCII stream updates, with or without a length, throw for both index and label.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateAsciiStream not implemented.");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateAsciiStream not implemented.");
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateAsciiStream not implemented.");
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateAsciiStream not implemented.");
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException {
		// The binary stream updates throw for every parameter combination.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateBinaryStream not implemented.");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateBinaryStream not implemented.");
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateBinaryStream not implemented.");
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateBinaryStream not implemented.");
	}


	@Override
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException {
		// The stream-based Blob updates throw, both with and without a length.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateBlob not implemented.");
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateBlob not implemented.");
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateBlob not implemented.");
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateBlob not implemented.");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException {
		// The character stream updates throw for index and label, with or without a length.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateCharacterStream not implemented.");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateCharacterStream not implemented.");
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateCharacterStream not implemented.");
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateCharacterStream not implemented.");
	}

	@Override
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		// The Reader-based Clob updates throw in all four forms.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateClob not implemented.");
	}

	@Override
	public void updateClob(String columnLabel, Reader reader) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateClob not implemented.");
	}

	@Override
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateClob not implemented.");
	}

	@Override
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateClob not implemented.");
	}


	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException {
		// The national character stream updates throw in all four forms.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateNCharacterStream not implemented.");
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException {			
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateNCharacterStream not implemented.");
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateNCharacterStream not implemented.");
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateNCharacterStream not implemented.");
	}


	@Override
	public void updateNClob(int columnIndex, NClob clob) throws SQLException {
		// The NClob updates throw, both for an NClob object and for a Reader source.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateNClob not implemented.");
	}

	@Override
	public void updateNClob(String columnLabel, NClob clob) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateNClob not implemented.");
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader) throws SQLException {	
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateNClob not implemented.");
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateNClob not implemented.");
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateNClob not implemented.");
	}

	@Override	
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateNClob not implemented.");
	}

	@Override
	public void updateNString(int columnIndex, String string) throws SQLException {
		// NString updates throw for index and label.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateNString not implemented.");
	}

	@Override	
	public void updateNString(String columnLabel, String string) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateNString not implemented.");
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		// RowId updates throw, because there is no row identity to change.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateRowId not implemented.");
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateRowId not implemented.");
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException {
		// SQLXML updates throw for index and label.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateSQLXML not implemented.");
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException {
		throw new IllegalStateException("CMDbStoreSimpleResultSet.updateSQLXML not implemented.");
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		// isWrapperFor throws IllegalStateException instead of returning false. Code that probes
		// for wrapped implementations must catch that unchecked exception.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.isWrapperFor not implemented.");
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		// unwrap also throws IllegalStateException, so the result set cannot be unwrapped to any
		// other interface.
		throw new IllegalStateException("CMDbStoreSimpleResultSet.unwrap not implemented.");
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException {
		// Unlike most unsupported methods here, this one throws a checked SQLException subtype. A
		// caller's SQLException handler therefore catches this failure, though not the
		// IllegalStateException thrown elsewhere.
		throw new SQLFeatureNotSupportedException("Not implemented");
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException {
		// Same checked SQLFeatureNotSupportedException for the label form. Use getObject(String)
		// to get the boxed Integer instead.
		throw new SQLFeatureNotSupportedException("Not implemented");
	}



}
