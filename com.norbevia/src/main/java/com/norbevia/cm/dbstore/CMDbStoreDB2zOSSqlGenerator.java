package com.norbevia.cm.dbstore;

/**
 * 
 * This is a sql generator for DB2 database in z/OS environment.
 *
 */
public class CMDbStoreDB2zOSSqlGenerator extends CMDbStoreDefaultSqlGenerator {

    /**
     * All three separators are the same comma plus space, so lists, literals and decimal precision
     * and scale are each written as "a, b".
     */
    @Override
    public String createColumnsSeparator() {
        return ", ";
    }

    @Override
    public String createLiteralsSeparator() {
        return ", ";
    }

    @Override
    public String createDecimalDefinitionSeparator() {
        return ", ";
    }

}
