package com.norbevia.cm.cache.entry;

import com.norbevia.cm.cache.CacheTypes;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Mutations to tree during iteration, are not allowed. Since 'descendantsOrSelf' does not return an iterator that
 * supports mutations, then this class does not need to protect against parent re-linking during a breadth first
 * iteration.
 */
public class ChildIterator implements Iterator<CacheEntry>, Iterable<CacheEntry> {
    /**
     * Holds the next child to return; CacheTypes.UNSET, not null, marks the end of the list.
     */
    CacheEntry sibling;

    public ChildIterator(CacheEntry parent) {
        // The first child is read once here; children linked ahead of it later are not seen by
        // this iterator.
        this.sibling = parent.getFirstChild();
    }

    @Override
    public Iterator<CacheEntry> iterator() {
        // Returns itself, so the Iterable can be walked only once; a second loop over the same
        // object yields nothing.
        return this;
    }

    @Override
    public boolean hasNext() {
        return sibling != CacheTypes.UNSET;
    }

    @Override
    public CacheEntry next() {
        if (sibling == CacheTypes.UNSET) {
            throw new NoSuchElementException();
        }
        CacheEntry result = sibling;
        // Advances by reading the live sibling link, so unlinking the returned entry during
        // iteration would end or redirect the walk.
        sibling = sibling.getSibling();
        return result;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
