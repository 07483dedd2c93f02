/*
 * Exposes a repository connection string as its raw text, a repository type, and named mandatory
 * and optional parameters. The three string constants are implicitly public, static and final.
 */
package com.norbevia.cm.repositoryPluginFramework;

import java.util.Map;

public interface IRepositoryConnectionString
{
	String URL = "URL";
	String DRIVER_NAME = "DRIVER_NAME";
	String REPOSITORY_TYPE = "REPOSITORY_TYPE";

	public String getConnectionString();

	public String getRepositoryType();

	public String getMandatoryParameter(String parameterName);

	public String getOptionalParameter(String parameterName);
	
	public Map<String, String> getOptionalParameters();
}
