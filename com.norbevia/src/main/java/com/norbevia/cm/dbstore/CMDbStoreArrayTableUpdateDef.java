/*
 * Rewrites the rows of an external array table for a set of host objects by deleting them and
 * inserting them again. execute builds one INSERT ... SELECT from CMOBJECTS, checks ID-based
 * references, clears each property's existing rows through clearExistingEntries, then hands the
 * statement to executeNTimesInGroups, which repeatedly calls executeNTimesInGroupsNext to advance
 * and bindParametersNext to bind one array element per execution. The cursor fields bindPropIdx_
 * and bindValueIdx_ walk properties and their elements, and the positions ORDIdx_, PROPIDIdx_,
 * bindOffset_ and blobParmIdx_ must be computed in execute before the binding methods run. Of the
 * execute variants, only the single ID and ID array forms do work; the ones taking extra clauses
 * throw.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.util.CMIDBasedReferencesUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Update definition for array tables.
 * 
 * This definition is used for external array tables that have a one-to-many
 * relationship with host object. Arrays are implemented by deleting the
 * all entries and rewriting them.
 */
public class CMDbStoreArrayTableUpdateDef extends CMDbStoreUpdateDef
{

    public CMDbStoreArrayTableUpdateDef(String table)
    {
        super(table);
    }

    void execute(CMDbConnection con, int objectID)
      throws SQLException, CMException, CMStoreUnexpected
    {
        // The single ID is wrapped in a one-element array so that the array version does all the
        // work.
        int[] objectIDs = new int[1];
        objectIDs[0] = objectID;
        execute(con, objectIDs);
    }

    void execute(CMDbConnection con, String additionToSetClause, int objectID)
      throws SQLException, CMException, CMStoreUnexpected
    {
        throw new IllegalStateException("Function is not implemented");
    }

    void execute(CMDbConnection con, String additionToSetClause, int[] objectIDs)
      throws SQLException, CMException, CMStoreUnexpected
    {
        throw new IllegalStateException("Function is not implemented");
    }

    void execute(
        CMDbConnection con, 
        String additionToSetClause, 
        String additionToWhereClause, 
        int[] objectIDs)
      throws SQLException, CMException, CMStoreUnexpected
    {
        throw new IllegalStateException("Function is not implemented");
    }

    /**
     * Uses DMLDef's execution via executeNTimes as update is really a delete
     * followed by an insert.
     */
    void execute(CMDbConnection con, int objectIDs[]) throws SQLException, CMException
    {
        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();

        // With no properties nothing is deleted or inserted.
        if (numProps_ == 0)
        {
            return; // no arrays to update
        }
        
        CMDbProperty firstProp = properties_[0];
        StringBuffer insertSQL = new StringBuffer(1024);
        StringBuffer parmList  = new StringBuffer(numProps_*2);

        // As there are multiple objectIDs, the cm id will be filled in using a select
        insertSQL.append(sqlGenerator.createInsertIntoTableWithCMIDSql(getTableName()));
        // Bind positions are counted from 1; ORD and PROPID take the first positions and
        // bindOffset_ ends at the first column parameter, e.g. with both present ORDIdx_ = 1,
        // PROPIDIdx_ = 2 and bindOffset_ = 3.
        bindOffset_ = 1;
        
        if (firstProp.hasOrdinal())
        {
            insertSQL.append(sqlGenerator.createColumnsSeparator() + "ORD");
            sqlGenerator.appendBindParametersSeparatorAndIntegerSymbol(parmList);
            ORDIdx_ = bindOffset_;
            bindOffset_++;
        }
        if (firstProp.hasPropertyID())
        {
            insertSQL.append(sqlGenerator.createColumnsSeparator() + "PROPID");
            sqlGenerator.appendBindParametersSeparatorAndIntegerSymbol(parmList);
            PROPIDIdx_ = bindOffset_;
            bindOffset_++;
        }
        
        // External tables may have additional key fields given by the filter
        if (firstProp.getFilter().length() > 0)
        {
            // A filter of the form column=value, split at the first '=', adds that column with the
            // value text inlined rather than bound, e.g. KIND=3 adds column KIND with value 3; a
            // filter with no '=' or starting with '=' adds nothing.
            String filter = CMDbStoreUtil.substituteVars(firstProp.getFilter(), null, null);
            if (filter != null && filter.length() > 0)
            {
                int equalSign = filter.indexOf("=");
                if (equalSign > 0)
                {
                    insertSQL.append(sqlGenerator.createColumnsSeparator() + filter.substring(0, equalSign));
                    parmList.append(sqlGenerator.createBindParametersSeparator());
                    parmList.append(filter.substring(equalSign + 1));
                }
            }
        }
        
        blobParmIdx_ = -1;
        int numParms = 0;
        // ID-based properties need some special handling as only the native object ID is inserted. 
        // Pick the first member of property list.
        // So number of columns is number of columns in the first property, not number of all properties.
        int numColumnProps = firstProp.isStoreIDBased() ? 1 : numProps_;
        for (int propIdx = 0; propIdx != numColumnProps; propIdx++)
        {
            CMDbProperty prop = properties_[propIdx];
            for (int colIdx = 0; colIdx != prop.columnCount(); colIdx++)
            {
                numParms++;

                insertSQL.append(sqlGenerator.createColumnsSeparator());
                CMDbColumn col = prop.getColumn(colIdx);
                insertSQL.append(col.getName());

                sqlGenerator.appendBindParameterSymbolWithCast(col.getDbType(), col.getLength(), col.isLob(), parmList);
                // For Oracle thin driver LOB columns, the zero-based position among the column
                // parameters is kept, and the last such column wins; e.g. a LOB as the second
                // column gives blobParmIdx_ = 1, bound later at bindOffset_ + 1.
                if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE
                    && CMDbConnection.getDbmsInfo().getIsThinDriver()
                    && col.isLob()
                    && !prop.isExternalizable())
                {
                    blobParmIdx_ = numParms - 1;
                }
            }
        }
        insertSQL.append(sqlGenerator.createClosingBracket());
            // CMID and the assembled values are selected from CMOBJECTS, so the object ID column
            // comes from that table; the statement ends with the WHERE keyword and its condition
            // is not added in this method.
            insertSQL.append(sqlGenerator.createSelectForInsertSql()); // select assembled values to insert
            insertSQL.append("CMID");         
            insertSQL.append(parmList.toString());
            insertSQL.append(sqlGenerator.createFromSql() + "CMOBJECTS");
            insertSQL.append(sqlGenerator.createWhereSql());
          
        // The CMOBJECTS subquery retrieves the object IDs which will actually be inserted.
        // References to non-existing objects are detected early below.

        for (int propIdx = 0; propIdx != numProps_; propIdx++)
        {
            CMDbProperty prop = properties_[propIdx];
            CMArrayPropertyValue values = (CMArrayPropertyValue)values_[propIdx];
            values = (CMArrayPropertyValue)CMIDBasedReferencesUtils.getComplexTypeSubpropertyValue(values);
            // The value is first unwrapped to its complex-type subproperty; only non-empty
            // CMDbStoreBaseClassArray values get the reference check.
            if (values != null && values.getSize() != 0 && values instanceof CMDbStoreBaseClassArray)
            {
                CMDbStoreBaseClassArray dbValues = (CMDbStoreBaseClassArray)values;
                if (prop.isStoreIDBased())
                {
                    // Series of objects pointing to other objects.
                    // Do an early check for broken searchpaths (usual referential integrity violation case:
                    // some other transaction removing the necessary dependent objects)
                    for (int i = 0; i < dbValues.getSize(); i++)
                    {
                        CMDbStoreObjectReference reference = (CMDbStoreObjectReference)dbValues.getReference(i);
                        // A negative object ID means the reference's search path did not resolve,
                        // so the update fails with cmAddReferenceFailed, naming the property and
                        // path, before this property's rows are deleted.
                        if (reference != null && 
                            reference.getObjectID() < 0)
                        {
                            throw new CMException("cmAddReferenceFailed", new CMException.Parm("Property", prop.getName()), new CMException.Parm("path", reference.getSearchPath()));
                        }
                    }
                }
            }
            
            // Delete all existing entries of this property before inserting.
            clearExistingEntries(con, objectIDs, prop);
        }
        // Resetting the cursor makes the first executeNTimesInGroupsNext call start at property 0,
        // element 0.
        bindPropIdx_ = -1; // reinitialize
        bindValueIdx_ = -1;
        executeNTimesInGroups(con, insertSQL.toString(), objectIDs, null);
        postExecute(con);
    }

    // Methods overridden from DMLDef                                   

    // Support for executeNTimesInGroups:
    // Remembers the current iteration property and its value index

    private int bindPropIdx_ = -1;
    /**
     * Current property and element being bound; -1 means iteration has not started.
     */
    private int bindValueIdx_ = -1;
    // Cached (special) offsets for ordinals and property IDs
    private int ORDIdx_ = -1;
    private int PROPIDIdx_ = -1;
    private int bindOffset_ = 1;
    /**
     * Zero-based LOB parameter position among the column parameters, or -1 when no temp blob ID is
     * bound.
     */
    private int blobParmIdx_ = -1;

    protected void resetBindParameters()
      throws SQLException
    {
        bindPropIdx_ = -1;
        bindValueIdx_ = -1;
        // Dropping the blob IDs makes the next Oracle LOB property create its own temp blobs.
        blobStmts_ = null;
    }

    private void nextProperty()
    {
        // Moves to the next property, resets to its first element and forgets the previous
        // property's temp blob IDs.
        if (bindPropIdx_ < 0)
            bindPropIdx_ = 0;
        else
            bindPropIdx_++;
        bindValueIdx_ = 0;
        blobStmts_ = null;
    }
    
    protected boolean executeNTimesInGroupsNext(CMDbConnection con)
      throws SQLException, CMException
    {
        CMDbProperty prop = null;
        CMArrayPropertyValue values = null;
        // Advances the cursor to the next element that can be bound; e.g. array sizes {2, 0, 1}
        // give (0,0), then (0,1), then (2,0) with the empty property skipped, and the fourth call
        // returns false.
        if (bindPropIdx_ < 0) // uninitialized
        {
            nextProperty();
        }                
        else
        {
            bindValueIdx_ ++;
        }
        boolean bFound = false;
        while (!bFound && bindPropIdx_ < numProps_)
        {
            // Once past the last element of the current property, move to the next one.
            if ((bindValueIdx_ > 0) && (bindValueIdx_ >= ((CMArrayPropertyValue)values_[bindPropIdx_]).getSize()))
            {
                nextProperty();
            }
            if (bindValueIdx_ == 0)
            {
                // Skip completely empty properties
                while (bindPropIdx_ < numProps_ && 
                        (values_[bindPropIdx_] == null || 
                         ((CMArrayPropertyValue)values_[bindPropIdx_]).getSize() == 0)) 
                {
                    nextProperty();
                }
            }
            if (bindPropIdx_ < numProps_ && properties_[bindPropIdx_].isStoreIDBased())
            {
                prop = properties_[bindPropIdx_];
                values = (CMArrayPropertyValue)values_[bindPropIdx_];
                values = (CMArrayPropertyValue)CMIDBasedReferencesUtils.getComplexTypeSubpropertyValue(values);
                // Skip null values
                while (bindValueIdx_ < values.getSize() && values.getItem(bindValueIdx_) == null) 
                {
                    bindValueIdx_++;
                }
                
            }
            if (bindPropIdx_ < numProps_ && bindValueIdx_ < ((CMArrayPropertyValue)values_[bindPropIdx_]).getSize())
            {
                // We have a value to bind
                bFound = true;
            }
        }
        if (bindPropIdx_ < numProps_)
        {
            if (prop == null)
                prop = properties_[bindPropIdx_];
            if (values == null)
            {
                values = (CMArrayPropertyValue)values_[bindPropIdx_];
                values = (CMArrayPropertyValue)CMIDBasedReferencesUtils.getComplexTypeSubpropertyValue(values);
            }
            // For the Oracle thin driver, all LOB elements of a property are stored as temp blobs
            // once, on entering it; each resulting ID is kept at its element index, and null LOBs
            // leave a null entry.
            if (CMDbConnection.dbms_ == CMDbConnection.DBMS_ORACLE &&
                    CMDbConnection.getDbmsInfo().getIsThinDriver() &&
                    prop.storedAsBlob() &&
                    blobStmts_ == null &&
                    !prop.isExternalizable())
            {
                // Create blob values for next property
                CMDbStoreDataSerializer serializer = prop.getDataSerializer();
                blobStmts_ = new Integer[values.getSize()];
                int valueCount = values.getSize();
                for (int valueIdx = 0; valueIdx != valueCount; valueIdx++)
                {
                    Object entryValue = values.getItem(valueIdx);
                    if (!serializer.lobIsNull(entryValue))
                    {
                        blobStmts_[valueIdx] = con.storeTempBlob(prop, entryValue);
                    }
                }
            }
        }
        return bindPropIdx_ < numProps_;
    }

    protected int bindParametersNext(int bindOffset, PreparedStatement stmt)
      throws SQLException, CMException
    {
        int nextBindOffset = bindOffset;
        if (bindPropIdx_ < 0 ||
            bindValueIdx_ < 0 ||
            bindPropIdx_ >= numProps_ ||
            values_[bindPropIdx_] == null ||
            ((CMArrayPropertyValue)values_[bindPropIdx_]).getSize() == 0 ||
            bindValueIdx_ >= ((CMArrayPropertyValue)values_[bindPropIdx_]).getSize())
        {
            throw new IllegalStateException("No next bind value");
        }
        // The bind positions were fixed in execute relative to 1, so any other starting offset
        // cannot be handled.
        if (bindOffset != 1)
        {
            throw new IllegalStateException("Cannot handle bind offset");
        }
        CMDbProperty prop = properties_[bindPropIdx_];
        CMArrayPropertyValue values = (CMArrayPropertyValue)values_[bindPropIdx_];
        values = (CMArrayPropertyValue)CMIDBasedReferencesUtils.getComplexTypeSubpropertyValue(values);
        Object value = values.getItem(bindValueIdx_);
        if (value == null && prop.isStoreIDBased())
        {
            throw new IllegalStateException("Null value item was not skipped for ID-based property.");
        }
        if (prop.hasOrdinal())
        {
            // The element index becomes the ordinal, so element 0 is stored with ORD 0 and array
            // order is preserved.
            stmt.setInt(ORDIdx_, bindValueIdx_); // the value index is used as ordinal
        }
        if (prop.hasPropertyID())
        {
            stmt.setInt(PROPIDIdx_, prop.getPropertyID());
        }
        // The current element is serialized into the property's columns starting at bindOffset_;
        // the offset this returns is what the method returns.
        nextBindOffset = CMDbStorePropertySerialization.bindParameterByProperty(
            stmt,
            bindOffset_,
            prop,
            value);
        if (blobParmIdx_ >= 0)
        {
            // Bind blob
            Object blobStmt = blobStmts_[bindValueIdx_];
            // Binds the element's temp blob ID, or an SQL NULL integer when its LOB was null.
            if (blobStmt != null)
                stmt.setInt(bindOffset_ + blobParmIdx_, ((Integer)blobStmt).intValue());                    
            else
                stmt.setNull(bindOffset_ + blobParmIdx_, java.sql.Types.INTEGER);                    
        }
        return nextBindOffset;
    }

    // Local methods

    void clearExistingEntries(CMDbConnection con, int[] objectIDs, CMDbProperty prop)
      throws SQLException, CMException
    {
        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();

        StringBuffer buffer = new StringBuffer();
        boolean bBufferIsEmpty = true;

        CMDbStoreDeleteDef deleteDef = new CMDbStoreDeleteDef(getTableName());
        // The delete condition is the substituted filter, then AND PROPID = ? with the property ID
        // as its bind value; with neither, null is passed as the extra condition.
        if (prop.getFilter().length() > 0)
        {
            buffer.append(CMDbStoreUtil.substituteVars(prop.getFilter(), null, null));
            bBufferIsEmpty = false;
        }
        if (prop.hasPropertyID())
        {
            if (!bBufferIsEmpty)
            {
                buffer.append(sqlGenerator.createAndSql());
            }
            sqlGenerator.appendColumnEqualsBindParameterSymbol("PROPID", buffer);
            deleteDef.addBindVariable(new Integer(prop.getPropertyID()));
            bBufferIsEmpty = false;
        }
        deleteDef.execute(con, bBufferIsEmpty ? null : buffer.toString(), objectIDs);
    }
    
    /**
     * Empty hook run after all inserts; it does nothing here.
     */
    void postExecute(CMDbConnection con)
      throws SQLException
    {
    }

}
