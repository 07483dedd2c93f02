/*
 * Holds a connective word between predicate elements exactly as given and renders it for SQL, the
 * cache proxy or debug text.
 */
package com.norbevia.cm.store.path;

public class CMStorePredicateBool implements CMStorePredicateElement
{
    String operation;

    public CMStorePredicateBool(String operation)
    {
        this.operation = operation;
    }

    public String debugDisplay()
    {
        return " " + operation + " ";
    }

    public boolean CanBeProcessedByCache()
    {
        return true;
    }

    /**
     * The cache form is lower-cased, so "AND" becomes "and", while SQL and toString keep the
     * original case.
     */
    public String toCacheExpression(CMStorePredicateElement elmExpressionPartner)
    {
        return operation.toLowerCase();
    }

    /**
     * Padded with a space on both sides so it never fuses with neighbouring fragments; for
     * example, "AND" is written as " AND ".
     */
    public String getWhereClause(CMStorePredicateElement elmExpressionPartner,
                                 CMStorePathWhereClauseInfo wcInfo)
    {
        StringBuffer strClause = new StringBuffer();
        strClause.append(' ');
        strClause.append(operation);
        strClause.append(' ');
        return strClause.toString();
    }

    public String toAccmanSearchFilter(CMStorePredicateElement elmExpressionPartner)
    {
        return "";
    }

    public String toAccmanSearchFilter(CMStorePredicateElement elmExpressionPartner,
                                       String props)
    {
        return "";
    }

    public String toString()
    {
        return " " + operation + " ";
    }
}
