/*
 * Declares one operation that runs an array of SQL statements on a given JDBC connection, tagged
 * with a reason string, and returns a boolean result.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMException;

import java.sql.Connection;
import java.sql.SQLException;

interface CMDbStoreExecutor
{
    boolean execute(
            Connection                  con,
            String []                   SQL,
            String                      reason)
                throws CMException, SQLException;
}
