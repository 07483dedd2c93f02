package com.norbevia.cm.cache;

/** A runtime exception that is thrown to indicate that access to
 *  cached content was denied */
public class CacheAccessDeniedException extends RuntimeException {
    /**
     * Unchecked, so callers do not need to declare it.
     */
    private static final long serialVersionUID = -1416998467513182997L;
    private int objectId;
    private String permission;
    
    /** Construct with the object id and permission that was being accessed */
    CacheAccessDeniedException(int oid, String perm) {
        super();
        objectId = oid;
        permission = perm;
    }
    
    public int getObjectId() {
        return objectId;
    }
    
    public String getPermission() {
        return permission;
    }
}
