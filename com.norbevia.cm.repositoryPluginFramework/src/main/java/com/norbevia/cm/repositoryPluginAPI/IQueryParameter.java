package com.norbevia.cm.repositoryPluginAPI;

/**
 * A single named parameter of a repository query.
 *
 */
public interface IQueryParameter {
	/**
	 * @return
	 *   The name of this parameter (e.g. "recipients")
	 */
	String getName();
	/**
	 * @return
	 *   The value of this query parameter (as an {@link Object})
	 */
	Object getValue();
}
