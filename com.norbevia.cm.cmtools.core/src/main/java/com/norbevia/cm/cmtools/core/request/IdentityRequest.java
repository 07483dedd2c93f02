package com.norbevia.cm.cmtools.core.request;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;

import org.dom4j.Document;
import org.dom4j.Node;

/**
 * Asks the CM who the session belongs to: a query of the current account ("~") for its user
 * name and search path. The namespace is the one its CAMID names; an account of the built-in
 * namespace (an empty namespace id, such as the anonymous user's CAMID("::Anonymous")) belongs
 * to "Norbevia".
 */
public class IdentityRequest extends QueryRequest {

	private static final String BUILT_IN_NAMESPACE = "Norbevia";

	private String userName;
	private String namespace;

	public IdentityRequest() {
		// Passing null for the sort keeps the CM's order; only the first item is read anyway.
		super("~", new String[] { "userName", "searchPath" }, null);
	}

	/**
	 * Without a session there is no identity; asking must not start a logon.
	 */
	@Override
	public boolean performLogonOnAuthenticationFault() {
		return false;
	}

	@Override
	public void parse(Document doc) throws CMToolsException {
		super.parse(doc);
		Node item = doc.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']"
				+ "/*[local-name()='queryResponse']/*[local-name()='queryResult']/item");
		// Both fields are reset first, so a reused request never keeps the previous session's
		// values.
		userName = null;
		namespace = null;
		if (item == null) {
			return;
		}
		Node userNameValue = item.selectSingleNode("userName/value");
		// An empty user name stays null, the same as when there is no item at all.
		if (userNameValue != null && userNameValue.getText().length() > 0) {
			userName = userNameValue.getText();
		}
		String searchPath = item.valueOf("searchPath/value");
		int start = searchPath.indexOf("CAMID(\"");
		if (start >= 0) {
			// 7 is the length of CAMID(" so camid starts at the namespace id. For example,
			// CAMID("ns:u") gives ns, while CAMID("::Anonymous") has its colon at 0 and gives the
			// built-in namespace.
			String camid = searchPath.substring(start + 7);
			// A camid with no colon at all is also treated as belonging to the built-in namespace.
			int colon = camid.indexOf(':');
			namespace = colon > 0 ? camid.substring(0, colon) : BUILT_IN_NAMESPACE;
		}
	}

	public String getUserName() {
		return userName;
	}

	public String getNamespace() {
		return namespace;
	}
}
