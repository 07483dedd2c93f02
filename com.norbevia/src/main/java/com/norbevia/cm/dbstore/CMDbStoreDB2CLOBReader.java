package com.norbevia.cm.dbstore;

import java.io.FilterReader;
import java.sql.Clob;
import java.sql.SQLException;

// Reader over the character stream of a CLOB.
 
public class CMDbStoreDB2CLOBReader extends FilterReader
{
	public CMDbStoreDB2CLOBReader(Clob clob)
		throws SQLException
	{
		// Reads the CLOB's character stream.
		super(clob.getCharacterStream());

		// Holds the Clob for as long as the reader is in use.
		clob_ = clob;
	}

	//
	// Members.
	//
	
	// Keeps a reference to the original CLOB.
	private Clob clob_;
}
