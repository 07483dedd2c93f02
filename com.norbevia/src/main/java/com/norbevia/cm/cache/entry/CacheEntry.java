package com.norbevia.cm.cache.entry;

import com.norbevia.cm.cache.MLEntryTimestampValue;
import com.norbevia.cm.cache.MLProp;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cmutils.collections.TraverseOrder;

import java.util.List;

/**
 * Contract for a node in the content cache tree: names per locale, packed flags, lock counts,
 * cached lookup property and parent, child and sibling links.
 */
public interface CacheEntry {

	/**
	 * Implementations reject the call once an external id is already recorded.
	 */
	public abstract void addInternalSecurityReference(int tenantId, String token);

	/**
	 * Add a name to this Cacheable object using the specified locale.
	 * 
	 * @param nameParm
	 *            - cannot be null.
	 * @param localeIDParm
	 *            - cannot be null.
	 */
	public abstract void addName(String nameParm, int localeIDParm);

	/**
	 * The first argument becomes the tenant part of the stored token "::{id}:{suffix}".
	 */
	public abstract void addSecurityReference(int accountObjectID, String cAMIdOfAccount);

	public abstract void freeNames();

	public abstract int getDefaultNameLocale(int[] parm);

	public abstract String getExactName(int parm);

	public abstract int getLocale();

	public abstract MLProp getMLProp();

	/**
	 * 
	 * @param localePrefListParm
	 *            - cannot be null.
	 * @return The name for the preferred locales, or null.
	 */
	public abstract String getName(int[] localePrefListParm);

	public abstract int getObjectId();

	/**
	 * @param nameParm
	 *            - cannot be null.
	 * @return true if one of the names of this entry equals the given name
	 */
	public abstract boolean hasName(String nameParm);

	public abstract void setLocale(int locale);

	public int getDeploymentObjectUsage();

	public void setDeploymentObjectUsage(int usage);

	/**
	 * Tri-state: null means the disabled state was never set.
	 */
	public Boolean getDisabled();

	public void setDisabled(Boolean disabled);

	public boolean getHasBurstChildren();

	public void setHasBurstChildren(boolean set);

	public boolean getHasBurstChildrenOnly();

	public void setHasBurstChildrenOnly(boolean set);

	/**
	 * This is an optimization to determine if an object has any explicit policy
	 * on it.
	 * 
	 * @return
	 */
	public boolean getHasChildWithPolicy();

	public void setHasChildWithPolicy(boolean set);

	public boolean getHasChildMutex();

	public void setHasChildMutex(boolean set);

	public boolean getHasCredNamespace();

	public void setHasCredNamespace(boolean set);

	public boolean getHasExclusiveLock();

	public void setHasExclusiveLock(boolean set);

	public boolean getHasExID();

	public void setHasExID(boolean set);

	public boolean getHasMessage();

	public void setHasMessage(boolean set);

	public boolean getHasRecipients();

	public void setHasRecipients(boolean set);

	public boolean getHasRecipientsEmail();

	public void setHasRecipientsEmail(boolean set);

	public boolean getHasSecurity();

	public void setHasSecurity(boolean set);

	/**
	 * Is the account in the Norbevia Namespace?
	 * 
	 * @return
	 */
	public boolean getInNorbeviaNS();

	public void setInNorbeviaNS(boolean set);

	/**
	 * True when this entry is the last one recorded for its parent and class.
	 */
	public boolean getIsLast();

	/**
	 * Returns a bitmask of various output formats supported by the object
	 * (e.g., HTML, PDF, Excel 98, etc.).
	 */
	public int getOutputFormat();

	/**
	 * Returns this entry's owner
	 * 
	 * @return owner
	 */
	public int getOwner();

	/**
	 * Returns this entry's parent.
	 * 
	 * @return parent
	 */
	public CacheEntry getParent();

	/**
	 * Get the number of shared-all descendants locks.
	 * 
	 * @return The number of shared-all descendant locks that this entry has.
	 */
	public int getSharedAllDescendantsLocksCount();

	/**
	 * Get the number of shared-exclusive descendant locks for this entry.
	 * 
	 * @return The number of shared-exclusive descendant locks that this entry
	 *         has.
	 */
	public int getSharedExclusiveDescendantLocksCount();

	/**
	 * Get the number of shared locks for this entry.
	 * 
	 * @return The number of shares locks that this entry has.
	 */
	public int getSharedLocksCount();

	/**
	 * Returns this entry's InternalStoreId.
	 * 
	 * @return InternalStoreId
	 */
	public InternalStoreId getStoreId2();

	/**
	 * Sets the MLProp for this entry
	 * 
	 * @param strings
	 */
	public void setMLProp(MLProp strings);

	/**
	 * Set outputFormat.
	 * 
	 * @param outputFormat
	 */
	public void setOutputFormat(int outputFormat);

	/**
	 * Sets the owner of this entry
	 * 
	 * @param owner
	 *            The owner of this entry
	 */
	public void setOwner(int owner);

	/**
	 * Set the value for parent.
	 * 
	 * @param entry
	 */
	public abstract void setParent(CacheEntry entry);

	/**
	 * Set the shared-all descendants lock count.
	 */
	public abstract void setSharedAllDescendantsLocksCount(int count);

	/**
	 * Set the count for shared-exclusive descendants locks.
	 * 
	 * @param i
	 */
	public abstract void setSharedExclusiveDescendantLocksCount(int count);

	/**
	 * Set the value shared locks count.
	 * 
	 * @param i
	 */
	public abstract void setSharedLocksCount(int count);

	/**
	 * Sets the sibling of this entry.
	 * 
	 * @param sibling
	 */
	public abstract void setSibling(CacheEntry sibling);

	/**
	 * Sets the InternalStoreId.
	 * 
	 * @param id
	 *            InternalStoreId
	 */
	public void setStoreId2(InternalStoreId id);

	/**
	 * Returns the class ID; markDeleted changes it to the deleted-object class.
	 */
	public abstract int getType();

	public abstract String getClassName();

    /**
     * We split the ExtID bit into two to indicate whether or not an external object is part of the norbevia namespace.
     * This is because if it is part of the norbevia namespace then its parent object should get an ExID entry!
     *
     * @return true if the object has a CAMID or is in the Norbevia namespace and false if not. 
     */
	public abstract boolean isSecurityObject();

    /**
	 * @return Returns true if the object is an external security object.
	 */
	public abstract boolean isExternalSecurityObject();

    /**
     * @return True if this is the root object. In this application, since the
     *         root object will be the first object encountered in the database,
     *         then the root object is identified simple as the object with
     *         object identifier 0. This may change - may not.
     */
	public boolean isRoot();

    /**
     * @param value
     */
	public void setCachedPropertyValue(String value);

    /**
	 * @return true if the CachedProperty is case sensitive
	 */
	public boolean isCachedPropertyCaseSensitive();

	/**
	 * Case-sensitive only for CAMIDs; returns false when no value is cached.
	 */
	public boolean matchesQuickLookupProperty(String nameValue);

	public String getQuickLookupProperty();

	public CacheEntry getFirstChild();

	/**
	 * Compares this entry's maximum name with another entry's maximum name.
	 * @param other
	 * @return
	 */
	public int compareTo(CacheEntry other);
	
	/**
	 * Returns a possibly unique name for this entry
	 * @return
	 */
	public String generateUniqueName();

	/**
	 * True until the first child's name changes after the flag was set.
	 */
	public boolean getFirstChildHasMaxName();

	public void linkChild(CacheEntry child);

	public void unlinkChild(CacheEntry child);

	public void setAllNames(List<String> names, List<Integer> locales);
	
	public boolean hasMultipleNames();

	/**
	 * Called on the parent whenever a child's names change.
	 */
	public void notifyChildNameChange(CacheEntry child);

	public void markDeleted();

	public void adoptChildren(CacheEntry newParent);

	public CacheEntry getSibling();

	/**
	 * Implementations may throw if the new tenant cannot be contained in the parent's tenant.
	 */
	void setTenantId(int tenantId);

	public int getTenantId();

	public void setVersionNumber(int version);

	public int getVersionNumber();

	/**
	 * Wraps to 1 after Integer.MAX_VALUE, so version numbers stay positive.
	 */
	public void incrementVersionNumber();
	
	public boolean hasChildren();
	
	public Iterable<CacheEntry> children();
	
	public Iterable<CacheEntry> descendantsOrSelf(TraverseOrder order);
	
	public MLEntryTimestampValue getLatestTimestamp();
	public MLEntryTimestampValue getLatestChildTimestamp();
}
