/*
 * Carries one repository connection configuration for IRepositoryPluginContainer. It is fixed at
 * construction and returned unchanged by the getter.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repository.plugin.configuration.IRepositoryConnectionConfiguration;
import com.norbevia.cm.repositoryPluginAPI.IRepositoryPluginContainer;

public class RepositoryPluginContainer implements IRepositoryPluginContainer {
	/**
	 * Not final, but nothing here reassigns it.
	 */
	private IRepositoryConnectionConfiguration connectionConfiguration;

	public RepositoryPluginContainer(IRepositoryConnectionConfiguration connectionConfiguration) {
		this.connectionConfiguration = connectionConfiguration;
	}

	@Override
	public IRepositoryConnectionConfiguration getConnectionConfiguration() {
		return connectionConfiguration;
	}
}
