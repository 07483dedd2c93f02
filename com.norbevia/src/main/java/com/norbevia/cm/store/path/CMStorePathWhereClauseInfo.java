/*
 * Supplies the schema-specific pieces that predicate elements join into SQL where-clause text:
 * column names, literal placement, and the opening and closing halves of exists and is-null tests.
 * Callers concatenate the returned strings in the order they call them. For example,
 * CMStorePredicateAttribute appends startIsNullExpression, and CMStorePredicateComparison can
 * later append endIsNullExpression for the same property.
 */
package com.norbevia.cm.store.path;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryInfo;

public interface CMStorePathWhereClauseInfo
{
    String addLiteral(CMProperty property,
                      Object literal);

    void addLiteralValue(Object value);

    void addLiteralNotInline(CMStoreQueryInfo q,
                             CMProperty property,
                             Object literal);

    boolean requiresCIHandling();

    String getColumn(CMProperty property,
                     boolean quoteSpaces);

    String getColumn(CMProperty property,
                     boolean quoteSpaces,
                     boolean getList);

    String getColumnForCMID(boolean fForWhere);

    String startExistsExpression(CMProperty property);

    String startExistsExpressionFromClause(CMProperty property);

    String startExistsExpressionWhereClause(CMProperty property);

    /**
     * CMStorePredicateAttribute passes fParent true when it opens an is-null test.
     */
    String startIsNullExpression(CMProperty property,
                                 boolean fParent);

    String endExistsExpression();

    /**
     * CMStorePredicateComparison passes fParent as whether the comparison is equality.
     * CMStorePredicateAttribute passes false when it closes its own null test.
     */
    String endIsNullExpression(CMProperty property,
                               boolean fParent);

    String getIsNullExpression(String sCol,
                               boolean fAlias);

    boolean inExistsExpression();

    boolean parametersRequireCasting();

    boolean requiresSpecialIsNullHandling(CMProperty property);

    boolean suppressCachePredicates();

    boolean hasMultipleRecords(CMProperty property);

    /**
     * Writes into strClause instead of returning text. CMStorePredicateAttribute always passes
     * fFiltered true and sets fRequiresAmpersands only for the matchLocaleGetLocale behaviour.
     */
    void addMultilingualProperty(CMProperty property,
                                 StringBuffer strClause,
                                 boolean fFiltered,
                                 boolean fRequiresAmpersands);

    /**
     * Also appends to strClause; it is used for properties that have an index property.
     */
    void addIndexProperty(CMProperty property,
                          StringBuffer strClause);

    String existsAcquirableExpression(CMProperty property);

    int getMaxObjectsInline();

    int getMaxRefObjectsInline();

    CMStoreQueryInfo constructWhereCMIDsNotInline(CMStore store,
                                                  int type,
                                                  String CMID)
                                                  throws CMException;

    String getColumnsSeparator();

    String getLiteralsSeparator();

    String startExistsExpression(CMProperty property,
                                 boolean fAcquirable);
}
