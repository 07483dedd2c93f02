/*
 * Checks traverse access top-down over a tree of object entries, using the global cache and an
 * access manager. The public checkAccess runs the recursive walk twice. The first pass records ids
 * of secured objects whose policy is not found, those policies are requested in one batch, and the
 * second pass throws for any still missing. An entry given a verdict is marked checked, so the
 * second pass re-evaluates only entries left unchecked for lack of a policy.
 */
package com.norbevia.cm.cache.query;

import com.norbevia.cm.cache.CMCacheJavaImpl;
import com.norbevia.cm.cache.CacheException;
import com.norbevia.cm.cache.ICacheAccessMan;
import com.norbevia.cm.cache.PolicyCacheEntry;
import com.norbevia.cm.cache.entry.CacheEntry;

import java.util.ArrayList;

public class CheckTraverseAccessTree {

	private interface MissingPolicyHandler {
		public void handle(int objectId);
	}
	
	private ICacheAccessMan accessMan;
	private CheckTraverseAccessTreeEntry root;
	
	public CheckTraverseAccessTree(ICacheAccessMan accessMan, CheckTraverseAccessTreeEntry root){
		this.accessMan = accessMan;
		this.root = root;
	}	
	
	private CacheEntry getCacheEntry(int objId) {
		return CMCacheJavaImpl.gblCache.getObjectWithId(objId); 
	}
	
	private boolean isObjectDisabled(int objId) {		
		return CMCacheJavaImpl.gblCache.isObjectDisabled(objId);
	}

	private boolean currentUserIsObjectOwner(int objId) {
		return CMCacheJavaImpl.gblCache.currentUserIsObjectOwner(objId);		
	}
	
	private void checkAccess(CheckTraverseAccessTreeEntry entry, MissingPolicyHandler missingPolicy) {
		int objectID = entry.getObjectID();
		CacheEntry cacheEntry = getCacheEntry(objectID);
		boolean hasSecurity = cacheEntry.getHasSecurity();
		// Only entries with children get a verdict here; a leaf is marked only when an ancestor is
		// denied.
		if (!entry.isAccessChecked() && entry.hasChildren()) {
			if (hasSecurity && !entry.hasPolicy()) {
				PolicyCacheEntry policy = accessMan.findPolicy(objectID);
				entry.setPolicy(policy);
				if (!entry.hasPolicy())
					missingPolicy.handle(objectID);
			}
			// If the policy is still missing, the entry stays unchecked, so the second pass
			// retries it after the batch request.
			if (hasSecurity && entry.hasPolicy()) {
				boolean canAccess = canAccess(entry);				
				entry.grantAccess(canAccess);
				// Descendants are marked checked as well as denied, so the walk below skips
				// evaluating them.
				if (entry.isAccessDenied())
					invalidateDescendants(entry);
			}
		}
					
		CheckTraverseAccessTreeEntry child = entry.getFirstChild();
		while (child != null) {
			if (child.hasChildren())
				checkAccess(child, missingPolicy);
			child = child.getSibling();
		}		
	}
	
	private boolean canAccess(CheckTraverseAccessTreeEntry entry) {
		int objectID = entry.getObjectID();
		boolean hasAccess = accessMan.checkTraverseAccessPolicy(entry.getPolicy());
		boolean isObjectOwner  = false;
		boolean isObjectDisabled = false;
		
		if (hasAccess)
			isObjectDisabled = isObjectDisabled(objectID);

		// Ownership is looked up only when it can change the outcome: the policy refused, or the
		// object is disabled.
		if ( !hasAccess || isObjectDisabled )
			isObjectOwner = currentUserIsObjectOwner(objectID);

		// The object's owner is always granted traverse access
		if ( !hasAccess && isObjectOwner )
			hasAccess =  true;

		//Now check include disabled packages/entries
		if ( hasAccess && isObjectDisabled && !isObjectOwner )
			hasAccess =  accessMan.checkDisabledAccessPolicy(entry.getPolicy());
		
		// Examples: policy refuses and the user owns the object gives true; policy allows an
		// enabled object gives true with no owner lookup; policy allows a disabled object the user
		// does not own gives the disabled-access policy's answer.
		return hasAccess;
	}

	private void invalidateDescendants(CheckTraverseAccessTreeEntry parent) {
		CheckTraverseAccessTreeEntry child = parent.getFirstChild();
		while (child != null) {
			child.grantAccess(false);
			invalidateDescendants(child);
			child = child.getSibling();
		}		
	}
	
	public void checkAccess() {
		final ArrayList<Integer> policiesToLoad = new ArrayList<Integer>();
		final CheckTraverseAccessTreeEntry root = getRoot();
		// first pass collects missing policies, second pass fails on any still missing
		checkAccess(root, id->policiesToLoad.add(id));
		if(!policiesToLoad.isEmpty()) {
			// All collected ids go to the access manager in a single call before the second pass.
			accessMan.getAndCachePolicies(policiesToLoad);
		}
		checkAccess(root, id->throwMissingPolicyException(id));
	}

	private void throwMissingPolicyException(int id) {
		throw new CacheException("Could not find policy for object id (" + id + ")");
	}

	public CheckTraverseAccessTreeEntry getRoot() {
		return root;
	}		
}
