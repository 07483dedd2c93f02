/*
 * Stand-in for the maker's access-control module. An object without policies of its own is open
 * only to the System Administrators role of the built-in namespace, so that is what the empty
 * policy grants.
 */
package com.ibm.cognos.camaaa.internal.accesscontrol;

import com.ibm.cognos.internal.camaaa.accesscontrol.AccessControlException;
import com.ibm.cognos.internal.camaaa.accesscontrol.AccessControlModule;
import com.ibm.cognos.internal.camaaa.accesscontrol.Policy;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class AccessControlModuleImpl implements AccessControlModule
{
	private static final AccessControlModuleImpl instance = new AccessControlModuleImpl();

	private Policy emptyPolicy;

	public static AccessControlModuleImpl getInstance()
	{
		return instance;
	}

	public synchronized void initialize() throws AccessControlException
	{
		if (emptyPolicy == null)
		{
			Set<String> all = new HashSet<String>(Arrays.asList("read", "write", "execute", "setPolicy", "traverse"));
			emptyPolicy = new Policy(Collections.singletonMap("::System Administrators", all));
		}
	}

	public synchronized Policy getPolicy()
	{
		return emptyPolicy;
	}
}
