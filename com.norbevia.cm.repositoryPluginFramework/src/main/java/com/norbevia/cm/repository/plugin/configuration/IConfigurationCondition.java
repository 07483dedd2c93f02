package com.norbevia.cm.repository.plugin.configuration;

import com.norbevia.cm.repositoryPluginAPI.IDataDescriptor;

/**
 * A condition tested against an item's metadata to decide whether a configured rule applies.
 */
public interface IConfigurationCondition
{
    
    /**
     * Evaluate the condition, return true if the condition is met, otherwise false.
     * @param metadata
     * @return true if the condition is met, otherwise false
     */
    boolean evaluate(IDataDescriptor metadata);

}
