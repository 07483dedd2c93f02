/*
 * Parses the predicate part of one query step into a singly linked chain of QueryPathPredicate
 * terms, then tests cache entries against that chain. Parse reads tokens up to the next '/' and
 * fills in this term's property, operator and value. On "and" or "or" it hands the rest of the
 * text to a new term linked through m_pNextExpression. Along the way it feeds hints back into the
 * owning QueryPathStep: the simple flag, the quick-lookup id, cardinality, retention class and the
 * last-function flag. TestCacheEntry walks the chain left to right; each term reduces the entry to
 * an integer, compares it with m_iValue and folds the outcome into the running boolean passed to
 * the next term.
 */
package com.norbevia.cm.cache.query;

import com.norbevia.cm.cache.CMCacheJavaImpl;
import com.norbevia.cm.cache.CacheException;
import com.norbevia.cm.cache.CacheTypes;
import com.norbevia.cm.cache.CachedProperty;
import com.norbevia.cm.cache.ICache;
import com.norbevia.cm.cache.ICacheAccessMan;
import com.norbevia.cm.cache.MLEntry;
import com.norbevia.cm.cache.MLProp;
import com.norbevia.cm.cache.MutableReference;
import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.store.CMCache;

public class QueryPathPredicate
{
    /**
     * Property selector, read after '@' or set from an 'F' function id. isValid accepts only 1 to
     * 17, so the 0 set by the parsing constructor marks a term that never named a property.
     */
    private int m_iProperty; // property value/reference
    /**
     * Right-hand operand: the number read after ':', or 1 once a literal is read. A literal term
     * therefore compares against the 1/0 match flags that TestCacheEntry produces.
     */
    private int m_iValue; // value to compare against
    /**
     * Literal used by quick-lookup properties in matchesQuickLookupProperty and by the name
     * property to build m_mlEntry.
     */
    private String m_sNameValue; // name value to compare against name property
    /**
     * Literal for the permission function, passed to the access manager as the permission to
     * check.
     */
    private String m_sFunctionValue; // verb value to compare against function property
    /**
     * One of the QPPREDICATE_EXPRESSION_* codes. It stays INVALID when no operator is parsed, and
     * the term then only tests that the derived value is non-zero.
     */
    private int m_iExpression; // expression (==, !=, <=, >=)
    /**
     * How this term joins the result of the terms before it. There is no precedence, so "a or b
     * and c" evaluates as (a or b) and c.
     */
    private int m_iBoolExpression; // boolean ( AND, OR, NOT )
    /**
     * Next term in the chain; null ends it.
     */
    private QueryPathPredicate m_pNextExpression;
    /**
     * Built from the name literal and looked up in the entry's multilingual property.
     */
    private MLEntry m_mlEntry;

    /**
     * Builds an unparsed AND term with no operator; fields not assigned here keep Java defaults,
     * so property and value are 0.
     */
    public QueryPathPredicate()
    {
        m_iBoolExpression = QueryPathStep.QPPREDICATE_BOOL_AND;
        m_iExpression = QueryPathStep.QPPREDICATE_EXPRESSION_INVALID;
    }

    public QueryPathPredicate(CacheQueryParser parser, QueryPathStep pStep)
    {
        this(parser, QueryPathStep.QPPREDICATE_BOOL_AND, pStep);
    }

    /**
     * Resets the fields, then parses straight away, leaving the parser at the next '/' or at the
     * end of the path.
     */
    public QueryPathPredicate(CacheQueryParser parser, int iBoolExpression, QueryPathStep pStep)
    {
        m_pNextExpression = null;
        m_iProperty = 0;
        m_iBoolExpression = iBoolExpression;
        m_iExpression = QueryPathStep.QPPREDICATE_EXPRESSION_INVALID;
        m_iValue = -1;
        m_sNameValue = null;
        Parse(parser, pStep);
    }

    /**
     * Returns true only when every term in the chain passes both checks, because a failing term
     * returns false before its successor is consulted.
     */
    public boolean isValid()
    {
        // Valid properties are numbered 1 through 17
        if (m_iProperty < 1
            || m_iProperty > 17)
        {
            return false;
        }
        // Properties below 6 need a comparison expression
        if (m_iProperty < 6
            && m_iExpression == QueryPathStep.QPPREDICATE_EXPRESSION_INVALID)
        {
            return false;
        }
        // This is a little screwy but:
        // if there is no next expression then it is valid otherwise
        // return the result from the next expression.
        // Note the difference between this and the sub-expression for
        // example valid-sub-expression AND invalid-sub-expression should
        // be false.
        if (null != m_pNextExpression)
        {
            return m_pNextExpression.isValid();
        }
        else
            return true;
    }

    public void Parse(CacheQueryParser parser, QueryPathStep pStep)
    {
        // A predicate ends at the next step separator
        while (parser.hasNext() && !parser.charEquals('/'))
        {
            if (parser.charEquals('@'))
            {
                parser.next();
                m_iProperty = parser.parseInt();
                if (parser.charEquals(':'))
                {
                    parser.next();
                }
            }
            else if (parser.charEquals(':'))
            {
                parser.next();
                m_iValue = parser.parseInt();
                // property 1 is the object type
                if (m_iProperty == CMCache.QPPREDICATE_CLASS
                    && pStep.m_iRetentionClass < 0)
                {
                    // m_iRetentionClass starts at -1, so only the first class value seen on the
                    // step is recorded.
                    pStep.m_iRetentionClass = m_iValue;
                }
                if (parser.charEquals(':'))
                {
                    parser.next();
                }
            }
            else if (parser.matches("and")) // Handle logical AND
            {
                // The new term parses the remainder up to the same '/', so when it returns, the
                // loop condition ends this term too and the chain links rightwards.
                parser.next(3);
                m_pNextExpression = new QueryPathPredicate(parser,
                    QueryPathStep.QPPREDICATE_BOOL_AND, pStep);
            }
            else if (parser.matches("or")) // Handle logical OR
            {
                parser.next(2);
                // With OR, more than one candidate can match, so the step can no longer be
                // resolved by one quick lookup and the select-nothing shortcut is dropped.
                pStep.setIsSimple(false);
                // Doing a predicate with an expression cancels gicquick look up also
                pStep.m_bwillSelectNone = false;
                m_pNextExpression = new QueryPathPredicate(parser,
                    QueryPathStep.QPPREDICATE_BOOL_OR, pStep);
            }
            else if (parser.matches("!="))
            {
                // NOT EQUAL
                parser.next(2);
                // A not-equal test can match many entries, so it also clears the simple flag.
                pStep.setIsSimple(false);
                m_iExpression = QueryPathStep.QPPREDICATE_EXPRESSION_NOTEQUAL;
            }
            else if (parser.matches("<="))
            {
                // LESS-THAN OR EQUAL
                parser.next(2);
                // The two-character operators are tested in branches above the single-character
                // ones, so "<=" is not consumed as '<' followed by a stray '='.
                m_iExpression = QueryPathStep.QPPREDICATE_EXPRESSION_LESSTHANEQUAL;
            }
            else if (parser.matches(">="))
            {
                // GREATER-THAN OR EQUAL
                parser.next(2);
                m_iExpression = QueryPathStep.QPPREDICATE_EXPRESSION_GRTRTHANEQUAL;
            }
            else if (parser.charEquals('='))
            {
                parser.next();
                m_iExpression = QueryPathStep.QPPREDICATE_EXPRESSION_EQUAL;
            }
            else if (parser.charEquals('<'))
            {
                parser.next();
                m_iExpression = QueryPathStep.QPPREDICATE_EXPRESSION_LESSTHAN;
            }
            else if (parser.charEquals('>'))
            {
                parser.next();
                m_iExpression = QueryPathStep.QPPREDICATE_EXPRESSION_GRTRTHAN;
            }
            else if (parser.charEquals('F'))
            {
                parser.next();
                // Each supported function id maps onto a property code; any other id throws
                // CacheException carrying the id and the parser state.
                int iFunc = parser.parseInt();
                // Map the function id onto the property it tests
                switch (iFunc)
                {
                    case CMConstants.FUNC_HASPROPERTY:
                        m_iProperty = CMCache.QPPREDICATE_FUNCTION_HASPOLICY;
                        break;
                    case CMConstants.FUNC_PERMISSION:
                        m_iProperty = CMCache.QPPREDICATE_FUNCTION_PERMISSION;
                        break;
                    case CMConstants.FUNC_LAST:
                        m_iProperty = CMCache.QPPREDICATE_FUNCTION_LAST;
                        // Lets the step know a last-key function is present.
                        pStep.m_bHasLastFunction = true;
                        break;
                    default:
                        throw new CacheException(
                            "Invalid function specified in cache expression: func-id="
                                + iFunc + " parser=" + parser);
                }
                if (parser.charEquals(':'))
                {
                    parser.next();
                }
            }
            else if (parser.charEquals('L'))
            {
                parser.next();
                // The number read here tells parseLiteral how many characters make up the literal.
                int iLength = parser.parseInt();
                if (parser.charEquals(':'))
                {
                    parser.next();
                }

                String predicateCompareValue = parser.parseLiteral(iLength);

                if (isQuickLookupProperty())
                {
                    // BASE case for classname lookup optimization
                    m_sNameValue = predicateCompareValue;
                    if (pStep.isSimple())
                    {
                        CachedProperty property = CMCacheJavaImpl.gblCache.getCachedPropertyType(m_iProperty);
                        // Resolved at parse time against the global cache; a miss marks the step
                        // as selecting nothing, so no entries need to be tested.
                        CacheEntry e = CMCacheJavaImpl.gblCache.quickLookup(property, m_sNameValue);

                        // Always call setQuickLookupValue in quicklookup case
                        int quickLookupId = -1;
                        if (null != e)
                        {
                            quickLookupId = e.getObjectId();
                        }
                        else
                        {
                            // we will never select anything in this step
                            pStep.m_bwillSelectNone = true;
                        }

                        // setQuickLookupValue stores only the first positive id; a later call on a
                        // step that already holds one clears the simple flag instead.
                        pStep.setQuickLookupValue(quickLookupId, true);
                        // On the immediate child axis, Zero-Or-One is possible
                        if (pStep.axis_ == CMConstants.AXIS_CHILD)
                        {
                            // An exact lookup under a single parent can match at most one child.
                            pStep.setCardinality(QueryPathStep.Cardinality.ZERO_OR_ONE);
                        }
                    }
                }
                else if (m_iProperty == CMCache.QPPREDICATE_NAME)
                {
                    // Create ML entry for this predicate
                    m_sNameValue = predicateCompareValue;
                    if (pStep.isSimple() && pStep.axis_ == CMConstants.AXIS_CHILD)
                    {
                        pStep.setCardinality(QueryPathStep.Cardinality.ZERO_OR_ONE);
                    }
                    // Literal terms compare against 1, and m_iValue is set to 1 below to match
                    // that.
                    m_mlEntry = MLEntry.createMLEntry(m_sNameValue, 0);
                }
                else if (m_iProperty == CMCache.QPPREDICATE_FUNCTION_PERMISSION)
                {
                    m_sFunctionValue = predicateCompareValue;
                }
                // 1 is the value TestCacheEntry yields when the literal matches the entry.
                m_iValue = 1;
            }
            else
            {
                // Any other character is skipped one at a time.
                parser.next();
            }
        }
    }

    /**
     * True for the properties whose literal can be resolved directly through the global cache's
     * quick lookup.
     */
    private boolean isQuickLookupProperty()
    {
        return (m_iProperty == CMCache.QPPREDICATE_DOCUMENTID)
                || (m_iProperty == CMCache.QPPREDICATE_ID)
                || (m_iProperty == CMCache.QPPREDICATE_TASKID)
                || (m_iProperty == CMCache.QPPREDICATE_DISPATCHERPATH)
                || (m_iProperty == CMCache.QPPREDICATE_EVENTID);
    }

    /**
     * previousValue is the result of the earlier terms; the step passes true for the first term,
     * so an opening AND term stands on its own. Example with A true, then OR B false, then AND C
     * true: A gives true&&true, B gives false||true, C gives true&&true, so the entry passes.
     */
    public boolean TestCacheEntry(int objectId, ICacheQuery query, CacheEntry entry,
        MutableReference inheritedPolicy, int userIsObjOwner, boolean previousValue, boolean bReturnPolicies)
    {
        boolean bResult = false;
        // Stays -1 when the property does not apply to the entry, for example a task id on a
        // non-schedule entry or a property code not listed in the switch.
        int iValue = -1;
        ICache cache = query.getCache();

        // Short-circuit: an AND term cannot turn a false earlier result into true, so this term is
        // not evaluated and the false result is handed on to the later terms.
        if ((m_iBoolExpression == QueryPathStep.QPPREDICATE_BOOL_AND)
            && (previousValue == false))
        {
            // Skip this term; a later OR term may still make the expression true
            return (m_pNextExpression != null) ? m_pNextExpression.TestCacheEntry(objectId, query, entry,
                inheritedPolicy, userIsObjOwner, false, bReturnPolicies) : false;
        }

        switch (m_iProperty)
        {
            case CMCache.QPPREDICATE_CLASS: // type
                iValue = entry.getType();
                break;
            case CMCache.QPPREDICATE_ISBURSTOUTPUT: // has recipients
                if (entry.getHasRecipients() || entry.getHasRecipientsEmail())
                {
                    iValue = 1; // TRUE
                }
                else
                {
                    iValue = 0; // FALSE
                }
                break;
            case CMCache.QPPREDICATE_HASCHILDREN: // has child
                if (entry.getFirstChild() != CacheTypes.UNSET)
                {
                    iValue = 1; // TRUE
                }
                else
                {
                    iValue = 0; // FALSE
                }
                break;
            case CMCache.QPPREDICATE_NAME: // multilingual string
                MLProp entryMLProp = entry.getMLProp();
                if (entryMLProp != null)
                {
                    // Left at -1 when the entry has no multilingual property.
                    iValue = (entryMLProp.containsEntry(m_mlEntry) ? 1 : 0);
                }
                break;
            case CMCache.QPPREDICATE_DISPATCHERPATH:
                // this is expected to be used only for dispatchers right now.
                if (entry.getType() == CMObjectClass.DISPATCHER.getID())
                {
                    iValue = (entry.matchesQuickLookupProperty(m_sNameValue) ? 1 : 0);
                }
                break;
            case CMCache.QPPREDICATE_FUNCTION_PERMISSION: // has access
                ICacheAccessMan accMan = query.getAccessMan();
                if (accMan != null && accMan.isPolicyCheckingEnabled())
                {
                    // If the user is owner, all permissions are allowed.
                    if (userIsObjOwner == QueryPathStep.QPPREDICATE_USERISOBJOWNER_TRUE)
                    {
                        iValue = 1; // TRUE.
                        break;
                    }
                    // Ownership is resolved only after a denied check, because asking the cache is
                    // the costlier step.
                    iValue = (accMan.checkPermissionAccess(objectId, m_sFunctionValue, inheritedPolicy) ? 1 : 0);
                    if (iValue < 1)
                    {
                        if (userIsObjOwner == QueryPathStep.QPPREDICATE_USERISOBJOWNER_DONTKNOW)
                        {
                            // Indicate whether the user is the owner.
                            // It is efficient to found out only when absolutely needed.

                            if (cache.currentUserIsObjectOwner(objectId))
                            {
                                // The resolved ownership goes to later terms through the recursive
                                // call at the end, so they don't ask the cache again.
                                userIsObjOwner = QueryPathStep.QPPREDICATE_USERISOBJOWNER_TRUE;
                            }
                            else
                            {
                                userIsObjOwner = QueryPathStep.QPPREDICATE_USERISOBJOWNER_FALSE;
                            }
                        }
                        if (userIsObjOwner == QueryPathStep.QPPREDICATE_USERISOBJOWNER_TRUE) // Object owner
                        {
                            iValue = 1; // TRUE.
                        }
                        else
                        {
                            iValue = 0;
                        }
                    }
                }
                else
                {
                    // For security off we want to automatically grant execute to all namespaces unless
                    // it is an administration request
                    if (accMan != null
                        && entry.getType() == cache.getSpecialClassId("namespace")
                        && objectId != cache.getSpecialId("NorbeviaNamespaceID"))
                    {
                        // The outer else is also taken when accMan is null, so it is checked
                        // before use.
                        iValue = accMan.checkSysAdminNamespaceAccess(objectId,
                            m_sFunctionValue);
                    }
                    else
                    {
                        // With policy checking off, every other entry is granted.
                        iValue = 1; // TRUE.
                    }
                }
                break;
            case CMCache.QPPREDICATE_FUNCTION_HASPOLICY: // secured
                iValue = (entry.getHasSecurity() ? 1 : 0);
                break;
            case CMCache.QPPREDICATE_FUNCTION_LAST: // last key
                // Last key always passes here; its effect is carried by the step's
                // m_bHasLastFunction flag.
                iValue = 1; // TRUE.
                break;
            case CMCache.QPPREDICATE_ID: // has object id
                if (entry.getHasExID())
                {
                    iValue = (entry.matchesQuickLookupProperty(m_sNameValue) ? 1 : 0);
                }
                break;
            case CMCache.QPPREDICATE_HASMESSAGE:
                // does the entry for this object id have a message
                iValue = entry.getHasMessage() ? 1 : 0;
                break;
            case CMCache.QPPREDICATE_DEPLOYEDOBJECTUSAGE: // usage
                iValue = entry.getDeploymentObjectUsage();
                break;
            case CMCache.QPPREDICATE_HASRECIPIENTS:
                iValue = entry.getHasRecipients() ? 1 : 0;
                break;
            case CMCache.QPPREDICATE_HASRECIPIENTSEMAIL:
                iValue = entry.getHasRecipientsEmail() ? 1 : 0;
                break;
            case CMCache.QPPREDICATE_TASKID: // schedule
                if (entry.getType() == CMObjectClass.SCHEDULE.getID())
                {
                    iValue = (entry.matchesQuickLookupProperty(m_sNameValue) ? 1 : 0);
                }
                break;
            case CMCache.QPPREDICATE_EVENTID: // history
                if (entry.getType() == CMObjectClass.HISTORY.getID())
                {
                    iValue = (entry.matchesQuickLookupProperty(m_sNameValue) ? 1 : 0);
                }
                break;
            case CMCache.QPPREDICATE_DOCUMENTID: // generic document
                if (entry.getType() == CMObjectClass.GENERICDOCUMENT.getID())
                {
                    iValue = (entry.matchesQuickLookupProperty(m_sNameValue) ? 1 : 0);
                }
                break;
            case CMCache.QPPREDICATE_TENANTID: // tenant id
                // Compared numerically, so tenant ids can be range-tested with < or >.
                iValue = entry.getTenantId();
                break;
        }

        switch (m_iExpression)
        {
            case QueryPathStep.QPPREDICATE_EXPRESSION_INVALID:
                bResult = (iValue != 0);
                break;
            case QueryPathStep.QPPREDICATE_EXPRESSION_EQUAL:
                bResult = (iValue == m_iValue);
                break;
            case QueryPathStep.QPPREDICATE_EXPRESSION_NOTEQUAL:
                bResult = (iValue != m_iValue);
                break;
            case QueryPathStep.QPPREDICATE_EXPRESSION_LESSTHAN:
                bResult = (iValue < m_iValue);
                break;
            case QueryPathStep.QPPREDICATE_EXPRESSION_LESSTHANEQUAL:
                bResult = (iValue <= m_iValue);
                break;
            case QueryPathStep.QPPREDICATE_EXPRESSION_GRTRTHAN:
                bResult = (iValue > m_iValue);
                break;
            case QueryPathStep.QPPREDICATE_EXPRESSION_GRTRTHANEQUAL:
                bResult = (iValue >= m_iValue);
                break;
        }

        switch (m_iBoolExpression)
        {
            case QueryPathStep.QPPREDICATE_BOOL_INVALID:
                // ignore
                break;
            case QueryPathStep.QPPREDICATE_BOOL_AND:
                // Combines this term's outcome with the running result of the terms to its left.
                bResult = bResult && previousValue;
                break;
            case QueryPathStep.QPPREDICATE_BOOL_OR:
                bResult = bResult || previousValue;
                break;
        }

        if (m_pNextExpression != null)
        {
            // Hands on the combined result and the resolved ownership state, so the last term's
            // return is the value of the whole chain.
            bResult = m_pNextExpression.TestCacheEntry(objectId, query, entry,
                inheritedPolicy, userIsObjOwner, bResult, bReturnPolicies);
        }

        return bResult;
    }

    public QueryPathPredicate next()
    {
        // Null when this is the last term.
        return m_pNextExpression;
    }
}
