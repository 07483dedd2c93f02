/*
 * Parses a repository connection string once, at construction, into a repository type and two maps
 * of name=value parameters, one mandatory and one optional. The constructor stores the raw string
 * and calls parseConnectionString, which creates both maps and then picks a format. A string
 * ending in a colon names a driver class. Any other string is split on semicolons into positional
 * tokens. Malformed input raises a RepositoryException that carries a Message from
 * RepositoryPluginErrors.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repositoryPluginAPI.RepositoryException;
import com.norbevia.cmutils.messages.Message;

import java.util.HashMap;
import java.util.Map;

public class RepositoryConnectionString implements IRepositoryConnectionString {
	private static final String REPOSITORY_CONNECTION_STRING_EQUALS = "=";
	private static final String REPOSITORY_CONNECTION_STRING_DELIMITER = ";";
	private static final int NUMBER_OF_REQUIRED_TOKENS_IN_CONNECTION_STRING = 5;
	private static final String REPOSITORY_CONNECTION_STRING_REPOSITORYTYPE_DELIMITER = "-";

	private String connectionString;
	private Map<String, String> mandatoryParameters;
	private Map<String, String> optionalParameters;
	private String repositoryType;

	public RepositoryConnectionString(String connectionString) throws RepositoryException {
		this.connectionString = connectionString;

		parseConnectionString();
	}

	private void parseConnectionString() throws RepositoryException {
		mandatoryParameters = new HashMap<String, String>();
		optionalParameters = new HashMap<String, String>();

		if (isMockDriver())
			parseMockDriverConnectionString();
		else
			parseRealDriverConnectionString();
	}

	private boolean isMockDriver() {
		return connectionString.endsWith(":") && connectionString.length() > 1;
	}

	private void parseRealDriverConnectionString() throws RepositoryException {
		String[] tokens = connectionString.split(REPOSITORY_CONNECTION_STRING_DELIMITER);
		// String.split drops trailing empty strings, so "a;b;c;d;;" counts as four tokens and is
		// rejected before anything is stored.
		if (tokens.length < NUMBER_OF_REQUIRED_TOKENS_IN_CONNECTION_STRING) {
			Message msg = new Message(RepositoryPluginErrors.REP_API.cannotParseConnectionString);
			throw new RepositoryException(msg);
		}

		for (int i = 0; i < tokens.length; i++) {
			String token = tokens[i];
			// Index 2 holds the repository type, indexes 0, 1, 3 and 4 are mandatory, and index 5
			// onward is optional. For example, "a=1;b=2;x-y-z;c=3;d=4;e=5" gives mandatory a, b, c
			// and d, type "z", and optional e=5.
			boolean isRepositoryTypeToken = i == 2;
			boolean isOptionalToken = i >= NUMBER_OF_REQUIRED_TOKENS_IN_CONNECTION_STRING;

			if (isRepositoryTypeToken)
				parseRepositoryTypeToken(token);
			else {
				String[] nameValueTokens = parseNameValueToken(token);
				// A token that does not split into exactly two parts is skipped silently: "k",
				// "k=v=w", and "k=" (whose empty value split drops). For a repeated name, the last
				// value wins.
				if (nameValueTokens.length == 2)
					if (isOptionalToken)
						optionalParameters.put(nameValueTokens[0], nameValueTokens[1]);
					else
						mandatoryParameters.put(nameValueTokens[0], nameValueTokens[1]);
			}
		}
	}

	private void parseMockDriverConnectionString() {
		// Strips the trailing colon, so "MyDriver:" stores DRIVER_NAME = "MyDriver" and no other
		// parameter.
		String driverClassName = connectionString.substring(0, connectionString.length() - 1);
		mandatoryParameters.put("DRIVER_NAME", driverClassName);

		// Repository type is not supported for the mock driver
		repositoryType = null;
	}

	private String[] parseNameValueToken(String token) {
		return token.split(REPOSITORY_CONNECTION_STRING_EQUALS);
	}

	private void parseRepositoryTypeToken(String token) throws RepositoryException {
		String[] repositoryTypeTokens = token.split(REPOSITORY_CONNECTION_STRING_REPOSITORYTYPE_DELIMITER);
		// Exactly three dash-separated parts are required and the third is kept. "x-y-z" gives
		// "z"; "x-y" throws, with the whole connection string as a message parameter.
		if (repositoryTypeTokens.length == 3)
			repositoryType = repositoryTypeTokens[2];
		else {
			Message msg = new Message(RepositoryPluginErrors.REP_API.cannotParseRepositoryType).param("ConnectionString",
					connectionString);
			throw new RepositoryException(msg);
		}
	}

	@Override
	public String getConnectionString() {
		return connectionString;
	}

	@Override
	public String getMandatoryParameter(String parameterName) {
		return mandatoryParameters.get(parameterName);
	}

	@Override
	public String getOptionalParameter(String parameterName) {
		return optionalParameters.get(parameterName);
	}

	@Override
	public Map<String, String> getOptionalParameters() {
		// Returns the internal map itself, so changes made by a caller alter this object's
		// optional parameters.
		return optionalParameters;
	}

	@Override
	public String getRepositoryType() {
		return repositoryType;
	}

}
