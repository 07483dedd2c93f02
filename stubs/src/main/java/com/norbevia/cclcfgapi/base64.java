/*
 * Stand-in for the maker's configuration API (com.norbevia.cclcfgapi): Base64 in two variants,
 * 0 the standard alphabet with padding, 1 the URL- and file-safe alphabet without padding.
 */
package com.norbevia.cclcfgapi;

import java.util.Base64;

public class base64 {

	public static String encode(int variant, byte[] data) {
		if (variant == 1) {
			return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
		}
		return Base64.getEncoder().encodeToString(data);
	}

	public static byte[] decode(int variant, String text) {
		if (variant == 1) {
			return Base64.getUrlDecoder().decode(text.trim());
		}
		return Base64.getMimeDecoder().decode(text);
	}
}
