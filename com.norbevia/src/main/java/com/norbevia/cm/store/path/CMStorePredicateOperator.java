/*
 * Holds a single-char operator as its int char code and writes the character itself into SQL and
 * cache text.
 */
package com.norbevia.cm.store.path;

public class CMStorePredicateOperator implements CMStorePredicateElement
{
    /**
     * The char code; for example, '+' is stored as 43.
     */
    public int operator;

    public CMStorePredicateOperator(int operator)
    {
        this.operator = operator;
    }

    /**
     * Shows the numeric code rather than the character, so '+' displays as " 43 ".
     */
    public String debugDisplay()
    {
        String ret = " ";
        ret += operator;
        ret += " ";
        return ret;
    }

    public boolean CanBeProcessedByCache()
    {
        return true;
    }

    /**
     * Casts back to char, so '+' yields "+" with no padding.
     */
    public String toCacheExpression(CMStorePredicateElement elmExpressionPartner)
    {
        String ret = "";
        ret += (char)operator;
        return ret;
    }

    public String getWhereClause(CMStorePredicateElement elmExpressionPartner,
                                 CMStorePathWhereClauseInfo wcInfo)
    {
        StringBuffer strClause = new StringBuffer();
        strClause.append(' ');
        // SQL gets the operator character itself. For example, '+' is written as " + ".
        strClause.append((char)operator);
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

    /**
     * Returns empty text, so the operator is absent from this element's toString form.
     */
    public String toString()
    {
        return "";
    }
}
