package com.norbevia.cm.cache.entry;

import com.norbevia.cm.cache.CacheAssert;
import com.norbevia.cm.cache.CacheTypes;
import com.norbevia.cm.cache.ICache;
import com.norbevia.cm.cache.MLEntry;
import com.norbevia.cm.cache.MLEntryTimestampValue;
import com.norbevia.cm.cache.MLProp;
import com.norbevia.cm.cache.UniqueNameGenerator;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMRuntimeException;
import com.norbevia.cmutils.collections.TraverseOrder;

/**
 * 
 * LinkedCacheEntry implements an Object that is capable of maintaining a link to it's sibling, parent and first child.
 * The link maintenance is not the responsibility of this object, instead it contains methods that an external entity
 * can call to maintain the links.
 */
public class LinkedCacheEntry extends AbstractCacheEntry {

    private static final String ALREADY_LINKED = "Child entry is already linked";
    private static final String UNLINK_NON_CHILD = "Attempting to unlink non-child";

    /**
     * UNSET is used in place of null for all three links; volatile lets readers outside the
     * synchronized methods see the latest link.
     */
    private volatile CacheEntry parent = CacheTypes.UNSET;
    private volatile CacheEntry firstChild = CacheTypes.UNSET;
    private volatile CacheEntry sibling = CacheTypes.UNSET;

    public LinkedCacheEntry(final int tenantId, final ICache cache, final String name, final int localeId,
                                    final int objectId, final int type) {
        super(tenantId, cache, name, localeId, objectId, type);
    }

    /**
     * Structural link update. Object must have a valid name before this method is called. New is the child of this.
     */
    @Override
    public synchronized void linkChild(CacheEntry newChild) {
        // A child must be fully detached first; linking a still-linked entry would leave it in two
        // sibling lists.
        CacheAssert.assertTrue(newChild.getParent() == CacheTypes.UNSET && newChild.getSibling() == CacheTypes.UNSET,
                                        ALREADY_LINKED);
        validateTenantContainment(this, newChild, newChild.getTenantId());

        // Parent is set before the sibling list is touched, so a child placed into the list
        // already points to this entry.
        newChild.setParent(this);
        // When the first child is known to hold the greatest name, only one comparison is needed;
        // otherwise the whole list is scanned once to restore that rule.
        if (getFirstChildHasMaxName()) {
            compareAndLinkMaxNameChild(newChild);
        } else {
            findAndLinkMaxNameChild(newChild);
        }

        updateFlagsPostLink(newChild);
    }

    /**
     * Attempt to place the new child as the greatest name child
     * 
     * @param newChild cache entry to add as child
     */
    private void compareAndLinkMaxNameChild(CacheEntry newChild) {
        // A new child that does not sort above the current first child goes second, leaving the
        // max-name child at the head. With no first child it simply becomes the head.
        if (getFirstChild() != CacheTypes.UNSET && newChild.compareTo(getFirstChild()) <= 0) {
            newChild.setSibling(getFirstChild().getSibling());
            getFirstChild().setSibling(newChild);
        } else {
            newChild.setSibling(getFirstChild());
            setFirstChild(newChild);
        }
    }

    /**
     * Find the greatest name child and link it as the first child, followed by the new child
     * 
     * @param newChild cache entry
     */
    private void findAndLinkMaxNameChild(CacheEntry newChild) {
        // Starts with the new child as the candidate, so it takes the head when no existing child
        // sorts higher.
        CacheEntry maxNameChild = newChild;
        CacheEntry precedesMaxNameChild = CacheTypes.UNSET;

        CacheEntry previous = CacheTypes.UNSET;
        for (CacheEntry entry : children()) {
            // Strictly greater, so among equal names the earliest found stays the maximum.
            if (entry.compareTo(maxNameChild) > 0) {
                maxNameChild = entry;
                precedesMaxNameChild = previous;
            }
            previous = entry;
        }

        if (maxNameChild != newChild) {
            // The old maximum is removed from its place, then put back at the head followed by the
            // new child.
            unlinkChild(maxNameChild, precedesMaxNameChild);
            // unlinkChild cleared the parent link, so it is set again here.
            maxNameChild.setParent(this);
            maxNameChild.setSibling(newChild);
        }

        newChild.setSibling(getFirstChild());
        setFirstChild(maxNameChild);
        // From here on the head holds the greatest name, until unlinkChild removes the first
        // child.
        setFirstChildHasMaxName(true);
    }

    private CacheEntry findMaxNameChild() {
        // Returns UNSET when there are no children; compareTo is never called on it because the
        // loop does not run.
        CacheEntry maxNameEntry = getFirstChild();
        for (CacheEntry child : children()) {
            if (child.compareTo(maxNameEntry) > 0) {
                maxNameEntry = child;
            }
        }

        return maxNameEntry;
    }

    /**
     * Update the state of parent after a new child is linked to it
     * 
     * @param child cache entry to check
     */
    private void updateFlagsPostLink(CacheEntry child) {
        // Clear the cached last entry of the child's class
        updateLastChild(child);

        // policy flags
        if (child.getHasSecurity()) {
            setHasChildWithPolicy(true);
        }

        if (child.getHasRecipients()) {
            this.setHasBurstChildren(true);
            // The first child with recipients sets the burst-only flag and copies its output
            // format; the flag is cleared later by any child without recipients.
            if (isOnlyChild(child)) {
                this.setHasBurstChildrenOnly(true);
                this.setOutputFormat(child.getOutputFormat());
            }

            // 255 marks children with differing output formats
            if ((getOutputFormat() != 255)
                                            && (getOutputFormat() != child.getOutputFormat())) {
                this.setOutputFormat(255);
            }

        } else {
            this.setHasBurstChildrenOnly(false);
        }
    }

    /**
     * Clear the cached last entry of the child's type and tenant id
     * 
     * @param child cache entry to update
     */
    private void updateLastChild(CacheEntry child) {
        // Linking a child can change which entry is last for that type and tenant, so the cached
        // value is dropped.
        getCache().getLastEntryCache().clearLastEntryOfClass(this, child.getType(), child.getTenantId());
    }

    /**
     * Check if the given cache entry is the only child of this entry
     * 
     * @param child cache entry to check
     * @return true of false depending if child is the only child
     */
    private boolean isOnlyChild(CacheEntry child) {
        return child == getFirstChild() && child.getSibling() == CacheTypes.UNSET;
    }

    @Override
    public synchronized void unlinkChild(final CacheEntry child) {
        // Stops unlinking an entry from a parent it does not belong to, which would corrupt
        // another list.
        CacheAssert.assertTrue(child.getParent() == this, UNLINK_NON_CHILD);

        CacheEntry precedingSibling = findPrecedingSibling(child);
        unlinkChild(child, precedingSibling);
    }

    /**
     * Perform the unlink
     * 
     * @param child cache entry to unlink
     * @param precedingSibling previous sibling
     */
    private void unlinkChild(CacheEntry child, CacheEntry precedingSibling) {
        // UNSET preceding means the child is the head, so the head pointer moves instead of a
        // sibling link.
        if (precedingSibling == CacheTypes.UNSET) {
            setFirstChildHasMaxName(false); // The max-name marker belongs to the first child, so it is cleared
            // whenever the first child is removed.
            setFirstChild(child.getSibling());
        } else {
            precedingSibling.setSibling(child.getSibling());
        }
        // Both links are cleared so the entry passes the detached check in linkChild.
        child.setSibling(CacheTypes.UNSET);
        child.setParent(CacheTypes.UNSET);
    }

    @Override
    public synchronized void adoptChildren(CacheEntry entry) {
        CacheEntry child = entry.getFirstChild();
        while (child != CacheTypes.UNSET) {
            // The next sibling is saved first because unlinkChild resets the child's sibling link
            // to UNSET.
            CacheEntry sibling = child.getSibling();
            entry.unlinkChild(child);
            // Each child is linked one by one, so this entry's max-name rule holds for the adopted
            // set.
            linkChild(child);
            child = sibling;
        }
    }

    @Override
    public Iterable<CacheEntry> children() {
        return new ChildIterator(this);
    }

    @Override
    public Iterable<CacheEntry> descendantsOrSelf(TraverseOrder order) {
        return order.createIterator(new EntryTreeNavigator(this));
    }

    @Override
    public CacheEntry getParent() {
        return parent;
    }

    @Override
    public void setParent(CacheEntry parent) {
        // Checked before assignment so an entry can never become its own parent, and the same
        // holds for sibling and first child.
        checkForCircularReference(parent);
        // Null is turned into UNSET so the tree never mixes the two end markers; setSibling does
        // not do this.
        if (parent != null) {
            this.parent = parent;
        } else {
            this.parent = CacheTypes.UNSET;
        }
    }

    @Override
    public CacheEntry getSibling() {
        return sibling;
    }

    @Override
    public void setSibling(CacheEntry entry) {
        checkForCircularReference(entry);
        sibling = entry;
    }

    // Invariant: firstChild is only set by setFirstChild(), unlink(), or the constructor.
    protected void setFirstChild(CacheEntry entry) {
        checkForCircularReference(entry);
        if (entry == null) {
            firstChild = CacheTypes.UNSET;
        } else {
            firstChild = entry;
        }
    }

    @Override
    public CacheEntry getFirstChild() {
        return firstChild;
    }

    @Override
    public String generateUniqueName() {
        final UniqueNameGenerator nameGenerator = this.cache.getUniqueNameGenerator();
        return nameGenerator.getTimestampValue(this).getValue();
    }

    @Override
    public MLEntryTimestampValue getLatestTimestamp() {
        MLEntryTimestampValue maxTimestamp = null;
        final MLProp mlProp = this.getMLProp();
        final MLEntry mlEntry = mlProp.getMaxEntry();
        if (mlEntry instanceof MLEntryTimestampValue) {
            maxTimestamp = (MLEntryTimestampValue) mlEntry;
        }

        return maxTimestamp;
    }

    @Override
    public MLEntryTimestampValue getLatestChildTimestamp() {
        CacheEntry maxChild;
        // Without the max-name rule the children are scanned; UNSET means there are none and null
        // is returned.
        if (getFirstChildHasMaxName()) {
            maxChild = getFirstChild();
        } else {
            maxChild = findMaxNameChild();
        }
        return (maxChild != CacheTypes.UNSET) ? maxChild.getLatestTimestamp() : null;
    }

    /** @return the preceding sibling or CacheTypes.UNSET */
    private CacheEntry findPrecedingSibling(CacheEntry child) {
        CacheEntry precedingSibling = getFirstChild();
        if (precedingSibling == child) {
            return CacheTypes.UNSET;
        }

        // Walks until the link before the child; the assert stops the loop when the list ends
        // without finding it.
        while (precedingSibling.getSibling() != child) {
            precedingSibling = precedingSibling.getSibling();
            CacheAssert.assertTrue(precedingSibling != CacheTypes.UNSET,
                                            "Entry is not correctly linked as a child");
        }
        return precedingSibling;
    }

    private void checkForCircularReference(CacheEntry entry) {
        if (isSameEntry(entry)) {
            throw new CMRuntimeException(new CMException("cmFoundCircularCMIDsInCache",
                                            "detail", "{" + getObjectId() + "}"));
        }
    }

    private boolean isSameEntry(CacheEntry entry) {
        // Matches on the same object or the same object id, so two instances of one object also
        // count as circular.
        return ((entry == this) || ((entry != null) && (entry != CacheTypes.UNSET)
                                        && (entry.getObjectId() == getObjectId())));
    }

    @Override
    public boolean hasChildren() {
        return (firstChild != CacheTypes.UNSET);
    }

    @Override
    public void notifyChildNameChange(final CacheEntry entry) {
        super.notifyChildNameChange(entry);
        // Held across both steps so no other thread sees the entry missing between unlink and
        // relink; relinking places it again by its new name.
        synchronized (this) {
            unlinkChild(entry);
            linkChild(entry);
        }
    }

}
