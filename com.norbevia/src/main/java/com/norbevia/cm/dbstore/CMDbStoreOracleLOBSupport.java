package com.norbevia.cm.dbstore;

import java.io.OutputStream;
import java.io.Writer;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

/**
 * Requires the ResultSet to be an Oracle driver result set, since the casts fail with
 * ClassCastException otherwise.
 */
class CMDbStoreOracleLOBSupport
{

  /**
   * Obtain a character output stream for a CLOB.
   * 
   * @param rs ResultSet
   * @param colIdx column index containing a CLOB
   * @return Writer
   * @throws SQLException if a SQL error occurs.
   */
  static Writer getCLOBStream(ResultSet rs, int colIdx)
    throws SQLException
  {
    // The returned Writer writes into the CLOB already in the row, so the row must hold a non-null
    // CLOB locator.
    OracleResultSet newRs = (OracleResultSet) rs;
    CLOB clob = newRs.getCLOB(colIdx);
    return clob.getCharacterOutputStream();
  }

  /**
   * Obtain a binary output stream for a BLOB.
   * 
   * @param rs ResultSet
   * @param colIdx column index containing a BLOB
   * @return OutputStream
   * @throws SQLException if a SQL error occurs.
   */
  static OutputStream getBLOBStream(ResultSet rs, int colIdx)
    throws SQLException
  {
    // As with CLOBs, the row must already hold a BLOB locator to write into.
    OracleResultSet newRs = (OracleResultSet) rs;
    BLOB blob = newRs.getBLOB(colIdx);
    return blob.getBinaryOutputStream();
  }


}
