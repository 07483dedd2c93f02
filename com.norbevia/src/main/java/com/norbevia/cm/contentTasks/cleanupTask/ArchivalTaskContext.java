/*
 * Typed accessors over the inherited TaskContext object store that keep one archive data
 * descriptor under a fixed key, so code that writes it and code that reads it use the same key.
 */
package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;

public class ArchivalTaskContext extends TaskContext {

	private static final String ARCHIVE_DATA_DESCRIPTOR = "archiveDataDescriptor";
	
	public void addDataDescriptor(IDataDescriptor dataDescriptor){
		addContextObject(ARCHIVE_DATA_DESCRIPTOR, dataDescriptor);
	}
	
	public IDataDescriptor getDataDescriptor(){
		return (IDataDescriptor)getContextObject(ARCHIVE_DATA_DESCRIPTOR);
	}
}
