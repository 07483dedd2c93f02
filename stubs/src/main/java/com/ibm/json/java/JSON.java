/*
 * Stand-in for the maker's JSON package (com.ibm.json.java): reading JSON text into JSONObject,
 * JSONArray and plain values (String, Long, Double, Boolean, null) and writing them back, handed on
 * to jackson-core.
 */
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.StreamReadFeature;

/**
 * Turns JSON text from a String, Reader or InputStream into JSONObject or OrderedJSONObject maps,
 * JSONArray lists and plain values through a jackson-core parser, and writes such trees back
 * through a jackson generator. Integers become Long, or BigInteger when too large for a long, and
 * fractions Double; empty input throws IOException. On writing, OrderedJSONObject keys follow
 * their insertion order, other maps their iteration order, and any other object is written as its
 * toString text.
 */
public class JSON {

	/**
	 * Parsers leave the caller's stream or reader open.
	 */
	private static final JsonFactory FACTORY = JsonFactory.builder().disable(StreamReadFeature.AUTO_CLOSE_SOURCE).build();

	public static JSONArtifact parse(String str) throws IOException {
		return (JSONArtifact) read(str, false);
	}

	/**
	 * Reads one JSON value from a String, Reader or InputStream; objects become
	 * OrderedJSONObject when ordered is set.
	 */
	static Object read(Object source, boolean ordered) throws IOException {
		JsonParser parser;
		if (source instanceof String) {
			parser = FACTORY.createParser((String) source);
		} else if (source instanceof Reader) {
			parser = FACTORY.createParser((Reader) source);
		} else {
			parser = FACTORY.createParser((InputStream) source);
		}
		try {
			JsonToken token = parser.nextToken();
			if (token == null) {
				throw new IOException("Empty JSON input");
			}
			return readValue(parser, token, ordered);
		} finally {
			parser.close();
		}
	}

	private static Object readValue(JsonParser parser, JsonToken token, boolean ordered) throws IOException {
		switch (token) {
		case START_OBJECT:
			JSONObject obj = ordered ? new OrderedJSONObject() : new JSONObject();
			while (parser.nextToken() == JsonToken.FIELD_NAME) {
				String name = parser.currentName();
				obj.put(name, readValue(parser, parser.nextToken(), ordered));
			}
			return obj;
		case START_ARRAY:
			JSONArray array = new JSONArray();
			for (JsonToken t = parser.nextToken(); t != JsonToken.END_ARRAY; t = parser.nextToken()) {
				if (t == null) {
					throw new IOException("Unterminated JSON array");
				}
				array.add(readValue(parser, t, ordered));
			}
			return array;
		case VALUE_STRING:
			return parser.getText();
		case VALUE_NUMBER_INT:
			if (parser.getNumberType() == JsonParser.NumberType.BIG_INTEGER) {
				return parser.getBigIntegerValue();
			}
			return Long.valueOf(parser.getLongValue());
		case VALUE_NUMBER_FLOAT:
			return Double.valueOf(parser.getDoubleValue());
		case VALUE_TRUE:
			return Boolean.TRUE;
		case VALUE_FALSE:
			return Boolean.FALSE;
		case VALUE_NULL:
			return null;
		default:
			throw new IOException("Unexpected JSON token " + token);
		}
	}

	static void write(Object value, OutputStream os) throws IOException {
		JsonGenerator gen = FACTORY.createGenerator(os, JsonEncoding.UTF8);
		writeValue(gen, value);
		gen.flush();
	}

	static void write(Object value, Writer writer) throws IOException {
		JsonGenerator gen = FACTORY.createGenerator(writer);
		writeValue(gen, value);
		gen.flush();
	}

	static String write(Object value) {
		StringWriter sw = new StringWriter();
		try {
			write(value, sw);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return sw.toString();
	}

	private static void writeValue(JsonGenerator gen, Object value) throws IOException {
		if (value == null) {
			gen.writeNull();
		} else if (value instanceof OrderedJSONObject) {
			OrderedJSONObject obj = (OrderedJSONObject) value;
			gen.writeStartObject();
			for (Iterator<?> it = obj.getOrder(); it.hasNext();) {
				Object key = it.next();
				gen.writeFieldName(String.valueOf(key));
				writeValue(gen, obj.get(key));
			}
			gen.writeEndObject();
		} else if (value instanceof Map) {
			gen.writeStartObject();
			for (Iterator<?> it = ((Map<?, ?>) value).entrySet().iterator(); it.hasNext();) {
				Map.Entry<?, ?> entry = (Map.Entry<?, ?>) it.next();
				gen.writeFieldName(String.valueOf(entry.getKey()));
				writeValue(gen, entry.getValue());
			}
			gen.writeEndObject();
		} else if (value instanceof List) {
			gen.writeStartArray();
			for (Object item : (List<?>) value) {
				writeValue(gen, item);
			}
			gen.writeEndArray();
		} else if (value instanceof Boolean) {
			gen.writeBoolean(((Boolean) value).booleanValue());
		} else if (value instanceof Integer || value instanceof Long || value instanceof Short
				|| value instanceof Byte) {
			gen.writeNumber(((Number) value).longValue());
		} else if (value instanceof Number) {
			gen.writeNumber(value.toString());
		} else {
			gen.writeString(value.toString());
		}
	}
}
