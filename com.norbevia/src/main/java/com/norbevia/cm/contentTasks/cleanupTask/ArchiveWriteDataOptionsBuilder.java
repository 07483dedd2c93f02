/*
 * Builds per-report write options by putting a report name over a shared set of base properties.
 */
package com.norbevia.cm.contentTasks.cleanupTask;

import com.norbevia.cm.server.CMException;

import java.util.Properties;

public class ArchiveWriteDataOptionsBuilder implements WriteDataOptionsBuilder {
	
	private Properties baseOptions = new Properties();

	public ArchiveWriteDataOptionsBuilder(){
		
	}
	
	@Override
	public Properties createWriteDataOptions(String reportName) {
		// A fresh Properties on each call keeps one report's filenameStub out of baseOptions and
		// out of later reports.
		Properties options = new Properties();
		options.putAll(baseOptions);
		options.put("filenameStub", reportName);
		return options;
	}

	@Override
	public void validateBaseOptions() throws CMException {
	}

	@Override
	public void setBaseOptions(Properties baseOptions) {
		// Stores the caller's object itself, not a copy, so later changes to it appear in every
		// later call.
		this.baseOptions = baseOptions;
	}

}
