/*
 * Wraps an int literal from a predicate and writes it as plain decimal text for SQL, the cache
 * proxy and debug output.
 */
package com.norbevia.cm.store.path;

public class CMStorePredicateInteger implements CMStorePredicateElement
{
    public int digit;

    public CMStorePredicateInteger(int digit)
    {
        this.digit = digit;
    }

    public String debugDisplay()
    {
        String ret = " ";
        ret += digit;
        ret += " ";
        return ret;
    }

    public boolean CanBeProcessedByCache()
    {
        return true;
    }

    /**
     * Gives the same digits as toString; for example, 42 gives "42".
     */
    public String toCacheExpression(CMStorePredicateElement elmExpressionPartner)
    {
        String ret = "";
        ret += digit;
        return ret;
    }

    /**
     * No padding or quoting is added, so -5 gives "-5". Only debugDisplay surrounds the digits
     * with spaces.
     */
    public String getWhereClause(CMStorePredicateElement elmExpressionPartner,
                                 CMStorePathWhereClauseInfo wcInfo)
    {
        StringBuffer strClause = new StringBuffer();
        strClause.append(digit);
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
        return Integer.toString(digit);
    }
}
