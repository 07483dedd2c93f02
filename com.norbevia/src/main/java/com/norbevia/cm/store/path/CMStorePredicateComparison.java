/*
 * Parses a relational operator from the path-step tokenizer into an integer comparison code and
 * writes it back out as SQL, cache-proxy or debug text. For '!', '<' and '>' the constructor reads
 * one extra token to recognise the two-char forms, pushing that token back when it is not '='.
 * When getWhereClause gets a partner element, it writes no operator. Instead it writes the closing
 * half of the is-null test that CMStorePredicateAttribute can open, which needs the property field
 * set first.
 */
package com.norbevia.cm.store.path;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;

import java.io.IOException;

// Comparison codes: 1 '>', 2 '=', 3 '>=', 4 '<', 5 '!=', 6 '<='
public class CMStorePredicateComparison implements CMStorePredicateElement
{
    public int comparison;
    /**
     * Must be assigned before getWhereClause is called with a non-null partner; neither
     * constructor sets it.
     */
    public CMProperty property = null;

    /**
     * Takes a code directly; an unrecognised code is kept and prints as an empty operator in every
     * rendering.
     */
    public CMStorePredicateComparison(int comparison)
    {
        this.comparison = comparison;
    }

    /**
     * iToken is the char the caller has already read. Any char other than '=', '!', '<' or '>'
     * leaves comparison at its default 0 without an error.
     */
    public CMStorePredicateComparison(int iToken,
                                      CMPathStepTokenizer toker)
                               throws IOException,
                                      CMStoreParseException
    {
        if (iToken == '=')
        {
            //Found Equal
            comparison = CMConstants.COMPARISON_EQUAL;
        }
        else if (iToken == '!')
        {
            //Found not Equal, so need to see the next token to make sure it is an '='
            if (toker.nextToken() == '=')
            {
                comparison = CMConstants.COMPARISON_NOTEQUAL;
            }
            else
            {
                //found a '!'
                throw new CMStoreParseException("cmBadCompareOp",
                                                new CMException.Parm("Value",
                                                                     Integer.toString(
                                                                     iToken)));
            }
        }
        else if (iToken == '<')
        {
            //Check if it is a less than or equal to
            iToken = toker.nextToken();
            // One lookahead token: "<=" consumes it, while a lone "<" pushes it back, so "< 5"
            // leaves the 5 unread.
            if (iToken == '=')
            {
                comparison = CMConstants.COMPARISON_LESSEQUAL;
            }
            else
            {
                //it is a less than
                toker.pushBack();
                comparison = CMConstants.COMPARISON_LESSTHAN;
            }
        }
        else if (iToken == '>')
        {
            //Check if it is a greater than or equal to
            iToken = toker.nextToken();
            // Mirrors the '<' handling: ">=" versus a lone ">" with the lookahead pushed back.
            if (iToken == '=')
            {
                comparison = CMConstants.COMPARISON_GREATEREQUAL;
            }
            else
            {
                //it is a greater than
                toker.pushBack();
                comparison = CMConstants.COMPARISON_GREATERTHAN;
            }
        }
    }

    /**
     * Uses the same symbols as toString, padded with a space on each side.
     */
    public String debugDisplay()
    {
        String ret = " ";
        switch (comparison)
        {
            case CMConstants.COMPARISON_GREATERTHAN:
                ret += ">";
                break;
            case CMConstants.COMPARISON_EQUAL:
                ret += '=';
                break;
            case CMConstants.COMPARISON_GREATEREQUAL:
                ret += ">=";
                break;
            case CMConstants.COMPARISON_LESSTHAN:
                ret += "<";
                break;
            case CMConstants.COMPARISON_NOTEQUAL:
                ret += "!=";
                break;
            case CMConstants.COMPARISON_LESSEQUAL:
                ret += "<=";
                break;
            default:
                break;
        }
        ret += " ";
        return ret;
    }

    public boolean CanBeProcessedByCache()
    {
        return true;
    }

    /**
     * The cache form uses "!=" for not-equal and adds no padding.
     */
    public String toCacheExpression(CMStorePredicateElement elmExpressionPartner)
    {
        String ret = "";
        switch (comparison)
        {
            case CMConstants.COMPARISON_GREATERTHAN:
                ret += ">";
                break;
            case CMConstants.COMPARISON_EQUAL:
                ret += '=';
                break;
            case CMConstants.COMPARISON_GREATEREQUAL:
                ret += ">=";
                break;
            case CMConstants.COMPARISON_LESSTHAN:
                ret += "<";
                break;
            case CMConstants.COMPARISON_NOTEQUAL:
                ret += "!=";
                break;
            case CMConstants.COMPARISON_LESSEQUAL:
                ret += "<=";
                break;
            default:
                break;
        }
        return ret;
    }

    public String getWhereClause(CMStorePredicateElement elmExpressionPartner,
                                 CMStorePathWhereClauseInfo wcInfo)
    {
        StringBuffer strClause = new StringBuffer();

        // The leading and trailing spaces keep the operator apart from adjacent column and literal
        // text.
        strClause.append(' ');
        // With a partner, the is-null closing half replaces the operator. fParent is true only for
        // equality, so '=' passes true and '!=' passes false.
        if (elmExpressionPartner != null)
        {
            if (property == null)
            {
                throw new IllegalStateException("Null property in getWhereClause");
            }
            strClause.append(wcInfo.endIsNullExpression(property, comparison == CMConstants.COMPARISON_EQUAL));
        }
        else
        {
            //Output the comparison operator
            switch (comparison)
            {
                case CMConstants.COMPARISON_GREATERTHAN:
                    strClause.append(">");
                    break;
                case CMConstants.COMPARISON_EQUAL:
                    strClause.append('=');
                    break;
                case CMConstants.COMPARISON_GREATEREQUAL:
                    strClause.append(">=");
                    break;
                case CMConstants.COMPARISON_LESSTHAN:
                    strClause.append("<");
                    break;
                // SQL spells not-equal as "<>", unlike the "!=" used in the cache, debug and
                // toString forms.
                case CMConstants.COMPARISON_NOTEQUAL:
                    strClause.append("<>");
                    break;
                case CMConstants.COMPARISON_LESSEQUAL:
                    strClause.append("<=");
                    break;
                default:
                    break;
            }
        }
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
     * The unpadded form, using the same symbols as the cache expression.
     */
    public String toString()
    {
        String ret = "";
        switch (comparison)
        {
            case CMConstants.COMPARISON_GREATERTHAN:
                ret += ">";
                break;
            case CMConstants.COMPARISON_EQUAL:
                ret += '=';
                break;
            case CMConstants.COMPARISON_GREATEREQUAL:
                ret += ">=";
                break;
            case CMConstants.COMPARISON_LESSTHAN:
                ret += "<";
                break;
            case CMConstants.COMPARISON_NOTEQUAL:
                ret += "!=";
                break;
            case CMConstants.COMPARISON_LESSEQUAL:
                ret += "<=";
                break;
            default:
                break;
        }
        return ret;
    }
}
