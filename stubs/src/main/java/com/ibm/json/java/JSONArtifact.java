/*
 * Stand-in for the maker's JSON package (com.ibm.json.java), which is not to be had: a parsed JSON
 * value (object or array) that can write itself out as JSON text.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

public interface JSONArtifact {

	void serialize(OutputStream os) throws IOException;

	void serialize(Writer writer) throws IOException;

	String serialize() throws IOException;
}
