/*
 * Wraps a double literal from a predicate and writes it in Java's default decimal text for SQL,
 * the cache proxy and debug output.
 */
package com.norbevia.cm.store.path;

public class CMStorePredicateDouble implements CMStorePredicateElement
{
    public double digit;

    public CMStorePredicateDouble(double digit)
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
     * Gives the same text as toString and the SQL form; for example, 0.5 gives "0.5".
     */
    public String toCacheExpression(CMStorePredicateElement elmExpressionPartner)
    {
        String ret = "";
        ret += digit;
        return ret;
    }

    /**
     * StringBuffer.append uses the Double.toString form, so 2 becomes "2.0" and 1e7 becomes
     * "1.0E7". No spaces are added, unlike debugDisplay.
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
        return Double.toString(digit);
    }
}
