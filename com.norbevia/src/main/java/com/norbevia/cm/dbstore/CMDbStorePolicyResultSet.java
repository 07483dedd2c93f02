/*
 * Holds pairs of object ID and policy byte array in memory and hands them out through the JDBC
 * ResultSet reading calls, so code written against a result set can walk them. Callers fill the
 * map with addEntry, then loop on next(), reading column 1 with getInt and column 2 with getBlob.
 * getBlob wraps the bytes in the inner PolicyBlob, of which getBytes and length return data. Rows
 * come out in ascending object-ID order because the backing map is a TreeMap, and the map, a
 * lazily created iterator and the current entry are the only state. The other ResultSet and Blob
 * members throw instead of returning data.
 */
package com.norbevia.cm.dbstore;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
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
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/** Emulation of a ResultSet of object IDs (column 1) and their policies (column 2).
 *
 */
class CMDbStorePolicyResultSet implements ResultSet {
    /** Add an entry to the result set.
     *
     * @param objectID The object ID.
     * @param policies The policies to use for the given object.
     */
    public void addEntry( Integer objectID, byte[] policies ) {
        // Stores the pair in policies_, which orders rows by ascending objectID. Putting an
        // objectID already present replaces its earlier policies, so duplicates collapse to one
        // row holding the last array given. A null objectID makes the TreeMap throw
        // NullPointerException under natural ordering, while a null policies array is kept and
        // later comes back as a null Blob from getBlob(2). All addEntry calls belong before the
        // first next(): TreeMap iterators are fail-fast, so adding after iteration has begun makes
        // the following next() throw ConcurrentModificationException.
        policies_.put( objectID, policies );
    }

    /** Wrap a blob in a Blob interface.
     *
     */
    private class PolicyBlob implements Blob {
        /** Wrap a Blob.
         *
         * @param policy The Blob to wrap.
         */
        public PolicyBlob( byte[] policy ) {
            // Keeps a reference to the map's own array without copying it, so the Blob and the
            // stored row share the same bytes; getBlob builds a fresh PolicyBlob on each call,
            // each pointing at that shared array.
            policy_ = policy;
        }

        /*
         * Methods from the Blob interface.
         * Of these, we only support getBytes and length.
         */
        @Override
        public byte[] getBytes( long offset, int length ) throws SQLException {
            // JDBC Blob positions are 1-based, so offset 1 means the first byte and offset - 1 is
            // the 0-based start; casting length to long keeps the sum in long arithmetic. A
            // request whose last byte would lie past the end is refused with SQLException. Example
            // with a 10-byte policy: getBytes(8, 5) gives 7 + 5 = 12 > 10 and throws, while
            // getBytes(3, 4) gives 2 + 4 = 6 and passes.
            if ( offset - 1 + (long)length > policy_.length ) {
                throw new SQLException();
            }
            // The default result is the stored array itself. It is returned as is when length
            // equals the whole policy, which the check above allows only with offset 1, so a
            // caller writing into the returned array changes the bytes held in policies_.
            byte[] result = this.policy_;

            // Shorter requests get a new array holding just the slice. Tracing getBytes(3, 4) on a
            // 10-byte policy: a 4-byte array is made and System.arraycopy copies source indices 2
            // to 5, the third to sixth bytes, into it. getBytes(1, 10) on the same policy skips
            // this branch and gets the whole stored array.
            if ( length < policy_.length ) {
                // Only return amount actually requested.
                result = new byte[length];
                System.arraycopy( policy_, (int)offset - 1, result, 0, length );
            }

            return result;
        }

        /**
         * Reports the full byte count of the wrapped policy, so the usual pattern getBytes(1,
         * (int) length()) passes the bounds check and returns the stored array without copying.
         */
        @Override
        public long length() throws SQLException {
            return policy_.length;
        }

        /**
         * Only getBytes and length give data. Stream access on the policy throws
         * IllegalStateException, which is unchecked, so a catch of SQLException around the call
         * will not intercept it.
         */
        @Override
        public InputStream getBinaryStream() throws SQLException {
            throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
        }

        /**
         * Searching inside the policy bytes is unavailable; a caller has to pull the bytes with
         * getBytes and scan them itself.
         */
        @Override
        public long position( byte[] pattern, long start ) throws SQLException {
            throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
        }

        /**
         * As with the byte-array form, no pattern search over the policy is offered; the Blob
         * argument form throws too.
         */
        @Override
        public long position( Blob pattern, long start ) throws SQLException {
            throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
        }

        /**
         * The wrapped array cannot be shortened through the Blob. The only way to change a row's
         * policy is another addEntry with the same objectID before iteration starts.
         */
        @Override
        public void truncate( long len ) throws SQLException {
            throw new IllegalStateException( "PolicyBlob.truncate not implemented" );
        }

        /**
         * Writes through the Blob are refused; PolicyBlob only reads the stored array.
         */
        @Override
        public int setBytes( long pos, byte[] bytes ) throws SQLException {
            throw new IllegalStateException( "PolicyBlob.setBytes not implemented" );
        }

        /**
         * The ranged write form is refused as well, with the same unchecked exception as the
         * two-argument setBytes.
         */
        @Override
        public int setBytes( long pos, byte[] bytes, int offset, int len ) throws SQLException {
            throw new IllegalStateException( "PolicyBlob.setBytes not implemented" );
        }

        /**
         * No output stream is offered over the policy, since writes through the Blob are not
         * supported.
         */
        @Override
        public OutputStream setBinaryStream( long pos ) throws SQLException {
            throw new IllegalStateException( "PolicyBlob.setBinaryStream not implemented" );
        }

        /**
         * Releasing the Blob throws rather than doing nothing, so callers that free each Blob
         * after reading it get an unchecked exception here. Dropping the reference is enough,
         * because PolicyBlob holds only the array.
         */
        @Override
        public void free() throws SQLException {
            throw new IllegalStateException( "PolicyResultSet.free not implemented" );
        }

        /**
         * Ranged stream reading throws like getBinaryStream(); getBytes(pos, length) gives the
         * same slice as an array.
         */
        @Override
        public InputStream getBinaryStream( long pos, long length ) throws SQLException {
            throw new IllegalStateException( "PolicyResultSet.getBinaryStream not implemented" );
        }

        /**
         * Shared with the row in policies_. It is never null, because getBlob returns null before
         * construction when the stored policy is null.
         */
        byte[] policy_;           ///< The policy.
    }

    // java.sql.ResultSet

    @Override
    public int getInt( int index ) throws SQLException {
        // Column 1 holds the object ID and is the only column getInt accepts; any other index,
        // including 2, throws SQLException. Call only after next() has returned true: before the
        // first next() or after it returns false, currentEntry_ is null and the dereference throws
        // NullPointerException. The Integer key is unboxed with intValue(), so a row added with
        // objectID 42 yields 42.
        if ( index != 1 ) {
            throw new SQLException();
        }
        return currentEntry_.getKey().intValue();
    }

    /**
     * Column 2 holds the policy and is the only index getBlob accepts; index 1 throws
     * SQLException. A null policy stored through addEntry comes back as a null Blob rather than an
     * empty one, so callers must null-check the result, since wasNull is not available. Like
     * getInt, it needs a current row set by a successful next().
     */
    @Override
    public Blob getBlob( int index ) throws SQLException {
        if ( index != 2 ) {
            throw new SQLException();
        }

        byte[] policy = currentEntry_.getValue();
        if ( policy == null ) {
            return null;
        }
        return new PolicyBlob( policy );
    }


    // java.sql.ResultSet

    @Override
    public boolean next() throws SQLException {
        // The iterator is created lazily on the first call, which lets addEntry fill the map
        // first. From then on cursor_ is never reset, so a result set can be walked only once.
        if( cursor_ == null ) {
            // First call.
            cursor_ = policies_.entrySet().iterator();
        }
        // Each call advances one entry in ascending objectID order. Example after addEntry(7, a)
        // and addEntry(3, b): the first next() gives the row for 3, the second gives 7, and the
        // third clears currentEntry_ and returns false. Once the iterator is exhausted, hasNext
        // stays false, so further calls keep returning false; with no entries at all, the first
        // call already returns false.
        if( cursor_.hasNext() ) {
            currentEntry_ = cursor_.next();
        } else {
            // Clearing the current entry at the end makes getInt and getBlob fail past the last
            // row instead of returning the last row again.
            currentEntry_ = null;
        }
        return currentEntry_ != null;
    }

    /**
     * Column 2 bytes are reached through getBlob(2) and then Blob.getBytes; this byte-array getter
     * throws IllegalStateException.
     */
    @Override
    public byte[] getBytes( int index ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.getBytes not implemented" );
    }

    /**
     * Movement is forward-only through cursor_, and there is no way back to an earlier row.
     */
    @Override
    public boolean previous() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.previous not implemented" );
    }

    /**
     * Rows enter only through addEntry. None of the update methods change policies_; they all
     * throw.
     */
    @Override
    public void updateNull( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateByte( int columnIndex, byte x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateObject( String columnLabel, Object x, int scaleOrLength ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * No warnings are collected, and callers that poll for warnings get an unchecked exception
     * rather than null.
     */
    @Override
    public SQLWarning getWarnings() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Reader getCharacterStream( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateDouble( String columnLabel, double x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateBigDecimal( int columnIndex, BigDecimal x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public BigDecimal getBigDecimal( int columnIndex, int scale ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public byte getByte( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * Rows come from memory, so there is no fetch size to report.
     */
    @Override
    public int getFetchSize() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Object getObject( String columnLabel, Map map ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateFloat( String columnLabel, float x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * Relative moves are not supported; advance one row at a time with next().
     */
    @Override
    public boolean relative( int rows ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Object getObject( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Time getTime( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateBinaryStream( String columnLabel, InputStream x, int length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * The object ID is read only as an int through getInt(1); the long getter throws.
     */
    @Override
    public long getLong( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateTime( int columnIndex, Time x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Clob getClob( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public BigDecimal getBigDecimal( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public double getDouble( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * No row counter is kept, so a caller needing the position must count successful next() calls
     * itself.
     */
    @Override
    public int getRow() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateDate( int columnIndex, Date x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Date getDate( String columnLabel, Calendar calendar ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public boolean getBoolean( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * wasNull is unavailable. getBlob signals a null policy by returning null, and column 1 cannot
     * be null because a TreeMap with natural ordering does not accept null keys.
     */
    @Override
    public boolean wasNull() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Ref getRef( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateTimestamp( String columnLabel, Timestamp x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * Columns are addressed only by index, 1 for the ID and 2 for the policy. No labels exist, and
     * every label-based getter throws.
     */
    @Override
    public int findColumn( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * Position is tracked only by cursor_ being null before the first next() and currentEntry_
     * being null after the end, and neither is exposed; this query throws.
     */
    @Override
    public boolean isBeforeFirst() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public BigDecimal getBigDecimal( String columnLabel, int scale ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * Iteration order is fixed by the TreeMap key order, and setting a fetch direction throws
     * instead of being ignored.
     */
    @Override
    public void setFetchDirection( int direction ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * Closing does nothing: policies_, cursor_ and currentEntry_ keep their values, so next()
     * after close() goes on iterating where it left off.
     */
    @Override
    public void close() throws SQLException {
    }

    @Override
    public Time getTime( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateBytes( int columnIndex, byte[] x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public boolean rowInserted() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public int getType() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * Returns null rather than throwing, unlike most members here, so callers that ask for the
     * statement get no exception at this point and must null-check the result.
     */
    @Override
    public Statement getStatement() throws SQLException {
        // There is no statement that we know of here...
        return null;
    }

    @Override
    public Time getTime( String columnLabel, Calendar calendar ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public long getLong( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * There is nothing to clear, yet this also throws, so it cannot be called unconditionally
     * during cleanup.
     */
    @Override
    public void clearWarnings() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateAsciiStream( int columnIndex, InputStream x, int length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * Policies are reached by column index 2 only; the label form throws.
     */
    @Override
    public Blob getBlob( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Timestamp getTimestamp( int index, Calendar calendar ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateShort( String columnLabel, short x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Time getTime( int columnIndex, Calendar calendar ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateAsciiStream( String columnLabel, InputStream x, int length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * Absolute positioning is not supported, because the TreeMap iterator in cursor_ can only step
     * forward.
     */
    @Override
    public boolean absolute( int row ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public byte getByte( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * The current row cannot be written back; policies_ changes only through addEntry.
     */
    @Override
    public void updateRow() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Date getDate( int index ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Timestamp getTimestamp( String columnLabel, Calendar calendar ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * Rows cannot be removed once added, since nothing here removes entries from policies_.
     */
    @Override
    public void deleteRow() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateLong( String columnLabel, long x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Reader getCharacterStream( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateDouble( int columnIndex, double x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * All rows are in memory. A fetch-size hint is refused with an exception rather than ignored,
     * so callers should not set one.
     */
    @Override
    public void setFetchSize( int rows ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateInt( int columnIndex, int x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public float getFloat( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * The end of data is reported only by next() returning false.
     */
    @Override
    public boolean isAfterLast() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * Label lookup is unavailable; read the ID with getInt(1).
     */
    @Override
    public int getInt( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateString( String columnLabel, String x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * Rewinding is not possible because cursor_ is never rebuilt once created; a new instance must
     * be filled to iterate again.
     */
    @Override
    public void beforeFirst() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Timestamp getTimestamp( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateObject( int columnIndex, Object x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public short getShort( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Array getArray( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Object getObject( int columnIndex, Map map ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * No concurrency mode is reported; the result set only reads from policies_.
     */
    @Override
    public int getConcurrency() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * Insertion goes through addEntry before iteration, not through an insert row.
     */
    @Override
    public void moveToInsertRow() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateFloat( int columnIndex, float x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateBoolean( String columnLabel, boolean x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Ref getRef( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateBinaryStream( int columnIndex, InputStream x, int length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public InputStream getAsciiStream( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public InputStream getAsciiStream( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * Generic object access throws; column 1 is read with getInt and column 2 with getBlob.
     */
    @Override
    public Object getObject( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateBoolean( int columnIndex, boolean x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateDate( String columnLabel, Date x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateByte( String columnLabel, byte x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public InputStream getUnicodeStream( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * Jumping to the last row is not supported. With ascending key order, the last row holds the
     * largest objectID and is the final row for which next() returns true.
     */
    @Override
    public boolean last() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public byte[] getBytes( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateNull( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * isFirst cannot be answered, because currentEntry_ is the only row state and no index is
     * kept.
     */
    @Override
    public boolean isFirst() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * Returning to the first row is not possible, since cursor_ only moves forward.
     */
    @Override
    public boolean first() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public double getDouble( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Timestamp getTimestamp( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateBytes( String columnLabel, byte[] x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public String getString( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateObject( String columnLabel, Object x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public int getFetchDirection() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * No metadata object exists. The layout is fixed at two columns, the ID as int at index 1 and
     * the policy as Blob at index 2, enforced by the index checks in getInt and getBlob.
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Date getDate( int columnIndex, Calendar calendar ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void afterLast() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public float getFloat( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateTimestamp( int columnIndex, Timestamp x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Array getArray( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * Rows are held in memory, so there is no source to refresh from; this throws.
     */
    @Override
    public void refreshRow() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void insertRow() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public boolean getBoolean( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateTime( String columnLabel, Time x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * The policy column is binary and read as a Blob; character large object access throws.
     */
    @Override
    public Clob getClob( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * Column-level streaming throws; read getBlob(2) and use Blob.getBytes instead.
     */
    @Override
    public InputStream getBinaryStream( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public boolean isLast() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public Date getDate( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public InputStream getBinaryStream( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateString( int columnIndex, String x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateCharacterStream( int columnIndex, Reader x, int length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * No text conversion of either column is offered.
     */
    @Override
    public String getString( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateBigDecimal( String columnLabel, BigDecimal x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public BigDecimal getBigDecimal( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateObject( int columnIndex, Object x, int scaleOrLength ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateCharacterStream( String columnLabel, Reader reader, int length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateInt( String columnLabel, int x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public short getShort( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateLong( int columnIndex, long x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public void updateShort( int columnIndex, short x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public InputStream getUnicodeStream( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    /**
     * No named cursor exists; the position lives only in the in-memory iterator cursor_.
     */
    @Override
    public String getCursorName() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNull not implemented" );
    }

    @Override
    public URL getURL( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.getURL not implemented" );
    }

    @Override
    public void updateArray( int columnIndex, Array x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateArray not implemented" );
    }

    @Override
    public void updateBlob( int columnIndex, Blob x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateBlob not implemented" );
    }

    @Override
    public void updateClob( int columnIndex, Clob x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateClob not implemented" );
    }

    @Override
    public void updateRef( int columnIndex, Ref x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateRef not implemented" );
    }

    @Override
    public URL getURL( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.getURL not implemented" );
    }

    @Override
    public void updateArray( String columnLabel, Array x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateArray not implemented" );
    }

    @Override
    public void updateBlob( String columnLabel, Blob x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateBlob not implemented" );
    }

    @Override
    public void updateClob( String columnLabel, Clob x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateClob not implemented" );
    }

    @Override
    public void updateRef( String columnLabel, Ref x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateRef not implemented" );
    }

    /**
     * No holdability is reported; the rows live in policies_, and this class holds no connection.
     */
    @Override
    public int getHoldability() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.getHoldability not implemented" );
    }

    @Override
    public Reader getNCharacterStream( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.getNCharacterStream not implemented" );
    }

    @Override
    public Reader getNCharacterStream( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.getNCharacterStream not implemented" );
    }

    @Override
    public NClob getNClob( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.getNClob not implemented" );
    }

    @Override
    public NClob getNClob( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.getNClob not implemented" );
    }

    @Override
    public String getNString( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.getNString not implemented" );
    }

    @Override
    public String getNString( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.getNString not implemented" );
    }

    /**
     * No row identifier exists. The object ID in column 1 identifies a row, and ascending object
     * ID is the row order.
     */
    @Override
    public RowId getRowId( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.getRowId not implemented" );
    }

    @Override
    public RowId getRowId( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.getRowId not implemented" );
    }

    /**
     * Column 2 is exposed only as a Blob of raw bytes; the XML getter throws.
     */
    @Override
    public SQLXML getSQLXML( int columnIndex ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.getSQLXML not implemented" );
    }

    @Override
    public SQLXML getSQLXML( String columnLabel ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.getSQLXML not implemented" );
    }

    @Override
    public boolean isClosed() throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.isClosed not implemented" );
    }

    @Override
    public void updateAsciiStream( int columnIndex, InputStream x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateAsciiStream not implemented" );
    }

    @Override
    public void updateAsciiStream( String columnLabel, InputStream x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateAsciiStream not implemented" );
    }

    @Override
    public void updateAsciiStream( int columnIndex, InputStream x, long length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateAsciiStream not implemented" );
    }

    @Override
    public void updateAsciiStream( String columnLabel, InputStream x, long length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateAsciiStream not implemented" );
    }

    @Override
    public void updateBinaryStream( int columnIndex, InputStream x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateBinaryStream not implemented" );
    }

    @Override
    public void updateBinaryStream( String columnLabel, InputStream x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateBinaryStream not implemented" );
    }

    @Override
    public void updateBinaryStream( int columnIndex, InputStream x, long length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateBinaryStream not implemented" );
    }

    @Override
    public void updateBinaryStream( String columnLabel, InputStream x, long length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateBinaryStream not implemented" );
    }

    /**
     * Policy bytes cannot be replaced through a stream either. Calling addEntry with the same
     * objectID before iterating overwrites the earlier array instead.
     */
    @Override
    public void updateBlob( int columnIndex, InputStream inputStream ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateBlob not implemented" );
    }

    @Override
    public void updateBlob( String columnLabel, InputStream inputStream ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateBlob not implemented" );
    }

    @Override
    public void updateBlob( int columnIndex, InputStream inputStream, long length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateBlob not implemented" );
    }

    @Override
    public void updateBlob( String columnLabel, InputStream inputStream, long length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateBlob not implemented" );
    }

    @Override
    public void updateCharacterStream( int columnIndex, Reader x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateCharacterStream not implemented" );
    }

    @Override
    public void updateCharacterStream( String columnLabel, Reader reader ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateCharacterStream not implemented" );
    }

    @Override
    public void updateCharacterStream( int columnIndex, Reader x, long length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateCharacterStream not implemented" );
    }

    @Override
    public void updateCharacterStream( String columnLabel, Reader reader, long length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateCharacterStream not implemented" );
    }

    @Override
    public void updateClob( int columnIndex, Reader reader ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateClob not implemented" );
    }

    @Override
    public void updateClob( String columnLabel, Reader reader ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateClob not implemented" );
    }

    @Override
    public void updateClob( int columnIndex, Reader reader, long length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateClob not implemented" );
    }

    @Override
    public void updateClob( String columnLabel, Reader reader, long length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateClob not implemented" );
    }

    @Override
    public void updateNCharacterStream( int columnIndex, Reader x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNCharacterStream not implemented" );
    }

    @Override
    public void updateNCharacterStream( String columnLabel, Reader reader ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNCharacterStream not implemented" );
    }

    @Override
    public void updateNCharacterStream( int columnIndex, Reader x, long length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNCharacterStream not implemented" );
    }

    @Override
    public void updateNCharacterStream( String columnLabel, Reader reader, long length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNCharacterStream not implemented" );
    }

    @Override
    public void updateNClob( int columnIndex, NClob clob ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNClob not implemented" );
    }

    @Override
    public void updateNClob( String columnLabel, NClob clob ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNClob not implemented" );
    }

    @Override
    public void updateNClob( int columnIndex, Reader reader ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNClob not implemented" );
    }

    @Override
    public void updateNClob( String columnLabel, Reader reader ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNClob not implemented" );
    }

    @Override
    public void updateNClob( int columnIndex, Reader reader, long length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNClob not implemented" );
    }

    @Override
    public void updateNClob( String columnLabel, Reader reader, long length ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNClob not implemented" );
    }

    @Override
    public void updateNString( int columnIndex, String string ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNString not implemented" );
    }

    @Override
    public void updateNString( String columnLabel, String string ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateNString not implemented" );
    }

    @Override
    public void updateRowId( int columnIndex, RowId x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateRowId not implemented" );
    }

    @Override
    public void updateRowId( String columnLabel, RowId x ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateRowId not implemented" );
    }

    @Override
    public void updateSQLXML( int columnIndex, SQLXML xmlObject ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateSQLXML not implemented" );
    }

    @Override
    public void updateSQLXML( String columnLabel, SQLXML xmlObject ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.updateSQLXML not implemented" );
    }

    /**
     * Wrapper queries throw rather than answering false, so code that probes with isWrapperFor
     * before calling unwrap gets an unchecked exception.
     */
    @Override
    public boolean isWrapperFor( Class<?> iface ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.isWrapperFor not implemented" );
    }

    /**
     * There is no wrapped object to expose; unwrap throws an unchecked IllegalStateException.
     */
    @Override
    public <T> T unwrap( Class<T> iface ) throws SQLException {
        throw new IllegalStateException( "PolicyResultSet.unwrap not implemented" );
    }


    /**
     * Unlike the other unsupported members, the typed getObject forms throw
     * SQLFeatureNotSupportedException, a subclass of SQLException, so a catch of SQLException does
     * handle these two.
     */
    @Override
    public Object getObject( int columnIndex, Class type ) throws SQLException {
        throw new SQLFeatureNotSupportedException("Not implemented");
    }

    /**
     * Like the index form, the typed label-based getter throws the checked
     * SQLFeatureNotSupportedException.
     */
    @Override
    public Object getObject(String columnLabel, Class type) throws SQLException {
        throw new SQLFeatureNotSupportedException("Not implemented");
    }

    /**
     * Backing store for all rows. A TreeMap keeps keys in ascending Integer order, which is the
     * order next() delivers them, and it permits null values but not null keys under natural
     * ordering.
     */
    private Map<Integer, byte[]> policies_ = new TreeMap<>();           ///< The set of policies.
    /**
     * Null until the first next() call creates it from policies_.entrySet(); it is never replaced
     * afterwards.
     */
    private Iterator<Map.Entry<Integer, byte[]>> cursor_;               ///< The iterator over the entries.
    /**
     * The row that getInt and getBlob read. It is null before the first next() and again after
     * next() returns false.
     */
    private Map.Entry<Integer, byte[]>           currentEntry_;         ///< The current entry (we've done next() on the cursor)
}
