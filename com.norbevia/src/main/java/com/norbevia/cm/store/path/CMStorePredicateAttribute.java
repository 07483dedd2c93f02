/*
 * Parses a property reference, with an optional attribute after '#', from a path-step tokenizer.
 * It renders that reference as SQL where-clause text through CMStorePathWhereClauseInfo, as a
 * cache-proxy predicate code, or as debug text. The constructor reads words until it meets another
 * token, pushes that token back, then picks the first allowed CMProperty for the name.
 * getWhereClause depends on the partner element: with none it emits a complete existence test.
 * With an empty-string literal partner it opens an is-null test, which
 * CMStorePredicateComparison.getWhereClause can close through endIsNullExpression.
 */
package com.norbevia.cm.store.path;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMCache;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.util.List;

public class CMStorePredicateAttribute implements CMStorePredicateElement
{
    /**
     * Rebuilds the syntax table from scratch. Letters, digits, '_', ':', '.', '-' and every char
     * from 127 up form words, so a:b.c-1 is one word and digits are never parsed as numbers. Any
     * other non-whitespace char, such as '#', '=', '!', '<' or '>', comes back as its own char
     * code. The new syntax stays on the caller's tokenizer after this constructor returns.
     */
    private void initTokenizer(StreamTokenizer toker)
    {
        toker.resetSyntax();
        //Set default as word
        toker.whitespaceChars(0, 32);
        toker.wordChars(127, 65535);
        toker.wordChars(65, 90);
        toker.wordChars(97, 122);
        toker.wordChars('_', '_');
        toker.wordChars(':', ':');
        toker.wordChars('.', '.');
        toker.wordChars('-', '-');
        toker.wordChars('0', '9');
        toker.slashSlashComments(false);
        toker.slashStarComments(false);
        toker.eolIsSignificant(false);
    }

    /**
     * The resolved property; it stays null when the parse read no word at all.
     */
    public CMProperty property;
    /**
     * Text after '#'; null when no attribute was given.
     */
    public String attribute;

    public String debugDisplay()
    {
        String ret = "@" + property.getName();
        if ((attribute != null) && (attribute.length() > 0))
        {
            ret += "#" + attribute;
        }
        return ret;
    }

    /**
     * Accepts exactly the properties that toCacheExpression maps to a code; otherwise an accepted
     * property would render as null. Any non-empty attribute disqualifies the element.
     */
    public boolean CanBeProcessedByCache()
    {
        //Don't expose attribute to Cacheproxy
        if ((attribute != null) && (attribute.length() > 0))
        {
            return false;
        }
        return property == CMProperty.DEFAULTNAME ||
               property == CMProperty.NAME ||
               property == CMProperty.OBJECTCLASS ||
               property == CMProperty.HASCHILDREN ||
               property == CMProperty._ISBURSTOUTPUT ||
               property == CMProperty.DISPATCHERPATH ||
               property == CMProperty.ID ||
               property == CMProperty.TASKID ||
               property == CMProperty.EVENTID ||
               property == CMProperty.HASMESSAGE ||
               property == CMProperty.DEPLOYEDOBJECTUSAGE ||
               property == CMProperty.DOCUMENTID ||
               property == CMProperty._HASRECIPIENTS ||
               property == CMProperty._HASRECIPIENTSEMAIL ||
               property == CMProperty.TENANTID;
    }

    private static String getAttributeCacheExpression(int nAttr)
    {
        String sRet = "@";
        sRet += nAttr;
        sRet += ':';
        return sRet;
    }

    /**
     * Each token is computed once at class load, one per cache predicate code.
     */
    public final static String sceQPPREDICATE_CLASS = getAttributeCacheExpression(CMCache.QPPREDICATE_CLASS);
    public final static String sceQPPREDICATE_ISBURSTOUTPUT = getAttributeCacheExpression(CMCache.QPPREDICATE_ISBURSTOUTPUT);
    public final static String sceQPPREDICATE_HASCHILDREN = getAttributeCacheExpression(CMCache.QPPREDICATE_HASCHILDREN);
    public final static String sceQPPREDICATE_NAME = getAttributeCacheExpression(CMCache.QPPREDICATE_NAME);
    public final static String sceQPPREDICATE_DISPATCHERPATH = getAttributeCacheExpression(CMCache.QPPREDICATE_DISPATCHERPATH);
    public final static String sceQPPREDICATE_FUNCTION_PERMISSION = getAttributeCacheExpression(CMCache.QPPREDICATE_FUNCTION_PERMISSION);
    public final static String sceQPPREDICATE_FUNCTION_HASPOLICY = getAttributeCacheExpression(CMCache.QPPREDICATE_FUNCTION_HASPOLICY);
    public final static String sceQPPREDICATE_FUNCTION_LAST = getAttributeCacheExpression(CMCache.QPPREDICATE_FUNCTION_LAST);
    public final static String sceQPPREDICATE_ID = getAttributeCacheExpression(CMCache.QPPREDICATE_ID);
    public final static String sceQPPREDICATE_HASMESSAGE = getAttributeCacheExpression(CMCache.QPPREDICATE_HASMESSAGE);
    public final static String sceQPPREDICATE_DEPLOYEDOBJECTUSAGE = getAttributeCacheExpression(CMCache.QPPREDICATE_DEPLOYEDOBJECTUSAGE);
    public final static String sceQPPREDICATE_HASRECIPIENTS = getAttributeCacheExpression(CMCache.QPPREDICATE_HASRECIPIENTS);
    public final static String sceQPPREDICATE_HASRECIPIENTSEMAIL = getAttributeCacheExpression(CMCache.QPPREDICATE_HASRECIPIENTSEMAIL);
    public final static String sceQPPREDICATE_TASKID = getAttributeCacheExpression(CMCache.QPPREDICATE_TASKID);
    public final static String sceQPPREDICATE_EVENTID = getAttributeCacheExpression(CMCache.QPPREDICATE_EVENTID);
    public final static String sceQPPREDICATE_DOCUMENTID = getAttributeCacheExpression(CMCache.QPPREDICATE_DOCUMENTID);
    public final static String sceQPPREDICATE_TENANTID = getAttributeCacheExpression(CMCache.QPPREDICATE_TENANTID);

    /**
     * Ignores both the partner and the attribute. It returns null for any property outside the
     * mapped set, which is the same set that CanBeProcessedByCache accepts.
     */
    public String toCacheExpression(CMStorePredicateElement elmExpressionPartner)
    {
        String sRet = null;
        //Only a reduced set of properties is supported by Cacheproxy
        if (property == CMProperty.OBJECTCLASS)
        {
            sRet = sceQPPREDICATE_CLASS;
        }
        // DEFAULTNAME and NAME both map to the name predicate
        else if (property == CMProperty.DEFAULTNAME || property == CMProperty.NAME)
        {
            sRet = sceQPPREDICATE_NAME;
        }
        else if (property == CMProperty.HASCHILDREN)
        {
            sRet = sceQPPREDICATE_HASCHILDREN;
        }
        else if (property == CMProperty._ISBURSTOUTPUT)
        {
            sRet = sceQPPREDICATE_ISBURSTOUTPUT;
        }
        else if (property == CMProperty.DISPATCHERPATH)
        {
            sRet = sceQPPREDICATE_DISPATCHERPATH;
        }
        else if (property == CMProperty.ID)
        {
            sRet = sceQPPREDICATE_ID;
        }
        else if (property == CMProperty.TASKID)
        {
            sRet = sceQPPREDICATE_TASKID;
        }
        else if (property == CMProperty.EVENTID)
        {
            sRet = sceQPPREDICATE_EVENTID;
        }
        else if (property == CMProperty.DOCUMENTID)
        {
            sRet = sceQPPREDICATE_DOCUMENTID;
        }
         else if (property == CMProperty.HASMESSAGE)
        {
            sRet = sceQPPREDICATE_HASMESSAGE;
        }
        else if (property == CMProperty.DEPLOYEDOBJECTUSAGE)
        {
            sRet = sceQPPREDICATE_DEPLOYEDOBJECTUSAGE;
        }
        else if (property == CMProperty._HASRECIPIENTS)
        {
            sRet = sceQPPREDICATE_HASRECIPIENTS;
        }
        else if (property == CMProperty._HASRECIPIENTSEMAIL)
        {
            sRet = sceQPPREDICATE_HASRECIPIENTSEMAIL;
        }
        else if (property == CMProperty.TENANTID)
        {
            sRet = sceQPPREDICATE_TENANTID;
        }
        return sRet;
    }

    /**
     * With no partner, the whole clause is a presence test for the property. With a partner, only
     * the property's side of the test is written here.
     */
    public String getWhereClause(CMStorePredicateElement elmExpressionPartner,
                                 CMStorePathWhereClauseInfo wcInfo)
    {
        StringBuffer strClause = new StringBuffer();
        if (elmExpressionPartner == null)
        {
            // Inheritable properties take the acquirable existence form instead of an exists or
            // is-null check.
            if (property.isInheritable())
            {
                strClause.append(wcInfo.existsAcquirableExpression(property));
            }
            else
            {
                // Multi-record properties get an exists expression. Single-record ones use the two
                // is-null halves, with fParent true on the opening half and false on the closing
                // half.
                if (wcInfo.hasMultipleRecords(property))
                {
                    strClause.append(wcInfo.startExistsExpression(property));
                    strClause.append(wcInfo.endExistsExpression());
                }
                else
                {
                    strClause.append(wcInfo.startIsNullExpression(property, true));
                    strClause.append(wcInfo.endIsNullExpression(property, false));
                }
            }
        }
        else
        {
            // Opens an exists over the property's records and joins what follows with " and ".
            // This method does not close that exists.
            if (wcInfo.hasMultipleRecords(property))
            {
                strClause.append(wcInfo.startExistsExpression(property));
                strClause.append(" and ");
            }
            // Both locale behaviours hand all the text to addMultilingualProperty, which appends
            // to strClause. Only the second behaviour asks for ampersands.
            if (property.getBehaviourName() == "matchLocale")
            {
                wcInfo.addMultilingualProperty(property, strClause, true, false);
            }
            else if (property.getBehaviourName() == "matchLocaleGetLocale")
            {
                wcInfo.addMultilingualProperty(property, strClause, true, true);
            }
            else if ((elmExpressionPartner instanceof CMStorePredicateStringLiteral) &&
                     (((CMStorePredicateStringLiteral)elmExpressionPartner).literal != null) &&
                     (((CMStorePredicateStringLiteral)elmExpressionPartner).literal.length() < 1) &&
                     (!property.hasMeaning(CMPropertyMeaning.TENANTID)))
            {
                // A partner that is an empty string literal turns this side into the opening of an
                // is-null test. Tenant-id properties are excluded and fall through to the index or
                // column branches.
                strClause.append(wcInfo.startIsNullExpression(property, true));
            }
            else if (property.getIndexProperty() != null)
            {
                wcInfo.addIndexProperty(property, strClause);
            }
            else
            {
                // Plain case: the column name, with quoteSpaces set to true.
                strClause.append(wcInfo.getColumn(property, true));
            }
        }
        return strClause.toString();
    }

    /**
     * Wraps an already known property with no attribute, without any parsing.
     */
    public CMStorePredicateAttribute(CMProperty property)
    {
        this.property = property;
    }

    /**
     * attributeHandling widens which non-searchable properties are accepted below: 1 allows
     * store-ID-based ones, and 2 allows updateable, non-inheritable ones. A value of 0 can be
     * promoted to 2 during the scan. The parameter is a local copy, so the caller never sees that
     * change.
     */
    public CMStorePredicateAttribute(CMPathStepTokenizer toker,
                                     int attributeHandling)
                              throws CMStoreParseException
    {
        boolean findProp = true;
        boolean findAttr = false;
        initTokenizer(toker);
        // No property name has been found yet.
        String prop = null;
        try
        {
            int iToken;
            // The loop stops at end of input (-1) or a newline token. It also breaks after pushing
            // back the first token that is not part of the reference, which leaves that token
            // unread for the caller.
            while (((iToken = toker.nextToken()) != -1) &&
                   (iToken != '\n'))
            {
                if (iToken == StreamTokenizer.TT_WORD)
                {
                    if (findProp)
                    {
                        // The first word is the property name; for example, in name#x = 'v' it is
                        // name.
                        prop = new String(toker.sval);
                        char c = prop.charAt(0);
                        if (((c < 'a') && (c > 'z')) &&
                            ((c < 'A') && (c > 'Z')) &&
                            c != '_' && c != ':')
                        {
                            throw new CMStoreParseException("cmBadPropNameStart");
                        }
                        findProp = false;
                    }
                    else if (findAttr)
                    {
                        //Found Attribute
                        attribute = new String(toker.sval);
                        char c = attribute.charAt(0);
                        if (((c < 'a') && (c > 'z')) &&
                            ((c < 'A') && (c > 'Z')) &&
                            c != '_' && c != ':')
                        {
                            throw new CMStoreParseException("cmBadAttrNameStart");
                        }
                        findAttr = false;
                    }
                    else
                    {
                        // A second word with no '#' before it, as in "name other", ends the
                        // reference, and in mode 0 that promotes the mode to 2.
                        if ((prop != null) &&
                            (attributeHandling == 0))
                        {
                            attributeHandling = 2;
                        }
                        toker.pushBack();
                        break;
                    }
                }
                else if (iToken == '#')
                {
                    // A '#' with no property name before it is rejected.
                    if (findProp)
                    {
                        throw new CMStoreParseException("cmEmptyAttrName");
                    }
                    findAttr = true;
                }
                else
                {
                    // Any other char token ends the reference. It is an error if a name or
                    // attribute is still awaited; for example, "name# =" fails with an empty
                    // attribute name.
                    if (findProp)
                    {
                        throw new CMStoreParseException("cmEmptyPropName");
                    }
                    else if (findAttr)
                    {
                        throw new CMStoreParseException("cmEmptyAttrName");
                    }
                    // A property followed by anything other than a comparison
                    // operator switches the attribute handling mode to 2.
                    if (prop != null)
                    {
                        if ((attributeHandling == 0) &&
                            !((iToken == '=') || (iToken == '!') || (iToken == '>') || (iToken == '<')))
                        {
                            attributeHandling = 2;
                        }
                    }
                    toker.pushBack();
                    break;
                }
            }
        }
        catch (IOException x)
        {
            // Read errors are reported under the same message key as an empty attribute.
            throw new CMStoreParseException(x, "cmEmptyAttrName");
        }
        if (prop != null)
        {
            // Several properties may share one name. They are tried in list order, and the first
            // one the mode allows wins.
            List<CMProperty> props = toker.findProperties(prop);
            if ((props == null) || (props.size() == 0))
            {
                throw new CMStoreParseException("cmUnknownPropInExpr",
                                                new CMException.Parm("Prop", prop));
            }
            for (int propsIdx = 0; propsIdx < props.size(); propsIdx++)
            {
                CMProperty nextProperty = props.get(propsIdx);
                // For example, in mode 2 a non-searchable, updateable, non-inheritable property is
                // accepted, while in mode 0 only searchable ones qualify.
                if (nextProperty.isSearchable() ||
                    ((attributeHandling == 2) &&
                     !nextProperty.isInheritable() &&
                     nextProperty.isUpdateable()) ||
                    ((attributeHandling == 1) &&
                     nextProperty.isStoreIDBased()))
                {
                    property = nextProperty;
                    break;
                }
            }
            if (property == null)
            {
                throw new CMStoreParseException("cmBadPropInExpr",
                                                new CMException.Parm("Prop", prop));
            }
            // Sets the flag on the shared tokenizer, so it persists beyond this element.
            if (property.requiresReadAccess()
                && !property.isInternal())
            {
                toker.setRequiresReadAccess(true);
            }
        }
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
     * Unlike debugDisplay, this omits the attribute.
     */
    public String toString()
    {
        return "@" + property.getName();
    }
}
