/*
 * Holds CMDbEnumeration objects by name and loads them from the database. load() reads every row
 * of CMPROPERTIES in PROPID order, decodes the DEF column as UTF-8 XML and adds one enumeration
 * per row. A duplicate name, a missing definition or an unreadable definition aborts loading with
 * IllegalStateException, and rows added before the failure stay in the map.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.util.CMStreamUtils;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

public class CMDbEnumerationSet
{
    public CMDbEnumerationSet() 
    {
    }
    
    public void	add(CMDbEnumeration dbEnum)
    {
        // put has already replaced the earlier entry by the time the duplicate is detected, so the
        // map keeps the new enumeration even though an exception is thrown.
        Object old = enums_.put(dbEnum.getName(), dbEnum);
        if (old != null) {
            throw new IllegalStateException("Duplicate enumeration: " + dbEnum.getName());
        }
    }

    public CMDbEnumeration get(String name)
    {
        CMDbEnumeration dbEnum = enums_.get(name);
        // A missing name throws instead of returning null, so callers need no null check.
        if (dbEnum == null) {
            throw new IllegalStateException("Enumeration " + name + " not found");
        }
        return dbEnum;
    }

    void load(CMDbConnection con) throws Exception
    {
        Statement stmt = null;
        try {
            // A transaction is opened only when the DBMS requires LOBs to be read inside one; the
            // finally block commits it.
            if (CMDbConnection.getDbmsInfo().readLOBinTransaction()) {
                con.beginTransaction();
            }
            stmt = con.createStatement();
    	    ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
    	    StringBuffer buffer = new StringBuffer();
    	    buffer.append(sqlGenerator.createSelectSql());
    	    // The query is built through the connection's SQL generator so the keywords match the
    	    // DBMS; only NAME (column 2) and DEF (column 3) are read.
    	    sqlGenerator.appendColumnNames(new String[] {"PROPID", "NAME", "DEF"}, buffer);
    	    buffer.append(sqlGenerator.createFromSql());
    	    buffer.append("CMPROPERTIES");
    	    buffer.append(sqlGenerator.createOrderBySql());
    	    buffer.append("PROPID");
    	    ResultSet rs = stmt.executeQuery(buffer.toString());
            while (rs.next()) {
                String enumName = rs.getString(2);
                InputStream enumDef = null;
                // Under DBMS_MSSQLSERVER and DBMS_SYBASE the column is read directly as a stream;
                // other systems go through a Blob, which may be null.
                if (CMDbConnection.dbms_ != CMDbConnection.DBMS_MSSQLSERVER && CMDbConnection.dbms_ != CMDbConnection.DBMS_SYBASE) {
                    Blob enumBlob = rs.getBlob(3);	                
                    if (enumBlob != null) {
                        enumDef = enumBlob.getBinaryStream();
                    }
                }
                else {
                    enumDef = rs.getBinaryStream(3);
                }
                if (enumDef == null) {
                    throw new IllegalStateException("Missing definition for enumeration " + enumName);
                }
                try {    		                
                    String xml = new String(CMStreamUtils.readInputStreamIntoByteArray(enumDef), "UTF-8");
                    CMDbPropertyDef propDef = new CMDbPropertyDefXMLImpl(xml);
                    add(new CMDbEnumeration(propDef));
                }
                catch (Exception ex) {
                    throw new IllegalStateException("Error reading definition of enumeration " + enumName, ex);
                }
            }		                
        }
        finally {
            if (stmt != null) {
                try { stmt.close(); } catch (SQLException e) { }
            }
            if (con.inTransaction()) {
                // Commit errors are ignored so they cannot hide an exception thrown while loading.
                try { con.commitTransaction(); } catch(SQLException e) {}
            }
        }
    }   
    
    
    /**
     * The map is package-visible and starts with room for 20 enumerations.
     */
    Map<String, CMDbEnumeration> enums_ = new HashMap<String, CMDbEnumeration>(20);
}
