/*
 * Stand-in for the maker's crypto library (com.norbevia.accman.jcam.crypto): marks a SOAP request
 * as sent by a trusted service and checks that mark. The mark is a CAMProtect section placed first
 * in the request's biBusHeader, holding the service id and, as trustedValue, the Base64 HMAC of the
 * service id and the request without that section.
 */
package com.norbevia.accman.jcam.crypto;

import com.norbevia.cmutils.xml.XMLUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TrustedRequestSession {

	private static final Pattern HEADER = Pattern.compile("<([A-Za-z_][\\w.-]*:)?biBusHeader\\b[^>]*>");
	private static final Pattern PROTECT = Pattern.compile(
			"<CAMProtect><serviceId>([^<]*)</serviceId><trustedValue>([^<]*)</trustedValue></CAMProtect>");

	private final SigningSession signer;

	TrustedRequestSession(SigningSession signer) {
		this.signer = signer;
	}

	public byte[] setMessageTrust(String serviceId, byte[] request) throws CAMCryptoException {
		String message = new String(request, StandardCharsets.UTF_8);
		Matcher header = HEADER.matcher(message);
		if (!header.find() || header.group().endsWith("/>")) {
			throw new CAMCryptoException("The request has no biBusHeader to carry its trust");
		}
		String section = "<CAMProtect><serviceId>" + XMLUtils.escape(serviceId, false) + "</serviceId><trustedValue>"
				+ trustedValue(serviceId, request) + "</trustedValue></CAMProtect>";
		return new StringBuilder(message).insert(header.end(), section).toString().getBytes(StandardCharsets.UTF_8);
	}

	public boolean isTrusted(byte[] request) throws CAMCryptoException {
		String message = new String(request, StandardCharsets.UTF_8);
		Matcher protect = PROTECT.matcher(message);
		if (!protect.find()) {
			return false;
		}
		String serviceId = XMLUtils.unescape(protect.group(1));
		String original = message.substring(0, protect.start()) + message.substring(protect.end());
		byte[] expected = trustedValue(serviceId, original.getBytes(StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		return MessageDigest.isEqual(expected, protect.group(2).getBytes(StandardCharsets.UTF_8));
	}

	private String trustedValue(String serviceId, byte[] request) throws CAMCryptoException {
		byte[] id = (serviceId + "\n").getBytes(StandardCharsets.UTF_8);
		byte[] data = new byte[id.length + request.length];
		System.arraycopy(id, 0, data, 0, id.length);
		System.arraycopy(request, 0, data, id.length, request.length);
		return Base64.getEncoder().encodeToString(signer.hmac(data));
	}
}
