/*
 * Inserts each item of one or more array-valued properties as its own row keyed by the object ID,
 * optionally with the item's ordinal and the property ID. When the properties have blob columns,
 * each insert is followed by a select of the new row, and setBlobProperties binds the large-object
 * data onto that result set. References in object arrays are checked before any row of their
 * property is inserted.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMIDBasedReferencesUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
* Utility class for inserting the array property values of a CM object
*/
class CMDbStoreAddArrayDef extends CMDbStoreAddDef
{
    //
    //  Constructor
    //

    public CMDbStoreAddArrayDef(String tableName)
    {
        super(tableName);
    }

    /**
     * Binds the same value at result-set positions 1 to numBlobs_, one position per blob property,
     * each bound through the property that blobProps_ points to.
     */
    protected final void setBlobProperties(ResultSet rs, Object value) throws SQLException , CMException 
    {
        int bindPos=0;
        for (int i=0;i!=numBlobs_; i++) {
	    		bindPos++;
	    		CMDbStorePropertySerialization.bindParameterByProperty(rs, bindPos, properties_[blobProps_[i]], value);
        }
    }  

    @Override
    public void execute(CMDbConnection con, int id) throws SQLException, CMException
    {
        // Nothing is inserted when there are no properties.
        if ( numProps_ <= 0 )
            return;

        // The first property alone decides the ORD and PROPID columns of the statement, so every
        // property handled by one instance is expected to share that layout.
        CMDbProperty firstProperty = properties_[0];
        // Bind 1 is the object ID, ORD and PROPID take the next positions when present, and the
        // property's own columns start wherever bindOffset ends up. Example: with both, ORD binds
        // at 2, PROPID at 3 and the value at 4.
        int bindOffset = 2; // "cmid"

        StringBuffer stmt = new StringBuffer( 500 );
        StringBuffer values = new StringBuffer( 100 );

        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();
        sqlGenerator.appendInsertIntoTableWithCMID(tableName_, stmt);
        sqlGenerator.appendValuesForInsertIntoTableWithCMID( values );

        int ORDColIdx = -1;
        int PROPIDColIdx = -1;
        if ( firstProperty.hasOrdinal() ) {
            stmt.append(sqlGenerator.createColumnsSeparator());
            stmt.append("ORD");

            sqlGenerator.appendBindParametersSeparatorAndSymbol(values);
            ORDColIdx = bindOffset;
            ++bindOffset;
        }

        if ( firstProperty.hasPropertyID() ) {
            stmt.append(sqlGenerator.createColumnsSeparator());
            stmt.append("PROPID");

            sqlGenerator.appendBindParametersSeparatorAndSymbol(values);
            PROPIDColIdx = bindOffset;
            ++bindOffset;
        }

        completeCommand(con, stmt, values, true, true);

        PreparedStatement insertStmt = null;
        PreparedStatement blobInsert = null;
        
        try {

            insertStmt = con.prepareStatement(stmt.toString());
            CMDbStoreDataSerializer serializer = null;       

            // The blob select narrows by object ID plus the same ORD and PROPID columns to reach
            // the row just inserted. It reuses the insert's bind positions, which assumes its
            // object ID parameter also comes first.
            if ( numBlobs_ > 0 ) {
            	StringBuffer blobInsertStmt = new StringBuffer();

                blobInsertStmt.append( generateBlobSelectWithBindForObject( con ));

                if ( firstProperty.hasOrdinal() ) {
                    blobInsertStmt.append(sqlGenerator.createAndSql());
                    sqlGenerator.appendColumnEqualsBindParameterSymbol("ORD", blobInsertStmt);
                }

                if (firstProperty.hasPropertyID()) {
                    blobInsertStmt.append(sqlGenerator.createAndSql());
                    sqlGenerator.appendColumnEqualsBindParameterSymbol("PROPID", blobInsertStmt);
                }

                blobInsert = con.prepareStatement( blobInsertStmt.toString());
            }


            for ( int propIdx = 0 ; propIdx < numProps_ ; propIdx++ )
            {
                CMArrayPropertyValue arrayValue = (CMArrayPropertyValue) values_[propIdx];
                CMDbProperty property = properties_[propIdx];
                // The value is resolved through CMIDBasedReferencesUtils first; a null or empty
                // array inserts nothing.
                arrayValue = ( CMArrayPropertyValue )CMIDBasedReferencesUtils.getComplexTypeSubpropertyValue(arrayValue);
                if ((arrayValue!=null)&&(arrayValue.getSize() != 0)){
                	// Validation covers the whole array before any of its rows is inserted, so a
                	// bad reference leaves no rows for this property.
                	if ( arrayValue instanceof CMDbStoreBaseClassArray ){                    
	                    for (int i= 0; i < arrayValue.getSize(); i++) {
	    	                Object value = arrayValue.getItem(i);                    
	                        if ( (value != null) && (value instanceof CMDbStoreObjectReference)) {                        
	                            CMDbStoreObjectReference reference = (CMDbStoreObjectReference) value;

	                            if (property.columnCount() >= 2) {
	                                CMObjectClass refClass = reference.getObjectClass();
	                                // unresolved references to accounts, groups, roles or unknown classes are rejected
	                                if ( (reference.getObjectID() < 0) && ((refClass == CMObjectClass.ACCOUNT) ||
	                                     (refClass == CMObjectClass.GROUP) ||
	                                     (refClass == CMObjectClass.ROLE) || (refClass == null) ) )
	                                	throw new CMException("cmAddReferenceFailed",new CMException.Parm("Property", property.getName()), new CMException.Parm("path",reference.getSearchPath()));
	                            }
	                            // id-based properties forbid references to nonexistent objects
	                            if (property.isStoreIDBased()==true){
	                            	if (reference.getObjectID() < 0)
	                            		throw new CMException("cmAddReferenceFailed",new CMException.Parm("Property", property.getName()), new CMException.Parm("path",reference.getSearchPath()));
	                            }
	                        }
	                    }
	                }

                    for (int i= 0; i < arrayValue.getSize(); i++) {
                        Object value = arrayValue.getItem(i);
                        // Null items are skipped only for ID-based properties; other properties
                        // insert a row for them too.
                        if ( (value != null) || !property.isStoreIDBased() ) {

                            insertStmt.setInt(1, id);

                            // ORD stores the item's position in the array, starting at 0.
                            if (property.hasOrdinal())
                                insertStmt.setInt(ORDColIdx, i);

                            if (property.hasPropertyID())
                                insertStmt.setInt(PROPIDColIdx, property.getPropertyID());

                            CMDbStorePropertySerialization.bindParameterByProperty(insertStmt, bindOffset, property, value);

                            if (numBlobs_ > 0) {
                                //Get Blob serializer
                    	        serializer = property.getDataSerializer();

                    	        // The property's last column is set to 0 when the serializer
                    	        // reports a null LOB and to 1 otherwise.
                    	        insertStmt.setInt(bindOffset + property.columnCount() - 1,
                    	        		serializer.lobIsNull(value) ? 0:1);
                            }                            
                            
                            CMDbConnection.executeUpdate(insertStmt);

                            if ( blobInsert != null ) {
                                blobInsert.setInt(1, id);

                                if (property.hasOrdinal())
                                    blobInsert.setInt(ORDColIdx, i);

                                if (property.hasPropertyID())
                                    blobInsert.setInt(PROPIDColIdx, property.getPropertyID());

                                // The row just inserted is read back so its LOB columns can be
                                // written through setBlobProperties; if no row comes back, the LOB
                                // stays unwritten.
                                ResultSet rs = blobInsert.executeQuery();

                                if ( rs.next() )
                                    setBlobProperties(rs, value);
                            }
                        }
                    }
                }
            }
        } finally {
            // Both statements are closed even when validation or an insert fails.
            CMDbStoreUtil.safeCloseStatement(insertStmt);
            CMDbStoreUtil.safeCloseStatement(blobInsert);
        }
    }
}
