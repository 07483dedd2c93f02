package com.norbevia.cm.indications;

import java.util.ArrayList;
import java.util.Set;

/**
 * A filter for objects when checking audit access.  A filter is created from
 * a set of groups, possibly including 'undefined' and 'empty' groups.
 */
public class AuditAccessFilter {
	
	/**
	 * A null list means an empty group was added, so every non-null class name matches and later
	 * groups are ignored.
	 */
	private ArrayList<Set<String>> groups = new ArrayList<Set<String>>();
	private final boolean matchEmpty;
	
	/**
	 * An AuditAccessFilter constructor.
	 * 
	 * @param matchEmpty Specifies whether to match empty objects.
	 */
	public AuditAccessFilter(boolean matchEmpty) {
		this.matchEmpty = matchEmpty;
	}

	/**
	 * A method to add a group.
	 * 
	 * @param group the class names of the group
	 */
	public void addGroup(Set<String> group) {
		if(groups == null)
			return;
		// Once set to null the list stays null, so a filter can never go back from matching
		// everything.
		if(group.size() == 0)  // group is empty, ALWAYS matches
			groups = null;
		else
			groups.add(group);
	}
	
	/**
	 * A method to match the filter.
	 * 
	 * @param cls the class name to match
	 * @return whether the class name matches
	 */
	public boolean matches(String cls) {
		// A null class name is decided by matchEmpty alone, before the group check.
		if(cls == null)
			return matchEmpty;
		if(groups == null)
			return true;
		for(Set<String> group : groups)
			if(group.contains(cls))
				return true;
		return false;
	}
	
	/**
	 * True only when nothing can match: no empty-object match, no match-all group and no groups
	 * added.
	 */
	boolean isEmpty() {
		return !matchEmpty && groups != null && groups.size() == 0;
	}
}
