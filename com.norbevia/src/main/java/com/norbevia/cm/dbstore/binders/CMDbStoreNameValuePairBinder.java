package com.norbevia.cm.dbstore.binders;

import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.util.CMObjectRef;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

//NameValuePair binder. Converts to/from Dbms dependent formats

public class CMDbStoreNameValuePairBinder implements CMDbStoreDataBinder {

    /**
     * bind data for the current record
     * 
     * @param stmt - output
     * @param bindIndex - input 
     * @param valueToBind - input value to bind
     * @return - nextIndex 
     * @exception SQLException 
     */
    public final int bindData(PreparedStatement stmt,
                                int bindIndex, 
                                Object valueToBind)
        
        throws SQLException {

        // The value must be an Object[] of {String name, byte[] data}. The name is required; the
        // data may be null.
        if (valueToBind==null) {
            throw new IllegalStateException("NameValuePair cannot be null");
        }

        Object[] datum = (Object[])valueToBind;

        if (datum[0]==null) {
            throw new IllegalStateException("Name cannot be null for NameValuePair");
        }
        // Name
        stmt.setString(bindIndex, (String)datum[0]);

        // Value
        // The value is not bound for dbms 2 with the thin driver
        if (!((CMDbConnection.dbms_==CMDbConnection.DBMS_ORACLE)&&CMDbConnection.getDbmsInfo().getIsThinDriver())) {

            // With dbms 2 and the thin driver, the value column is left unbound, yet the index
            // still advances by two.
            byte[] data = (byte[])datum[1];
            // For a long byte array (except on dbms 1),
            // use the setBinaryStream rather than setBytes
            if (data!=null && 
                data.length>5000 && 
                CMDbConnection.dbms_!=CMDbConnection.DBMS_MSSQLSERVER) {
                // Arrays longer than 5000 bytes are streamed, except on dbms 1, which always uses
                // setBytes.
                stmt.setBinaryStream(bindIndex+1, new ByteArrayInputStream(data), data.length);
            } else {	
                stmt.setBytes(bindIndex+1, data);
            }
        }
        // Name and value take two columns in every case.
        return bindIndex+2;
    }


    /**
     * get next name/value pair record
     * 
     * @param rs - resultset
     * @param getIndex - input/output
     * @param valueByRef - output, the name/value pair built from the next 2 columns
     * @return - next column index
     * @exception SQLException
     */
    public int getData(ResultSet rs,
                       int getIndex,
                       CMObjectRef valueByRef)
        throws SQLException {

        String name = rs.getString(getIndex);

        // For dbms 1 and 4, use getBinaryStream as opposed to blob
        InputStream value = null;
        // dbms 1 and 4 read the value as a binary stream; other dbms read it through a Blob.
        if (CMDbConnection.dbms_==CMDbConnection.DBMS_MSSQLSERVER ||
            CMDbConnection.dbms_==CMDbConnection.DBMS_SYBASE) {
            value = rs.getBinaryStream(getIndex+1);
        } else {	
            Blob bValue = rs.getBlob(getIndex+1);

            // A SQL NULL blob leaves value null, so the pair comes back as {name, null}.
            if (rs.wasNull()) {
                bValue = null;
            }

            if (bValue!=null) {
                value = bValue.getBinaryStream();
            }
        }

        // The value read back is an InputStream, not the byte[] that was bound.
        valueByRef.set(new Object[] {name, value});

        return getIndex + 2;
    }
}
