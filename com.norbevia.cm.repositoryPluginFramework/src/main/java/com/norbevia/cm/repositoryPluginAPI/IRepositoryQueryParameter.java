package com.norbevia.cm.repositoryPluginAPI;

/**
 * Marker interface for repository query parameters.
 *
 */
public interface IRepositoryQueryParameter {
}
