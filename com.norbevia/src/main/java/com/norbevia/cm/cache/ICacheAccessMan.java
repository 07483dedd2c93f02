package com.norbevia.cm.cache;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.cache.query.CacheEntryFilter;
import com.norbevia.cm.cache.query.QueryObjectID_List;
import com.norbevia.cm.trustedServices.trustedService;

import java.util.List;

/**
 * This interface implements the policy checking and object access determination
 */
public interface ICacheAccessMan {

  public static final String permissionRead = "read";
  public static final String permissionWrite = "write";
  public static final String permissionExecute = "execute";
  public static final String permissionTraverse = "traverse";
  public static final String permissionSetPolicy = "setPolicy";


  /**
   * @return current action
   */
  public int getAction();

  /**
   * @param action Sets current action
   */
  public void setAction(int action);

  /**
   * Indicates whether policy checking is enabled or not
   *
   * @return true for policy checking on, false otherwise
   */
  public boolean isPolicyCheckingEnabled();

  /**
   * @param namespaceId the ID of the namespace of interest
   * @return boolean of if access to namespace is allowed
   */
  public boolean canAccessNamespace(int namespaceId);

  /**
   * Checks access of the AccessPolicy
   * @param requestName The request template for which policy is to be checked
   * @param policy the AccessPolicy of the template
   * @return true if access is allowed, false otherwise
   */
  public boolean checkAccessPolicy(String requestName, PolicyCacheEntry policy);

  /**
   * Checks the permission access on the object
   * @param objectId the ID of the object to be checked
   * @param permission the permission to be checked
   * @param correctPolicy a pointer to the correct policy
   * @return true if access is allowed, false otherwise
   */
  public boolean checkPermissionAccess(int objectId, String permission, MutableReference<PolicyCacheEntry> correctPolicy);

  /**
   * @param actionIdArr the actionIDs for which access is to be checked
   * @param namespacePolicy the AccessPolicy for the current user
   * @throw AAAException if access is denied
   */
  public void checkAppActionAccess(List<Integer> actionIdArr, PolicyCacheEntry namespacePolicy) throws AAAException;

  /**
   * Checks access of the AccessPolicy if it is disabled
   * @param policy the AccessPolicy of the template
   * @return true if namespace is disabled, false otherwise
   */
  public boolean checkDisabledAccessPolicy(PolicyCacheEntry policy);

  /**
   * check access to sysAdminNamespace
   * @param namespaceId - the namespace to query
   * @param camiValue - the permission value
   */
  int checkSysAdminNamespaceAccess(int namespaceId, String camiValue);

  /**
   * @param objectId The ID of the object to be checked
   * @param correctPolicy a pointer to the correct policy for the ID in question
   * @return true if access is allowed, otherwise false
   */
  public boolean checkTraverseAccessObject(int objectId, MutableReference<PolicyCacheEntry> correctPolicy);

  /**
   * Checks access of the AccessPolicy
   * @param policy the AccessPolicy of the template
   * @return true if traverse access is allowed, false otherwise
   */
  public boolean checkTraverseAccessPolicy(PolicyCacheEntry policy);

  /**
   * Checks traverse access to the tree of objects
   * @param objects a query result list of objects whose access is being checked
   */
  public void checkTraverseAccessTree(QueryObjectID_List objects);

  /**
   * Extracts the policy ID and retrieves the policy object for the specified object
   * @param objectId the ID of the object for which the policy is required
   * @param objectPolicy - the current cached policy (if any)
   * @return the policy cache entry associated with this object
   */
  public PolicyCacheEntry getObjectPolicy(int objectId, PolicyCacheEntry objectPolicy);

  /**
   * retreives the policy cache entry for the specified policy ID
   * @param policyID the policy to be retrieved
   * @return the Policy cache entry or null (if none)
   */
  public PolicyCacheEntry findPolicy(int policyID);

  /**
   * Loads the given policy ids into the policy cache.
   */
  public void getAndCachePolicies(List<Integer> policies);

  /**
   * Sets global permissions
   *
   * @param permissions permissions to be set
   */
  public void setPermissions(String[] permissions);

  public void setPermissions(List<String> permissions);

  public String[] getPermissions();

  /**
   * Sets authenticated state for ICacheAccessMan
   *
   */
  public void setAuthenticatedHandle (final String authHandle, final String passportId);


  public void setTrustedService(trustedService trustedService);

  public void terminate(String reason);

  /**
   * isPolicyAttached is an int flag, not a boolean.
   */
  public void updatePolicyAccess(String policy, PolicyCacheEntry objPol, int isPolicyAttached);

  /**
   * Returns the filter for cache queries - can be null
   */
  public CacheEntryFilter getFilter ();

  /**
   * Passport id set through setAuthenticatedHandle.
   */
  String getPassportId();
};
