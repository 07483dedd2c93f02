/*
 * Stand-in for the maker's JSON package (com.ibm.json.java): a JSON array as a plain ArrayList;
 * parsing and writing are handed on to jackson-core (see JSON).
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;

@SuppressWarnings("serial")
public class JSONArray extends ArrayList<Object> implements JSONArtifact {

	public static JSONArray parse(String str) throws IOException {
		return toArray(JSON.read(str, false));
	}

	public static JSONArray parse(Reader reader) throws IOException {
		return toArray(JSON.read(reader, false));
	}

	public static JSONArray parse(InputStream is) throws IOException {
		return toArray(JSON.read(is, false));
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

	public void serialize(Writer writer) throws IOException {
		JSON.write(this, writer);
	}

	public String serialize() throws IOException {
		return JSON.write(this);
	}

	@Override
	public String toString() {
		return JSON.write(this);
	}
}
