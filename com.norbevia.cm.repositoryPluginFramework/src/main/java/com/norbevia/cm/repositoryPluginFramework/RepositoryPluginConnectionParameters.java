/*
 * Bundles a plugin name, a repository URL and a Properties object, each set once by the
 * constructor.
 */
package com.norbevia.cm.repositoryPluginFramework;

import java.util.Properties;

public class RepositoryPluginConnectionParameters {
	private final String repositoryUrl;
	private final String repositoryPluginName;
	private final Properties repositoryProperties;

	public RepositoryPluginConnectionParameters(String pluginName, String repositoryUrl,
			Properties repositoryProperties) {
		this.repositoryPluginName = pluginName;
		this.repositoryUrl = repositoryUrl;
		this.repositoryProperties = repositoryProperties;
	}

	public String getPluginName() {
		return repositoryPluginName;
	}

	/**
	 * The field is final, but the Properties object is shared rather than copied, so every holder
	 * sees changes made through it.
	 */
	public Properties getPluginProperties() {
		return repositoryProperties;
	}

	public String getUrl() {
		return repositoryUrl;
	}
}
