/*
 * Stand-in for the maker's JSON package (com.ibm.json.java): a JSON object that remembers the
 * order in which its keys were put, and parses and writes in that order.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings("serial")
public class OrderedJSONObject extends JSONObject {

	private final List<String> order = new ArrayList<String>();

	public static JSONObject parse(InputStream is) throws IOException {
		return toObject(JSON.read(is, true));
	}

	/**
	 * The keys in the order they were first put.
	 */
	public Iterator<String> getOrder() {
		return new ArrayList<String>(order).iterator();
	}

	@Override
	public Object put(String key, Object value) {
		if (!containsKey(key)) {
			order.add(key);
		}
		return super.put(key, value);
	}
}
