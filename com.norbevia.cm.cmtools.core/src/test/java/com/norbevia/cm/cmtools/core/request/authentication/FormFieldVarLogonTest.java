/*
 * Checks FormFieldVarLogon from both sides. The rendered request puts the passport and the form
 * field variables in the biBus header and a logon call in the body. Its log-safe copy keeps the
 * user name but drops the password. Parsing a logon fault yields the CAM prompt, while a
 * logonResponse reply marks the logon successful.
 */
package com.norbevia.cm.cmtools.core.request.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.norbevia.cm.cmtools.core.request.CMRequestRenderer;
import com.norbevia.cm.cmtools.core.request.Replies;
import com.norbevia.cm.cmtools.util.HTTPClientHelper;

import java.util.Arrays;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

public class FormFieldVarLogonTest {

	private static final String BIBUS = "http://developer.norbevia.com/schemas/bibus/3/";

	/**
	 * Renders with no passport id and an empty SOAPAction, then parses the POST body back, so each
	 * assertion reads what would be sent.
	 */
	private static Document sent(FormFieldVarLogon logon) throws Exception {
		return DocumentHelper.parseText(HTTPClientHelper.getRequestBodyAsString(
				CMRequestRenderer.get().renderRequest(logon, "http://localhost:9300/p2pd/servlet", null, "", BIBUS)));
	}

	@Test
	public void logonSendsTheFormFieldVarsAndLogsNoPassword() throws Exception {
		List<FormFieldVar> vars = Arrays.asList(new FormFieldVar("CAMNamespace", "LDAP"),
				new FormFieldVar("CAMUsername", "jdoe"), new FormFieldVar("CAMPassword", "secret"));
		FormFieldVarLogon logon = new FormFieldVarLogon("101:pp", vars);

		Document sent = sent(logon);
		String header = "/*[local-name()='Envelope']/*[local-name()='Header']/*[local-name()='biBusHeader']";
		// The passport still appears although sent() passes null, so it comes from the id given to
		// the constructor.
		assertEquals("101:pp", sent.valueOf(header + "/CAM/CAMPassport/id"));
		assertEquals("secret", sent.valueOf(header + "/hdrSession/formFieldVars/item[name='CAMPassword']/value"));
		// valueOf gives the element's text, so the credentials element must hold the literal text
		// shown.
		assertEquals("<credentials/>", sent.valueOf("/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='logon']/credentials"));

		// The cast succeeds only if the log-safe copy is itself a FormFieldVarLogon, which lets it
		// be rendered like the original.
		Document logged = sent((FormFieldVarLogon) logon.generateSafeToLogRequest());
		assertEquals("jdoe", logged.valueOf(header + "/hdrSession/formFieldVars/item[name='CAMUsername']/value"));
		// Searches the whole rendered XML, not just the password item, so the secret may appear
		// nowhere in the logged request.
		assertFalse(logged.asXML().contains("secret"));
	}

	@Test
	public void camPromptOfTheLogonFaultIsRead() throws Exception {
		// for the logon method the CM moves CAM's exception into the fault detail
		String exception = "\t\t\t\t\t<detail>\n<exception><severity>error</severity>"
				+ "<errorCodeString>camAuthUserRecoverable</errorCodeString><messages><item><messageString>The user name or"
				+ " the password is not valid.</messageString></item></messages><promptInfo><caption>Log on to LDAP</caption>"
				+ "<displayObjects><item><name>CAMUsername</name><caption>User ID:</caption><displayType>text</displayType></item>"
				+ "<item><name>CAMPassword</name><caption>Password:</caption><displayType>textnoecho</displayType></item>"
				+ "</displayObjects></promptInfo></exception>\t\t\t\t\t</detail>\r\n";
		// No passport is given, since only parse is used on this logon.
		FormFieldVarLogon logon = new FormFieldVarLogon(null);
		logon.parse(Replies.reply(Replies.PASSPORT_HEADER,
				Replies.fault("cmAuthenticateFailed", "CM-CAM-4005 Unable to authenticate.", exception)));

		assertFalse(logon.successful());
		PromptInfo prompt = logon.getPromptInfo();
		// the prompt tells why CAM asks again
		assertEquals("Log on to LDAP\nThe user name or the password is not valid.", prompt.getCaption());
		assertEquals(2, prompt.getDisplayObjects().size());
		// Display objects keep the order of the reply, so index 1 is the second item.
		assertEquals("CAMPassword", prompt.getDisplayObjects().get(1).getName());
		assertEquals("textnoecho", prompt.getDisplayObjects().get(1).getType());

		logon.parse(Replies.reply(Replies.PASSPORT_HEADER,
				"\t<cm:logonResponse xmlns:cm=\"" + BIBUS + "\"/>\r\n"));
		// Parsing again on the same object replaces the earlier failure, so one logon object can
		// be reused for a retry.
		assertTrue(logon.successful());
	}
}
