/*
 * Stands in for a cache entry known only by its cache and object id, with every other constructor
 * argument zero or null. Almost every override throws a CacheException whose message names the
 * object id, so code that reads or changes the entry's data fails on a stub. The members that
 * answer instead are the linking and comparison ones. linkChild prepends a child and
 * notifyChildNameChange does nothing. compareTo and compareFirstName return fixed orderings, and
 * isExternalSecurityObject and hasMultipleNames return false. Together these let a stub sit in a
 * parent's child list and be sorted.
 */
package com.norbevia.cm.cache.entry;

import com.norbevia.cm.cache.CacheException;
import com.norbevia.cm.cache.CachedProperty;
import com.norbevia.cm.cache.ICache;
import com.norbevia.cm.cache.MLEntry;
import com.norbevia.cm.cache.MLProp;
import com.norbevia.cm.store.InternalStoreId;

import java.util.List;

public class StubCacheEntry extends LinkedCacheEntry {

	/**
	 * Only the cache and object id carry meaning here; the remaining superclass arguments are
	 * fixed at zero or null.
	 */
	public StubCacheEntry(ICache cache, int objectId) {
		super(0, cache, null, 0, objectId, 0);
	}

	@Override
	public int getType() {
		// A stub has no type to report; like the other throwing overrides, asking for one raises a
		// CacheException rather than returning a default.
		throw illegalMethodCall();
	}
	
	/**
	 * Returns the exception instead of throwing it, so each override can end with throw
	 * illegalMethodCall() and still compile without a return value; since the overrides declare no
	 * throws clause, CacheException is necessarily unchecked.
	 */
	private CacheException illegalMethodCall() throws CacheException {
		return new CacheException("Illegal StubCacheEntry method  was called on ObjectID = " + super.getObjectId());
	}

	@Override
	public void addInternalSecurityReference(int classtype, String AdapterRefStr) {
		throw illegalMethodCall();
		
	}

	@Override
	public void addName(String name, int lcid) {
		throw illegalMethodCall();
		
	}

	@Override
	public void addSecurityReference(int securityCategory, String camId) {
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
	public int getDefaultNameLocale(int[] locales) {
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
	public String getExactName(int lcid) {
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
	public boolean getIsLast() {
		throw illegalMethodCall();
	}

	@Override
	public int getLocale() {
		throw illegalMethodCall();
	}

	@Override
	public String getName(int[] plcids) {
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
	public boolean hasName(String name) {
		throw illegalMethodCall();
		
	}

	@Override
	public  boolean isSecurityObject(){
		throw illegalMethodCall();
	}
	
	@Override
	public void setDeploymentObjectUsage(int value) {
		throw illegalMethodCall();
		
	}

	@Override
	public void setDisabled(Boolean value) {
		throw illegalMethodCall();
		
	}

	@Override
	public void setHasBurstChildren(boolean hasBurstChildren) {
		throw illegalMethodCall();		
	}

	@Override
	public void setHasChildMutex(boolean hasChildMutex) {
		throw illegalMethodCall();		
	}

	@Override
	public void setHasChildWithPolicy(boolean hasChildWithPolicy) {
		throw illegalMethodCall();		
	}

	@Override
	public void setHasCredNamespace(boolean value) {
		throw illegalMethodCall();		
	}

	@Override
	public void setHasExID(boolean value) {
		throw illegalMethodCall();		
	}

	@Override
	public void setHasExclusiveLock(boolean hasExclusiveLock) {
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
	public void setInNorbeviaNS(boolean inNorbeviaNS) {
		throw illegalMethodCall();		
	}
	
	@Override
	public void setLocale(int value) {
		throw illegalMethodCall();		
	}

	@Override
	public void setMLProp(MLProp value) {
		throw illegalMethodCall();		
	}

	@Override
	public void setOutputFormat(int value) {
		throw illegalMethodCall();		
	}

	@Override
	public void setOwner(int value) {
		throw illegalMethodCall();		
	}

	@Override
	public void setSharedAllDescendantsLocksCount(int value) {
		throw illegalMethodCall();		
	}

	@Override
	public void setSharedExclusiveDescendantLocksCount(int value) {
		throw illegalMethodCall();		
	}

	@Override
	public void setSharedLocksCount(int value) {
		throw illegalMethodCall();		
	}

	public String setCachedPropertyValue(CachedProperty cachedProp, String newValue) {
		throw illegalMethodCall();		
	}

	@Override
	public String getCachedPropertyValue() {
		throw illegalMethodCall();
	}

	@Override
	public void setCachedPropertyValue(String cachedPropertyValue) {
		throw illegalMethodCall();
	}

	@Override
	public boolean matchesQuickLookupProperty(String keyValue) {
		throw illegalMethodCall();
	}

	/**
	 * One of the few answering members: a stub is never reported as an external security object,
	 * so callers can test it without catching an exception.
	 */
	@Override
	public boolean isExternalSecurityObject() {
		return false;
	}

	@Override
	public String getQuickLookupProperty() {
		throw illegalMethodCall();
	}

	@Override
	public String generateUniqueName() {
		throw illegalMethodCall();
	}
	
	/**
	 * Always -1, so the stub compares as less than any entry given here.
	 */
	public int compareFirstName(MLEntry entry) {
		return -1;
	}

	/**
	 * Equal only to the very same object; against any other entry the stub compares as less, e.g.
	 * stub.compareTo(otherEntry) gives -1.
	 */
	@Override
	public int compareTo(CacheEntry o) {
		return o == this ? 0 : -1;
	}

	@Override
	public void setAllNames(List<String> _nameCol, List<Integer> _localeCol) {
		throw illegalMethodCall();
		
	}

	/**
	 * Empty, so a child's name change under a stub parent is ignored instead of raising an
	 * exception.
	 */
	@Override
	public void notifyChildNameChange(CacheEntry cacheEntry) {
	}

	@Override
	public boolean hasMultipleNames() {
		return false;
	}
	
	@Override
	public void markDeleted() {
		throw illegalMethodCall();
	}
	
	/**
	 * Moving another entry's whole child list into a stub is refused, although single children can
	 * still be added through linkChild below.
	 */
	@Override
	public void adoptChildren(CacheEntry source) {
		throw illegalMethodCall();
	}

	@Override
	public void linkChild(CacheEntry child) {
	    // Prepend the child to this entry's child list.
	    child.setParent(this);
	    // The old head must be read before setFirstChild overwrites it, or the existing children
	    // become unreachable; e.g. with children B then C, linking A yields A, B, C.
	    CacheEntry nextEntry = this.getFirstChild();

	    this.setFirstChild(child);
	    child.setSibling(nextEntry);
	}

}
