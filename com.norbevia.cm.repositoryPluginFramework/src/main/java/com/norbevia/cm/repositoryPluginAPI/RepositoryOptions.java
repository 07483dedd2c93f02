package com.norbevia.cm.repositoryPluginAPI;

/**
 * Define any plugin configuration options here
 *
 */
public class RepositoryOptions {
	/**
	 * By default, this is the normal name of the option which is
	 * used to define the physical path, which may or may not exist,
	 * associated with a plugin connection
	 */
	public static final String OPTION_ROOT = "root";

	/**
	 * The "name" of the report
	 */
	public static final String OPTION_REPORT_NAME = "report_name";
	
	/**
	 * This can be used to define an extension
	 */
	public static final String OPTION_FILENAME_EXTENSION = "filenameExtension";
	
	/**
	 * stub for filename
	 */
	public static final String OPTION_FILENAME_STUB = "filenameStub";
}
