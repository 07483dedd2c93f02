/*
 * Holds one shared string constant, the key naming the user capability policies property.
 */
package com.norbevia.cm.cam.utils;

public class CMAAAConstants {
    /*===================================================
    ==              AAA Authz Specific Constants
    ===================================================*/
    
    public static final String PROP_UCPOLICIES = "userCapabilityPolicies";
}
