/*
 * Holds the metadata for one database column: its table, name, id, JDBC type code, length, and
 * nullability and national-character flags.
 */
package com.norbevia.cm.dbstore;

import java.sql.Types;

/**
 *  <p>
 *  A column in the database.
 *  </p>
 */
class CMDbColumn {
    // ** Constructors
    public CMDbColumn( String table, String column, String id ) {
        table_ = table;
        name_ = column;
        id_ = id;
        // Length stays -1 until setLength is called, and a new column counts as nullable.
        length_ = -1;
        isNullable = true;
    }

    // ** Accessors
    String getName() { return name_; }
    String getTable() { return table_; }
    String getID() { return id_; }
    void setDbType( int dbType ) { dbType_ = dbType; }
    int getDbType( ) { return dbType_; }
    int getLength() { return length_; }
    void setLength(int length) { length_ = length; }
    
    boolean isLob() {
    	// True for CLOB, BLOB, LONGVARBINARY, LONGVARCHAR, LONGNVARCHAR and the raw type code -10;
    	// a column whose type was never set keeps code 0 and matches none of them.
    	return dbType_==Types.CLOB || dbType_==Types.BLOB || dbType_==Types.LONGVARBINARY ||
    		dbType_==Types.LONGVARCHAR || dbType_==Types.LONGNVARCHAR || dbType_==-10;
    }
    // ** Members
    private String      name_;
    private String      table_;
    private String      id_;
    private int         dbType_;
    private int         length_;
    /**
     * Stays false until setCanContainNationalChar is called.
     */
    private boolean     canContainNationalChar_;
    private boolean 	isNullable; // true is default

    
    boolean getCanContainNationalChar()
    {
      return canContainNationalChar_;
    }
    
    void setCanContainNationalChar(boolean flag)
    {
      canContainNationalChar_ = flag;
    }
    
    public boolean isNullable() {
		return isNullable;
	}

	public void setIsNullable(boolean isNullable) {
		this.isNullable = isNullable;
	}
}
