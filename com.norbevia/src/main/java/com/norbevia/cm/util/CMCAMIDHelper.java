package com.norbevia.cm.util;

import com.norbevia.CAM.AAAException;
import com.norbevia.cm.accman.CMCAMNamespace;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathFunctionArgument;
import com.norbevia.cm.store.path.CMStorePathPredicateFunction;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStorePredicateStringLiteral;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cmutils.path.SearchPathEncoder;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class CMCAMIDHelper
{
    /**
     * Prefix of OpenID namespace ID
     */
    public static final String OPENID_NS_PREFIX = "OIDC";

	////////////////////////////// CAMID Encoding Routines

    /**
     *  storeID will be the CAMID from the administrative point of view.
     *  For all internal uses it can't be the CAMID.  There are too many
     *  character restrictions on keys and paths.  So we use the facility
     *  in the API to hide ids by converting the CAMID we get received to
     *  a base64 encoded scheme which keeps the encoded characters
     *  inside what the underlying datastore can handle.
     */
    public static String storeID2CAMID(String storeID)
    {
        // Only strings starting with 'x' are encoded store IDs; anything else, including the empty
        // string, is returned unchanged.
        if (storeID.length() == 0  ||  storeID.charAt(0)!='x')
            return storeID;

        byte[] in = storeID.getBytes();
        // Decoding skips the leading 'x' marker written by CAMID2storeID.
        byte[] out = Base64.decode(in,1,in.length-1,true);

        String result = null;
        try
        {
            result = new String(out, "utf-8");
        }
        catch (java.io.UnsupportedEncodingException ex)
        {
            CMIndications.logException(ex);
        }

        // Null only if UTF-8 is unsupported, which the Java platform rules out.
        return result;
    }

    public static String CAMID2storeID(String CAMID)
    {
        // An empty CAMID becomes just the marker "x", which storeID2CAMID decodes back to an empty
        // string.
        if (CAMID.length() == 0)
            return "x";

        String result = "x";
        try
        {
            byte[] in = CAMID.getBytes("utf-8");
            result += Base64.encode(in,0,in.length,true);
        }
        catch (java.io.UnsupportedEncodingException ex)
        {
            CMIndications.logException(ex);
        }

        return result;
    }

    /**
     * CAM can return either CAMIDs (::3:0000000ffc2b10d0) or xpathes (/directory/namespace[@id=':'])
     * storeIDs may be store specfic CAMIDs as well.
     * Query processing cannot deal with the two successfully, since we need to be able to tie
     * a label to each element in a path.
     * We convert all the paths into single element paths contained CAMIDs.
     * storeIDs have no meaning outside of cache.
     *   We don't pass them out, and cache won't take them back in.
     */
    public static String normalizeStoreID(String storeID) throws CMException
    {
        if (storeID == null || storeID.length() == 0)
            return storeID;

        char c = storeID.charAt(0);
        // Store IDs starting with 'i' or 'x' pass through as they are; anything else is parsed as
        // a search path and must be a single step holding a CAMID.
        if (c != 'i'  && c != 'x')
        {
            // CAMIDs begin with :
            CMStoreXPath xp = new CMStoreXPath(storeID);
            String camid = (xp.size() == 1) ? xp.getCAMIDFromFirstStep() : null;

            if (camid == null)
                throw new CMException("cmErrCache");

            storeID = CAMID2storeID(camid);
        }
        return storeID;
    }

    /**
     * The path from the CAMID function will be a circuituous one thru the namespace and over to the CAMID.
     * This would be difficult to parse, and yet the way the CAMID used to work, there was no question.
     * So we map this new approach to evaluating the path into the old one which we used to have.
     */
    public static CMStorePath getInternalPathFromCAMID(CMStorePath qPath)
    {
        String CAMID = null;

        CMStorePathStep firstStep = (qPath.size() > 0) ? qPath.stepAt(0) : null;

        // Assumes the first step has a CAMID(...) function as its first predicate; an empty path
        // leaves firstStep null here.
        CMStorePathPredicateFunction parsedFunc =
            (CMStorePathPredicateFunction) firstStep.Predicates.get(0);
        if (parsedFunc.args.size() > 0)
        {
            CMStorePathFunctionArgument arg =
                (CMStorePathFunctionArgument) parsedFunc.args.get(0);
            CMStorePredicateStringLiteral camidLiteral =
                (CMStorePredicateStringLiteral) arg.PredicateExpressions.get(0);
            CAMID = camidLiteral.literal;
        }
        if (CAMID != null)
        {
            CMStoreXPath newPath = null;
            try
            {
                // Fixed CAMIDs are looked up by id rather than through the Norbevia namespace
                if (CAMID.startsWith(":") && !isFixedCAMID(CAMID))
                {
                    String norbeviaNSPath = NorbeviaNSPathFromCAMID(CAMID);
                    newPath = new CMStoreXPath(norbeviaNSPath);
                }
                else
                {
                    newPath = new CMStoreXPath("/" +
                        "directory//*[@id='" + CMStoreXPath.attributeEncodeString(CAMID,'\'') + "']");
                }

                // The rest of the query path after its first step is appended to the rewritten
                // prefix.
                newPath.append(qPath, 1);
                qPath = newPath;
            }
            catch (com.norbevia.cm.store.path.CMStoreParseException e)
            {
                return null;
            }
        }
        return qPath;
    }

    ////////////////////////////// CAMID Parsing Routines

    /**
     *  Does passed path identify an object in the Norbevia namespace (a CAMID starting with ':').
     */
    public static boolean isNorbeviaNamespace(String path)
    {
        int iStart = path.indexOf("CAMID(");
        if (iStart > -1)
        {
            String camid = CMCAMIDHelper.CAMIDFromSearchPath(path);
            if (camid != null && camid.startsWith(":"))
                return true;
        }
        return false;
    }

    /**
     * This shows the method used by Search to get a select statement with a CAMID function.
     *  you quoteString the literal.
     */
    public static String SelectFromCAMID(String camid)
    {
        return "CAMID(\"" + camid + "\")";
    }

    public static String CAMIDFromSearchPath(String searchPath)
    {
        try
        {
            CMStoreXPath path = new CMStoreXPath(searchPath);
            return path.getCAMIDFromFirstStep();
        }
        catch (com.norbevia.cm.store.path.CMStoreParseException e)
        {
        }

        return null;
    }

    public static boolean CAMIDIsExternal(String camid)
    {
        return (!camid.startsWith(":"));
    }

    public static boolean isExtNamespace(String literal)
    {
        // 58 is the char code of ':', so a literal with no colon at all counts as an external
        // namespace.
        return (literal.indexOf(58) == -1);
    }

    //
    // Determine whether out namespace is a folder inside here
    //
    public static boolean isExtNamespaceFolder(String nsLiteral, String literal)
    {
        return (literal.startsWith(nsLiteral + ":f:"));
    }

    //
    // This list should not eb hardcoded but should be investigated further.
    //
    public static boolean isSpecialCAMID(String camid)
    {
    return ( (camid != null) && (camid.equals("::All Authenticated Users") || camid.equals("::Everyone") ||
        camid.equals("::System Administrators") || camid.equals("::Tenant Administrators") ||
    	camid.equals("::Anonymous") ) );
    }

    public static boolean isFixedCAMID(String camid)
    {
        return (camid.equals(":") ||
            camid.equals("::All Authenticated Users") ||
            camid.equals("::Everyone") ||
            camid.equals("::System Administrators") ||
            camid.equals("::Tenant Administrators") ||
        	camid.equals("::Anonymous") ) ;
    }

    //
    // Get a namespace from taking a CAMID
    //
    public static CMCAMNamespace getNamespaceFromCAMID(String camid)
    {
        if (camid == null)
            return null;
        // The namespace ID is the text before the first ':', or the whole CAMID if it has none; a
        // CAMID starting with ':' gives an empty ID.
        int colonPos = camid.indexOf(':');
        if (colonPos == -1)
            colonPos = camid.length();
        return CMServlet.namespaceManager.getNamespace(camid.substring(0, colonPos));
    }

    //
    // Get namespace ID from CAMID
    //
    public static String getNamespaceIDFromCAMID(String camid)
    {
        if (camid == null)
            return null;
        if (camid.startsWith(":"))
            return ":";
        int colonPos = camid.indexOf(':');
        if (colonPos == -1)
            colonPos = camid.length();

        return camid.substring(0, colonPos);
    }

    public static String getNamespaceIDFromSearchPath(String searchPath)
    {
        return getNamespaceIDFromCAMID(CAMIDFromSearchPath(searchPath));
    }

    /**
     * Builds a directory search path from a Norbevia namespace CAMID (one starting with ':').
     *
     * After the leading ':' is removed, an internal CAMID (starting with "::") gives
     *
     *    /directory/namespace[@id=':']/*[@id='::...']
     *
     * Otherwise each ':' separated part becomes a name step, where "::" stands for
     * a literal ':' and single quotes are doubled:
     *
     *    /directory/namespace[@id=':']/*[@name='a']/*[@name='b']
     *
     * @param camid the CAMID
     * @return path string that this camid references
     */
    public static String NorbeviaNSPathFromCAMID(String camid)
    {
        // Example: ":a:b" becomes "a:b" and yields the steps [@name='a'] then [@name='b'].
        camid = camid.substring(":".length());
        StringBuffer buf = new StringBuffer();
        buf.append("/directory/namespace[@id='").append(":").append("']");
        if (!camid.startsWith("::"))
        {
            // external id
            int camidLen = camid.length();
            if (camidLen > 0)
                buf.append("/*[@name='");

            for (int curChar = 0; curChar < camidLen; curChar++)
            {
                char c = camid.charAt(curChar);
                if (c == ':')
                {
                    // A trailing single ':' ends the loop without adding an empty name step.
                    if (++curChar >= camidLen)
                        break;
                    c = camid.charAt(curChar);
                    // a doubled ':' is kept as a literal ':' in the name
                    if (c != ':')
                        buf.append("']/*[@name='");
                }
                if (c == '\'')
                    buf.append("''");
                else
                    buf.append(c);
            }
            if (camidLen > 0)
                buf.append("']");
        }
        else
        {
            // internal
            buf.append("/*[@id='").append(camid).append("']");
        }

        return buf.toString();
    }

    public static String getNamespaceCAMID(String namespace)
    {
        String namespacePath = "/" + namespace;
        try
        {
            StringBuffer query = new StringBuffer();
            query.append(CMSOAPConstants.SOAPEnvHeaderStart);
            query.append(CMExecutionContext.get().getCAMAdditionalInfo());
            query.append(CMSOAPConstants.SOAPHeaderToBody);
            query.append("<searchSpecificationDocument  recurse=\"false\" language=\"en-us\">");
            query.append("<object class=\"namespace\"/>");
            query.append("</searchSpecificationDocument>");
            query.append(CMSOAPConstants.SOAPBodyEnvEnd);

            String results = CMServlet.AAA.Search(null, query.toString());

            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Do not resolve DOCTYPEs or external entities in the response
            try {
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (ParserConfigurationException e) {}
            factory.setXIncludeAware(false);
            factory.setExpandEntityReferences(false);
            DocumentBuilder domBuilder = null;
            try {
                domBuilder = factory.newDocumentBuilder();
            } catch (ParserConfigurationException e) {}
            try
            {
                Document doc = domBuilder.parse(new InputSource(new StringReader(results)));
                Node responseNode = doc.getFirstChild();

                NodeList els = responseNode.getChildNodes();
                for (int i = 0; i < els.getLength(); i++)
                {
                    Node objectNode = els.item(i);
                    if (objectNode.getNodeType() == Node.ELEMENT_NODE)
                    {
                        NamedNodeMap attrs = objectNode.getAttributes();
                        if (attrs != null)
                        {
                            Node attrID = attrs.getNamedItem("id");
                            Node attrPath = attrs.getNamedItem("path");
                            // Namespaces are matched by path ignoring case, e.g. namespace "LDAP"
                            // matches path "/ldap"; the first match wins.
                            if (namespacePath.equalsIgnoreCase(attrPath.getNodeValue()))
                                return attrID.getNodeValue();
                        }
                    }
                }
            }
            catch (SAXException | IOException e)
            {}
        }
        catch (AAAException e)
        {
        }

        return null;
    }

    /**
     * Boolean parameter createProxy indicates whether to create a proxy AccMan object if needed
     * @return CMObjectReference object.
     */
    public static CMObjectReference normalizeSecurityReference(
    	CMStore store, String reference, boolean normalizeCAMIDs, boolean createProxy, boolean mustExist, boolean bAcquireLocks) throws CMException
    {
    	return normalizeSecurityReference(store, new CMStoreXPath(reference), normalizeCAMIDs, createProxy, mustExist, bAcquireLocks);
    }

    /**
     * @param bAcquireLocks - boolean parameter bAcquireLocks will acquire locks around the store query and
     *                        the proxy object creation, and releases them before returning. Creating a proxy
     *                        object from a store query result requires it to be true.
     */
    public static CMObjectReference normalizeSecurityReference(
    	CMStore store, CMStoreXPath reference, boolean normalizeCAMIDs, boolean createProxy, boolean mustExist, boolean bAcquireLocks) throws CMException
    {
        // Fully resolve any current user steps
        reference.ResolveCurrentUserSteps(false);

        //return unmodified cached CAM ID objects
        String sCAMID = null;
        if (reference.size() > 0 && !reference.getOriginalPath().startsWith("~"))
        	sCAMID = reference.getCAMIDFromFirstStep();

        // A single-step CAMID that needs no proxy, existence check or normalization is returned as
        // given, with no lookup.
        if (sCAMID != null && !createProxy && !mustExist && !normalizeCAMIDs && reference.size() == 1)
        	return new CMDbStoreObjectReference(reference.getOriginalPath());

        // External references are only normalized when there is a passport
        String passport = CMExecutionContext.get().getAccManPassportID();

        // Only external CAMIDs (no leading ':') with a passport take this branch; internal
        // references and calls without a passport go through the store query instead.
        if (passport != null && sCAMID != null && !sCAMID.startsWith(":"))
        {
        	// Normalize external search
        	try
        	{
	        	String sNormalizedCAMID = null;
	        	// A multi-step reference is passed as a path object, a single step as its string
	        	// form.
	        	if(reference.size() > 1)
	        		sNormalizedCAMID = AccMan.normalizeExternalSearch(reference);
	        	else
	        		sNormalizedCAMID = AccMan.normalizeExternalSearch(reference.toString());
	            if(sNormalizedCAMID != null)
	            {
	            	if (createProxy)
	            	{
	            	    try
	            	    {
	            	        sCAMID = CMCAMIDHelper.CAMIDFromSearchPath(sNormalizedCAMID);
	            	        int objectID = store.createSecurityProxyObject(sCAMID, null, null);
	            	        return new CMDbStoreObjectReference(objectID, store.getObjectClass(objectID), sNormalizedCAMID, true);
	            	    }
	            	    finally
	            	    {
	            	        // On the proxy path the locks are released here, because the outer
	            	        // finally that releases them belongs only to the store query branch.
	            	        if (bAcquireLocks)
	            	        {
	            	            store.getLockManager().releaseLocks();
	            	        }
	            	    }
	            	}
	            	else
	            		return new CMDbStoreObjectReference(sNormalizedCAMID, true);
	            }
	            else if (mustExist)
	            	throw new CMException("cmBadSecurityReferenceDoesNotExist", new CMException.Parm("Reference", reference.getOriginalPath()));
	            else
	                return new CMDbStoreObjectReference(-1, null, reference.getOriginalPath(), true);
        	}
            catch (com.norbevia.CAM.AAAException ex)
        	{
            	// If single object search and CAM can't locate object, throw exception (if asked to)
            	// otherwise let query report it. A query on a CAMID with an orphaned camid
            	// should just not return any result.
            	if (ex.getMessage().indexOf("CAM-AAA-0005") >= 0 &&
            		reference.size() == 1 &&
            		!mustExist)
            		return new CMDbStoreObjectReference(-1, null, reference.getOriginalPath());

            	throw new CMException(ex, "cmBadSecurityReferenceCAMError", new CMException.Parm[] {new CMException.Parm("Reference", reference.getOriginalPath())});
        	}
        }
        else
        {
            CMStoreQueryResults results = null;
            // The reference's lock usage flag is overwritten while locks are held and restored
            // from this copy in the finally block.
            int lockUsageBackup = reference.getLockManagerUsageFlag();
            try
            {
                if (bAcquireLocks)
                {
                    reference.setLockManagerUsageFlag(10);
                    store.getLockManager().requestLocks(reference);
                }
                // Only the first row is needed here; a second row means the reference is ambiguous
                // and is rejected below, so no larger fetch is useful.
                results = store.executeQuery(reference, null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
                if (!results.next())
                {
                    // Not found by store query
                    if (mustExist)
                    	throw new CMException("cmBadSecurityReferenceDoesNotExist", new CMException.Parm("Reference", reference.getOriginalPath()));
                	else
                		return new CMDbStoreObjectReference(-1, null, reference.getOriginalPath());
                }

                String sNormalizedCAMID = results.getSecurityReference();
                String sNormalizedSearchPath = results.getSearchPath();
                int objectID = results.getObjectID();
                CMObjectClass objectClass = results.getObjectClass();

                if(sNormalizedCAMID == null)
                	sNormalizedCAMID = sNormalizedSearchPath;

                // The fields are read from the first row before this second next() call moves the
                // cursor on.
                if (results.next())
                	throw new CMException("cmBadSecurityReferenceMultipleSelect", new CMException.Parm("Reference", reference.getOriginalPath()));

                // An object ID of 0 marks a row that has no store object yet, so a proxy is
                // created only then and only with a passport.
                if(createProxy && objectID == 0 && passport != null)
                {
                    if (!bAcquireLocks)
                        throw new IllegalStateException("Caller has set bAcquireLocks=false and createProxy=true. Locks must be obatined to create a proxy object.");

                	// Release the locks before creating the proxy object
                	store.getLockManager().releaseLocks();
                	sCAMID = CMCAMIDHelper.CAMIDFromSearchPath(sNormalizedSearchPath);

                	objectID = store.createSecurityProxyObject(sCAMID, null, null);

                    if (!mustExist || objectID != -1)
                	return new CMDbStoreObjectReference(objectID, objectClass, sNormalizedCAMID);
                }
                // Only security principals (account, group, role, distribution list, contact) keep
                // their object ID; any other class, or a row without a store object, is reported
                // as -1.
                if(objectID == 0 ||
                        objectClass != CMObjectClass.ACCOUNT &&
                        objectClass != CMObjectClass.GROUP &&
                        objectClass != CMObjectClass.ROLE &&
                        objectClass != CMObjectClass.DISTRIBUTIONLIST &&
                        objectClass != CMObjectClass.CONTACT)
                    objectID = -1;

                return new CMDbStoreObjectReference(objectID, objectClass, sNormalizedSearchPath, sNormalizedCAMID);
            }
            catch(CMStoreObjectNotFound e)
            {
            }
            catch (CMException ex)
            {
                // If single object search and CAM can't locate object, throw exception (if asked to)
                // otherwise let query report it. A query on a CAMID with an orphaned camid
                // should just not return any result.

                if (ex.getCode() == "cmNameSpaceQueryErr")
                {
                    Exception old_ex = ex.getException();
                    if (old_ex != null && old_ex instanceof com.norbevia.CAM.AAAException)
                    {
                        com.norbevia.CAM.AAAException aaaEx = (com.norbevia.CAM.AAAException) old_ex;
    	                if (aaaEx.getMessage().indexOf("CAM-AAA-0005") >= 0 && !mustExist)
    	                    return new CMDbStoreObjectReference(-1, null, reference.getOriginalPath());
                    }
                }

            	throw ex;
            }
            finally
            {
            	CMQueryUtils.safeQueryResultsRelease(results);
            	if (bAcquireLocks)
            	{
            	    store.getLockManager().releaseLocks();
            		reference.clearLocksHaveBeenObtained();
            		reference.setLockManagerUsageFlag(lockUsageBackup);
            	}
            }

            // Specified object not found in store, throw an exception
            if (mustExist)
                throw new CMException("cmBadSecurityReferenceDoesNotExist", new CMException.Parm("Reference", reference.getOriginalPath()));

            return new CMDbStoreObjectReference(-1, null, reference.getOriginalPath());
        }
    }


    public static int objectIdFromInternalCAMID(String CAMID)
    {
        // Internal CAMIDs look like "::<id>:<hex>", so the ID sits between index 2 and the next
        // ':'; e.g. "::123:ab" gives 123, and an empty ID gives -1.
        int idxEnd = CAMID.indexOf(":", 2);
		if(idxEnd < 3)
			return -1;
		return Integer.parseInt(CAMID.substring(2,idxEnd));
    }

    /**
     * This takes a CAMID string and returns the class of the object this CAMID represents.
     */
    public static CMObjectClass getClassFromCAMID(CMStore store, String sCamID) throws CMException
    {
        CMStorePath camPath = new CMStoreXPath(sCamID);
        CMProperty[] camProps = new CMProperty[1];
        camProps[0] = CMProperty.OBJECTCLASS;

        CMStoreQueryResults camResults =
            store.executeQuery(camPath, camProps, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
        try
        {
            camResults.next();

            return camResults.getObjectClass();
        }
        finally
        {
            CMQueryUtils.safeQueryResultsRelease(camResults);
        }
    }

    public static CMStoreXPath getNorbeviaNSPath() throws CMStoreParseException
    {
        return new CMStoreXPath(CMCAMIDHelper.norbeviaNSPathStr_);
    }

    public static String getCAMIDFromInternalPath(String sIDPath, boolean bReturnAsCAMFunc)
    {
        // get CAMID from the path
        int p1 = sIDPath.lastIndexOf("@id=") + 5;
        char c = sIDPath.charAt(p1 - 1);
        int p2 = sIDPath.lastIndexOf(c);
        String ret = sIDPath.substring(p1, p2);
        if(bReturnAsCAMFunc) ret = "CAMID(" + c + ret + c + ")";

        return ret;
    }

    public static String replaceObjIDInInternalCAMID(int objectID, String srcCAMID)
    {
        String ret = null;
        int index = -1;

        if (!srcCAMID.startsWith("::"))
            return ret; // ret is null

        index = srcCAMID.lastIndexOf(':');

        // The ID must be at least two digits (last ':' past index 3) before the trailing time part
        // is kept; e.g. objectID 7 on "::12:ff" gives "::7:ff".
        if (index > 3)
        {
            String origTimeHex = srcCAMID.substring(index + 1);
            ret = "::" + String.valueOf(objectID) + ":" + origTimeHex;
        }

        return ret;
    }

    public static CMStorePath newInternalPath(String namespaceID) throws CMStoreParseException
    {
        namespaceID = CMStoreXPath.attributeEncodeString(namespaceID);

        return new CMStoreXPath("/directory/namespace[@id='" + namespaceID + "']");
    }

    public static CMStorePath newInternalPath(String namespaceID, String descendantID) throws CMStoreParseException
    {
        namespaceID = CMStoreXPath.attributeEncodeString(namespaceID);
        descendantID = CMStoreXPath.attributeEncodeString(descendantID);

        CMStorePath path = new CMStoreXPath(
            "/directory/namespace[@id='" + namespaceID + "']" +
            "/descendant::*[@id='" + descendantID + "']");

        return path;
    }

    /**
     * Function only returns true if it can determine the search call resolves to the CurrentUser's user account
     * This should accept any inexpensive path and should not send any query other than a Current User search to the DB
     * @param sPath - path to be tested
     * @return boolean true/false
     */
    public static boolean isCurrentUser(ICMStorePath sPath)
    {
        //need to make sure user session is already initialized
        if (CMExecutionContext.get().getContext().getCurrentUserSession() == null)
            throw new IllegalArgumentException("Function isCurrentUser() can only be called after the userSession is initialized");

        if (sPath == null)
            return false;

        boolean bRet = false;

        int nSteps = sPath.size();
        // Multi-step paths always return false, so no query is ever issued.
        if (nSteps == 1) // only test single-step paths
        {
            CMStorePathStep step = sPath.stepAt(0);
            if (step.bCurrentUser_)
            {
                bRet = true;
            }
            else
            {
                String sCurrentUserSearchPath = CMExecutionContext.get().getCurrentUserSearchPath();
                String sCurrentUserCAMID = CMCAMIDHelper.CAMIDFromSearchPath(sCurrentUserSearchPath);
                String sCAMID = sPath.getCAMIDFromFirstStep();

                if (sCAMID != null && sCAMID.equals(sCurrentUserCAMID))
                    bRet = true;
            }
        }

        return bRet;
    }

    /**
     * Check if the camID is from OpenID namespace. This will include
     * the namespace objects and its descendants.
     *
     * @param camid a string with camid
     * @return true if the namespace is an OpenID namespace object
     */
    public static boolean isOpenIDNamespaceObject(String camid) {
        CMCAMNamespace ns = getNamespaceFromCAMID(camid);
        return ns != null && ns.isOpenID();
    }

    /**
     * Return the ancestors in directory path search of an OpenID object.
     * For example, for the camid <i>OIDC100::33</i> the method will return
     * <ol>
     * <li>/directory</li>
     * <li>/directory/*[@id=&lt;quoted OIDC100&gt;]</li>
     * <li>/directory/*[@id=&lt;quoted OIDC100&gt;]/*[@id=&lt;quoted OIDC100::33&gt;]</li>
     * </ol>
     *
     * @param camid the <i>camid</i> value from the search path
     * @return the ancestor paths of the OpenID object, or <i>null</i> if the
     * parameter is not an OpenID object.
     */
    public static ArrayList<String> getOpenIDNSAncestors(String camid)
    {
        if (!isOpenIDNamespaceObject(camid)) {
            return null;
        }

        ArrayList<String> result = new ArrayList<String>();

        String openIDNS = getNamespaceIDFromCAMID(camid);

        StringBuilder buf = new StringBuilder();
        buf.append("/directory"); // path length 1
        result.add(buf.toString());

        buf.append("/*[@id=").append(SearchPathEncoder.quoteString(openIDNS)).append(']'); // path second, namespace object
        result.add(buf.toString());

        buf.append("/*[@id=").append(SearchPathEncoder.quoteString(camid)).append(']'); // path third, the object itself
        result.add(buf.toString());

        return result;
    }

    private static final String norbeviaNSPathStr_ = "/directory/namespace[@id=':']";

    private static final String namespaceQuery = "<searchSpecificationDocument  recurse=\"false\" language=\"en-us\"><object class=\"namespace\"/></searchSpecificationDocument>";
}
