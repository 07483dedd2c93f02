/*
 * Stand-in for the maker's access-control module.
 */
package com.ibm.cognos.internal.camaaa.accesscontrol;

public interface AccessControlModule
{
	/**
	 * @return the empty policy: what applies to an object that has no policy of its own
	 */
	Policy getPolicy();
}
