/*
 * Stand-in for the maker's JSON package (com.ibm.json.java): a JSON array as a plain ArrayList;
 * parsing and writing are handed on to jackson-core (see JSON).
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class JSONArray extends ArrayList<Object> implements JSONArtifact {

	public static JSONArray parse(String str) throws IOException {
		return toArray(JSON.read(str, false));
	}

	private static JSONArray toArray(Object value) throws IOException {
		if (!(value instanceof JSONArray)) {
			throw new IOException("JSON text is not an array");
		}
		return (JSONArray) value;
	}

	public void serialize(OutputStream os) throws IOException {
		JSON.write(this, os);
	}

	public String serialize() throws IOException {
		return JSON.write(this);
	}

	@Override
	public String toString() {
		return JSON.write(this);
	}
}
