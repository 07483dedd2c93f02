/*
 * Defines the message identifiers used to build Messages for repository errors and audit entries.
 * Each identifier loads its localized text from one shared Resource named "repositoryAPI".
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cmutils.messages.Resource;

import java.util.Locale;

public class RepositoryPluginErrors {
	private static final Resource resource = new Resource("repositoryAPI");

	public enum REP_API implements Resource.Id {
		repositoryError, errorReadingConfig, cannotParseConnectionURL, cannotLoadRepositoryPlugin,
		cannotParseConnectionString, cannotParseRepositoryType, cannotParseUserID, invalidOutputID,
		archivesuccess, archivefail, archivefailnodata,
		
		noQueryResults, objectWithIDNotFound, propertyNotFound, deleteSuccess, writeSuccess, missingRequiredParameter, objectNotFound, authenticationRequired;
		
		@Override
		public String load(Locale locale) {
			// Passes the constant itself, so the text returned depends on which constant is asked.
			return resource.loadString(this, locale);
		}
	}
}
