/*
 * Writes one localized default-name value for a batch of objects into a default-names table. It
 * updates existing rows first and inserts new rows only when the update touched none. For each
 * pending property it gets statement prefixes and suffixes from the connection's SQL generator. It
 * then sizes batches from the DBMS statement-length limit and the per-update object cap. For each
 * batch it appends one middle fragment per object and binds the value, locale IDs and object IDs
 * before executing.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.binders.CMDbStoreStringBinder;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.store.CMStoreUnexpected;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Uses the inherited numProps_ count and the properties_ and values_ arrays as the pending
 * property and value pairs that the batch execute writes.
 */
class CMDbStoreDefaultNamesTableUpdateDef extends CMDbStoreMultipleLocalizedStringTableUpdateDef
{
   public CMDbStoreDefaultNamesTableUpdateDef(String tableName)
   {
      super(tableName);
   }

   
   /*
    * This extension of CMDbStoreTableUpdateDef only works with rows of the DefaultNames table,
    * which are addressed by object ID only.
    */
   @Override
   void execute(CMDbConnection con, int objectID) throws SQLException, CMException, CMStoreUnexpected
   {
      // Wraps the single ID in a one-element array so it goes through the same batching and
      // statement-length logic as a larger set.
      int[] objectIDs = new int[1];
      objectIDs[0] = objectID;
      execute(con, objectIDs);
   }

   @Override
   void execute(CMDbConnection con, String additionToSetClause, int objectID) throws SQLException, CMException, CMStoreUnexpected
   {
      throw new IllegalStateException("Function is not implemented");
   }

   @Override
   void execute(CMDbConnection con, String additionToSetClause, int[] objectIDs) throws SQLException, CMException, CMStoreUnexpected
   {
      throw new IllegalStateException("Function is not implemented");
   }

   @Override
   void execute(CMDbConnection con, String additionToSetClause, String additionToWhereClause, int[] objectIDs) throws SQLException, CMException, CMStoreUnexpected
   {
      throw new IllegalStateException("Function is not implemented");
   }

   /**
    * For each pending property it generates the SQL fragments and works out how many objects fit
    * in one statement. Each batch then runs an UPDATE, and runs an INSERT only when the update
    * changed no rows and the value is non-empty. SQLException from preparing or executing
    * propagates to the caller.
    */
   @Override
   void execute(CMDbConnection con, int[] objectIDs) throws SQLException, CMException
   {
      //generate the SQL statement
      ICMDbStoreSqlGenerator sqlGenerator = con.getSqlGenerator();

      for (int propIdx = 0; propIdx != numProps_; propIdx++) {
         CMDbProperty prop = properties_[propIdx];
         // A null value is stored as the empty string, which also means the insert branch is
         // skipped for it.
         String value =  (String)values_[propIdx];
         if (value == null) {
            value = "";
         }

         CMProperty localeIdProp = null;
         // Only DEFAULTNAME is accepted, with its locale ID column taken from
         // _DEFAULTNAMELOCALEID. Any other property throws IllegalStateException, after earlier
         // properties in the loop have already been written.
         if (prop == CMProperty.DEFAULTNAME)
            localeIdProp = CMProperty._DEFAULTNAMELOCALEID;
         else
            throw new IllegalStateException("invalid property in CMDbStoreDefaultNamesTableUpdateDef");

         // A select over just the locale-ID property supplies the SELECT text and WHERE clause
         // that the generator embeds in every per-object fragment.
         CMDbStoreSelectDef localeIdSelectDef = new CMDbStoreSelectDef(con, null, new CMProperty[]{localeIdProp}, null);

         String localeIdSelectStmt = localeIdSelectDef.getSelectStmt();
         if (localeIdSelectStmt == null) {
            throw new IllegalStateException("localeIdSelectStmt couldn't be null");
         }

         String localeIdWhereClause = localeIdSelectDef.getWhereClause();

         // The generator returns four fragments in a fixed order: insert prefix, insert suffix,
         // update prefix, update suffix. The per-object middle text is later placed between each
         // prefix and its suffix.
         String[] sqlFragments= sqlGenerator.createDefaultNamesTableUpdateSQLs(getTableName(),
                                                                               prop,
                                                                               value,
                                                                               localeIdSelectStmt,
                                                                               localeIdWhereClause);
         String insertSQL = sqlFragments[0];
         String insertSQLEnd = sqlFragments[1];
         String updateSQL = sqlFragments[2];
         String updateSQLEnd = sqlFragments[3];

         // The batch size starts at the connection-wide maximum number of objects per update; a
         // positive DBMS statement-length limit can only lower it.
         int maxUpdateCMIDs = CMDbConnection.getMaxObjectsInUpdate();
         int maxStmtLength = CMDbConnection.getDbmsInfo().getDbmsMaxStatementLength();
         int maxObjectsInSQL = maxUpdateCMIDs;
         if (maxStmtLength > 0) {
            //calculate the max number of CMIDs that can be updated at one SQL statement
            StringBuffer insertSQL1 = new StringBuffer();
            StringBuffer updateSQL1 = new StringBuffer();
            // A throwaway fragment for sample index 100 measures how much text each object adds to
            // the update. For example, with a limit of 32000, prefix plus suffix of 2000 and a
            // fragment of 300, (32000 - 2000) / 300 gives 100 objects, which is then capped by
            // maxUpdateCMIDs.
            sqlGenerator.appendDefaultNamesTableUpdateMiddleSQLsForOneCMID(100,
                                                                              localeIdSelectStmt,
                                                                              localeIdWhereClause,
                                                                              insertSQL1,
                                                                              updateSQL1);
            maxObjectsInSQL = (maxStmtLength - updateSQL.length() - updateSQLEnd.length())/
                               updateSQL1.length();
            if (maxObjectsInSQL > maxUpdateCMIDs)
               maxObjectsInSQL = maxUpdateCMIDs;
         }

         // iCMID is advanced only by the inner loop, so each pass of this loop handles the next
         // slice of objectIDs, from firstCMIDIdx up to but not including lastCMIDIdx.
         for (int iCMID = 0; iCMID < objectIDs.length; /*no increment*/) {
            StringBuffer insertSQL1 = new StringBuffer(256);
            StringBuffer updateSQL1 = new StringBuffer(256);

            int firstCMIDIdx = iCMID;
            int lastCMIDIdx;
            //these variables to know how many times to re-bind the CMID
            int numberOfCMIDsToBindUpdate = 0;
            int numberOfCMIDsToBindInsert = 0;

            // Each call appends one object's fragment to both builders and returns how many ID
            // placeholders that fragment has in the insert text (index 0) and the update text
            // (index 1). Only the last returned pair is used for binding the whole batch.
            for (int iObjectInSQL = 0; iCMID < objectIDs.length && iObjectInSQL < maxObjectsInSQL; iCMID++, iObjectInSQL++) {
               int numbersToBind[] = sqlGenerator.appendDefaultNamesTableUpdateMiddleSQLsForOneCMID(iObjectInSQL,
                                                              localeIdSelectStmt,
                                                              localeIdWhereClause,
                                                              insertSQL1,
                                                              updateSQL1);
               numberOfCMIDsToBindInsert = numbersToBind[0];
               numberOfCMIDsToBindUpdate = numbersToBind[1];
            }
            lastCMIDIdx = iCMID;

            String updateSQLComplete = updateSQL + updateSQL1.toString() + updateSQLEnd;
            PreparedStatement update = con.prepareStatement(updateSQLComplete);
            PreparedStatement insertStmt = null;

            int result;
            CMDbStoreStringLocale locale;

            // The locale is looked up from the execution context's content-locale preference; its
            // internal and mapped IDs are bound into any inserted rows.
            locale = (CMDbStoreStringLocale)(CMDbStoreStringLocales.findLocale(CMExecutionContext.get().getPreference(CMPreference.CONTENTLOCALE)));

            try {
               //update column binding
               int colIdx = 1;
               // Update parameter 1 is the value, and each object's ID then fills
               // numberOfCMIDsToBindUpdate consecutive placeholders. For example, 3 objects with 2
               // placeholders each bind IDs at parameters 2 through 7.
               CMDbStoreStringBinder.bind(update, colIdx++, value);

               for (int bindCMIDIdx = firstCMIDIdx; bindCMIDIdx < lastCMIDIdx; bindCMIDIdx++) {
                  for (int CMIDColIdx = 0; CMIDColIdx < numberOfCMIDsToBindUpdate; CMIDColIdx++) {
                     update.setInt(colIdx++, objectIDs[bindCMIDIdx]);
                  }
               }

               //execute update statement...
               result = CMDbConnection.executeUpdate(update);

               //only insert row if there was no update done previously.
               if (result == 0 && !value.equals("")) {
                  // The insert reuses the same batch's insert fragments, so it covers the same
                  // slice of objects as the update that affected no rows.
                  String insertSQLComplete = insertSQL + insertSQL1.toString() + insertSQLEnd;
                  insertStmt = con.prepareStatement(insertSQLComplete);

                  //insert column binding
                  colIdx = 1;
                  // The bind order is fixed: locale internal ID, value, normalized flag, and the
                  // mapped locale ID twice. Object IDs therefore start at parameter 6.
                  insertStmt.setShort(colIdx++, locale.getInternalID()); //<-- CMIDLOCALEID
                  CMDbStoreStringBinder.bind(insertStmt, colIdx++, value); //<-- DEFAULTNAME
                  insertStmt.setBoolean(colIdx++, true); //<-- DEFAULTISNORMALIZED
                  insertStmt.setShort(colIdx++, locale.getMappedID()); //<-- MAPPEDLOCALEIDFORCURRENTPREF
                  insertStmt.setShort(colIdx++, locale.getMappedID()); //<-- MAPPEDLOCALEIDFORDEFAULTPREF

                  for (int bindCMIDIdx = firstCMIDIdx; bindCMIDIdx < lastCMIDIdx; bindCMIDIdx++) {
                     for (int CMIDColIdx = 0; CMIDColIdx < numberOfCMIDsToBindInsert; CMIDColIdx++) {
                        insertStmt.setInt(colIdx++, objectIDs[bindCMIDIdx]);
                     }
                  }

                  //execute insert statement...
                  CMDbConnection.executeUpdate(insertStmt);
               }
            }
            finally {
               // Both statements are closed for every batch even when binding or execution throws;
               // insertStmt is still null when no insert was prepared.
               CMDbStoreUtil.safeCloseStatement(update);
               CMDbStoreUtil.safeCloseStatement(insertStmt);
            }
         }
      }
   }
}
