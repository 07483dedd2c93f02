/*
 * Supplies a data descriptor by returning the one already stored in an ArchivalTaskContext rather
 * than building a new object.
 */
package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;

public class ArchiveDataDescriptorBuilder implements IDataDescriptorBuilder {

	public ArchiveDataDescriptorBuilder() {
		super();
	}

	@Override
	public IDataDescriptor createDataDescriptor(TaskContext actionContext) {
		// Any other context type is rejected, because only ArchivalTaskContext carries the archive
		// descriptor.
		if(!(actionContext instanceof ArchivalTaskContext)){
			throw new IllegalStateException("Unexpected action context");
		}
		ArchivalTaskContext archivalActionContext = (ArchivalTaskContext)actionContext;
		return getContextArchiveDataDescriptor(archivalActionContext);
	}

	/**
	 * Subclasses can override this hook. The cast throws ClassCastException if the stored
	 * descriptor is not an ArchiveDataDescriptor.
	 */
	protected ArchiveDataDescriptor getContextArchiveDataDescriptor(
			ArchivalTaskContext actionContext) {
		return (ArchiveDataDescriptor)actionContext.getDataDescriptor();
	}

}
