/*
 * Stand-in for the sign-in (CAM) access manager, the class the server loads by default for
 * com.norbevia.CAM.AAA_Interface. It knows one namespace with one user, both set by system
 * properties (nothing is built in):
 *   com.norbevia.CAM.AAA.user         the user name that may log on (no user: nobody can log on)
 *   com.norbevia.CAM.AAA.password     that user's password
 *   com.norbevia.CAM.AAA.namespace    the namespace id (default "Local"); the user is CAMID("<ns>:u:<user>")
 *   com.norbevia.CAM.AAA.memberships  comma-separated CAMIDs of the roles and groups of the built-in
 *                                     namespace the user belongs to, e.g. ::System Administrators
 * A logon (credentials in the CAM header, or CAMNamespace/CAMUsername/CAMPassword form fields)
 * issues a passport; access checks evaluate the policies the server hands in against the
 * identities of the passport's user. Anonymous logon and trusted credentials are not offered.
 */
package com.norbevia.CAM;

import com.norbevia.cmutils.xml.XMLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Maps random UUID passports to the user's identity list: Authenticate adds one after matching the
 * given user name and password against system properties, logoff removes one and Terminate all.
 * CheckAccess and BulkCheckAccess need a passport from an earlier Authenticate, read each policy
 * blob through AAAPolicy and give 0 for granted, 1 for denied. Search answers CAMID path queries,
 * with contains predicates and skip and max paging, over a directory holding only the configured
 * namespace and its user. Replies are hand-built SOAP XML, and failures are AAAException carrying
 * XML.
 */
public class AAA implements AAA_Interface
{
	static final String NAMESPACES = " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
			+ " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
			+ " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\""
			+ " xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\"";

	private static final String EVERYONE = "::Everyone";
	private static final String AUTHENTICATED_USERS = "::All Authenticated Users";
	private static final Pattern CAMID = Pattern.compile("CAMID\\((\"|')(.*)\\1\\)");
	private static final Pattern CAMID_SEARCH = Pattern.compile("\\s*CAMID\\((\"|')(.*?)\\1\\)(/{1,2}\\*)?(?:\\[(.*)\\])?\\s*");
	private static final Pattern CONTAINS = Pattern.compile("\\s*contains\\(@(\\w+)\\s*,\\s*(\"|')(.*?)\\2\\)\\s*(or|and|$)");

	/** passport id to the identities (CAMIDs) of its user, the account first */
	private final Map<String, List<String>> sessions = new ConcurrentHashMap<String, List<String>>();

	public int Initialize(String initializeDocument, String configuration, String additionalInfo)
	{
		return 0;
	}

	public int Reconfigure(String configuration, String additionalInfo)
	{
		return 0;
	}

	public int Terminate(String terminateDocument, String additionalInfo)
	{
		sessions.clear();
		return 0;
	}

	public boolean Succeeded(int rc)
	{
		return rc == 0;
	}

	public boolean Failed(int rc)
	{
		return rc != 0;
	}

	// ------------------------------------------------------------------ authentication

	public String Authenticate(String header) throws AAAException
	{
		Element root = parse(header);
		Element cam = first(root, "CAM");
		String action = text(child(cam, "action"));
		String passport = text(child(child(cam, "CAMPassport"), "id"));
		if ("logoff".equals(action))
		{
			if (passport != null)
				sessions.remove(passport);
			return passportDocument(null, Collections.<String>emptyList());
		}
		if ("generateCredential".equals(action) || "generateTC".equals(action) || child(cam, "CAMTrustedCredential") != null)
			throw authenticationFailure("camAuthUnrecoverable", "Trusted credentials are not offered by this sign-in.", false);

		String user = first(cam, "username") != null ? text(first(cam, "username")) : formField(root, "CAMUsername");
		String password = first(cam, "password") != null ? text(first(cam, "password")) : formField(root, "CAMPassword");
		String namespace = first(cam, "namespace") != null ? text(first(cam, "namespace")) : formField(root, "CAMNamespace");
		if (user != null || password != null)
		{
			String configuredUser = System.getProperty("com.norbevia.CAM.AAA.user");
			String configuredPassword = System.getProperty("com.norbevia.CAM.AAA.password");
			if (configuredUser == null || configuredPassword == null || !configuredUser.equals(user)
					|| !configuredPassword.equals(password) || (namespace != null && namespace.length() > 0 && !namespace.equals(namespaceID())))
				throw authenticationFailure("camAuthUserRecoverable", "The user name or the password is not valid.", true);
			if (passport == null || !sessions.containsKey(passport))
			{
				passport = UUID.randomUUID().toString();
				sessions.put(passport, identities(configuredUser));
			}
		}
		else if (passport == null)
			throw authenticationFailure("camAuthUserRecoverable", "Please log on.", true);
		else if (!sessions.containsKey(passport))
			throw authenticationFailure("camAuthUserRecoverable", "The passport is not valid or has ended; please log on.", true);
		return passportDocument(passport, sessions.get(passport));
	}

	private static String namespaceID()
	{
		return System.getProperty("com.norbevia.CAM.AAA.namespace", "Local");
	}

	private static List<String> identities(String user)
	{
		List<String> ids = new ArrayList<String>();
		ids.add(namespaceID() + ":u:" + user);
		ids.add(namespaceID());
		ids.add(EVERYONE);
		ids.add(AUTHENTICATED_USERS);
		for (String membership : System.getProperty("com.norbevia.CAM.AAA.memberships", "").split(","))
			if (membership.trim().length() > 0)
				ids.add(membership.trim());
		return ids;
	}

	private static String formField(Element header, String name)
	{
		for (Element item : children(first(header, "formFieldVars"), "item"))
			if (name.equals(text(child(item, "name"))))
				return text(child(item, "value"));
		return null;
	}

	/**
	 * The passport document: CAM header with the passport, its cookie, and the user's identities
	 * as the query result (the account first). Without a passport (logoff) the cookie is dropped.
	 */
	private static String passportDocument(String passport, List<String> ids)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<SOAP-ENV:Envelope").append(NAMESPACES).append("><SOAP-ENV:Header><bus:biBusHeader xsi:type=\"bus:biBusHeader\">");
		sb.append("<CAM xsi:type=\"bus:CAM\">");
		if (passport != null)
			sb.append("<CAMPassport xsi:type=\"bus:CAMPassport\"><id xsi:type=\"xsd:string\">").append(XMLUtils.escape(passport))
					.append("</id></CAMPassport>");
		sb.append("</CAM><hdrSession xsi:type=\"bus:hdrSession\"><setCookieVars xsi:type=\"SOAP-ENC:Array\"")
				.append(" SOAP-ENC:arrayType=\"bus:setCookieVar[1]\"><item xsi:type=\"bus:setCookieVar\">")
				.append("<name xsi:type=\"xsd:string\">cam_passport</name><value xsi:type=\"xsd:string\">")
				.append(passport == null ? "" : XMLUtils.escape(passport)).append("</value><maxAge xsi:type=\"xsd:int\">")
				.append(passport == null ? "-1" : "0").append("</maxAge></item></setCookieVars></hdrSession>");
		sb.append("</bus:biBusHeader></SOAP-ENV:Header><SOAP-ENV:Body><bus:queryResponse>");
		sb.append("<queryResult xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:baseClass[").append(ids.size()).append("]\">");
		for (int i = 0; i < ids.size(); i++)
		{
			String id = ids.get(i);
			String objectClass = (i == 0) ? "account" : id.equals(namespaceID()) ? "namespace"
					: (id.equals(EVERYONE) || id.equals(AUTHENTICATED_USERS)) ? "group" : "role";
			sb.append("<item xsi:type=\"bus:").append(objectClass).append("\">").append(property("searchPath", "CAMID(\"" + id + "\")"));
			if (i == 0)
				sb.append(property("defaultName", id.substring(id.indexOf(":u:") + 3)));
			sb.append("</item>");
		}
		sb.append("</queryResult></bus:queryResponse></SOAP-ENV:Body></SOAP-ENV:Envelope>");
		return sb.toString();
	}

	private static String property(String name, String value)
	{
		return "<" + name + "><value xsi:type=\"xsd:string\">" + XMLUtils.escape(value) + "</value></" + name + ">";
	}

	/**
	 * A failed authentication: the SOAP envelope whose CAM header holds the exception and, for a
	 * failure the user can mend, the prompt for the logon form fields.
	 */
	private static AAAException authenticationFailure(String errorCode, String message, boolean prompt)
	{
		StringBuilder sb = new StringBuilder();
		sb.append("<SOAP-ENV:Envelope").append(NAMESPACES).append("><SOAP-ENV:Header><bus:biBusHeader xsi:type=\"bus:biBusHeader\">");
		sb.append("<CAM xsi:type=\"bus:CAM\"><exception xsi:type=\"bus:CAMException\"><severity>error</severity><errorCodeString>")
				.append(errorCode).append("</errorCodeString><messages xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:faultMessage[1]\">")
				.append("<item><messageString>").append(XMLUtils.escape(message)).append("</messageString></item></messages>");
		if (prompt)
		{
			sb.append("<promptInfo xsi:type=\"bus:promptInfo\"><caption>Log on to ").append(XMLUtils.escape(namespaceID()))
					.append("</caption><displayObjects xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:displayObject[3]\">");
			sb.append(displayObject("CAMNamespace", "", "hidden", namespaceID()));
			sb.append(displayObject("CAMUsername", "User ID:", "text", ""));
			sb.append(displayObject("CAMPassword", "Password:", "textnoecho", ""));
			sb.append("</displayObjects></promptInfo>");
		}
		sb.append("</exception></CAM></bus:biBusHeader></SOAP-ENV:Header><SOAP-ENV:Body><SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode>")
				.append("<faultstring>").append(XMLUtils.escape(message)).append("</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>");
		return new AAAException(sb.toString());
	}

	private static String displayObject(String name, String caption, String type, String value)
	{
		return "<item xsi:type=\"bus:displayObject\"><name>" + name + "</name><caption>" + XMLUtils.escape(caption) + "</caption><displayType>"
				+ type + "</displayType><value>" + XMLUtils.escape(value) + "</value></item>";
	}

	/**
	 * Any other failure: an exception element with its message.
	 */
	private static AAAException failure(String message)
	{
		return new AAAException("<exception><severity>error</severity><errorCodeString>camAuthUnrecoverable</errorCodeString>"
				+ "<messages><item><messageString>" + XMLUtils.escape(message) + "</messageString></item></messages></exception>");
	}

	private List<String> identitiesOf(String passport) throws AAAException
	{
		List<String> ids = (passport == null) ? null : sessions.get(passport);
		if (ids == null)
			throw failure("The passport is not valid or has ended.");
		return ids;
	}

	// ------------------------------------------------------------------ access checks and policies

	public int CheckAccess(String passport, byte[] policy, String resource, String permission, String additionalInfo)
			throws AAAException
	{
		return AAAPolicy.read(policy).isGranted(identitiesOf(passport), permission) ? 0 : 1;
	}

	public int BulkCheckAccess(String passport, AAA_AznRequest_t[] requests, String additionalInfo) throws AAAException
	{
		List<String> ids = identitiesOf(passport);
		for (AAA_AznRequest_t request : requests)
			request.nAccess = AAAPolicy.read(request.pPolicy).isGranted(ids, request.sPermission) ? 0 : 1;
		return 0;
	}

	public byte[] CreatePolicy(String policyXML, String additionalInfo) throws AAAException
	{
		return AAAPolicy.parse(policyXML).toBlob();
	}

	public byte[] UpdatePolicy(byte[] policy, String policyXML, String additionalInfo) throws AAAException
	{
		return CreatePolicy(policyXML, additionalInfo);
	}

	public byte[] DuplicatePolicy(byte[] policy, String additionalInfo)
	{
		return (policy == null) ? null : policy.clone();
	}

	public int DeletePolicy(byte[] policy, String additionalInfo)
	{
		return 0;
	}

	public String DescribePolicy(String passport, byte[] policy, String properties, String additionalInfo) throws AAAException
	{
		return AAAPolicy.read(policy).toXML();
	}

	// ------------------------------------------------------------------ directory

	public String GetNamespaceList(String passport, String additionalInfo)
	{
		return "<namespaces><namespace id=\"" + XMLUtils.escape(namespaceID()) + "\" name=\"" + XMLUtils.escape(namespaceID()) + "\"/></namespaces>";
	}

	/**
	 * Answers a namespace search specification with the one namespace, and a query for
	 * CAMID("id") (the object), CAMID("id")/* (its children) or CAMID("id")//* (the object and its
	 * descendants, as the server reads "//"), optionally with a predicate of contains(@property,
	 * 'text') terms joined by "or" and "and", with the objects the directory holds: the namespace
	 * and its user.
	 */
	public String Search(String passport, String query) throws AAAException
	{
		Element request = parse(query);
		if (first(request, "searchSpecificationDocument") != null)
			return "<searchResults><object class=\"namespace\" id=\"" + XMLUtils.escape(namespaceID()) + "\" path=\"/" + XMLUtils.escape(namespaceID())
					+ "\"/></searchResults>";

		Element bodyQuery = first(request, "query");
		String search = text(child(bodyQuery, "search"));
		Matcher m = CAMID_SEARCH.matcher(search == null ? "" : search);
		if (!m.matches())
			throw failure("This sign-in can only search CAMID(\"id\") and its children or descendants, not " + search);
		String user = System.getProperty("com.norbevia.CAM.AAA.user");
		String userID = (user == null) ? null : namespaceID() + ":u:" + user;
		String id = m.group(2);
		List<String> found = new ArrayList<String>();
		if ((m.group(3) == null || m.group(3).equals("//*")) && (id.equals(namespaceID()) || id.equals(userID)))
			found.add(id);
		if (m.group(3) != null && id.equals(namespaceID()) && userID != null)
			found.add(userID);
		for (int i = found.size() - 1; i >= 0 && m.group(4) != null; i--)
			if (!matches(m.group(4), properties(found.get(i), user)))
				found.remove(i);

		Element options = child(bodyQuery, "options");
		String skip = text(child(options, "skipObjects"));
		String max = text(child(options, "maxObjects"));
		int from = Math.min(found.size(), (skip == null) ? 0 : Integer.parseInt(skip));
		int to = (max == null) ? found.size() : Math.min(found.size(), from + Integer.parseInt(max));
		found = found.subList(from, to);

		StringBuilder sb = new StringBuilder();
		sb.append("<bus:queryResponse").append(NAMESPACES).append("><queryResult xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:baseClass[")
				.append(found.size()).append("]\">");
		for (String object : found)
		{
			boolean isNamespace = object.equals(namespaceID());
			Map<String, String> values = properties(object, user);
			sb.append("<item xsi:type=\"bus:").append(values.get("objectClass")).append("\">");
			for (Element property : children(child(bodyQuery, "properties"), "item"))
			{
				String name = text(property);
				if ("searchPath".equals(name))
					sb.append(property(name, "CAMID(\"" + object + "\")"));
				else if (values.containsKey(name))
					sb.append(property(name, values.get(name)));
				else if ("ancestors".equals(name))
				{
					sb.append("<ancestors><value xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"bus:ancestor[")
							.append(isNamespace ? 1 : 2).append("]\"><item><title>Directory</title><searchPath>/directory</searchPath></item>");
					if (!isNamespace)
						sb.append("<item><title>").append(XMLUtils.escape(namespaceID())).append("</title><searchPath>")
								.append(XMLUtils.escape("CAMID(\"" + namespaceID() + "\")")).append("</searchPath></item>");
					sb.append("</value></ancestors>");
				}
			}
			sb.append("</item>");
		}
		sb.append("</queryResult></bus:queryResponse>");
		return sb.toString();
	}

	/** the properties of a directory object: the namespace, or the account of the user */
	private static Map<String, String> properties(String object, String user)
	{
		Map<String, String> values = new HashMap<String, String>();
		boolean isNamespace = object.equals(namespaceID());
		values.put("objectClass", isNamespace ? "namespace" : "account");
		values.put("defaultName", isNamespace ? object : user);
		if (!isNamespace)
			values.put("userName", user);
		return values;
	}

	/** whether the object's properties satisfy the predicate ("and" binds tighter than "or") */
	private static boolean matches(String predicate, Map<String, String> values) throws AAAException
	{
		boolean any = false;
		boolean all = true;
		Matcher term = CONTAINS.matcher(predicate);
		for (int at = 0; at < predicate.length(); at = term.end())
		{
			if (!term.find(at) || term.start() != at)
				throw failure("This sign-in cannot evaluate the predicate " + predicate);
			String value = values.get(term.group(1));
			all &= value != null && value.contains(term.group(3));
			if (!"and".equals(term.group(4)))
			{
				any |= all;
				all = true;
			}
		}
		return any;
	}

	// ------------------------------------------------------------------ XML helpers

	/**
	 * Parses without namespaces (the documents the server sends do not always declare their
	 * prefixes); elements are then matched by the part of their name after the prefix.
	 */
	static Element parse(String xml) throws AAAException
	{
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		}
		catch (ParserConfigurationException e)
		{
			throw new IllegalStateException(e);
		}
		catch (SAXException e)
		{
			throw new AAAException(e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new AAAException(e.getMessage(), e);
		}
	}

	private static boolean named(Node node, String localName)
	{
		if (node.getNodeType() != Node.ELEMENT_NODE)
			return false;
		String name = node.getNodeName();
		return name.substring(name.indexOf(':') + 1).equals(localName);
	}

	static Element child(Element parent, String localName)
	{
		List<Element> found = children(parent, localName);
		return found.isEmpty() ? null : found.get(0);
	}

	static List<Element> children(Element parent, String localName)
	{
		List<Element> found = new ArrayList<Element>();
		if (parent != null)
			for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
				if (named(n, localName))
					found.add((Element) n);
		return found;
	}

	/** the first element of that name within parent, at any depth */
	static Element first(Element parent, String localName)
	{
		if (parent == null)
			return null;
		if (named(parent, localName))
			return parent;
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
		{
			if (n.getNodeType() == Node.ELEMENT_NODE)
			{
				Element found = first((Element) n, localName);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	static String text(Element element)
	{
		return (element == null) ? null : element.getTextContent().trim();
	}

	/** the id inside CAMID("id"), or the search path itself when it is not of that form */
	static String camid(String searchPath)
	{
		Matcher m = CAMID.matcher(searchPath.trim());
		return m.matches() ? m.group(2) : searchPath.trim();
	}

}
