package com.norbevia.cm.dbstore.derby;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CMDbStoreDerbyFunctions {
	
	/**
	 * Verifies if name is unique in PCMID using Upper case comparison. Throws a exception on failure and returns without error otherwise.
	 * Parameters: CMID of object about to be added or renamed and its new name.
	 */
	

	public static int verifyUniqueName(int newCMID, String newName) throws SQLException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean throwException = false;
		// Object names under the parent of newCMID, matched case-insensitively. If newCMID has no
		// row, the subquery yields no parent, no rows match and the call returns 0.
		String stmtStr = "select x.CMID from CMOBJNAMES x, CMOBJECTS o where o.CMID=x.CMID and o.PCMID=(select i.PCMID from CMOBJECTS i where i.CMID = ? and UPPER(x.NAME)=UPPER(?))";
		
		try{
			// Derby's nested connection of the SQL statement calling this function, so the query
			// sees that statement's transaction.
			conn = DriverManager.getConnection("jdbc:default:connection");
			stmt = conn.prepareStatement(stmtStr);
			stmt.setInt(1, newCMID);
			stmt.setString(2, newName);
			
			rs = stmt.executeQuery();
			// Rows carrying newCMID itself are ignored, so renaming an object to its own name
			// passes. The first other CMID ends the scan.
			while (rs.next() && !throwException){
				int retrievedID = rs.getInt(1);
			
				if (retrievedID != newCMID)
					throwException = true;
				}
			// This 0 is only returned when no conflict was found; otherwise the throw in finally
			// replaces it.
			return 0;	
		}
		finally{
			if(rs!=null)
		        rs.close();
			if(stmt!=null)
		        stmt.close();
			if(conn !=null)
		        conn.close();
		    // Thrown after the resources are closed, so a failed check does not leave them open.
		    if(throwException)
		    	throw new SQLException("ID_CMOBJECTS", "38499");
		}
	}

	/**
	 * Verifies if a move of the object can be performed to its new parent. This is done by verifying there are no object with the same name
	 * (case-insensitive), but different ID under the new parent. Throws exception on failure and returns otherwise.
	 * Parameters: CMID of object to be moved and PCMID of the new parent.
	 */
	public static int verifyObjectMove(int CMID, int PCMID) throws SQLException{
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		boolean throwException = false;
		String stmtStr = 
			"select * from CMOBJNAMES n where n.CMID = ? " +
			"and UPPER(n.NAME) in (select UPPER(en.NAME) " +
			"from CMOBJNAMES en where en.CMID in (select o.CMID from " +
			"CMOBJECTS o where o.PCMID = ? and o.CMID <> ?))";
		
		try{
			conn = DriverManager.getConnection("jdbc:default:connection");
			stmt = conn.prepareStatement(stmtStr);
			stmt.setInt(1, CMID);
			stmt.setInt(2, PCMID);
			// Excludes the moved object itself from the siblings under the new parent.
			stmt.setInt(3, CMID);
			rs = stmt.executeQuery();
			if (rs.next())
				throwException = true;
			return 0;
		}
		finally{
			if(rs!=null)
		        rs.close();
			if(stmt!=null)
		        stmt.close();
			if(conn !=null)
		        conn.close();
		        if(throwException)
		        	throw new SQLException("ID_CMOBJECTS", "38499");
		}
	}

	public static String getCMDerbyFunctionsVersion()
	{
		return "1.0001";
	}
}
