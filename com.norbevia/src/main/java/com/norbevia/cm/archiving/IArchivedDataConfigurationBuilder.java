/*
 * Builds an IArchivedDataConfiguration and may throw CMException.
 */
package com.norbevia.cm.archiving;

import com.norbevia.cm.server.CMException;

public interface IArchivedDataConfigurationBuilder {
	IArchivedDataConfiguration createConfiguration() throws CMException;
}
