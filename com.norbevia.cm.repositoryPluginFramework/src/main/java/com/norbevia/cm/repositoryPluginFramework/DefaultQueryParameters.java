/*
 * Stores query parameters by name in a hash map, so a later parameter with the same name replaces
 * the earlier one.
 */
package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repositoryPluginAPI.IQueryParameter;
import com.norbevia.cm.repositoryPluginAPI.IQueryParameters;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class DefaultQueryParameters implements IQueryParameters{

	HashMap<String, IQueryParameter> params = new HashMap<String, IQueryParameter>();
	
	
	public IQueryParameter getParameter(String parameterName) {
		return this.params.get(parameterName);
	}


	public Set<IQueryParameter> getParameters() {
		// Builds a fresh set on each call, so callers can change it without touching the stored
		// parameters. Parameters that the set finds equal collapse to one entry.
		Set<IQueryParameter> set = new HashSet<IQueryParameter>();
		for (IQueryParameter parameter : this.params.values()) set.add(parameter);

		return set;
	}


	public void put(IQueryParameter parameter) {
		this.params.put(parameter.getName(),parameter);
	}

}
