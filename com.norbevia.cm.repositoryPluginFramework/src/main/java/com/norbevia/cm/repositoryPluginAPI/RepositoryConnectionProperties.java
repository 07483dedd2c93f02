/*
 * Holds the names of standard connection properties (user, password, root, reload) plus a
 * connection-test key and its "true" value.
 */
package com.norbevia.cm.repositoryPluginAPI;

/**
 * Names of standard repository connection properties.
 *
 */
public class RepositoryConnectionProperties {
	public static final String USER_PROPERTY_NAME = "user";
	public static final  String PASSWORD_PROPERTY_NAME = "password";
	public static final  String ROOT_PROPERTY_NAME = "root";
	public static final  String RELOAD_CONFIGURATION_PROPERTY_NAME = "reload";
	public static final Object TEST_REPOSITORY_CONNECTION = "test connection";
	public final static String TEST_REPOSITORY_CONNECTION_TRUE = "true";
}
