/*
 * Maps object ids to PolicyCacheEntry records built from raw policy bytes. addPolicy creates and
 * stores a record, replacing any earlier one for the same id, and findPolicy returns null for an
 * unknown id.
 */
package com.norbevia.cm.cache;

import java.util.HashMap;
import java.util.Map;

class PoliciesCache 
{
    public PoliciesCache()
    {

    }
    
    public void empty()
    {
        policies_.clear();
    }
    
    public PolicyCacheEntry addPolicy(int objectId, byte []policyJBytes) 
    {
        PolicyCacheEntry p = new PolicyCacheEntry();
        p.initialize(objectId, policyJBytes);
        policies_.put(objectId, p);
        return p;
    }

    public PolicyCacheEntry findPolicy(int obj)
    {
       return policies_.get(obj);
    }
    
    private Map<Integer, PolicyCacheEntry> policies_ = new HashMap<Integer, PolicyCacheEntry>();

}
