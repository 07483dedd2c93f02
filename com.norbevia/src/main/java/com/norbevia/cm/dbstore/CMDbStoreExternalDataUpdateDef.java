/*
 * Update counterpart of the external-data insert definition. Columns are recorded in both the base
 * update definition and an ExternalDataDef, and the ExternalDataDef binds the properties it claims
 * using the object ID fixed at construction.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class CMDbStoreExternalDataUpdateDef extends CMDbStoreUpdateDef {
    private final ExternalDataDef dataDef;
    private final int objectID;

    CMDbStoreExternalDataUpdateDef(String table, int objectID) {
        this(new ExternalDataDef(), table, objectID);
    }
    
    CMDbStoreExternalDataUpdateDef(ExternalDataDef dataDef, String table, int objectID) {
        super(table);
        this.dataDef = dataDef;
        this.objectID = objectID;
    }
    
    public void addColumn(CMDbProperty column, Object value) {
        super.addColumn(column, value);
        dataDef.addColumn(column, value);
    }

    void bindParameter(PreparedStatement stmt, int paramPos,
            CMDbProperty property, Object value) throws SQLException,
            CMException {
        if (dataDef.isExternalBind(property)) {
            // No parent ID is passed here. The object ID comes from the constructor, so no execute
            // override is needed to capture it.
            dataDef.bindParameter(stmt, paramPos, value, this.objectID);
        }
        else {
            super.bindParameter(stmt, paramPos, property, value);
        }
    }
}
