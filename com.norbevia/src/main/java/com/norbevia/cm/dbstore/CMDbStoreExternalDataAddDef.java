/*
 * Insert definition that also records every column in an ExternalDataDef. That definition binds
 * the properties it claims, receiving the object ID and parent ID. All other properties bind
 * through the normal insert path.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMException;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class CMDbStoreExternalDataAddDef extends CMDbStoreAddDef {
    private final ExternalDataDef dataDef;
    private final int objectParentID;
    private int objectID;
    
    CMDbStoreExternalDataAddDef(String tableName, int objectParentID) {
        this(new ExternalDataDef(), tableName, objectParentID);
    }
    
    CMDbStoreExternalDataAddDef(ExternalDataDef dataDef, String tableName, int objectParentID) {
        super (tableName);
        this.dataDef = dataDef;
        this.objectParentID = objectParentID;
    }

    public void execute( CMDbConnection con, int objectID ) throws SQLException, CMException {
        // Stored before super.execute because bindParameter passes this.objectID to the external
        // definition; a bind made before any execute would see 0.
        this.objectID = objectID;
        super.execute(con, objectID);
    }
    
    public void addColumn(CMDbProperty column, Object value) {
        super.addColumn(column, value);
        // Each column goes to both the base definition and dataDef, so isExternalBind can decide
        // per property at bind time.
        dataDef.addColumn(column, value);
    }

    void bindParameter(PreparedStatement stmt, int paramPos,
            CMDbProperty property, Object value) throws SQLException,
            CMException {
        if (dataDef.isExternalBind(property)) {
            dataDef.bindParameter(stmt, paramPos, value, this.objectID, this.objectParentID);
        }
        else {
            super.bindParameter(stmt, paramPos, property, value);
        }
    }
}
