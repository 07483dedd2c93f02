/*
 * Deletes the Content Manager objects chosen by a request's search path or objects list, and
 * returns how many were removed as an integer count. getParams parses each request element into a
 * RequestInfo and registers the lock paths, and prepareRequest rejects a compound first path.
 * doCommand then calls deleteObjects once per selected path. deleteObjects builds a
 * DeadlockContext and runs executeInDeadlockLoop through CMWhileDeadlockExecutor, inside one store
 * transaction per attempt. Each attempt resolves the selection roots, checks every hit with
 * DeleteValidator, and deletes either the hits themselves or their whole subtrees through
 * deleteDescendantsInternal.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.server.AuditContext;
import com.norbevia.cm.server.CMConfiguration;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.RequestParms;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMWhileDeadlockExecutor;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.CMStoreXPathStep;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.trustedServices.trustedService;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cm.util.CMXMLUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

/**
 * Deletes the objects selected by a search path or by an objects list.
 */
public class delete extends RequestHandler
{
    /**
     * Fully qualified name of the class whose executeInDeadlockLoop deleteObjects looks up by
     * reflection. It must be set, by the constructor or by setClassName, before the static
     * deleteObjects runs.
     */
    protected static String className_ = null;
    protected String perfReqName_ = "delete";

    /**
     * Value that doCommand returns; nothing shown here changes it from false.
     */
    private boolean success = false;
    /** constructor */
    public delete(CMStore store) {
        super(store);
        setClassName();
    }
    // constructor

    /**
     * Internal class used to store the parameters of one delete request:
     * the selected paths, their optional versions and the request options.
     */
    public class RequestInfo 
    {
    	/**
         * <objects xsi:type="ReportParameters" useInformation="false">
         *  <property xsi:type="collection" propName="searchPath" mergeAction="Merge" isRef="false">
         *   <value xsi:type="xsd:string" xsi:nil="false">.id.root.depth2</value>
         *  </property>
         *  <property xsi:type="collection" propName="version" mergeAction="Merge" isRef="false">
         *   <value xsi:type="long" xsi:nil="false">2</value>
         *  </property>
         * </objects>
         */
        
        public ArrayList<CMStoreXPath> objectsContexts_;
        /**
         * Version wanted for each entry of objectsContexts_, at the same index, or null for no
         * version check. The list itself stays null when the request has no objects element.
         */
        public ArrayList<Integer> objectsVersions_;
        public boolean recursive_;
        public boolean force_; 
        /**
         * When true, the store is told to clear references that become invalid. A
         * faultIfObjectReferenced option of "true" turns it off.
         */
        public boolean clearInvalidReferences_ = true;

        /**
         * Element this RequestInfo was parsed from.
         */
        public XMLElement requestElement_;
    }
    // private class RequestInfo 
    
    public static void setClassName () {
        // Built as a literal rather than from getClass(), so the name is the same whichever
        // instance calls it.
        className_ = "com.norbevia.cm.request." + "delete";
    }
   

    /**
     * Applies the delete rules to one query result set and throws a CMException on the first
     * object that breaks a rule. Rows from tenants the caller cannot see are excluded instead of
     * raising an error.
     */
    protected static class DeleteValidator
    {
        /**
         * Expects the columns in the order that executeInDeadlockLoop requests them: 0
         * HASCHILDREN, 1 ID, and 2 VERSION when a version was given. It consumes the cursor, so
         * the caller must reset the results before iterating them again.
         */
        public void validateDeleteRules(CMStoreQueryResults results, DeadlockContext context, CMStore store)
            throws CMException
        {
            // A null result set means there is nothing to validate, so every rule passes.
            if (results == null)
                return;

            while (results.next())
            {
                // make sure the object is visible:
                if (!CMExecutionContext.get().canSeeObjectsWithTenantId(results.getTenantID()))
                {
                	// Exclusion keeps the row out of the result without failing the whole request.
                	results.exclude();
                    continue;
                }

                CMObjectClass objectClass = results.getObjectClass();
                // Applies the class check to each object's class before any of the delete rules
                // below.
                modifyingClass(objectClass);

                ICMStorePath objectPath = null;
                String sObjectPath = results.getSearchPath();
                // Re-parses the search path so its steps can be checked: its size and the CAMID
                // literal of its first step.
                objectPath = new CMStoreXPath(null, sObjectPath, false);
                
        		int obj_id = results.getObjectID();
                
                // without the recursive option only objects without children can be deleted
                if (!context.recursive)
                {
            		// Column 0 is HASCHILDREN, rendered as a string. Only the exact value "true"
            		// blocks the delete.
            		String strHasChildren = results.getValue(0).toString();
                    if (strHasChildren != null && strHasChildren.equals("true"))
                        throw new CMException("cmNoDelChild", new CMException.Parm[] { new CMException.Parm("Path", results.getPath()) });
                }
    			
	    		// An empty path would select the root itself.
	    		if (objectPath.size() < 1)
	            {
	            	throw new CMException("cmBadDeleteSelectionRoot", new CMException.Parm[] { new CMException.Parm("Path", results.getPath()) });
	            }
	    		
	            // A one-step path names a top-level object. It is accepted only when that step is
	            // a CAMID literal that isCAMIDSpecial does not flag; for example, a single step
	            // without a CAMID literal fails as cmBadDeleteSelectionRoot.
	            if (objectPath.size() == 1)
	            {
	            	CMStoreXPathStep firstStep = (CMStoreXPathStep) objectPath.stepAt(0);
	            	String camid = firstStep.getCAMIDLiteral();
	            	if (camid == null)
	            	{
		            	throw new CMException("cmBadDeleteSelectionRoot", new CMException.Parm[] { new CMException.Parm("Path", results.getPath()) });
	            	}
	        	           
	        		if (CMCAMIDHelper.isSpecialCAMID(camid))
		            {
		            	throw new CMException("cmBadDeleteSelectionSpecial", new CMException.Parm[] { new CMException.Parm("Path", results.getPath()) });
	                }
	            }
	            
	            // The tenants container and individual tenant objects can never be deleted here,
	            // whatever options are set.
	            if (objectClass == CMObjectClass.TENANTS)
	            {
	            	throw new CMException("cmBadDeleteSelectionSpecial", new CMException.Parm[] { new CMException.Parm("Path", results.getPath()) });
	            }
	            else if (objectClass == CMObjectClass.TENANT)
	            {
	            	throw new CMException("cmCantDeleteTenantObject", new CMException.Parm[0]);
	            }
                
                // Objects of external classes get extra checks: accounts, namespaces, and other
                // objects that come from outside the store.
                if (objectClass.isExternal())
                {
                    if (objectClass == CMObjectClass.ACCOUNT)
                    {
                    	// An account that appears in the session cache is refused; otherwise the
                    	// membership cache is marked for clearing.
                    	if (CMExecutionContext
                                .sessionCacheContainsAccount(obj_id))
                    	{
                    		throw new CMException("cmBadDeleteAccountInUse",
                    				new CMException.Parm[] { new CMException.Parm(
                    						"Path", results.getPath()) });
                    	}
                    	else 
                    	{
                    		// Accounts directly under /configuration with tenant ID 0 are refused
                    		// with cmBadDeleteExist.
                    		String parent = results.getParentSearchPath();
                    		
                    		// Accounts directly under the configuration root of the default tenant cannot be deleted.
	                    	if  (parent.equals("/configuration") && results.getTenantID() == 0)
	                        {
	                        	throw new CMException("cmBadDeleteExist", new CMException.Parm[] { new CMException.Parm(
	                                "Path", results.getPath()) });
	                        }
                    		
	                        // clear membership cache for subsequent config
	                        // operations - the deleted user needs to be removed
	                        delete.membershipCacheClear = true;
                    	}
                    }
                    else if (objectClass == CMObjectClass.NAMESPACE)
                    {
                        // Column 1 holds the ID property, and its string form is the value checked
                        // against the active namespaces.
                        Object oid = results.getValue(1);
                        if (CMServlet.namespaceManager.isActiveNamespace(oid.toString()))
                        	throw new CMException("cmBadDeleteSelectionExternal", new CMException.Parm[] { new CMException.Parm("Path", results.getPath()) });
                    }
                    else if (results.getState() == 2 ||
                    		!store.objectInNorbeviaNamespace(obj_id))
                    {
                        // Allow deleting the group if it's an OpenID object
                        if (!isOpenIdGroup(objectClass, objectPath))
                        {
	                        try
	                        {
		                        // A non-null normalized path counts as proof that the external
		                        // object still exists. Any exception in this block, including the
		                        // cmBadDeleteExternalObjectExists thrown just below, is rethrown
		                        // as cmBadDeleteSelectionExternal with the original as its cause.
		                        String normalPath = AccMan.normalizeExternalSearch(sObjectPath);
	                            if ( normalPath != null )
	                            	throw new CMException("cmBadDeleteExternalObjectExists", new CMException.Parm[] { new CMException.Parm("Path", results.getPath()) });
	                        }
	                        catch ( Exception e )
	                        {
	                        	throw new CMException(e, "cmBadDeleteSelectionExternal", new CMException.Parm[] { new CMException.Parm("Path", results.getPath()) });
	                        }
                    	}
                    }
                }

                // don't allow deletion of our current session
                if (objectClass == CMObjectClass.SESSION)
                {
                    // Refuses to delete a session that the session cache contains.
                    if (CMExecutionContext.sessionCacheContainsSession(obj_id))
                    {
                    	throw new CMException("cmBadDeleteAccountInUse",
                                new CMException.Parm[] { new CMException.Parm(
                                        "Path", results.getPath()) });
                    }
                }
                
                if (context.objectVersion != null)
        		{
                    // Column 2 is VERSION, which is present only when a version was requested. For
                    // example, a requested version 2 against a stored version 3 throws
                    // cmVersionMismatch.
                    Integer version = new Integer(results.getValue(2).toString());
                    if (!version.equals(context.objectVersion))
                    {
                        throw new CMException("cmVersionMismatch", new CMException.Parm[] { new CMException.Parm("Path", results.getPath()) });
                    }
        		}
            }
        } 
        
        /**
         * True only for GROUP objects whose first path step carries a CAMID that CMCAMIDHelper
         * places in an OpenID namespace. Such groups skip the external-existence check.
         */
        private boolean isOpenIdGroup(CMObjectClass objectClass, ICMStorePath objectPath)
        {
        	if (objectClass != CMObjectClass.GROUP)
        		return false;
        	String camid = objectPath.getCAMIDFromFirstStep();
        	return CMCAMIDHelper.isOpenIDNamespaceObject(camid);
        }
    }
    
    /**
     * Carries the inputs and outputs of one deleteObjects call into and out of the reflectively
     * invoked executeInDeadlockLoop, since that method's signature only takes this context and the
     * retry number.
     */
    protected static class DeadlockContext
    {
    	/**
    	 * Set to true only after commitTransaction succeeds; deleteObjects reads it to decide
    	 * whether to call postSuccessfulOperation.
    	 */
    	public boolean committed = false;
    	/**
    	 * Count of deleted objects. It is reset at the start of every retry, so only the last
    	 * attempt's total is reported.
    	 */
    	public int objectCount = 0;
        public CMStorePath objectContext;
        public boolean recursive;
        public Integer objectVersion;
        public boolean force;
        public RequestParms parms;
    	public boolean clearInvalidReferences;
    	/**
    	 * Permission mask used for the delete queries, computed once in deleteObjects.
    	 */
    	public int permissions;
        /**
         * One validator instance, shared by every retry of the same call.
         */
        public DeleteValidator deleteValidator;
    }

    /**
     * Parses the first request element early, so the compound-path check can fail before any
     * command runs.
     */
    public void prepareRequest(IConfiguration c, Request rq) throws CMException
    {
    	// Nothing to prepare when no data element is present.
    	if ( !parseForFirstDataElement() )
            return;
    	
    	// Parses the element that parseForFirstDataElement stored in didGetParmUsingXMLEl_. The
    	// matching getParams call that follows returns early because of it.
    	getParams(didGetParmUsingXMLEl_);
        // At this point the first RequestInfo is the one just added by getParams.
        RequestInfo requestInfo = (RequestInfo) requestsInfo_.get(0);
        CMStoreXPath objectContext = null;
        if (requestInfo != null) {
            if (requestInfo.objectsContexts_ != null && requestInfo.objectsContexts_.size() > 0)
            {
        	    objectContext = requestInfo.objectsContexts_.get(0);
	            // Only the first path is checked, and a union path there is rejected with
	            // cmBadCompoundPathOp.
	            if (objectContext != null && objectContext.isUnion())
	            {
	                throw new CMException("cmBadCompoundPathOp", new CMException.Parm[] { new CMException.Parm("Path", objectContext.getOriginalPath()) });
	            }
            }        	
        }
    }
    
    /**
     * Sets the xsi type of the count element that doCommand emits.
     */
    protected String getResultTypeString()
    {
        return "integer";
    }

    /**
     * Adds one RequestInfo to requestsInfo_ for the given element. Paths from search come first,
     * then one path per objects entry. Each path is validated, flagged for the lock manager and
     * added to lockedPaths_ while it is parsed.
     */
    public void getParams(XMLElement requestElement) throws CMException
    {	
    	// When prepareRequest has already parsed this same element, the second call only clears
    	// the marker and returns, so the element is not added twice.
    	if ( didGetParmUsingXMLEl_ == requestElement && requestsInfo_.size() > 0 )
        {
    		didGetParmUsingXMLEl_ = null;
            return;
        }
    	
    	// Lock paths are collected here rather than in prepareLocks.
    	if ( lockedPaths_ == null )
    		lockedPaths_ = new ArrayList<ICMStorePath>();
    	
    	// Setup Operation storage
        RequestInfo requestInfo = new RequestInfo();
    	requestInfo.requestElement_ = requestElement;
        // The RequestInfo is registered before parsing, so a parse error still leaves an entry in
        // requestsInfo_.
        requestsInfo_.add(requestInfo);

    	requestInfo.objectsContexts_ = new ArrayList<CMStoreXPath>();
    	requestInfo.objectsVersions_ = null;
    	requestInfo.force_ = false;
    	requestInfo.recursive_ = false;

        XMLElement xmlElm;
    	XMLElement optionsXmlElm;
    	// An empty search value adds no path.
    	xmlElm = requestElement.getOptionalChildWithName("search");
    	if ( xmlElm != null )
        {
            if ( xmlElm.value_ != null && xmlElm.value_.length() > 0 )
            {
                // Validation happens before the path is locked or added, so a read-only class or a
                // path that fails validatePathForNonQueryCommand throws before it reaches
                // lockedPaths_.
                CMStoreXPath objectContext = parsePath ( xmlElm.value_ );
                CMObjectClass theClass = getObjectClassForIPF(objectContext);
                validatePathForNonQueryCommand(objectContext, "delete");
                checkReadOnlyClass(theClass);
                objectContext.setLockManagerUsageFlag( 15 );
                addObjectContextToLockPaths( objectContext );
                requestInfo.objectsContexts_.add(objectContext);
            }
        }
        
        // A missing or empty option keeps its default: force false, recursive false, and
        // references cleared.
        optionsXmlElm = requestElement.getOptionalChildWithName("options");
    	if ( optionsXmlElm != null )
	    {
    		// <force xsi:type="xsd:boolean">false</force>
		    xmlElm = optionsXmlElm.getOptionalChildWithName("force");
	        if ( xmlElm != null )
	        {
	            if ( xmlElm.value_ != null && xmlElm.value_.length() > 0 )
	            {
	            	requestInfo.force_ = CMXMLUtils.parseBooleanAttribute(xmlElm.value_);
	            }
	        }
	        
    		// <recursive xsi:type="xsd:boolean">false</recursive>
		    xmlElm = optionsXmlElm.getOptionalChildWithName("recursive");
	        if ( xmlElm != null )
	        {
	            if ( xmlElm.value_ != null && xmlElm.value_.length() > 0 )
	            {
	            	requestInfo.recursive_ = CMXMLUtils.parseBooleanAttribute(xmlElm.value_);
	            }
	        }
	        
		    // Any value other than "true", ignoring case, keeps clearInvalidReferences_ true.
		    xmlElm = optionsXmlElm.getOptionalChildWithName("faultIfObjectReferenced");
	        if (xmlElm != null)
	            if (xmlElm.value_ != null && xmlElm.value_.length() > 0)
	            	if (xmlElm.value_.equalsIgnoreCase("true"))
	            	{
	            		requestInfo.clearInvalidReferences_ = false;
	            	}

	    }
    
    	xmlElm = requestElement.getOptionalChildWithName("objects");
    	// The objects list is read only when the element has children.
    	if (xmlElm != null && xmlElm.children_ != null)
    	{
    		// The version list is created only when an objects list is present; doCommand then
    		// reads versions by the same index as the paths.
    		// Paths already taken from search carry no version, so their slots are filled with null.
    		requestInfo.objectsVersions_ = new ArrayList<Integer>(Collections.nCopies(requestInfo.objectsContexts_.size(), (Integer) null));
    		
//    		<objects xsi:type="ReportParameters" useInformation="false">
//    		 <property xsi:type="collection" propName="searchPath" mergeAction="Merge" isRef="false">
//    		  <value xsi:type="xsd:string" xsi:nil="false">.id.root.depth2</value>
//    		 </property>
//    		 <property xsi:type="collection" propName="version" mergeAction="Merge" isRef="false">
//    		  <value xsi:type="long" xsi:nil="false">2</value>
//    		 </property>
//    		</objects>

            List<XMLElement> aClassList = xmlElm.getChildren();
            
            ListIterator<XMLElement> iterClass = aClassList.listIterator();
            while (iterClass.hasNext())
            {
                XMLElement xmlElClass = iterClass.next();
                if ( xmlElClass == null )
                	continue;
            	
            	// Each child's xsi type names a class, which checkReadOnlyClass must accept before
            	// its properties are read.
            	String localName = xmlElClass.xsiType_;
                checkReadOnlyClass(localName);
                List<XMLElement> aPropList = xmlElClass.getChildren();
            	if (aPropList == null)
            		continue;
            	
    	    	CMStoreXPath objectContext = null;
    	    	Integer objectVersion = null;

                // Iterate through propList
                ListIterator<XMLElement> iterProp = aPropList.listIterator();
                while(iterProp.hasNext()) 
            	{
                    XMLElement xmlElProp = iterProp.next();
                    // Nil properties are skipped, so a nil version means no version check.
                    if ( xmlElProp.isNil_ )
                    {
                    	continue;
                    }

                    localName = xmlElProp.name_;

                    if ( localName.equalsIgnoreCase("searchPath") )
                    {
                        XMLElement xmlElValue = xmlElProp.getOptionalChildWithName("value");
                        if ( xmlElValue != null && !xmlElValue.isNil_ )
                    	{
        	    			// Paths from the objects list are parsed directly with
        	    			// CMStoreXPath.parse. Unlike the search path, no class lookup or
        	    			// checkReadOnlyClass(CMObjectClass) call is made for them here.
        	    			objectContext = (CMStoreXPath)CMStoreXPath.parse(xmlElValue.value_);

        	    			validatePathForNonQueryCommand(objectContext, "delete");

        	    			objectContext.setLockManagerUsageFlag( 15 );
        	    			
        	    			addObjectContextToLockPaths( objectContext );
        	    			requestInfo.objectsContexts_.add(objectContext);
                    	}                        
                    }
                    else if ( localName.equalsIgnoreCase("version") )
                    {
                		// The version value is read as an int and boxed.
                		objectVersion = new Integer(xmlElProp.getChildIntValueWithName("value"));
                    }
            	}             // loop through propList

    	    	// A version is appended only for an entry that produced a path. For example, a
    	    	// search path followed by an objects entry with version 2 gives paths [search,
    	    	// entry] and versions [null, 2].
    	    	if (objectContext != null)
    	    	{
            	    requestInfo.objectsVersions_.add(objectVersion);
    	    	}
            }                   // loop through aClassList
       }
    }
    
    /**
     * runCommands wraps each doCommand result in the deleteResponse and deleteReply elements.
     */
    public boolean handle(IConfiguration c, Request rq) throws CMException
    {
        return runCommands("deleteResponse", "deleteReply");
    }
    
    protected void prepareLocks()
    {
    	// Do nothing... we prepare the locks in getParams since we do so much work up front
    }
    
    /**
     * Nothing is checked here; the checks happen in getParams, in prepareRequest and in
     * DeleteValidator.
     */
    public void validate(IConfiguration c, Request r)
    	throws CMException 
    {
        return;
    }    // end of command validation

    /**
     * Deletes the paths one after another, each through its own deleteObjects call, and emits the
     * summed count.
     */
    public boolean doCommand(Object requestInfoObj, String tabPrefix) throws CMException
    { 
        RequestInfo requestInfo = (RequestInfo)requestInfoObj;
        int objectCount = 0;

		for (int i = 0; i < requestInfo.objectsContexts_.size(); i++)
        {
            CMStorePath objectContext = (CMStorePath) requestInfo.objectsContexts_.get(i);
            Integer objectVersion = null;
            // Versions exist only when an objects list was given; otherwise every path is deleted
            // without a version check.
            if (requestInfo.objectsVersions_ != null)
            {
                objectVersion = requestInfo.objectsVersions_.get(i);
            }
            
        	// Each call runs its own transaction and retry loop, so deletions from earlier paths
        	// stay committed if a later path fails.
        	int count = deleteObjects(objectContext, objectVersion, requestInfo.recursive_, requestInfo.force_, requestParms_, requestInfo.clearInvalidReferences_);
        	objectCount += count;
		}

    	emit(tabPrefix);
        // For example, if two paths delete 3 and 1 objects, the emitted count is 4.
        emitElement("count", "xsd", getResultTypeString(), Integer.toString(objectCount));

    	return success;
    }
    
    /**
     * Version-less form of the overload below, for callers that need no version check.
     */
    public static int deleteObjects(CMStorePath objectContext, boolean recursive, boolean force, RequestParms parms, boolean clearInvalidReferences)
        throws CMException
	{
		return deleteObjects(objectContext, null, recursive, force, parms, clearInvalidReferences);
	}

    /**
     * Runs one delete of objectContext inside the deadlock-retry executor and returns the number
     * of objects deleted. After a commit it also calls parms.postSuccessfulOperation when parms is
     * not null.
     */
    public static int deleteObjects(CMStorePath objectContext, Integer objectVersion, boolean recursive, boolean force, RequestParms parms, boolean clearInvalidReferences)
        throws CMException
    {
    	int objectCount = 0;
    	// A null path deletes nothing and returns 0 without touching the store.
    	if (objectContext == null)
    	{
    		return 0;
    	}
        CMStore store = CMExecutionContext.get().getStore();

		// A path with no steps would select the root, so it is rejected.
		if (objectContext.size() == 0)
        {
        	throw new CMException("cmBadDeleteSelectionRoot", new CMException.Parm[]{new CMException.Parm("Path", CMQueryUtils.getPath(store, objectContext))});
        }
    	// Non-administrators start from mask 18 and gain PERM_FORCE only when force is set.
    	// Administrators use PERM_ADMINQUERY and ignore force.
    	int permissions = 18;
		if (CMExecutionContext.get().getCurrentUserIsAdministrator())
		{
			permissions = CMStore.PERM_ADMINQUERY;
		}
		else 
		{
			if (force){
				permissions |= CMStore.PERM_FORCE;
			}
		}    
		
		// Every value the loop body needs is copied into the context, because the reflective call
		// passes only this object and a retry number.
		DeadlockContext context = new DeadlockContext();
		context.committed = false;
		context.objectCount = objectCount;
		context.objectContext = objectContext;
		context.recursive = recursive;
		context.objectVersion = objectVersion;
		context.force = force;
		context.parms = parms;
		context.clearInvalidReferences = clearInvalidReferences;
		context.permissions = permissions;
		context.deleteValidator = new DeleteValidator();
		
		try
		{
			// The method is looked up by the name in className_ and invoked with a null target,
			// which works because executeInDeadlockLoop is static.
			CMWhileDeadlockExecutor.execute(null, context, Class
					.forName(className_).getDeclaredMethod(
							"executeInDeadlockLoop", 
							new Class[] { DeadlockContext.class, Integer.class }));
		}
		catch (CMException e)
		{
			// CMExceptions pass through unchanged; any other throwable, reflection failures
			// included, is wrapped as cmUnexpectedError.
			throw e;
		}
		catch (Throwable t)
		{
			throw new CMException(t, "cmUnexpectedError");
		}
		
		objectCount = context.objectCount;

		// The success hook is reached only when the final attempt committed.
		if (context.committed)
		{
			if (parms != null)
			{
				parms.postSuccessfulOperation();
			}
		}
		return objectCount;
	}
    
    /**
     * Deletes the subtree under each selection root of path, including the roots themselves, and
     * returns the total number deleted.
     */
    public static int deleteDescendants(CMStore store, CMStorePath path, int permissions, boolean clearInvalidReferences) throws CMException
    {
    	int count = 0;
    	// Under tenant-scoped names there may be several roots, one per matching object.
    	for (CMStorePath spath : getSelectionRoots(store, path))
    	{
    		count += deleteDescendantsInternal(store, spath, permissions, clearInvalidReferences);
    	}
    	return count;
    }

    /**
     * Deletes path and all its descendants in one store call, after checking every hit. Any
     * special top-level object, or any object whose tenant cannot be seen, aborts the delete
     * before anything is removed.
     */
    private static int deleteDescendantsInternal(CMStore store, CMStorePath path, int permissions, boolean clearInvalidReferences) throws CMException
    {
		int numOfObjectsDeleted = 0;

		// descendant-or-self makes the root part of the result set, so it is deleted together with
		// its subtree.
		CMStorePath descendantQuery = new CMStoreXPath(path, "descendant-or-self::*", false);
		int numDescendants = 0;
		int operation = CMStore.OP_DELETE;
		// PERM_FORCE in the mask switches the query operation to OP_DELETE_FORCE, so a forced request
		// queries with a different operation code.
		if ((permissions & CMStore.PERM_FORCE) != 0)
			operation = CMStore.OP_DELETE_FORCE;
		// PERM_TRAVERSE is always added for the descendant query regardless of the caller's mask.
		permissions |= CMStore.PERM_TRAVERSE;
		
		// The same result set is first walked for the checks and then passed to store.delete.
		CMStoreQueryResults descendantResults = store.executeQuery(descendantQuery, null, null, operation, permissions, null);
		try
		{
			while (descendantResults.next())
			{
	            ICMStorePath searchPath = createPath( descendantResults.getSearchPath() );
	            // Blocks deleting a special top-level object even when it is reached as a
	            // descendant.
	            if ( searchPath.size() == 1 && CMCAMIDHelper.isSpecialCAMID( searchPath.getCAMIDFromFirstStep() ) )
	        	{
	            	throw new CMException("cmBadDeleteSelectionSpecial", new CMException.Parm[] { new CMException.Parm("Path", descendantResults.getPath()) });
	        	}
	            
				// A descendant in a tenant the caller cannot see fails the whole subtree, with
				// cmNoWrite reported against the starting path.
				if (!CMExecutionContext.get().canSeeObjectsWithTenantId(descendantResults.getTenantID())) {
					throw new CMException("cmNoWrite", new CMException.Parm[] { new CMException.Parm("object", store.getDisplayPathFromSearchPath(path)) });
				}
				++numDescendants;
			}

			// No store.delete call is made when the query returned nothing; the method then
			// returns 0.
			if (numDescendants > 0)
			{
				numOfObjectsDeleted = store.delete(descendantResults, clearInvalidReferences);
			}
		}
		finally
		{
			// Released even when a check throws.
			descendantResults.release();
		}
		return numOfObjectsDeleted;
    }

    /**
     * Returns the paths the delete should start from. Most paths are returned as a single-element
     * list. When names have tenant scope and the path is neither store-ID or CAMID based nor a
     * current session or user path, each match is turned into a store-ID path.
     */
    protected static List<CMStorePath> getSelectionRoots(CMStore store, CMStorePath path) throws CMException
    {
    	if (!( CMConfiguration.getConfig().namesHaveTenantScope() && !isStoreIDBasedPath(path) && !isCurrentSessionOrUserPath(path) ))
    	{
    		return Collections.singletonList(path);
    	}
    	
    	List<CMStorePath> result = new ArrayList<>();
    	
	    // Resolves the matches with a plain query and no permission mask; the permission checks
	    // happen later, in the delete queries that run on each root.
	    CMStoreQueryResults qresults = store.executeQuery(path, null, null, CMStore.OP_QUERY, CMStore.PERM_NONE, null);
	    try
	    {
	    	while (qresults.next()) 
	    	{
	    		int id = qresults.getObjectID();
	    		// Store-ID paths pin each root to one concrete object, so the later delete queries
	    		// cannot match same-named objects of other tenants.
	    		CMStoreXPath xpath = CMStoreXPath.fromStoreID(store.getObjectStoreID(id));
	    		result.add(xpath);
	    	}
	    }
	    finally
	    {
	        if ( qresults != null )
	            qresults.release();
	    }

	    return result;
    }

    /**
     * True for a single-step, non-union path whose step uses the storeID or CAMID node-set
     * function.
     */
    private static boolean isStoreIDBasedPath(CMStorePath path)
    {
    	if (!path.isUnion() && path.size() == 1)
    	{
    		CMStorePathStep step = path.stepAt(0);
    		CMConstants.FunctionDef func = step.getNodeSetFunction();
    		return (func == CMConstants.FUNC_STOREID_DEF || func == CMConstants.FUNC_CAMID_DEF);
    	}
    	return false;
    }
    
    /**
     * True when the first step of a non-union path refers to the current session or the current
     * user.
     */
    private static boolean isCurrentSessionOrUserPath(CMStorePath path)
    {
    	if (!path.isUnion() && path.size() > 0)
    	{
    		CMStorePathStep step = path.stepAt(0);
    		return (step.bCurrentSession_ || step.bCurrentUser_);
    	}
    	return false;
    }

    /**
     * String form of deleteDescendants: it parses the path with the configured path factory first.
     */
    public static int deleteDescendants(CMStore store, String path, int permissions, boolean clearInvalidReferences) 
        throws CMException
    {    	
        return deleteDescendants(store, createPath( path ), permissions, clearInvalidReferences);
    }
    
    /**
     * Throws CMStoreParseException when the string is not a valid path.
     */
    private static CMStoreXPath createPath( String path )
        throws CMStoreParseException
    {
        return getCMStorePathFactory().createCMStoreXPath( path );
    }

    
	// This is the actual command code that will be run inside a
	// deadlock-retry loop.
	public static void executeInDeadlockLoop(DeadlockContext context, Integer deadlockRetryNumber)
        throws CMException
	{
		context.objectCount = 0; // reset on every retry

        CMStore store = CMExecutionContext.get().getStore();
        CMExecutionContext ctx = CMExecutionContext.get();
        AuditContext auditContext = ctx.getAuditContext();
        
        CMStoreQueryResults results = null;

        CMProperty[] props = null;
        // A VERSION column is requested only when a version check is needed, which keeps column
        // indexes 0 and 1 the same in both cases.
        if ( context.objectVersion == null )
        {
        	props = new CMProperty[] {
        			CMProperty.HASCHILDREN,
        			CMProperty.ID };
        }
        else
        {
        	props = new CMProperty[] {
        			CMProperty.HASCHILDREN,
        			CMProperty.ID,
        			CMProperty.VERSION };
        }    	

        // Roots are resolved before the transaction begins, and are resolved again on each retry.
        List<CMStorePath> selection = getSelectionRoots(store, context.objectContext);
        
        try
		{
        	// All roots of one attempt are deleted in one transaction, so a failure on a later
        	// root undoes the earlier ones.
        	store.beginTransaction();

			context.committed = false;
			
			for (CMStorePath spath : selection)
			{
				// OP_DELETE together with the computed mask decides which objects the query may
				// return for deletion.
				results = store.executeQuery(spath, props, null,
						CMStore.OP_DELETE, context.permissions, null);
	
				// A null result is reported against the original request path, not the resolved
				// root.
				if (results == null)
				{
					throw new CMException("cmObjectNotFound", new CMException.Parm[] { new CMException.Parm("Path",
							context.objectContext.getOriginalPath()) });
				}
	
				// Throws on the first rule violation, which leaves the transaction to the rollback
				// in finally.
				context.deleteValidator.validateDeleteRules(results, context, store);
	
				// The validator consumed the cursor, so it is rewound before the delete pass.
				results.reset();
	
				while (results.next())
				{
					String path = results.getSearchPath();
					CMObjectClass objClass = results.getObjectClass();
					
					// The parms callbacks are told about every object, before anything is deleted.
					if (context.parms != null)
					{
						context.parms.configurationModified(path, objClass);
						context.parms.accountsDeleted(path, objClass);
					}
	
	                // A store-ID path pins the subtree delete to exactly this object.
	                String storeID = store.getObjectStoreID(results.getObjectID());
	                CMStoreXPath storeIDPath = CMStoreXPath.fromStoreID(storeID);
	                auditContext.add(results.getObjectID(), objClass);
	                
					// In recursive mode each hit is deleted right away with its subtree, and the
					// count adds every object removed.
					if (context.recursive)
					{
	                    int permissions = context.permissions;
	                    trustedService ts = ctx.getTrustedService();
	                    // When the trusted service allows deleting descendants of this class, the
	                    // mask is replaced by 512.
	                    if(ts != null && ts.canDeleteDescendants(objClass))
						{
							permissions =
								512;
						}
	                    // Bit 0x10 is cleared from the mask for the subtree delete; for example,
	                    // 18 becomes 2, and 512 stays 512.
	                    context.objectCount += deleteDescendantsInternal(store, storeIDPath, permissions & ~0x10, context.clearInvalidReferences);
			
	                    CMWhileDeadlockExecutor.checkSimulateDeadlock(deadlockRetryNumber);
					}
	                else
	                {
	                	// In non-recursive mode objects are only counted here, and the delete
	                	// happens in one call after the loop.
	                	++context.objectCount;
	                }
				}

				// Recursive deletes have already been done above
				if ( !context.recursive && context.objectCount > 0)
				{
		        	// Deletes the whole result set of this root in one call.
		        	store.delete(results, context.clearInvalidReferences);
	
		        	// Test hook that lets the executor simulate a deadlock at this point.
		        	CMWhileDeadlockExecutor.checkSimulateDeadlock(deadlockRetryNumber);
				}
	
				// Setting results to null keeps the finally block from releasing the same result
				// set a second time.
				results.release();
				results = null;
			}
			
			// The committed flag is set only after the commit returns, so a failing commit leaves
			// it false.
			store.commitTransaction();
			
			context.committed = true;
		}
		finally
		{
	        // Releases the result set of a root whose loop was left by an exception.
	        if (results != null)
			{
				results.release();
			}
	
			// Still being in a transaction here means the commit was not reached, so the work of
			// this attempt is rolled back.
			if (store.inTransaction())
			{
				try
				{
					// A rollback failure is ignored, so the original exception is the one that
					// reaches the retry executor.
					store.rollbackTransaction();
				}
				catch (Exception e)
				{
				}
			}
		}
	}
}
