package com.norbevia.cm.util;

import com.norbevia.cm.server.CMException;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This class removes passwords from XML documents.
 */
public class RequestPasswordRemover {

	// &lt;credential
	static public String CREDENTIALS = "&lt;credential";

	// credential>
	static public String CREDENTIAL = "credential>";

	// password
	static public String PASSWORD = "password";

	/**
	 * These three names are matched both anywhere in the raw text by containsPasword and exactly
	 * against formFieldVars item names by needReplace.
	 */
	private static final String CAMPASSWORD = "CAMPassword";
	private static final String CAMOLDPASSWORD = "CAMOldPassword";
	private static final String CAMNEWPASSWORD = "CAMNewPassword";

	final static String PASSWORD_REPLACEMENT = "##PASSWORD##";

	/**
	 * This checks to see if a String contains an XML element representing
	 * various passwords or credentials.
	 * 
	 * @param req
	 * @return true if there is password data in the string
	 */
	static public boolean containsPasword(String req) {

		// A substring scan only; it decides whether parsing is worth doing, so a false positive
		// costs a parse and a false negative leaves the text unfiltered.
		return req.indexOf(CAMPASSWORD) != -1 || req.indexOf(CREDENTIAL) != -1
				|| req.indexOf(PASSWORD) != -1
				|| req.indexOf(CREDENTIALS) != -1
				|| req.indexOf(CAMOLDPASSWORD) != -1
				|| req.indexOf(CAMNEWPASSWORD) != -1;

	}

	/**
	 * Looks at elements in a document to see if any will need to have their text
	 * replaced. Only documents whose root element is Envelope are handled. This
	 * method looks for:<br>
	 * * Envelope/Header/biBusHeader/hdrSession/formFieldVars/item<br>
	 * * in item, child element name is matched against CAMPassword,
	 * CAMOldPassword, or CAMNewPassword<br>
	 * * If name is a match, then value element has text replaced with
	 * ##PASSWORD##<br>
	 * * passwords inside credentials elements are replaced with
	 * ##PASSWORD##<br>
	 * * every password element is replaced with ##PASSWORD##<br>
	 * 
	 * @param doc
	 * @return document with text replaced with ##PASSWORD##
	 */

	public static Document filterOutPassword(Document doc) {
		Element temp = doc.getRootElement();
		// Documents with any other root element come back unchanged, even if they contain password
		// elements.
		if (temp.getName().equals("Envelope")) // handle header stuff
		{
			handleFormFieldVars(temp);
			// Credentials must be handled before the global password pass, because credentials
			// text holds escaped XML that the //password search cannot see.
			handleCredentials(temp);
			handleHeaderCredential(temp);
		}
		return doc;
	}

	// Looks for //password element in the el element and changes the text value.
	private static void handleHeaderCredential(Element el) {

		// The leading // searches the whole document, not just the subtree of el.
		List<Element> pswNodes = XMLUtils.selectNodes(el, "//password");
		if (pswNodes.size() == 0)
			return; // there are no nodes to fix

		for (Element psw : pswNodes)
			psw.setText(PASSWORD_REPLACEMENT);

	}

	/**
	 * Walks down the given chain of child element names, starting from the
	 * root.
	 * 
	 * @param root
	 * @param path
	 * @return the element at the end of the path, or null if any step is
	 *         missing
	 */
	private static Element selectElement(Element root, String... path) {
		// Stops at the first missing step and returns null, so callers need only one null check
		// for the whole path.
		for (String name : path) {
			root = root.element(name);
			if (root == null) {
				break;
			}

		}
		return root;
	}

	/**
	 * Looks to see if there are multiple elements (item) in a
	 * formFieldVars->item element and then looks to see if item>name contains
	 * CAMPassword, CAMOLDPassword, or CAMNewPassword. If so then it replaces
	 * item->value text with ##PASSWORD##.
	 * 
	 * 
	 * @param el
	 *            The element which represents the root of the xml file
	 */
	private static void handleFormFieldVars(Element el) {
		el = selectElement(el, "Header", "biBusHeader", "hdrSession",
				"formFieldVars");
		if (el == null)
			return; // there doesnt exist such node

		// iterate through child elements of el

		List<Element> items = el.elements();

		// An item whose name is missing or not a password name keeps its value untouched.
		for (Element item : items) {
			Element name = item.element("name");
			if (name == null) {
				continue; // there doesnt exist such node
			}
			// Matching is exact and case-sensitive, so "campassword" is not replaced.
			if (needReplace(name.getText())) {
				Element value = item.element("value");
				if (value != null)
					value.setText(PASSWORD_REPLACEMENT);
			}
		}
	}

	/**
	 * Creates a reader whose external entities and DTDs resolve to empty
	 * content.
	 * 
	 * @return a new SAXReader
	 */
	private static SAXReader createReader() {
		SAXReader reader = new SAXReader();
		// Any DTD or external entity referenced by the document resolves to empty content, so
		// parsing never fetches outside resources.
		reader.setEntityResolver(new EntityResolver() {
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
		return reader;
	}

	private static boolean needReplace(String text) {
		return text.equals(CAMPASSWORD) || text.equals(CAMOLDPASSWORD)
				|| text.equals(CAMNEWPASSWORD);
	}

	/**
	 * See if there are credential nodes under el and then try to change the
	 * text.
	 * 
	 * @param el
	 */
	private static void handleCredentials(Element el) {

		List<Element> credNodes = XMLUtils.selectNodes(el, "//credentials");

		if (credNodes.size() == 0)
			return; // does not exist such a node

		for (Element el1 : credNodes) {
			// A credentials element either holds the escaped XML directly as text or wraps it in a
			// value child; other children are ignored.
			if (!el1.isTextOnly()) {
				el1 = el1.element("value");
				if (el1 == null)
					continue; // does not exist such a node
			}

			String txt = el1.getText();
			txt = replaceCredentialPassword(txt);
			el1.setText(txt);
		}
	}

	/**
	 * This looks for passwords and replaces them if the text has no encrypted
	 * values, but if the text has an encryption value of "encryptedValue" then
	 * the original value will be passed back
	 * 
	 * @param s
	 *            - the text to look into.
	 * @return modified text, if password replaced.
	 */
	private static String replaceCredentialPassword(String s) {
		// Text containing the word encryptedValue anywhere is returned as is, including any plain
		// password elements it may also hold.
		if (s.indexOf("encryptedValue") != -1) // dont need to replace, encoded
			return s;

		try {
			// The credential text is itself an XML document, parsed here with the same
			// empty-entity reader.
			Document doc = createReader().read(new StringReader(s));
			List<Element> passwordList = XMLUtils.selectNodes(doc, "//password");
			if (passwordList.size() == 0)
				return s; // no need to change anything
			for (Element e : passwordList) {
				e.setText(PASSWORD_REPLACEMENT);
			}
			// Only the root element is serialised, so any XML declaration in the original text is
			// dropped.
			return doc.getRootElement().asXML();
		} catch (DocumentException e) {
			// Text that does not parse is kept unchanged, password included.
			return s; // document is not a well-formed doc, so use the
						// original one
		}
	}

	/**
	 * If there is something in the parameter and it contains a password, then
	 * we try to parse the string into an xml dom4j document and remove the
	 * passwords. Assuming we could successfully parse the document, the
	 * document is converted back to string and returned, otherwise an XML
	 * comment describing the error is returned. If the containsPasword(req)
	 * test fails, then we do not bother parsing
	 * 
	 * @param req
	 *            XML document represented as a String with the the password
	 * @return Modified document with replaced passwords if possible when
	 *         parsed.
	 */
	static public String filterOutPassword(String req) {
		// Null input passes through as null rather than throwing.
		if (req == null)
			return req;

		if (containsPasword(req)) {

			SAXReader reader = createReader();
			Document doc;

			try {
				// The string is encoded as UTF-8 bytes so the parser reads it in the same encoding
				// a UTF-8 declaration would claim.
				doc = reader.read(new ByteArrayInputStream(req
						.getBytes("UTF-8")));
				Document resDoc = filterOutPassword(doc);
				return resDoc.asXML();
			}

			catch (Exception e) {
				CMException excep = new CMException(e,
						"cmErrorsWhileRemovingPassword");
				StringWriter sw = new StringWriter();
				PrintWriter pw = new PrintWriter(sw);
				pw.println("<!-- ");
				pw.write(excep.getLocalizedMessage());
				pw.println();
				e.printStackTrace(pw);
				pw.print(" -->\n");
				pw.close();
				return sw.toString();

			}
		}
		return req;
	}

}
