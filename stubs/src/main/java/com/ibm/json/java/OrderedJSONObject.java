/*
 * Stand-in for the maker's JSON package (com.ibm.json.java): a JSON object that remembers the
 * order in which its keys were put, and parses and writes in that order.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("serial")
public class OrderedJSONObject extends JSONObject {

	private final List<String> order = new ArrayList<String>();

	public static JSONObject parse(String str) throws IOException {
		return toObject(JSON.read(str, true));
	}

	public static JSONObject parse(Reader reader) throws IOException {
		return toObject(JSON.read(reader, true));
	}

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

	@Override
	public void putAll(Map<? extends String, ? extends Object> map) {
		for (Map.Entry<? extends String, ? extends Object> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	@Override
	public Object remove(Object key) {
		order.remove(key);
		return super.remove(key);
	}

	@Override
	public void clear() {
		order.clear();
		super.clear();
	}
}
