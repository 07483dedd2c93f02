package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.binders.CMDbStoreRepositoryBinder;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.ICMProperty;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.util.StringUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Collects the data type, size and compression flag for an external data column, then binds a
 * value with them.
 */
class ExternalDataDef
{

    private String m_dataType;
	private String m_dataSize;
	private Object m_isCompressed;

	/*
	 * Adds a column used to detemine the data type, data size and
	 * whether or not the data is compressed.
	 */
	void addColumn( ICMProperty column, Object value )
	{
		// A null value is stored as an empty string for type and size. The compression flag is
		// kept as given, including null.
		if( CMPropertyMeaning.DATATYPE.equals( column.getMeaning() ) )
		{
			m_dataType = StringUtils.defaultIfNull(value, "");
		}
		else if( CMPropertyMeaning.DATASIZE.equals( column.getMeaning() ) )
		{
			m_dataSize = StringUtils.defaultIfNull(value, "");
		}
		else if( CMPropertyMeaning._DATAISCOMPRESSED.equals( column.getMeaning() ) )
		{
			// Columns with any other meaning are ignored.
			m_isCompressed = value;
		}
	}

	// Binds without a parent ID (-1).
	void bindParameter( PreparedStatement stmt, int paramPos, Object value, int objectID )
	throws SQLException
	{
	    bindParameter(stmt, paramPos, value, objectID, -1);
	}

	// objectParentID is passed to the binder alongside objectID.
	void bindParameter( PreparedStatement stmt, int paramPos, Object value, int objectID, int objectParentID )
	throws SQLException
	{
	    // Uses whatever column values were added before this call; fields never set stay null.
	    final CMDbStoreRepositoryBinder binder =
	        new CMDbStoreRepositoryBinder( m_dataType, m_dataSize, m_isCompressed, objectID, objectParentID);
	    binder.bindData( stmt, paramPos, value );
	}

    /**
     * Returns true if the given property value is a candidate for being stored externally.
     * @param property
     * @return boolean
     */
    boolean isExternalBind( CMDbProperty property )
    {

    	// A property is external only if it is externalizable and the external object store is
    	// enabled in configuration.
    	boolean isExternal = property.isExternalizable();
        isExternal = isExternal && ConfigurationFactory.getConfig().isExternalObjectStoreEnabled();

        return isExternal;
    }


}
