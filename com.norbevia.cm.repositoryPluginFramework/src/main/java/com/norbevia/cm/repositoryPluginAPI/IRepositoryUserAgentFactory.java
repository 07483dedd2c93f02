package com.norbevia.cm.repositoryPluginAPI;

/**
 * Marker interface for factories supplying user agents (such as HttpClient objects) to the plugin.
 */
public interface IRepositoryUserAgentFactory {
}
