/*
 * Holds one maintenance task's name and search paths, filled by the manager before the task's
 * initialize call; the list is stored as passed.
 */
package com.norbevia.cm.server;

import java.util.List;

public class CMMaintenanceTaskData {
	private String name_;
	private List<String> searchPaths_;

	public void setName(String name) {
		name_ = name;
	}

	public void setSearchPaths(List<String> searchPaths) {
		searchPaths_ = searchPaths;
	}

	public List<String> getSearchPaths() {
		return searchPaths_;
	}

	public String getName() {
		return name_;
	}
}
