/*
 * Lists the recognized action names. `fromString` turns any unmatched, case-sensitive name into
 * unknown rather than throwing.
 */
package com.norbevia.cm.server;

public enum CamAction {
    logon,
    logonAs,
    logoff, 
    clonePassport,
    validate,
    validateWithResponse,
    generateTC,
    unknown;
    
    public static CamAction fromString(String value) {
        try {
            return CamAction.valueOf(value);
        }
        catch (IllegalArgumentException ignore) {
            return unknown;
        }
    }
}
