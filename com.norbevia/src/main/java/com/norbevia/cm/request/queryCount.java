/*
 * Handles a request that counts how many times each value of one countable property occurs among
 * the objects picked by a search path. prepareRequest passes the request's root element to
 * getParams, which parses the path, the property and the options into fields shared with
 * executeQuery (objectContext_, prop_, permission_, permissionFlags_, lockedPaths_). handle writes
 * the response wrapper and calls doQuery, which calls getParams again, locks paths and runs the
 * query. executeQuery tallies the distinct values, writes one item per value and sets queryCount_,
 * which doQuery writes as the size of the result array.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.util.CMQueryUtils;
import com.norbevia.cmutils.xml.XMLUtils;

import java.util.ArrayList;

/*
 * Counts the distinct values of a countable property over the objects
 * selected by the search path of the request.
 */
public class queryCount extends AbstractQuery {

	public queryCount(CMStore store) {
		super(store);
	}
	
	/**
	 * The single countable property picked by getParams; executeQuery returns false without
	 * querying while it is null.
	 */
	private CMProperty prop_ = null;
	
	public void prepareRequest(IConfiguration c, Request rq)
    throws CMException {

   	// Records which element was prepared so that getParams, given that same element later by
   	// doQuery, can skip parsing it a second time.
   	didGetParmUsingXMLEl_ = getRootElement();
		if (didGetParmUsingXMLEl_ == null) return;
			 
		getParams(didGetParmUsingXMLEl_);
    
	}
	
	protected String getQueryCountResultString() {
		
		return "queryCountResult";
		
	}
	
	/**
	 * Returns null when the request has no search child, and getParams then throws cmNoSelection.
	 */
	protected XMLElement getSearchPath(XMLElement requestElement) {
		
		return requestElement.getOptionalChildWithName("search");
		
	}
	
	public void getParams(XMLElement requestElement)
	throws CMException
	{
		if (didGetParmUsingXMLEl_ == requestElement && objectContext_ != null){
			// If we have already prepared its parameter values, then we do not need to
			// do it again, unless we now have a different XML subtree to be
			// prepared.  Once we re-initialize, we do need to prevent a second
			// re-initialization - that could cause problems:
			didGetParmUsingXMLEl_ = null;
			return;
		}
		
		// lockedPaths_ is created on first use and cleared on each parse, so paths collected by an
		// earlier parse are not locked again.
		if (lockedPaths_ == null) {
			lockedPaths_ = new java.util.ArrayList();
		}
		
		lockedPaths_.clear();
		
		// Per-request fields are reset before parsing so no value from a previous parse carries
		// into this one.
		objectContext_ = null;
		 
		propertiesList_ = new java.util.ArrayList();
		
		permission_ = null;
		permissionFlags_ = 0;
		
		String path;
		
		XMLElement optionsXmlElm, xmlElm;
		
		xmlElm = getSearchPath(requestElement);
		if (xmlElm!=null && xmlElm.value_!= null && xmlElm.value_.length()>0) {
			 path = xmlElm.value_;
			 // Paths that reach directory descendants, such as "/directory//x", are refused before
			 // parsePath runs.
			 if ( path.startsWith("/directory//") || 
						path.startsWith("/directory/descendant::") || 
						path.startsWith("/directory/descendant-or-self::") )
				throw new CMException("cmUnsupportedDirectoryDescendant", new CMException.Parm("Path", path));
			
			objectContext_ = parsePath(xmlElm.value_);
		}
		// Null here means either the search element was missing or empty, or parsePath returned
		// null.
		if (objectContext_ == null) {
			throw new CMException("cmNoSelection");
		}

   	// The property child is required; an empty value adds nothing, and the check below then throws
   	// cmBadPropToCount with propName "null".
   	xmlElm = requestElement.getChildWithName("property");
   	if (xmlElm.value_ != null && xmlElm.value_.length() > 0) {
   		addProperty(xmlElm.value_, propertiesList_, getPropertySet());
   	}
   	
		// If prop_ is already set when a countable property is met, cmBadPropToCount is thrown
		// naming that property; properties that are not countable are ignored.
		for (CMProperty prop: propertiesList_) {
			
			if (prop.isCountable()) {
				
				if (prop_ != null) {
					
					throw new CMException("cmBadPropToCount", new CMException.Parm("propName", prop.getName()));
					
				}
				
				prop_ = prop;
				
			}
			
		}
   	
   	// When no countable property was found, the error names the first listed property.
   	if (prop_ == null) {
   		
   		String propName = propertiesList_.isEmpty() ? "null" : propertiesList_.get(0).getName();
   		
   		throw new CMException("cmBadPropToCount", new CMException.Parm("propName", propName));
   	}

   	optionsXmlElm = requestElement.getOptionalChildWithName("options");
   	
   	if (optionsXmlElm != null) {
	   	// The type, upgrade and nested options children are rejected; only the first one found, in
	   	// that order, is named in the error.
	   	xmlElm = optionsXmlElm.getOptionalChildWithName("type");
	  	if (xmlElm == null) xmlElm = optionsXmlElm.getOptionalChildWithName("upgrade");
	  	if (xmlElm == null) xmlElm = optionsXmlElm.getOptionalChildWithName("options");
	   	if (xmlElm != null)
	   		throw new CMException("cmBadOption", new CMException.Parm("option", xmlElm.name_), new CMException.Parm("command", "query"));
	   	
	   	xmlElm = optionsXmlElm.getOptionalChildWithName("permission");
	   	// An empty permission value is ignored and permission_ stays null.
	   	if (xmlElm != null && xmlElm.value_!=null && xmlElm.value_.length()>0) {
	   		permission_ = xmlElm.value_;
	   	}
	   	
   	}
   	
   	// The object context is flagged for the lock manager and registered so that LockPaths in
   	// doQuery locks it.
   	if (lockObjectContext_) {

			objectContext_.setLockManagerUsageFlag(10);
			
			addObjectContextToLockPaths(objectContext_);
			
		}

	} // end of getParams
	
	
		/**
		 * The closing quote of the last namespace value, for either cm or cm1, is printed with the
		 * final ">".
		 */
		private void emitResponseStart()
		{
			emitTabs(1);
			emit(baLT);
			emit(s2ba(getCMPrefixString()));
			emit(baColon);
			emit(CMSOAPConstants.baELEM_RSP_QUERYCOUNT1);
			out.print(" xmlns:");
			out.print("cm");
			out.print("=\"");
			out.print(getBiBusNamespace());
			if (getCMS_V1Namespace() != null) {
				out.print("\"");
				out.print(" xmlns:");
				out.print("cm1");
				out.print("=\"");                 
				out.print(getCMS_V1Namespace());
			}
			out.print("\">\r\n");
		}

	/**
	 * The return value is whatever doQuery reports, and doQuery returns false at once if the root
	 * element is null.
	 */
	public boolean handle(IConfiguration c, Request rq)
    throws CMException {

		boolean rc = false;
   	XMLElement xmlEl = getRootElement();
  
    emitResponseStart();
		rc = doQuery(xmlEl, 2);		// process the query
		emitTabs(1);
		emit(baLT_Slash);
		emit(s2ba(getCMPrefixString()));
		emit(baColon);
		emit(CMSOAPConstants.baELEM_RSP_QUERYCOUNT1);
		emit(baGT);
		return(rc);
	}
	
	

	public boolean doQuery(XMLElement requestElement, int nIndent)
	throws CMException
	{
		boolean rc = false;
		if (requestElement == null) return rc;

		getParams(requestElement);

		LockPaths();

		// The query runs before the result element is written because it sets queryCount_, which
		// becomes the array size; the items it produces are written out after the opening tag
		// through the secondary stream.
		rc = executeQuery(nIndent+1);		// execute the query
		emitTabs(nIndent);
		emitArrayElement(s2ba(getQueryCountResultString()), CMSOAPConstants.baCM_PREFIX, s2ba(getQueryCountResultString()));
		emit(Integer.toString( queryCount_ ));
		emit(baCloseSquare);
		emit(baQuote_GT_EOL);
		writeOutSecondaryStream();
		emitTabs(nIndent);
		emit(baLT_Slash);
		emit(s2ba(getQueryCountResultString()));
		emit(baGT_EOL);
		clearSecondaryStream();

		return(rc);
	}
	

	protected boolean executeQuery(int nIndent, CMStorePath searchPath)
	throws CMException
	{
		
		if (prop_ == null) return false;
		
		CMExecutionContext currContext = CMExecutionContext.get();
		// Bit 0x2000 is added when the paths were not locked and bit 0x200 when the request is
		// static or the user is an administrator.
		if (!lockedPathsLocked_) {
			// lockedPaths were not locked:
			permissionFlags_ = permissionFlags_ | 0x2000;
		}
    boolean fullyTrusted = currContext.executingStaticRequest() || currContext.getCurrentUserIsAdministrator();
    if(fullyTrusted)
    {
        permissionFlags_ = permissionFlags_ | 0x200;
    }
		// Reset before querying so a failed or empty query reports a count of 0.
		queryCount_ = 0;
		
		CMStore store = currContext.getStore();
		
		if (prop_.requiresReadAccess()) {
			permissionFlags_ |= 1;
		}
		
		ArrayList<String> extraPermission = null;
		
		CMStoreQueryResults results = null; 
		
		ArrayList<String> foundValues = new ArrayList<String>();
		
		ArrayList<Integer> counts = new ArrayList<Integer>();
		
		try{
			
			if (prop_ != null) { // query if requested property exists
				
				// Only requests that are not fully trusted pass extra permissions, taken from
				// sExtraPermission_ and the permission option; with both empty, extraPermission
				// stays null. A "read" permission, in any letter case, sets 0x400 and clears
				// 0x1000.
				if (!fullyTrusted && (((permission_ != null) && (permission_.length() > 0)) || ((sExtraPermission_ != null) && (sExtraPermission_.length() > 0)))) {
					
					extraPermission = new ArrayList<String>();
					
					if ((sExtraPermission_ != null) && (sExtraPermission_.length() > 0))
					{
						extraPermission.add(sExtraPermission_);
					}
					// permission_ comes from the request options:
					if ((permission_ != null) && (permission_.length() > 0))
					{
						extraPermission.add(permission_);
						if (permission_.equalsIgnoreCase("read") ) {
							permissionFlags_ |=  0x400;
							permissionFlags_ &= ~0x1000;
						}
					}
				
				}
				
				CMProperty[] props = {prop_};
					
				// Only one property is requested, so results.getValue(0) in collectCounts reads
				// that property.
				results = store.executeQuery(
						searchPath, 
						props, 
						null, 
						CMStore.OP_QUERY, 
						permissionFlags_, extraPermission, 0, 0);
				
				// Counting happens inside the try because the result set is released in the
				// finally block; the values are copied into the lists first.
				collectCounts(results, foundValues, counts);
								
			}
		
		}catch (CMStoreObjectNotFound exp){
			// nothing found: report no counts
		}
		
		finally {
			CMQueryUtils.safeQueryResultsRelease(results);
			// Only when no result set was produced is the store released here, and false is
			// returned after this block.
			if (results == null) {
				store.release();
			}
		}		
		// With no result set nothing is written and queryCount_ stays 0.
		if (results == null) {
			return false;
		}
		
		// queryCount_ is the number of distinct values, not rows: for rows a, b, a it is 2, with
		// counts 2 and 1.
		if (!foundValues.isEmpty()) {
			
			queryCount_ = foundValues.size();

			writeObject(foundValues, counts, nIndent);
		
		}
		
		return false;
	}
	
	/**
	 * foundValues and counts are parallel lists, where counts.get(k) is the number of rows whose
	 * value equals foundValues.get(k), kept in order of first appearance. Only XML_NMTOKEN values
	 * are turned into an escaped string; null values and other types leave value empty and are
	 * skipped.
	 */
	private void collectCounts(CMStoreQueryResults results, ArrayList<String> foundValues, ArrayList<Integer> counts) throws CMException {
		
		while (results.next()) {
			
			String value = "";
			
			CMPropertyTypes.Type propType = prop_.getType();

			Object propValueObject = results.getValue(0);
			
			if (propValueObject != null) {
			
				if (propType == CMPropertyTypes.XML_NMTOKEN) {					
					value = XMLUtils.escape(propValueObject.toString());	
				}
				
				if (value.length() > 0) {
	
					if(foundValues.size() == 0) {
					  foundValues.add(value);
					  
					  counts.add(new Integer(1));
					  
					}else {
					
						boolean bFound = false;
						
						// The search is linear, so each row costs up to one comparison per
						// distinct value already seen.
						for (int k = 0; k < foundValues.size(); k ++) {
							
							if (value.equals(foundValues.get(k))) {
	
								counts.set(k, new Integer(Integer.parseInt(counts.get(k).toString()) + 1));
								
								bFound = true;
								
								break;
								
							}
							
						}
						
						if(!bFound){
						
							foundValues.add(value);
							
							counts.add(new Integer(1));
							
						}
					}
				}
			}
		}
	}
	
	/**
	 * Writes one item per distinct value, in first-seen order, with the value typed as a string
	 * and its count as an int, each nested one tab deeper than the item.
	 */
	private void writeObject(ArrayList<String> values, ArrayList<Integer> counts, int nIndent) {
		
		for (int i = 0; i < values.size(); i ++) {
			
			emitTabs(nIndent);
			emitElement(CMSOAPConstants.baELEM_SOAP_ITEM, CMSOAPConstants.baCM_PREFIX,
											s2ba(getQueryCountResultString()));

			emit(baEOL);
			
			String value = values.get(i);
			
			Integer count = counts.get(i);			
			
			emitTabs(nIndent+1);
			emitElement(CMSOAPConstants.baELEM_VALUE, CMSOAPConstants.baXSD_PREFIX, CMSOAPConstants.baTYPE_STRING, s2ba(value));
			emit(baEOL);
			
			emitTabs(nIndent+1);
			emitElement(CMSOAPConstants.baELEM_COUNT, CMSOAPConstants.baXSD_PREFIX, CMSOAPConstants.baTYPE_INT, count.toString().getBytes());
			emit(baEOL);

			emitEndElement(CMSOAPConstants.baELEM_SOAP_ITEM);
			
		}
		
	}
	
	/**
	 * No request-level checks are made here; errors in the request surface in getParams.
	 */
	public void validate( IConfiguration c, Request r )
	throws com.norbevia.cm.server.CMException 
	{
	}

}	// end, class queryCount
