/*
 * Typed accessors over the inherited TaskContext object store for two values shared during a
 * cleanup run: the protected-objects map and the repository rules.
 */
package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.properties.IRepositoryRules;

import java.util.Map;

public class CleanupTaskContext extends TaskContext {
	private static final String PROTECTED_OBJECTS = "protectedObjects";
	private static final String REPOSITORY_RULES = "repositoryRules";

	public void addProtectedObjects(Map<String, String> protectedObjects){
		addContextObject(PROTECTED_OBJECTS, protectedObjects);
	}
	
	public Map<String, String> getProtectedObjects(){
		// Unchecked cast. CleanupTask adds this map only when an objectPath option exists.
		return (Map<String, String>)getContextObject(PROTECTED_OBJECTS);
	}
	
	public void addRepositoryRules(IRepositoryRules repositoryRules){
		addContextObject(REPOSITORY_RULES, repositoryRules);
	}
	
	public IRepositoryRules getRepositoryRules(){
		return (IRepositoryRules)getContextObject(REPOSITORY_RULES);
	}
}
