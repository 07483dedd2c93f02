package com.norbevia.cm.repositoryPluginFramework;

import com.norbevia.cm.repositoryPluginAPI.RepositoryException;
import com.ibm.cognos.camaaa.internal.accesscontrol.AccessControlModuleImpl;
import com.ibm.cognos.internal.camaaa.accesscontrol.AccessControlException;
import com.ibm.cognos.internal.camaaa.accesscontrol.AccessControlModule;
import com.ibm.cognos.internal.camaaa.accesscontrol.Identity;
import com.ibm.cognos.internal.camaaa.accesscontrol.Policy;

import java.util.List;

/**
 * Helper class to encapsulate the details of accessing the ACM internals.
 *
 */

public class AccessControlHelper
{
	/**
	 * Shared by every helper instance and set at most once, by whichever constructor runs first;
	 * all later instances reuse that first module's policy.
	 */
	private static Policy EMPTY_POLICY;

	AccessControlHelper()
	{
		// Unsynchronized pre-check so the singleton module is fetched and initialized only while
		// no policy is cached; initializeEmptyPolicy checks again under the lock.
		if (EMPTY_POLICY == null)
		{
			// initialize with the empty policy of the singleton module
			AccessControlModuleImpl acm = getACMInstance();
			initializeEmptyPolicy(acm);
		}
	}

	// Uses the given module instead of the AccessControlModuleImpl singleton
	AccessControlHelper(AccessControlModule acm)
	{
		// Has no effect if a policy is already cached, so the given module is used only when this
		// is the first helper ever built.
		initializeEmptyPolicy(acm);
	}

	private AccessControlModuleImpl getACMInstance()
	{
		try
		{
			AccessControlModuleImpl acm = AccessControlModuleImpl.getInstance();
			acm.initialize();
			return acm;
		} catch (AccessControlException e)
		{
			throw new RuntimeException("Error initializing AccessControlModule.", e);
		}
	}

	/**
	 * Synchronizes on the instance, not the class, so two helpers built at once may each see null
	 * here and the later one overwrites the first.
	 */
	private synchronized void initializeEmptyPolicy(AccessControlModule acm)
	{
		if (EMPTY_POLICY == null)
		{
			EMPTY_POLICY = acm.getPolicy();
		}
	}

	/**
	 * Convenience method to determine whether the given <code>Identity</code>
	 * is a Norbevia administrator.
	 * 
	 * @param identity
	 *            Identity of the user or group performing the operation.
	 * @return <code>true</code> if the given identity is granted read access
	 *         by the empty policy, <code>false</code> otherwise.
	 */
	public boolean isAdministrator(Identity identity)
	{
		// Administrator status is read from the empty policy: an identity counts as administrator
		// when that policy grants it "read".
		return EMPTY_POLICY.isAccessGranted(identity, "read");
	}

	/**
	 * Checks whether the given <code>Identity</code> is a member of any of the
	 * groups identified by the given ACM ids.
	 * 
	 * @param identity
	 *            Identity of the user or group performing the operation.
	 * @param camIDsXMLString
	 *            An XML string containing one or more ACM ids of the groups to
	 *            check membership in for the identity.
	 * @return <code>true</code> if the given identity is in any one of the
	 *         groups, <code>false</code> otherwise.
	 * @throws RepositoryException
	 */
	public boolean containsAnyCAMID(Identity identity, String camIDsXMLString) throws RepositoryException
	{
		// An empty or null XML string gives an empty list, so the result is false; malformed XML
		// throws RepositoryException.
		List<String> camIDList = new SearchPathHelper(camIDsXMLString).getValues();
		return containsAnyCAMID(identity, camIDList);
	}

	/**
	 * Checks whether the given <code>Identity</code> is a member of any of the
	 * groups identified by the given ACM ids.
	 * 
	 * @param identity
	 *            Identity of the user or group performing the operation.
	 * @param camIDList
	 *            List of ACM ids of the group to check membership in for the
	 *            identity.
	 * @return <code>true</code> if the given identity is in any one of the
	 *         groups, <code>false</code> otherwise.
	 */
	public boolean containsAnyCAMID(Identity identity, List<String> camIDList)
	{
		boolean containsAnyCAMID = false;

		// A null list means no groups, so the answer is false.
		if (camIDList != null)
		{
			for (String camid : camIDList)
			{
				// Checks every id without stopping at the first match; the result is still true if
				// any one matches.
				containsAnyCAMID |= identity.contains(camid);
			}
		}

		return containsAnyCAMID;
	}

	public static AccessControlHelper getInstance()
	{
		// Builds a new helper on each call; only the cached policy is shared.
		return new AccessControlHelper();
	}
}
