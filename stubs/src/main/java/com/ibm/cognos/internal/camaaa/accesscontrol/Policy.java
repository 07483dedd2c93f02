/*
 * Stand-in for the maker's access-control policy: which CAMIDs are granted which permissions.
 */
package com.ibm.cognos.internal.camaaa.accesscontrol;

import java.util.Map;
import java.util.Set;

public class Policy
{
	private final Map<String, Set<String>> grants;

	/**
	 * @param grants CAMID to the permissions granted to it
	 */
	public Policy(Map<String, Set<String>> grants)
	{
		this.grants = grants;
	}

	public boolean isAccessGranted(Identity identity, String permission)
	{
		for (Map.Entry<String, Set<String>> grant : grants.entrySet())
			if (grant.getValue().contains(permission) && identity.contains(grant.getKey()))
				return true;
		return false;
	}
}
