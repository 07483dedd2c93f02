package com.norbevia.cm.repositoryPluginAPI;

import com.norbevia.cm.repository.plugin.configuration.IRepositoryConnectionConfiguration;

/**
 * Provides a plugin with the configuration of its connection.
 *
 */
public interface IRepositoryPluginContainer {
	/**
	 * @return
	 *   The {@link IRepositoryConnectionConfiguration} used for the associated connection.
	 */
	public IRepositoryConnectionConfiguration getConnectionConfiguration();
}
