/*
 * Stand-in for the maker's access-control identity: the set of CAMIDs (user, groups, roles) a
 * caller acts as.
 */
package com.ibm.cognos.internal.camaaa.accesscontrol;

public interface Identity
{
	boolean contains(String camid);
}
