-- dbInitTest: the table and function used to verify the database before it is created
-- Content store creation for Derby, part dbInitTest (run by CMDbStoreFactory: statements are separated
-- by blank lines, lines with two dashes are left out and the closing semicolon is dropped).

CREATE TABLE CMDBTEST (
 CMID INTEGER NOT NULL,
 NAME VARCHAR(256)
);

CREATE FUNCTION CM_GETDERBYFUNCTIONSVERSION() RETURNS VARCHAR(32)
 LANGUAGE JAVA PARAMETER STYLE JAVA NO SQL
 EXTERNAL NAME 'com.norbevia.cm.dbstore.derby.CMDbStoreDerbyFunctions.getCMDerbyFunctionsVersion';
