/*
 * An immutable name and value pair handed to repository queries; both fields are set at
 * construction and either may be null.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repositoryPluginAPI.IQueryParameter;

/**
 * A named value passed to a repository query.
 */
public class QueryParameter implements IQueryParameter {
	private final String name;
	private final Object value;

	public QueryParameter(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}
}
