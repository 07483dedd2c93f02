/*
 * Models a quoted string literal inside a store search-path predicate and renders it for two back
 * ends: a cache expression and a SQL where clause. It is built from a plain value or by reading
 * tokens up to the closing quote, where a doubled quote stands for one quote character.
 * toCacheExpression gives a length-prefixed form, or a class, enum, boolean or tenant id form when
 * the partner is an attribute of those kinds. getWhereClause wraps the literal for the contains,
 * starts-with and ends-with functions, escaping special characters on SQL Server and Sybase. The
 * escape method sets bEscaped_, which getWhereClause then reads to append an escape clause.
 */
package com.norbevia.cm.store.path;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.dbstore.CMDbConnection;
import com.norbevia.cm.dbstore.CMDbProperty;
import com.norbevia.cm.dbstore.CMDbStoreUtil;
import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMXMLUtils;

import java.io.IOException;

public class CMStorePredicateStringLiteral implements CMStorePredicateElement
{
    /**
     * Text of the literal without its surrounding quotes; the parsing constructor has already
     * collapsed doubled quotes to single ones.
     */
    public String     literal;
    private char      quoteChar;
    private final char escapeChar     = '\\';
    private final String escapeSuffix_sqlserver = " {escape '\\'}";
    private final String escapeSuffix_sybase    = " escape '\\'";
    /**
     * Characters that escape prefixes with a backslash; the backslash comes first so backslashes
     * added for later characters are not escaped again.
     */
    private final String specialChars = "\\[]%";
    /**
     * Only escape assigns this, and only ever to true, so once any call has escaped a character
     * the flag stays set for this instance.
     */
    private boolean bEscaped_ = false;

    public CMStorePredicateStringLiteral(String value)
    {
        quoteChar = '\'';
        literal = value;
    }

    private void initTokenizer(CMPathStepTokenizer toker)
    {
        toker.resetSyntax();
    }

    /**
     * endToken is the opening quote character. Reading stops at end of input, end of line or a
     * lone closing quote. Example: after the opening quote, the input it''s' gives the literal
     * it's.
     */
    public CMStorePredicateStringLiteral(CMPathStepTokenizer toker, int endToken) throws IOException, CMStoreParseException
    {
        initTokenizer(toker);
        literal = null;

        StringBuffer sb = new StringBuffer(50);

        quoteChar = (char) endToken;
        int iToken;
        // -1: end of input, 10: end of line
        while ((iToken = toker.nextToken()) != -1 && iToken != 10)
        {
            if (iToken != endToken)
                // -3: word token
                if (iToken == -3)
                    sb.append(toker.sval);
                else
                    sb.append((char) iToken);
            else
            {
                // Peeks one token ahead to tell a doubled quote, which stands for one quote
                // character, from the closing quote.
                int iNextToken = toker.nextToken();
                if (iNextToken == endToken)
                    sb.append((char) endToken);
                // Quote
                else
                {
                    // Hands back the token after the closing quote so the caller's parse resumes
                    // there.
                    toker.pushBack();
                    break;
                }
            }
        }
        literal = sb.toString();
    }

    @Override
    public String debugDisplay()
    {
        return toCacheExpression(null);
    }

    @Override
    public boolean CanBeProcessedByCache()
    {
        return(true);
    }

    @Override
    public String toCacheExpression(CMStorePredicateElement elmExpressionPartner)
    {
        String strRet=null;
        try
        {
            // Get the value for enumeration properties
            if (elmExpressionPartner != null
                    && elmExpressionPartner.getClass() == CMStorePredicateAttribute.class)
            {
                CMStorePredicateAttribute elmAttribute = (CMStorePredicateAttribute) elmExpressionPartner;
                CMProperty partnerProp = elmAttribute.property;
                // Get the object class id
                if (partnerProp == CMProperty.OBJECTCLASS)
                {
                    CMStore store = CMExecutionContext.get().getStore();
                    // A name that matches no object class returns null at once instead of falling
                    // back to the generic L form.
                    CMObjectClass cls = store.getObjectClasses().getClassByName(literal);
                    if (cls == null)
                        return null;
                    strRet = cls.getCacheLiteral();
                }
                // Get the enum value for this property, if required
                else if (partnerProp == CMProperty.DEPLOYEDOBJECTUSAGE)
                {
                    // Enum values are written as the numeric id between colons, e.g. id 3 gives
                    // ":3:".
                    short enumId = ((CMDbProperty) partnerProp).getEnumID(literal);
                    strRet = ":" + Integer.toString(enumId) + ":"; //$NON-NLS-1$ //$NON-NLS-2$
                }
                // Get literal for XML_BOOLEAN containing "true", "false", "1", "0"
                // The expected literal to search for is ":0:" or ":1:".
                else if (partnerProp.getType() == CMPropertyTypes.XML_BOOLEAN)
                {
                    // Any literal that parseBooleanAttribute reads as true becomes ":1:", and
                    // every other literal becomes ":0:".
                    strRet = (CMXMLUtils.parseBooleanAttribute(literal) ? ":1:" : ":0:"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                else if (partnerProp == CMProperty.TENANTID)
                {
                    // A literal that is not a valid tenant id becomes ":2147483647:" through
                    // toTenantId.
                    strRet = ":" + Integer.toString(toTenantId(literal)) + ":"; //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            // Fall thru to this logic if its not an enum
            if (strRet == null)
            {
                // Generic form: "L", then the literal's length, then a colon, then the text, so
                // "abc" gives "L3:abc".
                StringBuffer literalBuf = new StringBuffer(20);
                literalBuf.append("L"); //$NON-NLS-1$
                literalBuf.append(String.valueOf(literal.length()));
                literalBuf.append(':');
                literalBuf.append(literal);
                strRet = literalBuf.toString();
            }
        }
        catch(CMException e)
        {
            // A CMException from a class or enum lookup yields an empty string rather than an
            // exception.
            strRet = "";
        }
        return strRet;
    }
 
    /**
     * If the string literal is a valid tenant id, converts it to an int value.
     * @param literal
     * @return The tenant id, as an int. If the literal is not a valid tenant id,
     * Integer.MAX_VALUE is returned, which will never appear in the value cache.  This ensures
     * that no results will be returned.
     */
    private int toTenantId(String literal)
    {
        try
        {
            CMStore store = CMExecutionContext.get().getStore();
            TenantRegistry tenantRegistry = store.getTenantRegistry();
            return tenantRegistry.getTenantIdIntFromString(literal, false);
        }
        catch (CMException e)
        {
            return (Integer.MAX_VALUE);
        }
    }

    @Override
    public String getWhereClause(CMStorePredicateElement elmExpressionPartner, CMStorePathWhereClauseInfo wcInfo)
        throws CMException
    {
        CMProperty property = null;
        Object literalValue = literal;     // Contained literal
        boolean bNeedEscape = false;
        // The database type comes from the shared CMDbConnection setting; only SQL Server and
        // Sybase get LIKE escaping.
        int DB_DBMS = CMDbConnection.dbms_;
        if (DB_DBMS == CMDbConnection.DBMS_MSSQLSERVER || DB_DBMS == CMDbConnection.DBMS_SYBASE)
            bNeedEscape = true;

        if (elmExpressionPartner != null)
        {
            if (elmExpressionPartner.getClass() == CMStorePathPredicateFunction.class)
            {
                CMStorePathPredicateFunction theFunction = (CMStorePathPredicateFunction) elmExpressionPartner;
                if (theFunction.function_ == CMConstants.FUNC_CONTAINS_DEF)
                {
                    // Example: contains on 50% under SQL Server gives %50\%%, and escape sets
                    // bEscaped_ so the escape suffix is added below.
                    if (bNeedEscape)
                        literalValue = "%" + escape(literal) + "%";   //$NON-NLS-1$
                    else
                        literalValue = "%" + literal + "%";   //$NON-NLS-1$
                }
                else if (theFunction.function_ == CMConstants.FUNC_STARTSWITH_DEF)
                {
                    if (bNeedEscape)
                        literalValue = escape(literal) + "%";  //$NON-NLS-1$
                    else
                        literalValue = literal + "%";  //$NON-NLS-1$
                }
                else if (theFunction.function_ == CMConstants.FUNC_ENDSWITH_DEF)
                {
                    if (bNeedEscape)
                        literalValue = "%" + escape(literal);  //$NON-NLS-1$
                    else
                        literalValue = "%" + literal;  //$NON-NLS-1$
                }
            }
            else if (elmExpressionPartner.getClass() == CMStorePredicateAttribute.class)
            {
                CMStorePredicateAttribute elmAttribute = (CMStorePredicateAttribute) elmExpressionPartner;
                property = elmAttribute.property;
            }
            // else an object, method call or element
            // For these types of expression partners it doesn't matter what type
            // of
            // value the literal is the query optimizer will figure something out.
        }
        // When the partner is a function, property stays null and only the literal value is
        // changed.
        String result = null;
        // An empty literal gives an empty clause, except for tenant id properties.
        if (literal.length() <= 0 && (property == null || !property.hasMeaning(CMPropertyMeaning.TENANTID)) )
        {
        	result = "";
        }
        else if (property != null && property.getIndexProperty() != null)
        {
            // With an index property, the raw literal goes through getIndexValue and is bound to
            // the index column, so any function wrapping in literalValue is not used on this path.
            CMDbProperty indexProp = (CMDbProperty) property.getIndexProperty();
            result = wcInfo.addLiteral(indexProp, CMDbStoreUtil.getIndexValue(literal));
        }
        else
        {
            // Note we pass the property, not possibly the synthesized indexlen property used for
            // comparisions.
            result = wcInfo.addLiteral(property, literalValue);
        }

        // Inside an exists expression the escape suffix must come before the text that closes the
        // exists clause.
        if (wcInfo.inExistsExpression())
        {
            if (bEscaped_ && DB_DBMS == CMDbConnection.DBMS_MSSQLSERVER)
                return result + escapeSuffix_sqlserver + wcInfo.endExistsExpression(); //$NON-NLS-1$
            else if (bEscaped_ && DB_DBMS == CMDbConnection.DBMS_SYBASE)
                return result + escapeSuffix_sybase + wcInfo.endExistsExpression(); //$NON-NLS-1$
            else
                return result + wcInfo.endExistsExpression();
        }
        else
        {
            // The suffix is added only when escape actually inserted a backslash, which needs a
            // contains, starts-with or ends-with function partner on SQL Server or Sybase.
            if (bEscaped_ && DB_DBMS == CMDbConnection.DBMS_MSSQLSERVER)
                result += escapeSuffix_sqlserver;
            else if (bEscaped_ && DB_DBMS == CMDbConnection.DBMS_SYBASE)
                result += escapeSuffix_sybase;
        }
        return result;
    }

    @SuppressWarnings("unused")
    @Override
    public String toAccmanSearchFilter(CMStorePredicateElement elmExpressionPartner)
    {
        return ""; //$NON-NLS-1$
    }
    
    
    
    @SuppressWarnings("unused")
    @Override
    public String toAccmanSearchFilter(CMStorePredicateElement elmExpressionPartner,
                                       String props)   
    {
        return ""; //$NON-NLS-1$
    }
    
    /**
     * Re-quotes with the character the literal was parsed or set with, encoding any embedded
     * copies of that delimiter.
     */
    @Override
    public String toString()
    {
        return quoteChar + CMStoreXPath.attributeEncodeString(literal, quoteChar) + quoteChar;
    }

    /**
     * Makes one pass per special character, each pass working on the output of the one before.
     * Example: a[b gives a\[b. Only passes that find a match change lit.
     */
    private String escape(String lit)
    {
        StringBuffer ret = new StringBuffer();

        for (int i = 0; i < specialChars.length(); i++)
        {
          char specialChar = specialChars.charAt(i);
          int endPos = lit.indexOf(specialChar);
          if (endPos == -1)
          {
              ret.append(lit);
          }
          else
          {
              // Clears anything earlier passes without a match appended, so the buffer holds only
              // this pass's result.
              ret.delete(0,ret.length());
              while (endPos != -1)
              {
                // Marks that an escape clause is needed for this literal on SQL Server or Sybase.
                bEscaped_ = true;
                ret.append(lit.substring(0, endPos));
                ret.append('\\');
                ret.append(specialChar);
                lit = lit.substring(endPos + 1);
                endPos = lit.indexOf(specialChar);
              }
              ret.append(lit);
              lit = ret.toString();
          }
        }

        // The result is lit, which only matching passes update, not the buffer.
        return lit;
    }

    /**
     * Changes only the delimiter that toString uses; literal keeps its text.
     */
    public void setQuoteChar(char c)
    {
        quoteChar = c;
    }
}
