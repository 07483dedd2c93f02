/*
 * Contract for building an IDataDescriptor from a given TaskContext.
 */
package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;

public interface IDataDescriptorBuilder
{
    public IDataDescriptor createDataDescriptor(TaskContext taskContext);
}
