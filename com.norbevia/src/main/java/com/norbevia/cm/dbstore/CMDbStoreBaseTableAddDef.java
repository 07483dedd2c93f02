/*
 * Builds and runs the INSERT that creates a new object's row in the CMOBJECTS table. The
 * constructor stores the parent ID and one timestamp used for both creation and modification. When
 * a class is given, it also queues the object-class column through the inherited addColumn.
 * execute writes the fixed columns CMID, PCMID, CREATED and MODIFIED, lets completeCommand append
 * the queued columns, then binds values in that same order and runs the update.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.binders.CMDbStoreTimestampBinder;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMDateUtils;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

class CMDbStoreBaseTableAddDef extends CMDbStoreAddDef
{
    private int parentID_;
    private Timestamp creationTime_;
    private Timestamp modificationTime_;

    public CMDbStoreBaseTableAddDef(int parentID, CMObjectClass classID)
    {
        super("CMOBJECTS");
        // dbms_ 5 is Derby
        boolean isDerby = CMDbConnection.dbms_ == CMDbConnection.DBMS_DERBY;
        parentID_ = parentID;
        // The Derby flag is passed so the helper can produce a timestamp suited to that database.
        creationTime_ = CMDateUtils.getTimestamp(isDerby);
        // A new object starts with equal creation and modification times unless a setter changes
        // them before execute.
        modificationTime_ = creationTime_;
        // With a null class no object-class column is queued, so only the four fixed columns plus
        // any others added later are inserted.
        if (classID != null)
        {
            // add the objectclass column
            addColumn((com.norbevia.cm.dbstore.CMDbProperty) CMProperty.OBJECTCLASS, classID);
        }
        return;
    }

    public Timestamp getCreationDate()          { return creationTime_; }
    public void      setCreationDate(Timestamp  datetime)     { creationTime_     = datetime; }
    public void      setModificationDate(Timestamp datetime)  { modificationTime_ = datetime; }

    public void execute(CMDbConnection con, int objectID) throws SQLException, CMException
    {
        ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();

        // insert into CMOBJECTS table (CMID, PCMID, CREATED, MODIFIED, ...)
        StringBuffer stmt = new StringBuffer(500);

        StringBuffer values = new StringBuffer(100);

        // generate the standard insert
        sqlGenerator.appendInsertIntoTable("CMOBJECTS", stmt);
        String [] columnNames = new String[] { "CMID",
                                               "PCMID",
                                               "CREATED",
                                               "MODIFIED"};
        sqlGenerator.appendColumnNames(columnNames, stmt);
        values.append(sqlGenerator.createValuesForInsertIntoCMOBJECTSSql());

        // complete the command
        completeCommand(con, stmt, values, false);

        // Prepare the statement
        PreparedStatement insertStmt = null;
        try
        {
            insertStmt = con.prepareStatement(stmt.toString());        
    
            // Bind the data to the statement
            int bindOffset = 1;
            // Binding order must match the column order given to appendColumnNames.
            insertStmt.setInt(bindOffset++, objectID);
            insertStmt.setInt(bindOffset++, parentID_);
            CMDbStoreTimestampBinder timestampBinder = new CMDbStoreTimestampBinder();
            // The binder returns the next free index, so later bindings follow whatever it
            // consumed.
            bindOffset = timestampBinder.bindData(insertStmt, bindOffset, creationTime_);
            bindOffset = timestampBinder.bindData(insertStmt, bindOffset, modificationTime_);
            // Queued columns are bound after the fixed ones, starting at the offset left by the
            // timestamps.
            bindParameters(insertStmt, bindOffset);
            CMDbConnection.executeUpdate(insertStmt);
        }
        finally
        {
            // Closing happens even when binding or the update throws, and a failed close is
            // ignored so the original exception is the one that propagates.
            if (insertStmt != null)
            {
                try
                {
                    insertStmt.close();
                }
                catch (SQLException ignore)
                {
                }
            }
        }

        return ;
    }
}
