/*
 * Contract for report producers: configure receives the settings, then process writes the report
 * through the given writer.
 */
package com.norbevia.cm.contentTasks.csutilization;

import com.norbevia.cm.server.CMException;

public interface CSUtilizationProcessor {

	void configure(ContentStoreUtilizationConfiguration config);

	void process(UtilizationWriter writer) throws CMException;

}
