package com.norbevia.cm.cmbrowser.preferences;

/**
 * Constant definitions for plugin preferences
 * 
 */
public class PreferenceConstants
{
	/**
	 * Preference defining whether properties in 'construction' queries
	 * should include the cmf:Policies property.
	 */
	public static final String P_INCLUDE_POLICIES_IN_QUERIES = "com.norbevia.cm.cmbrowser.preferences.includePoliciesInQueries";

   /**
    * Default preference setting for P_INCLUDE_POLICIES_IN_QUERIES
    */
   public static final boolean D_INCLUDE_POLICIES_IN_QUERIES = false;
}
