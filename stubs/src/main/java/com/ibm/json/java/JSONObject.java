/*
 * Stand-in for the maker's JSON package (com.ibm.json.java): a JSON object as a plain HashMap;
 * parsing and writing are handed on to jackson-core (see JSON).
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.HashMap;

@SuppressWarnings("serial")
public class JSONObject extends HashMap<String, Object> implements JSONArtifact {

	public static JSONObject parse(String str) throws IOException {
		return toObject(JSON.read(str, false));
	}

	public static JSONObject parse(Reader reader) throws IOException {
		return toObject(JSON.read(reader, false));
	}

	public static JSONObject parse(InputStream is) throws IOException {
		return toObject(JSON.read(is, false));
	}

	static JSONObject toObject(Object value) throws IOException {
		if (!(value instanceof JSONObject)) {
			throw new IOException("JSON text is not an object");
		}
		return (JSONObject) value;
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
