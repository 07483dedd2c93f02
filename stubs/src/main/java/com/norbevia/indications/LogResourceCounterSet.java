/*
 * Stand-in for the maker's logging library (com.norbevia.indications): a named set of resource
 * counters (indexed by a resource id) that add up only while enabled.
 */
package com.norbevia.indications;

import java.io.Serializable;

public class LogResourceCounterSet implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String name;
	private final String[] resourceNames;
	private final long[] values = new long[256];
	private final boolean[] used = new boolean[256];
	private boolean enabled;

	/**
	 * resourceNames names the resources by id; null names them by number.
	 */
	public LogResourceCounterSet(String name, String[] resourceNames) {
		this.name = name;
		this.resourceNames = resourceNames;
	}

	public void enableResourceCounter() {
		enabled = true;
	}

	public void disableResourceCounter() {
		enabled = false;
	}

	public void updateResource(byte resource, int amount) {
		if (enabled) {
			values[resource & 0xff] += amount;
			used[resource & 0xff] = true;
		}
	}

	void appendTo(StringBuilder sb) {
		for (int i = 0; i < values.length; i++) {
			if (used[i]) {
				String resource = (resourceNames != null && i < resourceNames.length) ? resourceNames[i] : String.valueOf(i);
				sb.append(' ').append(name).append('.').append(resource).append('=').append(values[i]);
			}
		}
	}
}
