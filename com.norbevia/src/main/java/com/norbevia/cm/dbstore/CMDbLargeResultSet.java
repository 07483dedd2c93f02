/*
 * Presents one forward-only ResultSet over a query that is run again and again over consecutive
 * ranges of a numeric ID. The constructor rewrites the SQL by putting a range condition in front
 * of the last occurrence of a keyword, then prepares it. Each next() call binds a window's start
 * and end to the first two parameters and executes the query. It then walks that window's rows and
 * prepares a fresh statement when a window runs out, until a window has covered maximumCMID.
 * Almost every other ResultSet method is passed to the current window's result set, so it sees
 * only that window. The two setters must be called before the first next() to shape every window.
 */
package com.norbevia.cm.dbstore;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

public class CMDbLargeResultSet implements ResultSet{
	/**
	 * Connection used to prepare the first statement and every later one; close() closes only the
	 * result set and statement, never this connection.
	 */
	private CMDbConnection con;
	/**
	 * Start of the next window to query; it begins at 0 and has no setter, so IDs below 0 are
	 * never queried, and it grows by fetchIncremental each time a window is queried.
	 */
	private long currentCMID = 0;
	/**
	 * Width of each window, 1000 unless changed; it must be positive, because with 0 currentCMID
	 * never moves past maximumCMID and next() keeps querying the same range.
	 */
	private long fetchIncremental = 1000;
	/**
	 * Highest ID to read. Windows are queried, empty or not, until one has covered it.
	 */
	private long maximumCMID = 0;
	/**
	 * Result set of the current window; null until the first next(), so every forwarded call made
	 * before then throws NullPointerException.
	 */
	private ResultSet retRS;
	/**
	 * Statement for the current window: prepared in the constructor for the first window, then
	 * closed and prepared anew from sqlString for each later one.
	 */
	private PreparedStatement pStmt;
	/**
	 * Holds the rewritten query after the constructor runs, and is kept so each later window can
	 * prepare its own statement from it.
	 */
	private String sqlString;
	/**
	 * One unchecked instance shared by all the positioning methods below; because it is created
	 * once when the class loads, its stack trace points at class initialization rather than at the
	 * caller.
	 */
	private static final IllegalStateException nonSupportedAPI = new IllegalStateException("not supported method currently");
	/**
	 * The keyword must occur in sql, and the rewritten query's first two parameters receive each
	 * window's start and end. The statement is prepared here, so a malformed query fails at
	 * construction with SQLException.
	 */
	public CMDbLargeResultSet(String sql, CMDbConnection connection, String keyword, String where) throws SQLException{
		con = connection;
		sqlString = sql;
		// Insert the range condition in front of the last occurrence of the keyword
		String replaceWith = " "+where+" "+keyword;
		// If the keyword is absent, s is -1 and substring(0, -1) on the next lines throws
		// StringIndexOutOfBoundsException.
		int s = sql.lastIndexOf(keyword);
		int e = s + keyword.length();
		// Example: sql "SELECT * FROM t ORDER BY id", keyword "ORDER BY", where "WHERE id >= ? AND
		// id < ?" gives "SELECT * FROM t  WHERE id >= ? AND id < ? ORDER BY id"; only the last
		// match is replaced, so an earlier "ORDER BY" inside a subquery is left alone.
		sqlString = sql.substring(0, s) + replaceWith + sql.substring(e, sql.length());
		pStmt = con.prepareStatement(sqlString);		
	}
	/**
	 * The int is widened to long. Because next() reads the field each time it computes a window, a
	 * call made after iteration has begun changes only the windows that follow.
	 */
	public void setFetchIncremental(int fetchIncremental){
		this.fetchIncremental = fetchIncremental;
	}
	/**
	 * With the default of 0 the first window, 0 up to fetchIncremental, already covers it, so
	 * iteration ends as soon as that window has no more rows.
	 */
	public void setMaximumCMID(long maximumCMID){
		this.maximumCMID = maximumCMID;
	}
	// Reads the rows in consecutive ID ranges of fetchIncremental, querying the next range when the current one is exhausted
	@Override
	public boolean next() throws SQLException {
		// The || short-circuits, so retRS.next() is called only once a result set exists. Each
		// call to this method therefore advances the cursor at least once, and it keeps looping
		// through empty windows until a row turns up or the range is exhausted.
		while ((retRS == null) || (!retRS.next())){
			if (retRS == null){
				// The first window always starts at 0 and ends at fetchIncremental; currentCMID is
				// moved to the end before the query so it already holds the next window's start.
				long start = currentCMID;
				long end = currentCMID + fetchIncremental;
				currentCMID = end;
				// How start and end limit the rows, and whether either end is inclusive, is
				// decided by the where text given to the constructor; this code only binds the two
				// values.
				pStmt.setLong(1, start);
				pStmt.setLong(2, end);
				retRS = pStmt.executeQuery();
				// The loop moves onto the first row of this window, or on to the next window when
				// this one has no rows.
			} else {
				// Once a window has covered the highest ID no rows are left.
				if (currentCMID > maximumCMID)
					return false;
				// Closing the statement also closes the exhausted result set it produced under the
				// JDBC rules, so retRS is not closed on its own here.
				pStmt.close();
				// Only a request to the JVM; it has no effect on which rows are read or on the
				// window arithmetic.
				System.gc();
				// Worked example with fetchIncremental 1000 and maximumCMID 2500: windows 0–1000,
				// 1000–2000 and 2000–3000 are queried, then currentCMID is 3000, which is above
				// 2500, and next() returns false. With maximumCMID 3000 the test 3000 > 3000
				// fails, so a fourth window, 3000–4000, is queried before the end.
				long start = currentCMID;
				long end = currentCMID + fetchIncremental;
				currentCMID = end;
				// A new statement is needed because the previous one was closed above; it runs the
				// same rewritten SQL with fresh bounds.
				pStmt = con.prepareStatement(sqlString);
				pStmt.setLong(1, start);
				pStmt.setLong(2, end);
				// The new result set replaces retRS; the while test then calls next() on it,
				// either landing on its first row or falling into this branch again for an empty
				// window.
				retRS = pStmt.executeQuery();
				// An empty window does not end the iteration: the loop goes on to the next one, so
				// a gap of fetchIncremental or more IDs with no rows is passed over.
			}
		}
		// Reaching here means the current window had a row, and retRS now sits on it.
		return true;
	}

	/**
	 * If close() is called before any next(), retRS is still null and only the statement is
	 * closed; the connection is left open.
	 */
	@Override
	public void close() throws SQLException {
		// The current window's result set, if one has been queried, and the prepared statement
		// are both closed.
		if (retRS != null) {
			retRS.close();
		}
		pStmt.close();
	}

	/**
	 * Reports on the last column read from the current window's result set, so it is meaningful
	 * only after a getter call on the same row.
	 */
	@Override
	public boolean wasNull() throws SQLException {
		return retRS.wasNull();
	}

	/**
	 * Getters read the row retRS sits on; after next() has returned true that row is in the
	 * current window.
	 */
	@Override
	public boolean getBoolean(int columnIndex) throws SQLException {
		return retRS.getBoolean(columnIndex);
	}
	@Override
	public int getInt(int iColumn) throws SQLException {
		return retRS.getInt(iColumn);
	}
	@Override
	public long getLong(int iColumn) throws SQLException {
		return retRS.getLong(iColumn);
	}

	@Override
	public String getString(int iColumn) throws SQLException {
		return retRS.getString(iColumn);
	}
	@Override
	public Object getObject(int iColumn) throws SQLException {
		return retRS.getObject(iColumn);
	}

	@Override
	public Blob getBlob(int iColumn) throws SQLException {
		return retRS.getBlob(iColumn);
	}

	@Override
	public Timestamp getTimestamp(int iColumn) throws SQLException {
		return retRS.getTimestamp(iColumn);
	}

	/**
	 * Returns false without moving the cursor, so the current row and window stay as they were.
	 */
	@Override
	public boolean absolute(int row) throws SQLException {
		return false;
	}

	/**
	 * Row-change methods act on the current window's result set; whether they succeed depends on
	 * how the driver created that result set, since the statements here are prepared with default
	 * settings.
	 */
	@Override
	public void cancelRowUpdates() throws SQLException {
		retRS.cancelRowUpdates();
	}

	@Override
	public void clearWarnings() throws SQLException {
		retRS.clearWarnings();
	}

	/**
	 * Deletes through the current window's result set only; rows already passed in earlier windows
	 * can no longer be reached through this object.
	 */
	@Override
	public void deleteRow() throws SQLException {
		retRS.deleteRow();
	}

	/**
	 * Column lookup uses the current window's result set; every window runs the same SQL, so the
	 * column layout stays the same from window to window.
	 */
	@Override
	public int findColumn(String columnLabel) throws SQLException {
		return retRS.findColumn(columnLabel);
	}

	@Override
	public Array getArray(int columnIndex) throws SQLException {
		return retRS.getArray(columnIndex);
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException {
		return retRS.getArray(columnLabel);
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException {
		return retRS.getAsciiStream(columnIndex);
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException {
		return retRS.getAsciiStream(columnLabel);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		return retRS.getBigDecimal(columnIndex);
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return retRS.getBigDecimal(columnLabel);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale)
			throws SQLException {
		return retRS.getBigDecimal(columnIndex, scale);
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel, int scale)
			throws SQLException {
		return retRS.getBigDecimal(columnLabel, scale);
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException {
		return retRS.getBinaryStream(columnIndex);
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException {
		return retRS.getBinaryStream(columnLabel);
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException {
		return retRS.getBlob(columnLabel);
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException {
		return retRS.getBoolean(columnLabel);
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException {
		return retRS.getByte(columnIndex);
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException {
		return retRS.getByte(columnLabel);
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException {
		return retRS.getBytes(columnIndex);
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException {
		return retRS.getBytes(columnLabel);
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException {
		return retRS.getCharacterStream(columnIndex);
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException {
		return retRS.getCharacterStream(columnLabel);
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException {
		return retRS.getClob(columnIndex);
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException {
		return retRS.getClob(columnLabel);
	}

	/**
	 * Concurrency, cursor name and fetch direction describe the current window's result set; a
	 * later window may report different values.
	 */
	@Override
	public int getConcurrency() throws SQLException {
		return retRS.getConcurrency();
	}

	@Override
	public String getCursorName() throws SQLException {
		return retRS.getCursorName();
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException {
		return retRS.getDate(columnIndex);
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException {
		return retRS.getDate(columnLabel);
	}

	@Override
	public Date getDate(int columnIndex, Calendar calendar) throws SQLException {
		return  retRS.getDate(columnIndex, calendar);
	}

	@Override
	public Date getDate(String columnLabel, Calendar calendar)
			throws SQLException {
		return retRS.getDate(columnLabel, calendar);
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException {
		return retRS.getDouble(columnIndex);
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException {
		return retRS.getDouble(columnLabel);
	}

	/**
	 * Reports the current window's fetch direction; setFetchDirection itself is one of the methods
	 * that throw.
	 */
	@Override
	public int getFetchDirection() throws SQLException {
		return retRS.getFetchDirection();
	}

	/**
	 * Only the current window's fetch size is read; see setFetchSize below for why a value set
	 * here does not carry over.
	 */
	@Override
	public int getFetchSize() throws SQLException {
		return retRS.getFetchSize();
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException {
		return retRS.getFloat(columnIndex);
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException {
		return retRS.getFloat(columnLabel);
	}

	@Override
	public int getInt(String columnLabel) throws SQLException {
		return retRS.getInt(columnLabel);
	}

	@Override
	public long getLong(String columnLabel) throws SQLException {
		return retRS.getLong(columnLabel);
	}

	/**
	 * Metadata comes from the current window's result set and is valid until next() moves to
	 * another window and closes that statement.
	 */
	@Override
	public ResultSetMetaData getMetaData() throws SQLException {
		return retRS.getMetaData();
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException {
		return retRS.getObject(columnLabel);
	}

	@Override
	public Object getObject(int columnIndex, Map map) throws SQLException {
		return retRS.getObject(columnIndex, map);
	}

	@Override
	public Object getObject(String columnLabel, Map map) throws SQLException {
		return retRS.getObject(columnLabel, map);
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException {
		return retRS.getRef(columnIndex);
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException {
		return retRS.getRef(columnLabel);
	}

	/**
	 * Row numbers come from each window's own result set, so they restart at 1 when a new window
	 * is queried instead of counting across the whole iteration.
	 */
	@Override
	public int getRow() throws SQLException {
		return retRS.getRow();
	}

	@Override
	public short getShort(int columnIndex) throws SQLException {
		return retRS.getShort(columnIndex);
	}

	@Override
	public short getShort(String columnLabel) throws SQLException {
		return retRS.getShort(columnLabel);
	}

	@Override
	public String getString(String columnLabel) throws SQLException {
		return retRS.getString(columnLabel);
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException {
		return retRS.getTime(columnIndex);
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException {
		return retRS.getTime(columnLabel);
	}

	@Override
	public Time getTime(int columnIndex, Calendar calendar) throws SQLException {
		return retRS.getTime(columnIndex, calendar);
	}

	@Override
	public Time getTime(String columnLabel, Calendar calendar)
			throws SQLException {
		return retRS.getTime(columnLabel, calendar);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return retRS.getTimestamp(columnLabel);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar calendar)
			throws SQLException {
		return retRS.getTimestamp(columnIndex, calendar);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar calendar)
			throws SQLException {
		return retRS.getTimestamp(columnLabel, calendar);
	}

	@Override
	public int getType() throws SQLException {
		return retRS.getType();
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException {
		return retRS.getURL(columnIndex);
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException {
		return retRS.getURL(columnLabel);
	}

	@SuppressWarnings("deprecation")
	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException {
		return retRS.getUnicodeStream(columnIndex);
	}

	@SuppressWarnings("deprecation")
	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException {
		return retRS.getUnicodeStream(columnLabel);
	}

	/**
	 * Returns only the current window's warnings; warnings from earlier windows were discarded
	 * when their statements were closed.
	 */
	@Override
	public SQLWarning getWarnings() throws SQLException {
		return retRS.getWarnings();
	}

	/**
	 * Returns the current window's statement, which next() closes and replaces when it moves on,
	 * so a caller should not keep it.
	 */
	@Override
	public Statement getStatement() throws SQLException {
		return retRS.getStatement();
	}

	@Override
	public void insertRow() throws SQLException {
		retRS.insertRow();
	}

	/**
	 * Like the other positioning methods below, it throws the shared IllegalStateException, which
	 * is unchecked and not an SQLException.
	 */
	@Override
	public void afterLast() throws SQLException {
		throw nonSupportedAPI;
	}

	@Override
	public void beforeFirst() throws SQLException {
		throw nonSupportedAPI;
	}

	@Override
	public boolean first() throws SQLException {
		throw nonSupportedAPI;
	}

	@Override
	public boolean isAfterLast() throws SQLException {
		throw nonSupportedAPI;
	}

	@Override
	public boolean isBeforeFirst() throws SQLException {
		throw nonSupportedAPI;
	}

	@Override
	public boolean isFirst() throws SQLException {
		throw nonSupportedAPI;
	}

	@Override
	public boolean isLast() throws SQLException {
		throw nonSupportedAPI;
	}

	@Override
	public boolean last() throws SQLException {
		throw nonSupportedAPI;
	}

	@Override
	public boolean previous() throws SQLException {
		throw nonSupportedAPI;
	}

	/**
	 * Direction cannot be changed, because next() reads each window forward only.
	 */
	@Override
	public void setFetchDirection(int direction) throws SQLException {
		throw nonSupportedAPI;
	}


	/**
	 * Cursor movement for updates and refreshRow go to the current window's result set.
	 */
	@Override
	public void moveToCurrentRow() throws SQLException {
		retRS.moveToCurrentRow();
	}

	@Override
	public void moveToInsertRow() throws SQLException {
		retRS.moveToInsertRow();
	}

	@Override
	public void refreshRow() throws SQLException {
		retRS.refreshRow();
	}

	/**
	 * Moves only inside the current window's result set; it never queries another window, so it
	 * cannot cross a window boundary.
	 */
	@Override
	public boolean relative(int rows) throws SQLException {
		return retRS.relative(rows);
	}

	@Override
	public boolean rowDeleted() throws SQLException {
		return retRS.rowDeleted();
	}

	@Override
	public boolean rowInserted() throws SQLException {
		return retRS.rowInserted();
	}

	@Override
	public boolean rowUpdated() throws SQLException {
		return retRS.rowUpdated();
	}

	@Override
	public void updateArray(int columnIndex, Array value) throws SQLException {
		retRS.updateArray(columnIndex, value);
	}

	@Override
	public void updateArray(String columnLabel, Array value) throws SQLException {
		retRS.updateArray(columnLabel, value);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		retRS.updateAsciiStream(columnIndex, x, length);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length)
			throws SQLException {
		retRS.updateAsciiStream(columnLabel, x, length);
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal value)
			throws SQLException {
		retRS.updateBigDecimal(columnIndex, value);
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal value)
			throws SQLException {
		retRS.updateBigDecimal(columnLabel, value);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length)
			throws SQLException {
		retRS.updateBinaryStream(columnIndex, x, length);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length)
			throws SQLException {
		retRS.updateBinaryStream(columnLabel, x, length);
	}

	@Override
	public void updateBlob(int columnIndex, Blob value) throws SQLException {
		retRS.updateBlob(columnIndex, value);
	}

	@Override
	public void updateBlob(String columnLabel, Blob value) throws SQLException {
		retRS.updateBlob(columnLabel, value);
	}

	@Override
	public void updateBoolean(int columnIndex, boolean value)
			throws SQLException {
		retRS.updateBoolean(columnIndex, value);
	}

	@Override
	public void updateBoolean(String columnLabel, boolean value)
			throws SQLException {
		retRS.updateBoolean(columnLabel, value);
	}

	@Override
	public void updateByte(int columnIndex, byte value) throws SQLException {
		retRS.updateByte(columnIndex, value);
	}

	@Override
	public void updateByte(String columnLabel, byte value) throws SQLException {
		retRS.updateByte(columnLabel, value);
	}

	@Override
	public void updateBytes(int columnIndex, byte[] value) throws SQLException {
		retRS.updateBytes(columnIndex, value);
	}

	@Override
	public void updateBytes(String columnLabel, byte[] value)
			throws SQLException {
		retRS.updateBytes(columnLabel, value);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length)
			throws SQLException {
		retRS.updateCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader x, int length)
			throws SQLException {
		retRS.updateCharacterStream(columnLabel, x, length);
	}

	@Override
	public void updateClob(int columnIndex, Clob value) throws SQLException {
		retRS.updateClob(columnIndex, value);
	}

	@Override
	public void updateClob(String columnLabel, Clob value) throws SQLException {
		retRS.updateClob(columnLabel, value);
	}

	@Override
	public void updateDate(int columnIndex, Date value) throws SQLException {
		retRS.updateDate(columnIndex, value);
	}

	@Override
	public void updateDate(String columnLabel, Date value) throws SQLException {
		retRS.updateDate(columnLabel, value);
	}

	@Override
	public void updateDouble(int columnIndex, double value) throws SQLException {
		retRS.updateDouble(columnIndex, value);
	}

	@Override
	public void updateDouble(String columnLabel, double value)
			throws SQLException {
		retRS.updateDouble(columnLabel, value);
	}

	@Override
	public void updateFloat(int columnIndex, float value) throws SQLException {
		retRS.updateFloat(columnIndex, value);
	}

	@Override
	public void updateFloat(String columnLabel, float value)
			throws SQLException {
		retRS.updateFloat(columnLabel, value);
	}

	@Override
	public void updateInt(int columnIndex, int value) throws SQLException {
		retRS.updateInt(columnIndex, value);
	}

	@Override
	public void updateInt(String columnLabel, int value) throws SQLException {
		retRS.updateInt(columnLabel, value);
	}

	@Override
	public void updateLong(int columnIndex, long value) throws SQLException {
		retRS.updateLong(columnIndex, value);
	}

	@Override
	public void updateLong(String columnLabel, long value) throws SQLException {
		retRS.updateLong(columnLabel, value);
	}

	@Override
	public void updateNull(int columnIndex) throws SQLException {
		retRS.updateNull(columnIndex);
	}

	@Override
	public void updateNull(String columnLabel) throws SQLException {
		retRS.updateNull(columnLabel);
	}

	@Override
	public void updateObject(int columnIndex, Object value) throws SQLException {
		retRS.updateObject(columnIndex, value);
	}

	@Override
	public void updateObject(String columnLabel, Object value)
			throws SQLException {
		retRS.updateObject(columnLabel, value);
	}

	@Override
	public void updateObject(int columnIndex, Object value, int scaleOrLength)
			throws SQLException {
		retRS.updateObject(columnIndex, value);
	}

	@Override
	public void updateObject(String columnLabel, Object value, int scaleOrLength)
			throws SQLException {
		retRS.updateObject(columnLabel, value);
	}

	@Override
	public void updateRef(int columnIndex, Ref value) throws SQLException {
		retRS.updateRef(columnIndex, value);
	}

	@Override
	public void updateRef(String columnLabel, Ref value) throws SQLException {
		retRS.updateRef(columnLabel, value);
	}

	@Override
	public void updateRow() throws SQLException {
		retRS.updateRow();
	}

	@Override
	public void updateShort(int columnIndex, short value) throws SQLException {
		retRS.updateShort(columnIndex, value);
	}

	@Override
	public void updateShort(String columnLabel, short value)
			throws SQLException {
		retRS.updateShort(columnLabel, value);
	}

	@Override
	public void updateString(int columnIndex, String value) throws SQLException {
		retRS.updateString(columnIndex, value);
	}

	@Override
	public void updateString(String columnLabel, String value)
			throws SQLException {
		retRS.updateString(columnLabel, value);
	}

	@Override
	public void updateTime(int columnIndex, Time value) throws SQLException {
		retRS.updateTime(columnIndex, value);
	}

	@Override
	public void updateTime(String columnLabel, Time value) throws SQLException {
		retRS.updateTime(columnLabel, value);
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp value)
			throws SQLException {
		retRS.updateTimestamp(columnIndex, value);
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp value)
			throws SQLException {
		retRS.updateTimestamp(columnLabel, value);
	}

	/**
	 * Applies only to the current window's result set; later windows come from newly prepared
	 * statements that are never given this value.
	 */
	@Override
	public void setFetchSize(int fetchSize) throws SQLException {
		retRS.setFetchSize(fetchSize);
	}

	@Override
	public int getHoldability() throws SQLException {
		return retRS.getHoldability();
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException {
		return retRS.getNCharacterStream(columnIndex);
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException {
		return retRS.getNCharacterStream(columnLabel);
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException {
		return retRS.getNClob(columnIndex);
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException {
		return retRS.getNClob(columnLabel);
	}

	@Override
	public String getNString(int columnIndex) throws SQLException {
		return retRS.getNString(columnIndex);
	}

	@Override
	public String getNString(String columnLabel) throws SQLException {
		return retRS.getNString(columnLabel);
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException {
		return retRS.getRowId(columnIndex);
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException {
		return retRS.getRowId(columnLabel);
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException {
		return retRS.getSQLXML(columnIndex);
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException {
		return retRS.getSQLXML(columnLabel);
	}

	/**
	 * Reflects the current window's result set: true after close(), but it throws
	 * NullPointerException if neither next() nor close() has run.
	 */
	@Override
	public boolean isClosed() throws SQLException {
		return retRS.isClosed();
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x)
			throws SQLException {
		retRS.updateAsciiStream(columnIndex, x);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x)
			throws SQLException {
		retRS.updateAsciiStream(columnLabel, x);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		retRS.updateAsciiStream(columnIndex, x, length);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x,
			long length) throws SQLException {
		retRS.updateAsciiStream(columnLabel, x, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x)
			throws SQLException {
		retRS.updateBinaryStream(columnIndex, x);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x)
			throws SQLException {
		retRS.updateBinaryStream(columnLabel, x);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length)
			throws SQLException {
		retRS.updateBinaryStream(columnIndex, x, length);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x,
			long length) throws SQLException {
		retRS.updateBinaryStream(columnLabel, x, length);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream)
			throws SQLException {
		retRS.updateBlob(columnIndex, inputStream);
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream)
			throws SQLException {
		retRS.updateBlob(columnLabel, inputStream);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream, long length)
			throws SQLException {
		retRS.updateBlob(columnIndex, inputStream, length);
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream,
			long length) throws SQLException {
		retRS.updateBlob(columnLabel, inputStream, length);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x)
			throws SQLException {
		retRS.updateCharacterStream(columnIndex, x);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
		retRS.updateCharacterStream(columnLabel, reader);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
		retRS.updateCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
		retRS.updateCharacterStream(columnLabel, reader, length);
	}

	@Override
	public void updateClob(int columnIndex, Reader reader) throws SQLException {
		retRS.updateClob(columnIndex, reader);
	}

	@Override
	public void updateClob(String columnLabel, Reader reader)
			throws SQLException {
		retRS.updateClob(columnLabel, reader);
	}

	@Override
	public void updateClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		retRS.updateClob(columnIndex, reader, length);
	}

	@Override
	public void updateClob(String columnLabel, Reader reader, long length)
			throws SQLException {
		retRS.updateClob(columnLabel, reader, length);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x)
			throws SQLException {
		retRS.updateNCharacterStream(columnIndex, x);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader)
			throws SQLException {
		retRS.updateNCharacterStream(columnLabel, reader);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length)
			throws SQLException {
		retRS.updateNCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader,
			long length) throws SQLException {
		retRS.updateNCharacterStream(columnLabel, reader, length);
	}

	@Override
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException {
		retRS.updateNClob(columnIndex, nClob);
	}

	@Override
	public void updateNClob(String columnLabel, NClob nClob)
			throws SQLException {
		retRS.updateNClob(columnLabel, nClob);
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader) throws SQLException {
		retRS.updateNClob(columnIndex, reader);
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader)
			throws SQLException {
		retRS.updateNClob(columnLabel, reader);
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader, long length)
			throws SQLException {
		retRS.updateNClob(columnIndex, reader, length);
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader, long length)
			throws SQLException {
		retRS.updateNClob(columnLabel, reader, length);
	}

	@Override
	public void updateNString(int columnIndex, String nString)
			throws SQLException {
		retRS.updateNString(columnIndex, nString);
	}

	@Override
	public void updateNString(String columnLabel, String nString)
			throws SQLException {
		retRS.updateNString(columnLabel, nString);
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException {
		retRS.updateRowId(columnIndex, x);
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException {
		retRS.updateRowId(columnLabel, x);
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject)
			throws SQLException {
		retRS.updateSQLXML(columnIndex, xmlObject);
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject)
			throws SQLException {
		retRS.updateSQLXML(columnLabel, xmlObject);
	}

	/**
	 * Wrapper checks and unwrap go to the current window's result set, not to this object, so
	 * unwrap returns an object from that window.
	 */
	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException {
		return retRS.isWrapperFor(iface);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException {
		return retRS.unwrap(iface);
	}
	/**
	 * Both typed getObject variants throw SQLFeatureNotSupportedException, which is checked,
	 * unlike the IllegalStateException thrown by the positioning methods.
	 */
	@Override
	public Object getObject(int columnIndex, Class type) throws SQLException {
		throw new SQLFeatureNotSupportedException("Not implemented");
	}
	@Override
	public Object getObject(String columnLabel, Class type) throws SQLException {
		throw new SQLFeatureNotSupportedException("Not implemented");
	}

}
