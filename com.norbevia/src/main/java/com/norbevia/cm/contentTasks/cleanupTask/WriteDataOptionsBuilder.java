/*
 * Implementations take base Properties, validate them, and create write data Properties for a
 * given store search path.
 */
package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.server.CMException;

import java.util.Properties;

/**
 * 
 * Support for building the write data options.
 * 
 */
public interface WriteDataOptionsBuilder {
	void setBaseOptions(Properties baseOptions);

	void validateBaseOptions() throws CMException;

	Properties createWriteDataOptions(String cmStoreSearchPath);
}
