package com.norbevia.cm.cache.query;

import com.norbevia.cm.cache.PolicyCacheEntry;
import com.norbevia.cm.cache.entry.CacheEntry;

/**
 * Objects are ordered by object ID, but equals compares CacheEntry identity, so the ordering and
 * equality can disagree.
 */
public class QueryObjectID_List_Object implements Comparable<Object>, Cloneable
{
    // There will be cases where the CacheEntry in this object actually holds a policy that
    // can be determined to apply to this entry. Other times, it will not have an associated
    // policy and any parent policy will then be used. This member, if not null, represents
    // that parent policy. If this is non-null, then the policy should be used instead of any
    // policy associated with the entry. If this is non-null, then entry should not have an
    // associated policy.
    private PolicyCacheEntry inheritedPolicy;

    private CacheEntry entry;

    public int compareTo(Object o)
    {
        QueryObjectID_List_Object compareTo = (QueryObjectID_List_Object)o;
        // A subtraction compare gives the wrong sign if the two IDs are far enough apart to
        // overflow int.
        return entry.getObjectId() - compareTo.entry.getObjectId();
    }

    public boolean equals(Object comp)
    {
        if (this == comp)
        {
            return true;
        }
        else if (comp instanceof QueryObjectID_List_Object)
        {
            return ((QueryObjectID_List_Object)comp).entry == entry;
        }
        else
        {
            return false;
        }
    }

    /**
     * Create a new QueryObjectID_List_Object for the given entry
     * @param e The cache entry to use for this list object
     */
    public QueryObjectID_List_Object(CacheEntry e)
    {
        entry = e;
        inheritedPolicy = null;
    }

    /**
     * @return CacheEntry for this list object
     */
    public CacheEntry getCacheEntry()
    {
        return entry;
    }

    /**
     * @return The policy (if any), if no policy, returns null
     */
    public PolicyCacheEntry getInheritedPolicy()
    {
        return inheritedPolicy;
    }

    /**
     * Sets the policy associated with this object
     * @param thePolicy The policy to associate with this object.
     */
    public void setPolicy(PolicyCacheEntry thePolicy)
    {
        if (null != thePolicy)
        {
            // Null never overwrites an existing policy, so once an inherited policy is set it can
            // be replaced but not cleared.
            inheritedPolicy = thePolicy;
        }
    }

    /**
     * Creates a copy of this object that refers to the same entry and inherited policy.
     *
     * @return A copy of this instance
     */
    public Object clone()
    {
       // Shallow copy: both the entry and the policy are shared with the original, not duplicated.
       QueryObjectID_List_Object obj = new QueryObjectID_List_Object(this.entry);
       obj.inheritedPolicy = this.inheritedPolicy;
       return obj;
    }
}
