/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.properties): reads the credentials
 * property value <credential><encryptedValue>BASE64</encryptedValue></credential>. The decrypted
 * bytes are the UTF-8 XML <credential><username>..</username><password>..</password></credential>.
 */
package com.norbevia.cmutils.properties;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public class Credentials
{
	private final IDataEncryptionHelper encryptionHelper;

	public Credentials(IDataEncryptionHelper encryptionHelper)
	{
		this.encryptionHelper = encryptionHelper;
	}

	/**
	 * The decrypted credential; a value without an encryptedValue element is taken as the plain
	 * credential and returned as its UTF-8 bytes.
	 */
	public byte[] decryptCredentialsFromPropertyValue(String propertyValue) throws Exception
	{
		Element root = DocumentHelper.parseText(propertyValue).getRootElement();
		String encrypted = root.elementText("encryptedValue");
		if (encrypted == null)
			return propertyValue.getBytes(StandardCharsets.UTF_8);
		return encryptionHelper.decryptData(Base64.getMimeDecoder().decode(encrypted.trim()));
	}

	/**
	 * { user name, password } of the credential; null for a part it does not hold.
	 */
	public String[] createCredentialsPropertiesFromPropertyValue(String propertyValue) throws Exception
	{
		String xml = new String(decryptCredentialsFromPropertyValue(propertyValue), StandardCharsets.UTF_8);
		Document doc = DocumentHelper.parseText(xml);
		Element root = doc.getRootElement();
		return new String[] { root.elementText("username"), root.elementText("password") };
	}

	/**
	 * The HTTP basic authentication credentials "Basic base64(user:password)".
	 */
	public String createBasicAuthenticationCredentials(String propertyValue) throws Exception
	{
		String[] credentials = createCredentialsPropertiesFromPropertyValue(propertyValue);
		String userPass = (credentials[0] == null ? "" : credentials[0]) + ":" + (credentials[1] == null ? "" : credentials[1]);
		return "Basic " + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8));
	}
}
