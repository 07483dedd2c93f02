package com.norbevia.cm.constants;

/**
 * Class: CMRepositoryConstants
 * Table with constants reflecting repository maintenance data
 */
public class CMRepositoryConstants {
    // Constants

    public static final String ELEM_REPOSITORY_CONNECTION = "connection";

    /**
     * Attribute key under the connection element that holds the datasource connection string.
     */
    public static final String REPOSITORY_DATASOURCE_CONNECTION_STRING = "connectionString";

}
