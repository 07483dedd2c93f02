/*
 * Tracks three lock counters for each object id: shared, shared-all-descendants and
 * shared-exclusive-descendant. A record exists in the map only while at least one of its counters
 * is non-zero. Getters return 0 for an id with no record. Setters create a record on the first
 * non-zero write and remove it when a zero write leaves all three counters at zero. Each map call
 * is synchronized, but a setter does a separate get and then a put or remove, so a set as a whole
 * is not atomic.
 */
package com.norbevia.cm.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class CacheLockCounts {

    /**
     * These private codes tell setLockCount which counter to write.
     */
    private static final int SHARED_ALL_DESCENDANTS_LOCKS = 1;
    
    private static final int SHARED_EXCLUSIVE_DESCENDANT_LOCKS = 2;

    private static final int SHARED_LOCKS = 3;

    
    // Maps CacheEntryIds to LockCounts objects
    private Map<Integer,LockCounts> lockCounts_ = Collections.synchronizedMap(new HashMap<Integer,LockCounts>());

    public int getSharedAllDescendantsLocksCount(int objectId) {
        LockCounts counts = getCounts( objectId );
        if( counts == null ) return 0;
        
        return counts.getSharedAllDescendantsLocksCount();
    }
    
    public int getSharedExclusiveDescendantLocksCount(int objectId) {
        LockCounts counts = getCounts( objectId );
        if( counts == null ) return 0;
        
        return counts.getSharedExclusiveDescendantLocksCount();
    }
    
    public int getSharedLocksCount(int objectId) {
        LockCounts counts = getCounts( objectId );
        if( counts == null ) return 0;
        
        return counts.getSharedLocksCount();
    }
    
    public void setSharedAllDescendantsLocksCount(int objectId,int count) {        
        setLockCount(SHARED_ALL_DESCENDANTS_LOCKS, objectId,count);
    }
    
    public void setSharedExclusiveDescendantLocksCount(int objectId,int count) {
        setLockCount(SHARED_EXCLUSIVE_DESCENDANT_LOCKS,objectId, count);
    }
    
    public void setSharedLocksCount(int objectId,int count) {
        setLockCount(SHARED_LOCKS,objectId, count);
    
    }
    
    /**
     * Example: setting any count to 0 for an unknown id does nothing. Setting it to 2 creates a
     * record, and setting it back to 0 removes that record if the other two counts are also 0.
     */
    private void setLockCount (int lockType, int objectId, int count) {
        LockCounts counts = getCounts(objectId);
        if( counts == null ) {
            //null means count for cache entry is zero and it has no
            //entry in the map.  a setter with a value of zero means we don't
            //need to do anything if we dont already have a map entry
            if( count == 0 ) {
                return;
            }
            //otherwise we need to create a map entry for this object id
            counts = createNewCounts( objectId );
        }
        setLockCount(counts, lockType, count, objectId);
    }
    
    /**
     * A lock type that matches no case writes nothing, but a count of 0 still triggers the removal
     * check.
     */
    private void setLockCount (LockCounts counts, int lockType, int count,int objectId) {
        switch (lockType) {
        case SHARED_ALL_DESCENDANTS_LOCKS:
            counts.setSharedAllDescendantsLocksCount( count );
             break;
        
        case SHARED_EXCLUSIVE_DESCENDANT_LOCKS:
             counts.setSharedExclusiveDescendantLocksCount( count );
             break;
        
        case SHARED_LOCKS:
             counts.setSharedLocksCount( count );
             break;
        }
        // if we just set the count to zero and all counts are zero, we
        // can remove the LockCounts object from the LockCounts map
        if( count == 0 ) {
            tryRemoveCountsObject(counts, objectId);
        }
    }
    
    private LockCounts createNewCounts (int objectId) {
        LockCounts count = new LockCounts();
        // Boxed keys compare by value, so the fresh Integer objects used by get and remove find
        // this entry.
        lockCounts_.put( new Integer( objectId), count );
        return count;
    }
    
    private void tryRemoveCountsObject (LockCounts counts, int id) {
        if( counts.allCountsZero() ) {
            lockCounts_.remove(new Integer(id));
        }
    }
    
    private LockCounts getCounts (int objectId) {
        return lockCounts_.get(new Integer(objectId));
    }
    
    /**
     * Plain fields with no locking of their own; writes to them happen outside the synchronized
     * map.
     */
    private static class LockCounts {
        private int sharedAllDescendantsLocksCount=0;
        private int sharedExclusiveDescendantLocksCount=0;
        private int sharedLocksCount=0;
        
        
        public int getSharedAllDescendantsLocksCount() {
            return sharedAllDescendantsLocksCount;
        }
        
        public void setSharedLocksCount(int count) {
            this.sharedLocksCount = count;
        }
    
        public void setSharedExclusiveDescendantLocksCount(int count) {
            this.sharedExclusiveDescendantLocksCount = count;
        }
        
        public boolean allCountsZero () {
            if( this.sharedAllDescendantsLocksCount == 0 
                    && this.sharedExclusiveDescendantLocksCount == 0
                    && this.sharedLocksCount == 0 ) {
                return true;
            }
            return false;
        }
        
        public void setSharedAllDescendantsLocksCount(int count) {
            this.sharedAllDescendantsLocksCount = count;
        }
    
        public int getSharedLocksCount() {
            return sharedLocksCount;
        }
        
        public int getSharedExclusiveDescendantLocksCount() {
            return sharedExclusiveDescendantLocksCount;
        }
    }


    /**
     * Discards all lock counts.
     */
    void reset(){

        // Replaces the map instead of clearing it, so afterwards every id reads 0 and has no
        // record.
        lockCounts_ = Collections.synchronizedMap(new HashMap<Integer,LockCounts>());
        
    }


    boolean hasCountEntry( int i )
    {
        // Because public setters never store an all-zero record, this is true only while some
        // count for the id is non-zero.
        return getCounts(i)!=null;
    }
    
    
}
