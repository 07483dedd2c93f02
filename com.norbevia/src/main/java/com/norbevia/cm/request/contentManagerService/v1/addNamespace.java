package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.accman.CMCAMNamespace;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMStringArray;
import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.server.AddDef;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.NamespaceManager;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cmutils.path.SearchPathEncoder;

/**
 * Extends request/add.java to add a CAM-defined namespace.
 * Only trusted requests are accepted, and only one namespace can be added per request.
 */
public class addNamespace extends add {

	public static final String CAM_SERVICE_ID = "CAMSASVC";

	private CMCAMNamespace namespace;

	/**
	 * Constructor
	 * 
	 * @param store The storage layer to be used by addNamespace.
	 */
	public addNamespace(CMStore store) {
		super(store);
	}

	/**
	 * Defines the handler for the <code>addNamespaceRequest</code> service.
	 *
	 * @param config_ The server configuration parameters.
	 * @param r The request object.
	 * @return the result of running the commands, used by the calling method to
	 *		determine whether to shutdown the server.
	 * @throws CMException - If a main operation error happens.
	 */
	public boolean handle(IConfiguration config_, Request r)
	throws CMException
	{
		return runCommands( "addNamespaceResponse", "addNamespaceReply");
	}

	/**
	 * Reads the request parameters and prepares the namespace to be added.
	 * 
	 * @param requestElement the request element.
	 * @throws com.norbevia.cm.server.CMException.
	 */
	public void getParams(XMLElement requestElement) throws CMException {
		// Checked before parsing so untrusted callers are rejected before any request data is
		// read.
		ensureRequestIsTrusted();

		super.getParams(requestElement);

		AddDef addDef = getAddDef();
		// A namespace already prepared by an earlier call is kept, and validation and default
		// policies are not repeated.
		if (namespace != null) {
			return;
		}

		namespace = toCMCAMNamespace(addDef);
		validateNamespace(namespace);
		// Default policies are only attached for a namespace id not yet known.
		if (!isExistingNamespace(namespace)) {
			addDefaultPolicies(addDef, namespace.getID());
		}
	}

	/**
	 * Policies are not validated for namespaces.
	 */
	protected void validatePolicies(AddDef addDef, AddDef.Entry entry, RequestHandler.ValidateOptions options) {
		// don't validate, but must be overridden
	}

	/** 
	 * Called after the response is sent out; registers the new namespace with the namespace manager.
	 */
	protected void postSuccessfulOperation() {
		// The namespace manager is only updated after the add succeeded.
		super.postSuccessfulOperation();
		getNamespaceManager().addNamespace(namespace);		
	}

	/**
	 * Ensures the request is trusted and marks it as a static request.
	 * 
	 * @throws com.norbevia.cm.server.CMException.
	 */
	private void ensureRequestIsTrusted()
	throws CMException {
		CMExecutionContext ctx = CMExecutionContext.get();
		// Accepted only when already running a static request or when called by the CAMSASVC
		// service; afterwards the request is marked static.
		if ( ! ctx.executingStaticRequest() && ! CAM_SERVICE_ID.equals(ctx.getServiceId()) ) {
			throw new CMException("cmRequestNotTrusted");
		}
		CMExecutionContext.get().setExecutingStaticRequest(true);
	}

	/**
	 * Ensures the request is only attempting to add 1 namespace, and returns it.
	 */
	private AddDef getAddDef() throws CMException {
		// Exactly one request with exactly one addDef; anything else, including zero, is a bad
		// request.
		if ( requestsInfo_.size() == 1 ) {
			com.norbevia.cm.request.add.RequestInfo ri = (com.norbevia.cm.request.add.RequestInfo) requestsInfo_.get(0);
			if ( ri.addDefs_.size() == 1 ) {
				return ri.addDefs_.get(0);
			}
		}
		throw new CMException(new IllegalArgumentException("This method only supports adding one namespace at a time"), "cmBadRequest" );
	}

	/**
	 * Ensures the object is of type namespace and has name, id, and capabilities, and converts it to a CMCAMNamespace.
	 * 
	 * @throws com.norbevia.cm.server.CMException.
	 */ 
	private CMCAMNamespace toCMCAMNamespace(AddDef addDef) throws CMException {
		if ( addDef.objectClass != CMObjectClass.NAMESPACE ) {
			throw new CMException(new IllegalArgumentException("Expected object of type 'namespace', found: " + addDef.objectClass.getName()), "cmBadRequest");
		}

		String id = (String) addDef.get(CMProperty.ID);
		String name = addDef.name;
		Object active = addDef.get(CMProperty.ACTIVE);
		// A missing active value counts as active; any value other than "true" counts as inactive.
		boolean isActive = (active==null)?true:active.toString().equals("true");
		// capabilities is moved to _capabilities; this happens before the null check, so a null is
		// stored when it is absent.
		CMStringArray caps = (CMStringArray) addDef.remove(CMObjectClass.NAMESPACE.getProperty("capabilities"));
		addDef.put(CMObjectClass.NAMESPACE.getProperty("_capabilities"), caps);

		if ( id == null || name == null || caps == null ) {
			throw new CMException(new IllegalArgumentException("Properties 'name', 'id', and 'capabilities' must be specified"), "cmBadRequest");
		}
     
		return new CMCAMNamespace(id, name, isActive, caps);
	}

	/**
	 * Add default policies for this namespace.
	 * 
	 * @param nsId the namespace id.
	 * @throws com.norbevia.cm.server.CMException.
	 */
	private void addDefaultPolicies(AddDef addDef, String nsId) throws CMException {
		// The ":" id is logged and skipped, leaving the addDef without default policies.
		if ( nsId.equals(":")) {
			CMIndications.logException(new IllegalStateException("Unexpected getDefaultPolicies() call for Norbevia namespace"));
			return;
		}
		try {
			addDef.put(CMProperty.POLICIES, AccMan.createAPolicy(getDefaultPolicies(nsId)));
		} catch (AAAException ae) {
			throw new CMException(ae, "cmUnexpectedError");
		}
	}

	/**
	 * Get the default policies for this namespace.
	 * 
	 * @param nsId the namespace id.
	 * @return policies
	 */
	private Object[][] getDefaultPolicies( String nsId ) {
		// Everyone gets read; the namespace itself gets read and traverse.
		Object[][] policies = new Object[2][];
		policies[0] = createPolicy("::Everyone", "r");
		policies[1] = createPolicy(nsId, "rt");
		return policies;
	}

	/**
	 * Create a new policy based on the params set.
	 * 
	 * @param id the CAM id the policy applies to.
	 * @param permissions the granted permission letters, out of "rwxpt".
	 * @return policy
	 */
	private Object[] createPolicy( String id, String permissions ) {
		// Layout is the quoted CAMID then one flag per letter of "rwxpt"; for example "rt" gives
		// true,false,false,false,true.
		Object[] policy = new Object[6];
		policy[0] = "CAMID(" + SearchPathEncoder.quoteString(id) + ")";
		char[] perms = new char[] {'r','w','x','p','t'};
		for ( int i = 0; i < perms.length; ++i ) {
			policy[i+1] = permissions.indexOf(perms[i]) != -1;
		}
		return policy;
	}

	/**
	 * Ensure that the ID and name match for the given namespace.
	 * 
	 * @param ns .
	 * @throws com.norbevia.cm.server.CMException.
	 */
	private void validateNamespace(CMCAMNamespace ns) throws CMException {
		CMCAMNamespace ns1 = getNamespaceManager().getNamespace(ns.getID());
		CMCAMNamespace ns2 = getNamespaceManager().getNamespaceByName(ns.getName());
		// The id and name must both be known or both be new; a match on only one of them is
		// rejected.
		if ( ns1 != null && ns2 == null ) {
			throw new CMException("cmBadNSIDCase1", new CMException.Parm("id",ns.getID()));
		}
		if ( ns1 == null && ns2 != null ) {
			throw new CMException("cmBadNSIDCase2", new CMException.Parm("name",ns.getName()));
		}
	}

	private NamespaceManager getNamespaceManager() {
		return CMServlet.namespaceManager;	
	}

	/**
	 * Return true if a namespace with the id of the given namespace is already known.
	 * 
	 * @param ns
	 */
	private boolean isExistingNamespace(CMCAMNamespace ns) {
		return getNamespaceManager().getNamespace(ns.getID()) != null;
	}
   
}
