package com.norbevia.cm.cache.query;

import com.norbevia.cm.cache.ICache;
import com.norbevia.cm.cache.MutableReference;
import com.norbevia.cm.cache.PolicyCacheEntry;
import com.norbevia.cm.cache.entry.CacheEntry;
import com.norbevia.cm.constants.CMConstants;

public class QueryPathStep
{
    // Boolean types
    protected static final int QPPREDICATE_BOOL_INVALID = 0;
    protected static final int QPPREDICATE_BOOL_AND = 1;
    protected static final int QPPREDICATE_BOOL_OR = 2;

    // List of expression types to determine how to evaluate an object
    // against a predicate
    protected static final int QPPREDICATE_EXPRESSION_INVALID = 0;
    protected static final int QPPREDICATE_EXPRESSION_EQUAL = 1;
    protected static final int QPPREDICATE_EXPRESSION_NOTEQUAL = 2;
    protected static final int QPPREDICATE_EXPRESSION_LESSTHAN = 3;
    protected static final int QPPREDICATE_EXPRESSION_GRTRTHAN = 4;
    protected static final int QPPREDICATE_EXPRESSION_LESSTHANEQUAL = 5;
    protected static final int QPPREDICATE_EXPRESSION_GRTRTHANEQUAL = 6;

    // Flag values for remembering whether a user is the owner of the current possible result object.
    protected static final int QPPREDICATE_USERISOBJOWNER_DONTKNOW = 0;
    protected static final int QPPREDICATE_USERISOBJOWNER_TRUE = 1;
    protected static final int QPPREDICATE_USERISOBJOWNER_FALSE = 2;

    public enum Cardinality
    {
        ZERO_OR_MORE, ZERO_OR_ONE, ZERO;
    }
    
    public int axis_;
    public String nodesymbol_;
    public String stepnametest_;
    public QueryObjectID_List objects; // a reference to existing object ID set
    public QueryPathPredicate m_pPreds;
    public boolean m_bWildcard;
    public int queryAction_; // Internal value for type of query to perform
    public boolean m_bHasLastFunction; // See if any predicate functions have
    // "lastkey()"
    public int m_iRetentionClass; // Class of objects for which we should propagate retention properties

    // if it a simple case of a quick lookup entry or something like that
    // in which case we can just ask the planner to estimate a cost for it.
    private boolean m_bSimple;
    /**
     * Set when a simple quick lookup finds no entry, so the whole step can select nothing.
     */
    public boolean m_bwillSelectNone; // True if we decide that a quick lookup name will select nothing
    // based on cache lookup
    public int m_quickLookupValue; // used for quick lookup
    public boolean m_bquickLookupGloballyUnique; // true if we know that the
    // quick look up value is unique
    private Cardinality cardinality;

    protected QueryPathStep(ICacheQuery query)
    {
        objects = query.newResultsList();

        axis_ = CMConstants.AXIS_CHILD; // immediate child axis
        m_pPreds = null;
        m_bWildcard = false;

        nodesymbol_ = null;
        stepnametest_ = null;
        queryAction_ = query.getAction();
        m_bHasLastFunction = false;
        m_iRetentionClass = -1;
        m_bSimple = true;
        // A value of 0 means no quick lookup has been recorded yet; setQuickLookupValue relies on
        // it being 0.
        m_quickLookupValue = 0; // zero is impossible object ID
        m_bwillSelectNone = false;
        m_bquickLookupGloballyUnique = false;
        cardinality = Cardinality.ZERO_OR_MORE;
    }

    /**
     * Parses a single step of a query path and returns the length of the parsed step and updates the node symbol
     * 
     * @param path The original query path
     * @return The length of the parsed step
     */

    public int Parse(String path)
    {
        return Parse(path, 0);
    }

    public int Parse(String path, int iOffset)
    {
        if (iOffset >= path.length())
            return 0; // even the "/" wasn't found at that location

        int startOffset = iOffset;

        CacheQueryParser parser = new CacheQueryParser(this, path, iOffset);
        boolean funcArgIsNotString = false;

        if (parser.charEquals('/'))
        {
            parser.next();
        }
        if (parser.charEquals('F')) // function
        {
            parser.next();
            // Function steps encode the function id as an axis offset by 100. For example, F5
            // gives axis 105.
            axis_ = parser.parseInt() + 100;
            if (parser.charEquals('('))
            {
                parser.next();
            }
            if (parser.charEquals('L'))
            {
                parser.next();
            }
            else
            {
                if (parser.charEquals('-'))
                {
                    parser.next();
                }
                // When a function argument is not a string, the length is still read but no name
                // text is consumed.
                funcArgIsNotString = true;
            }
            m_bWildcard = true;
        }
        else
        {
            axis_ = parser.parseInt();
        }

        if (parser.charEquals(':'))
            parser.next();

        if (parser.charEquals('*'))
        {
            m_bWildcard = true;
            parser.next();
        }
        else
        {
            // Length of the node test
            int nodetestlen = parser.parseInt();
            if (!funcArgIsNotString)
            {
                // Now, take the :<nodetestlen>: step from the query path
                if (parser.charEquals(':'))
                    parser.next();
                // The substring is read before the cursor is advanced past nodetestlen characters.
                String sNodeTest = parser.substring(nodetestlen);
                parser.next(nodetestlen);

                if (nodetestlen > 0)
                {
                    // leave stepnametest_ to true case value
                    stepnametest_ = sNodeTest;
                    // Stored in lower case so that entry.hasName compares against a single fixed
                    // form.
                    nodesymbol_ = stepnametest_.toLowerCase(); // setup well formed value for comparison
                }
            }
        }

        if (parser.charEquals(')'))
        {
            parser.next();
        }

        m_pPreds = parser.parsePredicate();

        // The returned length includes the leading '/', so a caller can move to the next step by
        // adding it to the offset.
        return parser.getOffset() - startOffset;
    }

    public boolean TestCacheEntry(int obj, ICacheQuery query, final CacheEntry entry, MutableReference inheritedPolicyRef,
        boolean bReturnPolicy)
    {
        ICache gblCache = query.getCache();
        // action 3 is retention deletion
        if ((queryAction_ == 3)
            && (entry.getType() == gblCache.getSpecialClassId("runHistory")))
        {
            // don't process run history entries on retention deletion
            return false;
        }

        if (query.getAccessMan() != null)
        {
            // The access manager's filter, such as the tenant filter, is applied before any name
            // or predicate test.
            if (!query.getAccessMan().getFilter().accept(entry))
            {
                return false;
            }
        }

        if (!m_bWildcard && nodesymbol_ != null)
        {
            if (!entry.hasName(nodesymbol_))
            {
                return false;
            }
        }

        PolicyCacheEntry objPolicy = null;
        if (inheritedPolicyRef != null)
        {
            // the calling function has given us a caller reference, so store the value for them
            objPolicy = (PolicyCacheEntry)inheritedPolicyRef.getReference();
        }
        else
        {
            // if there was no reference, then it won't get back to the caller anyway
            bReturnPolicy = false;
        }
        boolean bPassed = true;
        int userIsObjOwner = QPPREDICATE_USERISOBJOWNER_DONTKNOW;
        if (m_pPreds != null)
        {
            MutableReference policyRef = new MutableReference(objPolicy);
            // Update with this entry's policy.
            bPassed = m_pPreds.TestCacheEntry(obj, query, entry, policyRef, userIsObjOwner, true, true);
            objPolicy = (PolicyCacheEntry)policyRef.getReference();

            // save the acquired policy, only if there is one and it is different
            if (bReturnPolicy && (objPolicy != null) && (objPolicy.getObjID() != obj))
            {
                // if the caller wants security information, then pass back the policy that was acquired
                inheritedPolicyRef.setValue(objPolicy);
            }
        }
        
        return bPassed;
    }

    public void setQuickLookupValue(int id, boolean bGloballyUnique)
    {
        // If there are two predicates can only
        // do one of them via gicquick lookup,
        // so a second quick lookup on this step turns off simple.
        if (m_quickLookupValue > 0)
            m_bSimple = false;
        else
        {
            m_quickLookupValue = id;
            m_bquickLookupGloballyUnique = bGloballyUnique;
        }
    }

    public void setCardinality(Cardinality cardinality)
    {
        this.cardinality = cardinality;
    }
    
    public Cardinality getCardinality()
    {
        return cardinality;
    }
    
    public void setIsSimple(boolean simple)
    {
        m_bSimple = simple;
    }

    public boolean isSimple()
    {
        return m_bSimple;
    }
}
