package com.norbevia.cm.cmtools.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.RequestEntity;

/**
 * Reads back what an HTTP method sends.
 */
public class HTTPClientHelper {

	private HTTPClientHelper() {
	}

	/**
	 * @return the body of the POST as UTF-8 text, "" if it has none
	 */
	public static String getRequestBodyAsString(PostMethod method) {
		RequestEntity entity = method.getRequestEntity();
		if (entity == null) {
			return "";
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			entity.writeRequest(body);
		} catch (IOException e) {
			return "";
		}
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}
}
