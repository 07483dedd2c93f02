/*
 * Narrows a filter to the direct children of a container and returns search paths rather than
 * store IDs.
 */
package com.norbevia.cm.contentTasks.cleanupTask;

public class ChildrenContentFilter extends ContentFilter {

	public static final String CHILD_SEARCHPATH = "child::*";

	public ChildrenContentFilter(ContentObjectSelectionRule rule, TaskContext taskContext){
		super(rule, taskContext, false);
	}
	
	/**
	 * Adds a slash only when one is missing, so "/content" and "/content/" both give
	 * "/content/child::*".
	 */
	protected String getObjectsLocation(String containerSearchPath) {
		String searchPath = containerSearchPath;
		if(!containerSearchPath.endsWith("/")){
			searchPath += "/";
		}
		return searchPath + CHILD_SEARCHPATH;
	}
}
