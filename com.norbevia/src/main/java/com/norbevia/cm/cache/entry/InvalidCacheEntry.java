/*
 * Supplies a placeholder CacheEntry that holds no state and declares no fields. A handful of
 * methods answer with fixed values, so the entry looks like an empty root with object id 0 and
 * tenant 0 that compares equal only to itself; the remaining methods throw a CacheException built
 * by one helper. Code that only checks identity, ordering, root status or children can therefore
 * pass over the placeholder, while any read or change of names, flags, locks, timestamps or tree
 * links fails at the call.
 */
package com.norbevia.cm.cache.entry;

import com.norbevia.cm.cache.CacheException;
import com.norbevia.cm.cache.MLEntryTimestampValue;
import com.norbevia.cm.cache.MLProp;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cmutils.collections.TraverseOrder;

import java.util.Collections;
import java.util.List;

/**
 * InvalidCacheEntry is intended to function as an illegal value for a CacheEntry variable. During development it can
 * be assigned to a variable instead of null, so that development bugs (using the variable before assignment) can be
 * detected.
 */
public class InvalidCacheEntry implements CacheEntry {
    /**
     * Builds the exception rather than throwing it, so each caller writes throw
     * illegalMethodCall() and a method with a return type still compiles without a return
     * statement.
     */
    private CacheException illegalMethodCall() throws CacheException {
        return new CacheException("Illegal InvalidCacheEntry method  was called");
    }

    /*
     * The following are 6 methods that need to behave in non typical ways
     */
    @Override
    public int getObjectId() {
        // Returns 0 instead of throwing, so code that reads the id of whatever entry it holds, for
        // example to compare ids, still runs when given this placeholder.
        return 0;
    }

    @Override
    public boolean isRoot() {
        // Reporting itself as a root lets code that climbs toward a root stop here, instead of
        // calling getParent, which throws.
        return true;
    }

    @Override
    public boolean isExternalSecurityObject() {
        // A fixed false answer, so a caller asking whether this is an external security object
        // gets a result instead of an exception.
        return false;
    }

    @Override
    public String getQuickLookupProperty() {
        // null means there is no quick-lookup value; matchesQuickLookupProperty still throws, so
        // this getter is the only quick-lookup call that answers.
        return null;
    }

    @Override
    public int compareTo(CacheEntry entry) {
        // Equal only to the same instance and less than any other entry, even another
        // InvalidCacheEntry: for x as this entry, x.compareTo(x) gives 0 and
        // x.compareTo(anyOtherEntry) gives -1.
        return entry == this ? 0 : -1;
    }

    /**
     * Ignores child name changes and neither relinks nor throws, because this entry has no
     * children to reorder.
     */
    @Override
    public void notifyChildNameChange(CacheEntry cacheEntry) {
    }

    /*
     * The following are standard methods that return empty defaults or throw an illegal method exception.
     */
    @Override
    public boolean hasMultipleNames() {
        // From here the queries about contents answer as if the entry were empty: no extra names,
        // tenant 0 and no children.
        return false;
    }

    @Override
    public int getTenantId() {
        return 0;
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    public Iterable<CacheEntry> children() {
        // An empty list is returned instead of a ChildIterator, because ChildIterator's
        // constructor calls getFirstChild, which throws on this entry.
        return Collections.emptyList();
    }

    @Override
    public Iterable<CacheEntry> descendantsOrSelf(TraverseOrder order) {
        // Even the self element is left out, so a traversal started here visits nothing and
        // finishes without touching any throwing method.
        return Collections.emptyList();
    }

    @Override
    public void addInternalSecurityReference(int objectID, String namespaceName) {
        // Each method from here that adds, reads or changes names, security references, flags,
        // locks or links throws, so using the placeholder as a real entry shows up as an exception
        // at the call site.
        throw illegalMethodCall();
    }

    @Override
    public void addName(String value, int locale) {
        throw illegalMethodCall();
    }

    @Override
    public void addSecurityReference(int ownerID, String ns) {
        throw illegalMethodCall();
    }

    @Override
    public void freeNames() {
        throw illegalMethodCall();
    }

    @Override
    public String getClassName() {
        throw illegalMethodCall();
    }

    @Override
    public int getDefaultNameLocale(int[] mlpropLocales) {
        throw illegalMethodCall();
    }

    @Override
    public int getDeploymentObjectUsage() {
        throw illegalMethodCall();
    }

    @Override
    public Boolean getDisabled() {
        throw illegalMethodCall();
    }

    @Override
    public String getExactName(int locale) {
        throw illegalMethodCall();
    }

    @Override
    public CacheEntry getFirstChild() {
        // getFirstChild, getSibling and getParent all throw, so an EntryTreeNavigator or
        // ChildIterator handed this entry fails at once; the child queries that answer are
        // hasChildren, children and descendantsOrSelf.
        throw illegalMethodCall();
    }

    @Override
    public boolean getHasBurstChildren() {
        throw illegalMethodCall();
    }

    @Override
    public boolean getHasBurstChildrenOnly() {
        throw illegalMethodCall();
    }

    @Override
    public boolean getHasChildMutex() {
        throw illegalMethodCall();
    }

    @Override
    public boolean getHasChildWithPolicy() {
        throw illegalMethodCall();
    }

    @Override
    public boolean getHasCredNamespace() {
        throw illegalMethodCall();
    }

    @Override
    public boolean getHasExID() {
        throw illegalMethodCall();
    }

    @Override
    public boolean getHasExclusiveLock() {
        throw illegalMethodCall();
    }

    @Override
    public boolean getHasMessage() {
        throw illegalMethodCall();
    }

    @Override
    public boolean getHasRecipients() {
        throw illegalMethodCall();
    }

    @Override
    public boolean getHasRecipientsEmail() {
        throw illegalMethodCall();
    }

    @Override
    public boolean getHasSecurity() {
        throw illegalMethodCall();
    }

    @Override
    public boolean getInNorbeviaNS() {
        throw illegalMethodCall();
    }

    @Override
    public boolean getIsLast() {
        throw illegalMethodCall();
    }

    @Override
    public int getLocale() {
        throw illegalMethodCall();
    }

    @Override
    public MLProp getMLProp() {
        throw illegalMethodCall();
    }

    @Override
    public String getName(int[] locales) {
        throw illegalMethodCall();
    }

    @Override
    public int getOutputFormat() {
        throw illegalMethodCall();
    }

    @Override
    public int getOwner() {
        throw illegalMethodCall();
    }

    @Override
    public int getSharedAllDescendantsLocksCount() {
        throw illegalMethodCall();
    }

    @Override
    public int getSharedExclusiveDescendantLocksCount() {
        throw illegalMethodCall();
    }

    @Override
    public int getSharedLocksCount() {
        throw illegalMethodCall();
    }

    @Override
    public CacheEntry getSibling() {
        throw illegalMethodCall();
    }

    @Override
    public InternalStoreId getStoreId2() {
        throw illegalMethodCall();
    }

    @Override
    public int getType() {
        throw illegalMethodCall();
    }

    @Override
    public boolean hasName(String value) {
        throw illegalMethodCall();
    }

    @Override
    public boolean isSecurityObject() {
        throw illegalMethodCall();
    }

    @Override
    public void setDeploymentObjectUsage(int deploymentObjectUsage) {
        throw illegalMethodCall();
    }

    @Override
    public void setDisabled(Boolean value) {
        throw illegalMethodCall();
    }

    @Override
    public void setHasBurstChildren(boolean value) {
        throw illegalMethodCall();
    }

    @Override
    public void setHasBurstChildrenOnly(boolean value) {
        throw illegalMethodCall();
    }

    @Override
    public void setHasChildMutex(boolean value) {
        throw illegalMethodCall();
    }

    @Override
    public void setHasChildWithPolicy(boolean value) {
        throw illegalMethodCall();
    }

    @Override
    public void setHasCredNamespace(boolean value) {
        throw illegalMethodCall();
    }

    @Override
    public void setHasExID(boolean exID) {
        throw illegalMethodCall();
    }

    @Override
    public void setHasExclusiveLock(boolean exLock) {
        throw illegalMethodCall();
    }

    @Override
    public void setHasMessage(boolean value) {
        throw illegalMethodCall();
    }

    @Override
    public void setHasRecipients(boolean value) {
        throw illegalMethodCall();
    }

    @Override
    public void setHasRecipientsEmail(boolean value) {
        throw illegalMethodCall();
    }

    @Override
    public void setHasSecurity(boolean value) {
        throw illegalMethodCall();
    }

    @Override
    public void setInNorbeviaNS(boolean value) {
        throw illegalMethodCall();
    }

    @Override
    public void setLocale(int localeID) {
        throw illegalMethodCall();
    }

    @Override
    public void setMLProp(MLProp mlprop) {
        throw illegalMethodCall();
    }

    @Override
    public void setOutputFormat(int format) {
        throw illegalMethodCall();
    }

    @Override
    public void setOwner(int ownerID) {
        throw illegalMethodCall();
    }

    @Override
    public void setSharedAllDescendantsLocksCount(int count) {
        throw illegalMethodCall();
    }

    @Override
    public void setSharedExclusiveDescendantLocksCount(int count) {
        throw illegalMethodCall();
    }

    @Override
    public void setSharedLocksCount(int count) {
        throw illegalMethodCall();
    }

    @Override
    public void setSibling(CacheEntry entry) {
        throw illegalMethodCall();
    }

    @Override
    public void setStoreId2(InternalStoreId storeID) {
        throw illegalMethodCall();
    }

    @Override
    public void setParent(CacheEntry value) {
        throw illegalMethodCall();
    }

    @Override
    public CacheEntry getParent() {
        // Linking the placeholder as a child fails at the first step, since
        // LinkedCacheEntry.linkChild reads the child's parent and sibling before setting them.
        throw illegalMethodCall();
    }

    @Override
    public void setCachedPropertyValue(String propVal) {
        throw illegalMethodCall();
    }

    @Override
    public boolean isCachedPropertyCaseSensitive() {
        throw illegalMethodCall();
    }

    @Override
    public boolean matchesQuickLookupProperty(String nameValue) {
        throw illegalMethodCall();
    }

    @Override
    public String generateUniqueName() {
        throw illegalMethodCall();
    }

    @Override
    public boolean getFirstChildHasMaxName() {
        throw illegalMethodCall();
    }

    @Override
    public void linkChild(CacheEntry child) {
        // Using the placeholder as a parent fails too: linkChild, unlinkChild and adoptChildren
        // all throw instead of changing any links.
        throw illegalMethodCall();
    }

    @Override
    public void unlinkChild(CacheEntry entry) {
        throw illegalMethodCall();
    }

    @Override
    public void setAllNames(List<String> namesStringList, List<Integer> localesStringLIst) {
        throw illegalMethodCall();
    }

    @Override
    public void markDeleted() {
        throw illegalMethodCall();
    }

    @Override
    public void adoptChildren(CacheEntry entry) {
        throw illegalMethodCall();
    }

    @Override
    public void setTenantId(int tenantId) {
        throw illegalMethodCall();
    }

    @Override
    public MLEntryTimestampValue getLatestTimestamp() {
        // Unlike LinkedCacheEntry, which returns null when no timestamp is found, both timestamp
        // getters here throw.
        throw illegalMethodCall();
    }

    @Override
    public MLEntryTimestampValue getLatestChildTimestamp() {
        throw illegalMethodCall();
    }

    @Override
    public void setVersionNumber(int versionNumber) {
        throw illegalMethodCall();
    }

    /**
     * With no fields behind them, the version number methods cannot keep a count; reading, setting
     * and incrementing all throw.
     */
    @Override
    public int getVersionNumber() {
        throw illegalMethodCall();
    }

    @Override
    public void incrementVersionNumber() {
        throw illegalMethodCall();
    }
}
