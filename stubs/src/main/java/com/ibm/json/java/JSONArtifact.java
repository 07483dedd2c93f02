/*
 * Stand-in for the maker's JSON package (com.ibm.json.java), which is not to be had: a parsed JSON
 * value (object or array), whose toString is its JSON text.
 */
package com.ibm.json.java;

public interface JSONArtifact {
}
