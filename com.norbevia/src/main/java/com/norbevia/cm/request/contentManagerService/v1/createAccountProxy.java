/*
 * Creates security proxy objects for accounts and groups in an OpenID namespace and returns a
 * reference to each one. Parameter parsing turns each requested object into an AddDef, checks its
 * class and required properties, and derives a default name for accounts. handle then checks the
 * caller's rights. For each AddDef it finds the matching object through the namespace provider,
 * creates a proxy in the store, and writes the remaining properties under lock in a transaction.
 * The namespace field set during parsing is read by every later step, so parsing must run before
 * setIPFInfo and handle.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.cam.AAAProvider_OpenIDProxy;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.AddDef;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMAAAObjectPropertiesDoc;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMProxyAccountData;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMSOAPWriter;
import com.norbevia.cmutils.path.SearchPathEncoder;

import java.util.ArrayList;

public class createAccountProxy extends RequestHandler
{
	/*
	 * Internal state
	 */
	private String namespace;
	/**
	 * One entry per child of the objects element, in request order; handle and writeResponse keep
	 * that order, so result item i answers request object i.
	 */
	private ArrayList<AddDef> addDefs;

	/**
	 * The handler
	 * 
	 * @param store
	 *          which store this handler is being used against
	 */
	public createAccountProxy(CMStore store)
	{
		super(store);
	}

	@Override
	public void prepareRequest(IConfiguration c, Request rq) throws CMException
	{
		// Must come before setIPFInfo, which reads the namespace field that getParams fills.
		getParamsAll();
		setIPFInfo();
	}

	private void setIPFInfo()
	{
		CMExecutionContext ctx = CMExecutionContext.get();
		ctx.setIPFCategory("Audit.Admin.CM");
		ctx.setIPFObjectPath(namespace);
		ctx.setIPFObjectType("NAMESPACE");
	}

	@Override
	public void getParams(XMLElement requestElement) throws CMException
	{
		processNamespaceParameter(requestElement);
		XMLElement objectsEl = requestElement.getChildWithName("objects");
		addDefs = new ArrayList<>();

		for (XMLElement el : objectsEl.children_) {
			AddDef addDef = getObjectIntoAddDef(el, -1, false);
			// camIdentity is read from the element separately and stored as a unique property, so
			// validateAddDef and the search below can see it.
			addCamIdentityIntoAddDef(el, addDef);
			validateAddDef(addDef);
			addDefs.add(addDef);
		}
	}

	private void addCamIdentityIntoAddDef(XMLElement el, AddDef addDef) throws CMException
	{
		XMLElement value = el.getChild("camIdentity", "value");
		// A missing, nil or valueless camIdentity element adds nothing.
		if (value != null && value.value_ != null && !value.isNil_) {
			addDef.addUnique(CMProperty.CAMIDENTITY, value.value_);
		}
	}

	private void processNamespaceParameter(XMLElement requestElement) throws CMException
	{
		String nsParam = requestElement.getChildValueWithName("namespace");
		CMStoreXPath path = new CMStoreXPath(nsParam);
		// The first step of the path must carry a CAMID naming an OpenID namespace object;
		// anything else is rejected as cmBadContext before namespace is stored.
		String camid = path.getCAMIDFromFirstStep();
		if (!CMCAMIDHelper.isOpenIDNamespaceObject(camid)) {
			throw new CMException("cmBadContext", "Name", nsParam);
		}
		namespace = path.toString();
	}

	private void validateAddDef(AddDef addDef) throws CMException
	{
		// Only accounts and groups are accepted; any other class fails with its class name.
		if (addDef.objectClass != CMObjectClass.ACCOUNT && addDef.objectClass != CMObjectClass.GROUP) {
			throw new CMException("cmUnsupportedClass", "class", addDef.objectClass.getName());
		}

		if (addDef.objectClass == CMObjectClass.ACCOUNT) {
			// An account needs an email or a camIdentity, because getObjectSearchPath builds its
			// predicates from these; when both are missing the error names camIdentity.
			if (!addDef.contains(CMObjectClass.ACCOUNT.getProperty("email")) && !addDef.contains(CMProperty.CAMIDENTITY)) {
				throw new CMException("cmMissingRequiredProp", new CMException.Parm("Object", addDef.objectClass.getName()),
						new CMException.Parm("Property", "camIdentity"));
			}
			if (addDef.name == null) {
				setAccountDefaultName(addDef);
			}
		}
		else if (addDef.objectClass == CMObjectClass.GROUP && addDef.name == null) {
			// A group must carry a name, since the search matches groups by @name.
			throw new CMException("cmMissingRequiredProp", new CMException.Parm("Object", addDef.objectClass.getName()),
					new CMException.Parm("Property", "defaultName"));
		}
	}

	private void setAccountDefaultName(AddDef addDef)
	{
		String givenName = (String) addDef.get(CMObjectClass.ACCOUNT.getProperty("givenName"));
		String surname = (String) addDef.get(CMObjectClass.ACCOUNT.getProperty("surname"));
		// With givenName "Ana" and surname "Ruiz" the name becomes "Ana Ruiz"; if either is
		// missing the email is used, which is null when only camIdentity was given.
		if (givenName != null && surname != null) {
			addDef.name = givenName + " " + surname;
		}
		else {
			addDef.name = (String) addDef.get(CMObjectClass.ACCOUNT.getProperty("email"));
		}
	}

	private void verifyRequestPermissions() throws CMException
	{
		CMExecutionContext ctx = CMExecutionContext.get();
		// The capability is checked first; then the caller must be logged into the namespace's
		// CAMID, or the request fails as cmBadContext.
		if (!ctx.hasCapability("canUseUsersGroupsAndRolesTool")) {
			throw new CMException("cmInsufficientPermissionsForRequest");
		}
		String camid = CMCAMIDHelper.CAMIDFromSearchPath(namespace);
		if (!ctx.isUserAuthenticatedIntoNamespace(camid)) {
			throw new CMException("cmBadContext", "Name", namespace);
		}
	}

	@Override
	public void validate(IConfiguration c, Request r) throws CMException
	{}

	@Override
	public boolean handle(IConfiguration config_, Request r) throws CMException
	{
		verifyRequestPermissions();

		ArrayList<CMObjectReference> result = new ArrayList<>();
		// If createProxy throws, the loop stops and writeResponse is never reached.
		for (AddDef addDef : addDefs) {
			// Now process each of the request elements one at a time
			result.add(createProxy(addDef));
		}
		writeResponse(result);
		return true;
	}

	private void writeResponse(ArrayList<CMObjectReference> objects)
	{
		CMSOAPWriter soap = new CMSOAPWriter(wri);
		// create the response XML doc
		soap.element(CMSOAPConstants.NS_CM_1, "createAccountProxyResponse");
		soap.addDefaultNamespaces();
		// The array length counts every object, including those with no match.
		soap.element("result").arrayType(CMPropertyTypes.BIBUS_BASECLASS, objects.size());

		for (CMObjectReference obj : objects) {
			// No namespace match gives a nil item, so positions still line up with the request.
			if (obj == null) {
				soap.element("item").type(CMPropertyTypes.BIBUS_NIL).xsiNil().end();
				continue;
			}
			soap.element("item").type(obj.getObjectClass());
			// searchPath and storeID are each written as a property element wrapping a typed value
			// element.
			soap.element("searchPath").propType(CMPropertyTypes.XML_STRING).element("value").type(CMPropertyTypes.XML_STRING).text(obj.getSearchPath()).end().end();
			soap.element("storeID").propType(CMPropertyTypes.BIBUS_GUID).element("value").type(CMPropertyTypes.BIBUS_GUID).text(getStoreID(obj)).end().end();
			soap.end();
		}
		// The first end closes the result array and the second closes the response element.
		soap.end();
		soap.end();
		soap.flush();
	}

	private String getStoreID(CMObjectReference obj)
	{
		// The store id is derived from the CAMID taken out of the object's search path.
		return CMCAMIDHelper.CAMID2storeID(CMCAMIDHelper.CAMIDFromSearchPath(obj.getSearchPath()));
	}

	private CMObjectReference createProxy(AddDef addDef) throws CMException
	{
		// Null when the namespace query finds no match; handle turns it into a nil item.
		String searchPath = getObjectSearchPath(addDef);
		if (searchPath == null) {
			return null;
		}
		String camid = CMCAMIDHelper.CAMIDFromSearchPath(searchPath);
		// The proxy is created from the CAMID, its OpenID namespace ancestors, the class and the
		// tenant id, which is -1 when none was given.
		CMProxyAccountData proxy = store_.createSecurityProxyObject(camid, CMCAMIDHelper.getOpenIDNSAncestors(camid),
				addDef.objectClass, getTenantId(addDef), false);
		// updateProxy finds the object by querying searchPath, so it runs after the proxy exists.
		updateProxy(searchPath, addDef);
		CMDbStoreObjectReference ref = new CMDbStoreObjectReference(proxy.getObjectID(), addDef.objectClass, searchPath);
		ref.setStoreID(CMCAMIDHelper.CAMID2storeID(camid));
		return ref;
	}

	private void updateProxy(String searchPath, AddDef addDef) throws CMException
	{
		// tenantId and camIdentity are dropped because creation and the search have already used
		// them; the name is stored as defaultName.
		addDef.remove(CMProperty.TENANTID);
		addDef.put(CMProperty.DEFAULTNAME, addDef.name);
		addDef.remove(CMProperty.CAMIDENTITY);
		if (addDef.size() == 0) {
			return;
		}
		CMStoreXPath path = new CMStoreXPath(searchPath, ICMLockManager.LM_PATHUSAGE_UPDATE);
		// Locks are taken before the transaction and released in finally on every path.
		lockMgr_.requestLocks(path);
		CMStoreQueryResults rs = null;
		try {
			store_.beginTransaction();
			rs = store_.executeQuery(path, null, null, CMStore.OP_UPDATE, CMStore.PERM_ADMINQUERY, null);
			// No match returns early; the finally block then rolls back the open transaction.
			if (!rs.next()) {
				return;
			}
			// Rewinds the cursor that next() advanced so update sees the matched row.
			rs.reset();
			store_.update(rs, addDef.names(), addDef.values());
			// Releasing and nulling rs before commit keeps the finally block from releasing it a
			// second time.
			rs.release();
			rs = null;
			store_.commitTransaction();
		}
		finally {
			CMQueryUtils.safeQueryResultsRelease(rs);
			store_.rollbackOpenTransaction();
			lockMgr_.releaseLocks();
		}
	}

	private int getTenantId(AddDef addDef) throws CMException
	{
		// The tenant string is converted through the tenant registry; -1 stands for no tenant.
		if (addDef.contains(CMProperty.TENANTID)) {
			String tenantIdString = (String) addDef.get(CMProperty.TENANTID);
			return tenantRegistry.getTenantIdIntFromString(tenantIdString, false);
		}
		return -1;
	}

	private String getObjectSearchPath(AddDef addDef) throws CMException
	{
		StringBuilder buf = new StringBuilder();
		buf.append(namespace).append("//*[@objectClass=\"").append(addDef.objectClass).append("\"][");

		String separator = "";
		// The separator becomes " and " only once a camIdentity predicate is written.
		if (addPredicate(buf, addDef, CMProperty.CAMIDENTITY, separator)) {
			separator = " and ";
		}

		if (addDef.objectClass == CMObjectClass.ACCOUNT) {
			// The return value is not needed, because the tenant predicate always brings its own "
			// and ".
			addPredicate(buf, addDef, CMObjectClass.ACCOUNT.getProperty("email"), separator);
		}
		else if (addDef.objectClass == CMObjectClass.GROUP) {
			buf.append(separator).append("@name=").append(SearchPathEncoder.quoteString(addDef.name));
		}
		// After validation an account has camIdentity or email and a group has a name, so a
		// predicate is always written before this one.
		addPredicate(buf, addDef, CMProperty.TENANTID, " and ");
		buf.append(']');
		final String path = buf.toString();
		try {
			// The path goes to the namespace provider with the passthrough tag, asking only for
			// searchPath.
			CMAAAObjectPropertiesDoc aaaQuery = new CMAAAObjectPropertiesDoc(path, AAAProvider_OpenIDProxy.AAA_PASSTHROUGH_TAG,
					addDef.objectClass, CMProperty.SEARCHPATH);
			// Only the first match's searchPath is used. No match gives null.
			Object first = aaaQuery.getValue(0);
			return first == null ? null : first.toString();
		}
		catch (Exception e) {
			// Any failure of the provider query is wrapped as cmNameSpaceQueryErr.
			throw new CMException(e, "cmNameSpaceQueryErr");
		}
	}

	private boolean addPredicate(StringBuilder buf, AddDef addDef, CMProperty prop, String separator)
	{
		// An absent value writes nothing and returns false, so the caller keeps its separator.
		String value = (String) addDef.get(prop);
		if (value != null) {
			buf.append(separator).append("@").append(prop.getName()).append("=").append(SearchPathEncoder.quoteString(value));
			return true;
		}
		return false;
	}
}
