/*
 * Five logging levels, declared from SEVERE down to DEBUG, then OFF.
 */
package com.norbevia.cm.repositoryPluginFramework;

public enum RepositoryPluginLoggingLevel {
	SEVERE, WARNING, INFO, DEBUG, OFF
};
