package com.norbevia.cm.store;

// Class for C server access denied exception
public class CMCacheAccessDenied extends RuntimeException
{
    /**
     * Unchecked, so callers are not forced to catch it, although many methods still declare it.
     */
    private static final long serialVersionUID = 7109490531298074532L;

    /**
     * The denied object and the access name are public fields, set once by the constructor.
     */
    public int obj_id_;

    public String access_;

    /**
     * @param access
     * @param obj_id
     */
    public CMCacheAccessDenied(String access, int obj_id)
    {
        this.access_ = access;
        this.obj_id_ = obj_id;
    }
}
