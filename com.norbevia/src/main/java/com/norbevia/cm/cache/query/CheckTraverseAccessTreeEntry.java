package com.norbevia.cm.cache.query;

import com.norbevia.cm.cache.PolicyCacheEntry;

/**
 * Node of a first-child/next-sibling tree used to check traverse access for a set of objects.
 */
public class CheckTraverseAccessTreeEntry {
	// Contained object id  
	private int id;
	// Closest parent with associated policy in the case that contained object policy is inherited.  
	private PolicyCacheEntry policy;
	// Access to deny for all objects inheriting from parent policy
	private boolean accessDenied;
	// Has access already checked using respective policy
	private boolean accessChecked; 		
	// links to the next sibling, this field is used to link sibling together on the same level.    
	private CheckTraverseAccessTreeEntry sibling;
	private CheckTraverseAccessTreeEntry parent;
	// link to the first child
	private CheckTraverseAccessTreeEntry firstChild;
	
	public CheckTraverseAccessTreeEntry(int obj, PolicyCacheEntry policy) {
		this.policy = policy;
		this.id = obj;		
	}

	public void setPolicy(PolicyCacheEntry policy) {
		this.policy = policy;	
	}
	
	public PolicyCacheEntry getPolicy() {
		return policy;	
	}
	
	public boolean hasPolicy() {
		return policy != null;	
	}

	public boolean isAccessDenied() {
		return accessDenied;
	}
	
	public boolean isAccessChecked() {
		return accessChecked;
	}
	
	/**
	 * Any call, granting or denying, marks the entry checked, so it is not evaluated again.
	 */
	public void grantAccess(boolean value) {
		this.accessDenied = !value;
		accessChecked = true;
	}
	
	public int getObjectID() {
		return id;
	}

	public void setParent(CheckTraverseAccessTreeEntry parent) {
		this.parent = parent;		
	}

	public CheckTraverseAccessTreeEntry getParent() {
		return parent;		
	}
	
	public CheckTraverseAccessTreeEntry getFirstChild() {
		return firstChild;		
	}	
	
	public boolean hasChildren() {
		return firstChild != null;		
	}
	
	public CheckTraverseAccessTreeEntry getSibling() {
		return sibling;		
	}	

	/**
	 * Appends at the end, keeping children in insertion order; this walks the whole sibling chain,
	 * so adding n children costs O(n squared).
	 */
	public void addChild(CheckTraverseAccessTreeEntry child) {
		child.setParent(this);
		if (firstChild == null)
			firstChild = child;
		else
			firstChild.addSibling(child);
	}
	
	private void addSibling(CheckTraverseAccessTreeEntry child) {
		CheckTraverseAccessTreeEntry last = this;
		while (last.sibling != null)
			last = last.sibling;
		last.sibling = child;
	}
	
	/**
	 * Linear scan of direct children only; returns null when the id is absent.
	 */
	public CheckTraverseAccessTreeEntry findChild(int id) {
		CheckTraverseAccessTreeEntry child = firstChild;
		while (child != null) {
			if (child.id == id)
				break;
			child = child.sibling;
		}
		return child;
	}
}
