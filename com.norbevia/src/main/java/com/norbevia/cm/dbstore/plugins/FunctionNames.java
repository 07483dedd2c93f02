package com.norbevia.cm.dbstore.plugins;

/**
 * Names under which search path functions are looked up.
 */
public class FunctionNames
{
    // Predicate functions and node set functions

    static public final String CAMID = "CAMID";
    static public final String LAST = "last";
    static public final String PERMISSION = "permission";

    // Node set functions
    static public final String EXPANDMEMBERS = "expandMembers";
}
