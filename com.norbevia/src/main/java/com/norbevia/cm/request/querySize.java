/*
 * Answers a size query for administrators: it parses a search path, object classes, size and
 * recreate options, sort columns and paging bounds from the request, then streams one result
 * element per matching object from the store's size results. prepareRequest parses a single-query
 * payload up front, while a payload holding a requests list is parsed item by item inside
 * doQuerySize; getParams recognises the already-parsed root through the didGetParmUsingXMLEl_
 * marker so it is not parsed twice. Rows are buffered in a secondary stream so their count can be
 * written into the array header before them, and locks taken for the search path are released in
 * doQuerySize's finally block.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.dbstore.CMDbStoreMetadataUtil;
import com.norbevia.cm.dbstore.CMDbStoreSizeUtil;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectClasses;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreQuerySizeResults;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class querySize extends AbstractQuery {

	public querySize(CMStore store) {
		super(store);
	}

	public void prepareRequest(IConfiguration c, Request rq) throws CMException {
		// The root is kept as a marker; getParams compares against it to skip a second parse of
		// the same element.
		didGetParmUsingXMLEl_ = getRootElement();
		// With a requests list, each child query is parsed later by doQuerySize, so nothing is
		// parsed here.
		if(didGetParmUsingXMLEl_==null || didGetParmUsingXMLEl_.getOptionalChildWithName( "requests")!=null)
        {
			return;
		}
		getParams(didGetParmUsingXMLEl_);		
	}
	
	protected String getQueryResultString() {
		return "queryResult";
	}
	
	protected XMLElement getSearchPath(XMLElement requestElement) {
		return requestElement.getOptionalChildWithName( "search");
	}

	protected XMLElement getQueryOptions(XMLElement requestElement) {
		return requestElement.getOptionalChildWithName( "options");
	}

	/**
	 * Resets per-query state before parsing. The paging fields are not reset, so they carry over
	 * between queries on the same instance.
	 */
	public void getParams( XMLElement requestElement) throws CMException
	{
		/**
		 *  Parse the in-parameters from the request into individual controlling
		 *  variables.
		 */
		
		if( didGetParmUsingXMLEl_ == requestElement && objectContext_!=null )
		{
			//	clear the semaphore only, so we can be called again as
			//	the executor for this already-set instance
			didGetParmUsingXMLEl_ =null;
			// Example: prepareRequest parsed the root and set objectContext_, then handle reaches
			// doQuerySize(root), which calls here again; the parsed values are kept and only the
			// marker is cleared, so a later call with the root parses afresh.
			return;
		}

		// by default we don't have any paths that need to be locked for this request
		if (lockedPaths_ == null) lockedPaths_ = new ArrayList<>();
		// The list is reused across queries on this instance, so once it exists it is emptied
		// rather than replaced.
		lockedPaths_.clear();
			
		// reset in-block variable as if brand new, except for referent
		// requestElement to use as input source

		objectContext_ = null;
		nMaxObjects_ = 0;
		nFirstObject_= 0;
		propertiesList_ = null;
		permission_ = null;
		permissionFlags_ = 0;
		bIncludeSize_ = false;
		bRecreate_ = false;
		bAllClasses_ = false;
		bSearchInEntireCS_ = false;
		objectClassesMap_ = null;
		orderByColumns_ = null;

	
		XMLElement xmlElm=requestElement.getOptionalChildWithName( "search");
		if(xmlElm != null)
        {
			// An absent or empty search value leaves objectContext_ null, which is rejected just
			// below with cmNoSelection.
			if( xmlElm.value_ !=null && xmlElm.value_.length()>0)
				objectContext_ = parsePath( xmlElm.value_);
		}
		
		if(objectContext_ == null )
		{
			throw new CMException("cmNoSelection");
		}
		else if (objectContext_.size() == 0)
		{
			// A path that parses to no elements means the whole store is searched; doQuerySize
			// passes this on only when combined with bAllClasses_.
			bSearchInEntireCS_ = true;
		}
	    
        //   now parse classes, options and sortBy
	    boolean bParsed;

        xmlElm=requestElement.getChildWithName( "classes");
		List<XMLElement> listClasses = xmlElm.getChildren();
		if( listClasses !=null)
		{
			ListIterator<XMLElement> iter = listClasses.listIterator();
			boolean bFirstClass = true;
			while (iter.hasNext()) 
			{
				XMLElement xmlEl= iter.next();  //Node containing each "item" element
				bParsed = parseClass(xmlEl);
				// sortForClass_ stays set only when the list holds exactly one class and it
				// parsed: for [A] it is A, for [A, B] the second pass sets it back to null;
				// doQuerySize applies sort columns only when it is non-null.
				if (bFirstClass && bParsed)
				{
					sortForClass_ = xmlEl.value_;
				}
				else
				{
					sortForClass_ = null;
				}
				bFirstClass = false; 
			}	//end while
		}   //end if

		
		XMLElement optionsXmlElm = getQueryOptions( requestElement);  //Node containing options: attributes
		if(optionsXmlElm != null)
		{
			//root node's grandchildren
			
			xmlElm = optionsXmlElm.getOptionalChildWithName( "sizeInfo");
			if( xmlElm!=null)
			{
				List<XMLElement> sizeInfoArrayList = xmlElm.getChildren();
				if( sizeInfoArrayList !=null)
				{
					ListIterator<XMLElement> iter = sizeInfoArrayList.listIterator();
					while (iter.hasNext()) 
					{
						XMLElement xmlElSIZEINFO= iter.next();  //Node containing each "item" element
						// Only an item whose value is exactly size turns on size reporting; other
						// items are ignored.
						if( xmlElSIZEINFO.value_!=null &&
							xmlElSIZEINFO.value_.equals( "size"))
						{
							bIncludeSize_= true;
						}
					}
				}
			}
			
			xmlElm = optionsXmlElm.getOptionalChildWithName( "recreate");
			// The comparison is case-sensitive, so True leaves recreation off.
			if( xmlElm!=null && xmlElm.value_!=null &&
				xmlElm.value_.equals( "true"))
			{
				bRecreate_= true;
			}
		}

		//	sortBy spec 
		XMLElement xmlElSORTBY = requestElement.getOptionalChildWithName( "sortBy");
		if(xmlElSORTBY!=null)
		{
			List<XMLElement> list = xmlElSORTBY.getChildren();  //Node containing each "item" element
			if( list !=null)
			{
				ListIterator<XMLElement> iter = list.listIterator();
				while (iter.hasNext()) 
				{
					XMLElement xmlEl= iter.next();
					parseSort( xmlEl);
				}
			}
		}

		//Max Objects: 
		//root node's grandchildren
		xmlElm = (optionsXmlElm != null) ? optionsXmlElm.getOptionalChildWithName( "maxObjects") : null;
		if(xmlElm != null )
		{
			if( xmlElm.value_!=null && xmlElm.value_.length() >0)
			{
				try
				{
					// A non-numeric value such as abc raises NumberFormatException, reported as
					// cmBadAttribute naming maxObjects; a zero or negative number is accepted and
					// later treated as no limit.
					Integer intValue =new Integer( xmlElm.value_);
					nMaxObjectsQuerySize_ = intValue.intValue();		
				}
				catch( NumberFormatException e)
				{
					throw new CMException("cmBadAttribute",new CMException.Parm[]{new CMException.Parm("Name","maxObjects")});
				}
			}
		}

        //Skip Objects: 
		//root node's grandchildren
		xmlElm = (optionsXmlElm != null) ? optionsXmlElm.getOptionalChildWithName( "skipObjects") : null;
		if(xmlElm != null )
		{
			if( xmlElm.value_!=null && xmlElm.value_.length() >0)
			{
				try
				{
					Integer intValue =new Integer( xmlElm.value_);
					// A negative skip count makes every row satisfy i >= nFirstObjectQuerySize_,
					// so nothing is skipped.
					nFirstObjectQuerySize_ = intValue.intValue();		
				}
				catch( NumberFormatException e)
				{
					throw new CMException("cmBadAttribute",new CMException.Parm[]{new CMException.Parm("Name","skipObjects")});
				}
			}
		}
		
		//override info vars here for querySize - no differentiation between 
		//request sizeInfo vs non-sizeInfo
		if (bAllClasses_)
		{
			// A wildcard class request turns off size details and single-class sorting even if the
			// options asked for them.
			bIncludeSize_ = false;
			sortForClass_ = null;
		}
		CMExecutionContext currContext = CMExecutionContext.get();
		CMStore store = currContext.getStore();
		
		CMObjectClasses objectClasses = store.getObjectClasses();
		CMObjectClass queryObject = objectClasses.getClassByName("CMSystemProperties");
		// Looked up again on each parse and appended to the property list in doQuerySize.
		sizeInfoArrayProperty_ = queryObject.getProperty("sizeInfoArray");
	
		if (propertiesList_ == null) propertiesList_ = new ArrayList<CMProperty>();
		// propertiesList_ was set to null above, so each parse starts the list with these four
		// properties.
		propertiesList_.add(CMProperty.STOREID);
		propertiesList_.add(CMProperty.SEARCHPATH);
		propertiesList_.add(CMProperty.OBJECTCLASS);
		propertiesList_.add(CMProperty.DEFAULTNAME);		

		// Lock object paths, if needed
		
		if(lockObjectContext_)
		{
				// The path is marked for the lock manager and queued in lockedPaths_; doQuerySize
				// takes the locks through LockPaths and releases them in its finally block.
				objectContext_.setLockManagerUsageFlag( 10);
				addObjectContextToLockPaths( objectContext_);
		}
	}
	
	protected boolean parseClass( XMLElement xmlEl) throws CMException
	{
		boolean bSuccess = false;
		// The map collects entries across all class items of one request; getParams resets it to
		// null before the classes are parsed.
		if (objectClassesMap_ == null) objectClassesMap_ = new HashMap<String, Set<String>>();
		CMExecutionContext currContext = CMExecutionContext.get();
		CMStore store = currContext.getStore();
		CMObjectClasses objectClasses = store.getObjectClasses();
		String className = xmlEl.value_;
		if (className != null)
		{
			Map<String, SortedSet<String>> metadataClassesMap = CMDbStoreMetadataUtil.getClassesMap();
			// A value of exactly * selects every class in the metadata map and returns true.
			if (className.length() == 1 && className.charAt(0) == '*')
			{
				objectClassesMap_.putAll(metadataClassesMap);
				bAllClasses_ = true;
				bSuccess = true;
			}
			else
			{
				// An unknown class name adds nothing and returns false.
				CMObjectClass objectClass = objectClasses.getClassByName(className);
				if (objectClass != null)
				{
					int classId = objectClass.getID();
					String classIdString = String.valueOf(classId);
					Set<String> metadataClassEntry = (Set<String>) metadataClassesMap.get(classIdString);
					// Keys are the class ID as a decimal string; if the metadata map has no entry
					// for that ID, get yields null and null is stored as the value.
					objectClassesMap_.put(classIdString, metadataClassEntry);
					bSuccess = true;
				}
			}
		}
		return bSuccess;
	}	//end parseClass()
	
	void parseSort( XMLElement xmlEl) throws CMException
	{
		boolean bDescend = false;
		String strOrderBy = xmlEl.getOptionalChildValueWithName( "propName");
		String orderStr = xmlEl.getOptionalChildValueWithName( "order");
		// No order child means ascending; any value other than ascending or descending, compared
		// ignoring case, fails with cmInvalidOrder.
		if( orderStr != null)
		{
			if( orderStr.equalsIgnoreCase( "ascending" ))
				bDescend = false;
			else if( orderStr.equalsIgnoreCase( "descending" ))
				bDescend = true;
			else
			{
				throw new CMException( "cmInvalidOrder",
									   new CMException.Parm[]{
											new CMException.Parm( "Value", orderStr),
									});
			}
		}

		// Without a propName the item adds no column, even if its order was valid; columns keep
		// the order of the sortBy items.
		if( strOrderBy!=null) 
		{
			if (orderByColumns_ == null) orderByColumns_ = new ArrayList<CMDbStoreSizeUtil.OrderByColumn>();
	    	CMDbStoreSizeUtil.OrderByColumn orderBy = new CMDbStoreSizeUtil.OrderByColumn(bDescend, strOrderBy);
	    	orderByColumns_.add(orderBy);
		}
	}
	
	private void emitReponseStart()
	{
		emitTabs( 1);
		emit( baLT);
		emit( s2ba( getCMPrefixString()));
		emit( baColon);
		emit("querySizeResponse");   
		emit( baPropNSDecl_Seg1);
		emit( CMSOAPConstants.baCM_PREFIX);
		emit( baEqualsQuote);
		emit(s2ba( getBiBusNamespace()));
		// The cm1 namespace is declared only when a V1 namespace is configured; the cm
		// declaration's closing quote is emitted first.
		if( getCMS_V1Namespace()!=null)
		{
			emit( baQuote);
			emit( baPropNSDecl_Seg1);
			emit( s2ba("cm1"));
			emit( baEqualsQuote);
			emit( s2ba(getCMS_V1Namespace()));
		}
		emit( baQuote_GT_EOL);
	}
	
	public boolean handle( IConfiguration c, Request rq) throws CMException
	{
		boolean rc= false;
		CMExecutionContext ctx = CMExecutionContext.get();
		// Non-administrators get no output and a false result.
		if (ctx.getCurrentUserIsAdministrator())
		{
			emitReponseStart();
			rc = emitQueryResult();
			emitTabs( 1);
			emit( baLT_Slash);
			emit( s2ba( getCMPrefixString()));
			emit( baColon);
			emit("querySizeResponse");
			emit( baGT);			
		}

		return rc;
	}

	private boolean emitQueryResult() throws CMException
	{
		boolean rc = false;
		XMLElement xmlEl = getRootElement();
		XMLElement	xmlRequests = xmlEl.getOptionalChildWithName( "requests");
		if( xmlRequests!=null)		// a list of requests: emit one reply per query;
									// otherwise take params directly from payload
		{
			emitTabs( 2);
			emitArrayElement( CMSOAPConstants.baELEM_RETURNS, CMSOAPConstants.baCM_PREFIX,
							  CMSOAPConstants.baELEM_QUERYSIZEREPLY);
			List<XMLElement> queryList = xmlRequests.getChildren();
			// An empty requests element closes the array header as a self-closing element with a
			// size of 0 and returns false.
			if( queryList==null)        //	requests WAS present but no queries
			{
				out.print("0]\"/>\r\n");
				return rc;
			}
			
			// The header states the number of child queries, including any left unprocessed once
			// keepProcessingQueries_ turns false.
			emit( Integer.toString( queryList.size()));
			emit( baCloseSquare);
			emit( baQuote_GT_EOL);

			rc = emitQueryReplyElements( queryList, 3);

			emitTabs( 2);
			emit( baLT_Slash);
			emit( CMSOAPConstants.baELEM_RETURNS);
			emit( baGT_EOL);	
		}
		else
		{
			// Single-query payload: the root was already parsed by prepareRequest.
			rc = doQuerySize( xmlEl, 2);
		}
		return rc;
	}

	private boolean emitQueryReplyElements( List<XMLElement> elements, int indent)
			throws CMException
	{
		boolean rc = false;
		ListIterator<XMLElement> iter = elements.listIterator();
		// Processing stops early when keepProcessingQueries_ is false; the returned flag reflects
		// only the last query run.
		while (iter.hasNext() && keepProcessingQueries_) 
		{
			emitTabs( indent);
			emitElement( CMSOAPConstants.baELEM_SOAP_ITEM, CMSOAPConstants.baCM_PREFIX,
						 CMSOAPConstants.baELEM_RSP_QUERYSIZEREPLY);
			XMLElement xmlElItem =  iter.next();
			emit( baEOL); 
			rc = doQuerySize( xmlElItem, indent+1);
			emitTabs( indent);
			emit( baLT_Slash);
			emit( CMSOAPConstants.baELEM_SOAP_ITEM);
			emit( baGT_EOL);	
		}
		return rc;
	}

	public boolean doQuerySize( XMLElement requestElement, int nIndent)
			throws CMException 
	{
		boolean rc = false;

		// if we were called with a null requestElement it's an error,
		// so pretend that there was no query
		
		if( requestElement == null)
		{
			return rc;
		}
			
		getParams( requestElement);

		CMExecutionContext currContext = CMExecutionContext.get();
		CMStore store = currContext.getStore();
		
		CMStoreQueryResults results = null;
		CMStoreQuerySizeResults querySizeResults = null;

		try
		{
			// The SearchPath, Default name, objectClass and storeId are special cased and are always set.
			propertiesList_.add(sizeInfoArrayProperty_);
			CMProperty[] props = new CMProperty[propertiesList_.size()];
			propertiesList_.toArray(props);
			
			permissionFlags_ = 32768;
			
			LockPaths();

			// Create the query
			results = executeQueryWithResults(nIndent+1, objectContext_);
			// No results: the store is released and false returned before any queryResult element
			// is written; the finally block still releases locks.
			if (results == null)
			{
				store.release();
				return false;
			}
			
			querySizeResults = new CMStoreQuerySizeResults(this, sizeInfoArrayProperty_);
			CMDbStoreSizeUtil.OrderByColumn[] orderBy = null;
			
			// Sort columns apply only when a single class was requested and sortBy named at least
			// one column.
			if (orderByColumns_ != null && sortForClass_ != null)
			{
				orderBy = new CMDbStoreSizeUtil.OrderByColumn[orderByColumns_.size()];
				
				orderByColumns_.toArray(orderBy);
			}
			// The whole-store flag passed on is true only when the path was empty and the class
			// was *.
			querySizeResults.initialize(results, props, orderBy, bIncludeSize_, 
										bSearchInEntireCS_ && bAllClasses_, objectClassesMap_);
			
			// The first next() positions on the first row; with no rows the method returns false
			// and writes no queryResult element.
			if (querySizeResults.next() == false)
			{
				return false;
			}
			rc = true;

			// Rows go to a secondary stream so the header below can state the count before them.
			redirectToSecondaryStream( true);
			// emit objects from skipObjects up to maxObjects
			int i=0, nLastObject = nFirstObjectQuerySize_ + nMaxObjectsQuerySize_ - 1, displayPosition = 1;
			
			// if maxObjects is not specified or is <1, get ALL of the objects
			if (nMaxObjectsQuerySize_ < 1)
			{
				nLastObject = Integer.MAX_VALUE;
			}
			// Example: skipObjects 2 and maxObjects 3 give nLastObject 4, so rows at indexes 2, 3
			// and 4 are written with display positions 1 to 3; maxObjects 0 writes every row from
			// index 2 on.
			do
			{
				if (i > nLastObject)
				{
					break;
				}
				if (i >= nFirstObjectQuerySize_)
				{
					queryCount_++;
					writeObject(querySizeResults, props, "item", nIndent, displayPosition);
					if (bRecreate_)
						querySizeResults.saveInDatabase();
					displayPosition++;
				}
				i++;
			}
			while (querySizeResults.next());
		}
		finally
		{
			if (querySizeResults != null)
				querySizeResults.release();
			
			// Locks are released and redirection switched off even when the query throws.
			lockMgr_.releaseLocks();
			resetLockedPaths();
			redirectToSecondaryStream( false);
		}
		emitTabs( nIndent);
		emitArrayElement( s2ba( getQueryResultString()), CMSOAPConstants.baCM_PREFIX,
						  CMSOAPConstants.baTYPE_BASECLASS);
		// queryCount_ is raised once per row written by the loop above.
		emit( Integer.toString( queryCount_));
		emit( baCloseSquare);
		emit( baQuote_GT_EOL);
		
		// The buffered rows are copied out after the header, then the buffer is cleared before
		// returning.
		writeOutSecondaryStream();

		emitTabs( nIndent);
		emit( baLT_Slash);
		emit( s2ba( getQueryResultString()));
		emit( baGT_EOL);
		clearSecondaryStream();
		return rc;
	}

	public void validate(IConfiguration c, Request r) throws CMException
	{
	}

	private boolean bIncludeSize_, bRecreate_;
	/**
	 * Class ID string to metadata entry, filled by parseClass and handed to the size results.
	 */
	private Map<String, Set<String> > objectClassesMap_;
	private boolean bAllClasses_, bSearchInEntireCS_;
	private CMProperty sizeInfoArrayProperty_;
	private ArrayList<CMDbStoreSizeUtil.OrderByColumn> orderByColumns_;
	/**
	 * Non-null only for a single parsed class; gates the use of orderByColumns_.
	 */
	private String sortForClass_;
	/**
	 * A value below 1 means no limit on the rows written.
	 */
	private int nMaxObjectsQuerySize_;
	private int nFirstObjectQuerySize_;
}
