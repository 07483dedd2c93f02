/*
 * Serves a query command: it parses one request, or an array of requests under a "requests"
 * element, into a store path plus options, runs each against the store and writes the XML response
 * through the inherited emit methods. prepareRequest reads the first request's parameters early,
 * and getParams skips that same element once, so doQuery can call getParams for every request the
 * same way. handle wraps the output in a query response element and chooses a plain layout or a
 * "query multiple" layout, depending on whether the root carried an options element. A client
 * cache validator can skip the query when it matches, or can cause the emitted output to be
 * discarded once a new validator is computed. Membership queries reuse a cached response keyed on
 * the request XML and the content locale.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.constants.CMConstants;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.locking.CMLockManager;
import com.norbevia.cm.multitenancy.ReadTenantFilter;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.request.validator.CacheValidatorFactory;
import com.norbevia.cm.request.validator.ICacheValidatorCalculator;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMIntList;
import com.norbevia.cm.util.CMObjectID;
import com.norbevia.cm.util.CMSynchronizedLRUCache;
import com.norbevia.perfMonitor.PerfCategory;
import com.norbevia.perfMonitor.PerfMonitor;
import com.norbevia.perfMonitor.PerfTimer;
import com.ibm.cognos.pogo.zipi.ZipiFactory;
import com.ibm.cognos.pogo.zipi.ZipiTimer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Handles the "query" command of a CM object
 */
public class query extends AbstractQuery {

	public query(CMStore store) {
		super(store);
	}

	/**
	 * Timer category for doQuery; each timer is named from this category's name plus the path
	 * metric from getQueryMetricName, and timers start only while the category is enabled.
	 */
	private static final PerfCategory PERF_CATEGORY_DOQUERY = PerfMonitor.getCategory("TRACE!com.norbevia.cm.QUERY.doQuery", "", 5);

    /**
     * Set by prepareRequest only when an array request also has an options element at the root;
     * handle then uses emitQueryMultipleResult.
     */
    private boolean hasQueryMultipleOptions_ = false;
    
	/**
	 * Per-instance budget of audit entries; logQueryAuditEntry consumes one for each positive ID
	 * and adds nothing once the budget is used up.
	 */
	protected int maxQueryAuditEntries = AdvancedSettings.MAX_AUDIT_ENTRIES_PER_QUERY;
	
	/**
	 * Null when no cacheValidator element was sent, "?" when the element had no text, otherwise
	 * the client's value; after the result is emitted it may hold a new validator or
	 * "validatorCreateFailed".
	 */
	String cacheValidatorValue;

    /**
     * Leaves didGetParmUsingXMLEl_ on the element whose parameters were read: the root for a
     * single request, or the first child of "requests". When doQuery later reaches that same
     * element, getParams sees the match and does not parse it a second time.
     */
    @Override
    public void prepareRequest(IConfiguration config, Request request) throws CMException {
	    // Set up for a query, then read the header and collect up the parameter values
	    // to be used when processing the query
	
	    didGetParmUsingXMLEl_ = this.getRootElement();
	    // The root is kept here because didGetParmUsingXMLEl_ is moved to the first request below.
	    requestElem_ = didGetParmUsingXMLEl_;
	    
	    /*
	     * First check for the anticipated tags - if they aren't present, then we will just deal
	     * with one query. Declare them outside the if block so we can use them later.
	     */
		XMLElement xmlRequests = didGetParmUsingXMLEl_.getOptionalChildWithName("requests");
	
	    if(xmlRequests != null) {		
			isArrayOfRequests_ = true;
			
			// The root's validator is read and removed from the tree; emitQueryResult echoes
			// validator_ back after the results.
			XMLElement xmlEl = didGetParmUsingXMLEl_.getOptionalChildWithName("validator");
			if(xmlEl != null) {
				validator_ = xmlEl.value_;
				didGetParmUsingXMLEl_.deleteChildWithName("validator");
			}
			
	        // A root options element switches handle to the multiple layout and is the only place
	        // a cache validator is read from.
	        XMLElement queryMultipleOptions = didGetParmUsingXMLEl_.getOptionalChildWithName("options");	
			if(queryMultipleOptions != null){
			    hasQueryMultipleOptions_ = true;
			    
			    fetchCacheValidator(queryMultipleOptions);
	        }

	        // and get the first child to process first
			List<XMLElement> itemList = xmlRequests.getChildren();
			// Only the first child is taken here; if "requests" has no children, the root stays
			// selected and its own parameters are read.
			if (itemList != null) {
	            ListIterator<XMLElement> iter = itemList.listIterator();
				if(iter.hasNext()) {
					didGetParmUsingXMLEl_ = iter.next();
				}
			}
	    }
	
	    if(didGetParmUsingXMLEl_ == null) {
	    	return;
	    }
	
	    // Get the parameters that were passed to this instance
	    getParams(didGetParmUsingXMLEl_);
	}
    
    /**
     * Three cases: with no cacheValidator element cacheValidatorValue stays null; an element with
     * text stores that text and its responseAction attribute; an empty element stores "?" so that
     * a fresh validator is computed.
     */
    private void fetchCacheValidator(XMLElement queryMultipleOptions) {
        // get the cacheValidator, if available
        XMLElement cacheValidator = queryMultipleOptions
                .getOptionalChildWithName("cacheValidator");
        if (cacheValidator != null && cacheValidator.value_ != null) {
            // we did get a non-null cacheValidator
            cacheValidatorValue = cacheValidator.value_;
            // The attribute value is passed unchanged to the validator factory in both emitters.
            responseAction = cacheValidator.getAttribute("responseAction");
        } else if (cacheValidator != null) {
            // we got an element but no text - this is a signal that the caller
            // is honoring the caching contract, but the query wants to replace
            // the
            // validator with a new one.
            cacheValidatorValue = "?";
        }
    }
    
    /**
     * doQuery uses this name for the array element that wraps each result; subclasses may override
     * it.
     */
    protected String getQueryResultString() {
        return "queryResult";
    }
   
    // Give subclasses a way to bypass the "search" element altogether and use
    // some altogether different element to define the path(s) for getParams()
    protected XMLElement getSearchPath(XMLElement requestElement) {
        // A null result here makes getParams throw cmNoSelection.
        return requestElement.getOptionalChildWithName("search");
    }
    
    /**
     * Resets every per-request field to its default before reading, because one instance handles
     * each item of a request array in turn. It then reads the search path, properties, validator,
     * options and sort fields, and finally registers the path for locking when locking is forced.
     */
    @Override
    public void getParams(XMLElement requestElement)
            throws CMException {
        // prepareRequest already parsed this exact element. Clearing the marker means a later call
        // with the same element parses it again.
        if (didGetParmUsingXMLEl_ == requestElement && objectContext_ != null) {
            didGetParmUsingXMLEl_ = null;
            return;
        }

        if (lockedPaths_ == null)
            lockedPaths_ = new ArrayList<>();
        // The list is reused across requests, so it is emptied here instead of being replaced.
        lockedPaths_.clear();

        objectContext_ = null;
        bReturnSchemaInfo_ = false;

        // Defaults that the options below may override: inline data, 0 for the object limit and
        // skip count, 0 skipped bytes and -1 as the byte maximum.
        dataInline_ = true;
        nMaxObjects_ = 0;
        nFirstObject_ = 0;
        skipDataBytesParam_ = 0L;
        maxDataBytesParam_ = -1L;

        propertiesList_ = new ArrayList<CMProperty>(); // all properties listing

        orderByFields_ = null;

        permission_ = null;
        permissionFlags_ = 0;

        refProps_ = null;

        CMPropertySet propSet = getPropertySet();
        XMLElement xmlElm = getSearchPath(requestElement);

        // A missing or empty search text leaves objectContext_ null, which ends in cmNoSelection
        // below.
        if (xmlElm != null && xmlElm.value_ != null && xmlElm.value_.length() > 0) {
            String path = xmlElm.value_;
            // Descendant steps directly under /directory are refused before parsing; for example
            // "/directory//x" throws cmUnsupportedDirectoryDescendant.
            if (path.startsWith("/directory//")
                    || path.startsWith("/directory/descendant::")
                    || path.startsWith("/directory/descendant-or-self::")) {
                throw new CMException("cmUnsupportedDirectoryDescendant",
                        new CMException.Parm("Path", path));
            }
            objectContext_ = parsePath(xmlElm.value_);
        }
        if (objectContext_ == null) {
            throw new CMException("cmNoSelection");
        }

        // Each listed name is resolved against the property set by addProperty and collected in
        // propertiesList_, in document order.
        xmlElm = requestElement.getChildWithName("properties");
        if (xmlElm.hasChildren()) {
            // Read the property names to extract from the XML
            for (XMLElement item : xmlElm.getChildren()) {
                addProperty(item.value_, propertiesList_, propSet);
            }
        }

        // A validator inside the request element replaces any value taken from the root and is
        // removed from the tree after reading.
        xmlElm = requestElement.getOptionalChildWithName("validator");
        if (xmlElm != null) {
            validator_ = xmlElm.value_;
            requestElement.deleteChildWithName("validator");
        }

        XMLElement elOptions = requestElement.getOptionalChildWithName("options");
        if (elOptions != null) {
            // these options are not allowed for the query command
            for (String s : new String[]{"type", "upgrade", "options" }) {
                xmlElm = elOptions.getOptionalChildWithName(s);
                if (xmlElm != null) {
                    throw new CMException("cmBadOption",
                            new CMException.Parm("option", xmlElm.name_),
                            new CMException.Parm("command", "query"));
                }
            }

            // Each option read passes the current field value as its default, so an absent child
            // keeps the reset value from above.
            bReturnSchemaInfo_ = elOptions.getOptionalChildBooleanValueWithName("schemaInfo", bReturnSchemaInfo_);
            if (bReturnSchemaInfo_) {
                // Requesting schema info also sets bit 0x20 in permissionFlags_.
                permissionFlags_ |= 0x20;
            }

            nMaxObjects_ = elOptions.getOptionalChildIntValueWithName("maxObjects", nMaxObjects_);

            nFirstObject_ = elOptions.getOptionalChildIntValueWithName("skipObjects", nFirstObject_);

            // "MIME" moves data out of line, "MIMECompressed" also compresses it, and any other
            // value sets inline and uncompressed.
            String value = elOptions.getOptionalChildValueWithName("dataEncoding");
            if (value != null) {
                dataInline_ = true;
                dataCompressed_ = false;
                if (value.equals("MIME")) {
                    dataInline_ = false;
                } else if (value.equals("MIMECompressed")) {
                    dataInline_ = false;
                    dataCompressed_ = true;
                }
            }

            skipDataBytesParam_ = elOptions.getOptionalChildLongValueWithName("skipDataBytes", skipDataBytesParam_);

            maxDataBytesParam_ = elOptions.getOptionalChildLongValueWithName("maxDataBytes", maxDataBytesParam_);

            xmlElm = elOptions.getOptionalChildWithName("permission");
            // An empty permission text leaves permission_ null.
            if ((xmlElm != null) && (xmlElm.value_ != null) && (xmlElm.value_.length() > 0)) {
                permission_ = xmlElm.value_;
            }

            xmlElm = elOptions.getOptionalChildWithName("refProps");
            // refProps_ is created only when refProps has children, so parseRefProp always finds a
            // list; without them refProps_ stays null from the reset.
            if ((xmlElm != null) && xmlElm.hasChildren()) {
                refProps_ = new ArrayList<RefProp>();
                for (XMLElement xmlElRefProp : xmlElm.getChildren()) {
                    parseRefProp(xmlElRefProp, propSet);
                }
            }
        }

        // Sort fields are appended in document order, so the first sortBy child becomes the first
        // entry in orderByFields_.
        xmlElm = requestElement.getOptionalChildWithName("sortBy");
        if (xmlElm != null && xmlElm.hasChildren()) {
            // Read the order by fields from the XML
            for (XMLElement item : xmlElm.getChildren()) {
                parseSort(item);
            }
        }

        // The usage flag is set on the path, and the path joins lockedPaths_, which was emptied at
        // the start of this call.
        if (lockObjectContext_) {
            // hard path locking forced on
            objectContext_.setLockManagerUsageFlag(10);
            addObjectContextToLockPaths(objectContext_);
        }
    }
    
    /**
     * Accepts a property that is not internal when it or any of its subproperties has one of the
     * three listed array types; the check stops at the first match.
     */
    private boolean isValidRefProp(CMProperty prop) {
        if (prop.isInternal()) {
            return false;
        }
        
        for (CMProperty subProp : prop.getSubpropertiesAndSelf()) {
            CMPropertyTypes.Type subPropType = subProp.getType();
            
            if (subPropType == CMPropertyTypes.BIBUS_POLICYARRAY
                    || subPropType == CMPropertyTypes.BIBUS_USERCAPABILITYPOLICYARRAY
                    || subPropType == CMPropertyTypes.BIBUS_BASECLASSARRAY) {
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Reads the requested subproperties into props, then attaches them to every same-named
     * property that passes isValidRefProp. Each such property is added to propertiesList_ at most
     * once, and its lock is checked when it is added. Needs refProps_ to be non-null.
     */
    private void parseRefProp(XMLElement elRefProp, CMPropertySet propSet)
            throws CMException {
        XMLElement elProps = elRefProp.getChildWithName("properties");
        ArrayList<CMProperty> props = new ArrayList<CMProperty>();
        if (elProps.hasChildren()) {
            for (XMLElement item : elProps.getChildren()) {
                // property at position 0 is a reference property
                // further properties are ref properties subproperties							
                addProperty(item.value_, props, propSet);
            }
        }
        
        String strName = elRefProp.getChildValueWithName("refPropName");
        List<CMProperty> sameNameProperties = propSet.getProperties(strName);
        // Only a null list counts as an unknown name; a name whose properties all fail
        // isValidRefProp adds nothing and raises no error.
        if (sameNameProperties == null){
            throw new CMException("cmBadProp", new CMException.Parm("Value", strName));
        }
        
        for (CMProperty prop : sameNameProperties) {
            if (isValidRefProp(prop)) {
                RefProp refProp = new RefProp(prop, props);
                refProps_.add(refProp);                
                // This check prevents a duplicate when the same property was already listed under
                // properties.
                if (!propertiesList_.contains(prop)) {
                    propertiesList_.add(prop);                
                    checkPropertyLock(prop);
                }
            }
        }
    }
    
    /**
     * The order is optional, matched without regard to case, and defaults to ascending. It is
     * validated even when propName is missing, and a sort element without propName is then
     * ignored.
     */
    void parseSort(XMLElement xmlEl) throws CMException {
        boolean bDescend = false;
        String strOrderBy = xmlEl.getOptionalChildValueWithName("propName");

        String orderStr = xmlEl
                .getOptionalChildValueWithName("order");
        if (orderStr != null) {
            if (orderStr.equalsIgnoreCase("ascending")) {
                bDescend = false;
            } else if (orderStr.equalsIgnoreCase("descending")) {
                bDescend = true;
            } else {
                throw new CMException("cmInvalidOrder",
                        new CMException.Parm("Value", orderStr));
            }
        }

        if (strOrderBy != null) {
            // Prefix property Name
            CMProperty prop = getSortProperty(strOrderBy);
            if (orderByFields_ == null) {
                orderByFields_ = new ArrayList<OrderByField>();
            }
            OrderByField orderBy = new OrderByField(bDescend, prop);
            orderByFields_.add(orderBy);
        }
    }
    /**
     * Strips any prefix up to the first colon, so "cm:name" becomes "name". It takes the first
     * property with that name and requires it to be searchable, and it replaces a multilingual
     * string or token property with its default multilingual property. An unknown name throws
     * cmBadProp; a name that cannot be sorted throws cmBadSOAPOrderByProp.
     */
    public CMProperty getSortProperty(String strOrderBy) throws CMException {
        CMProperty prop = null;
        List<CMProperty> props = null;

        // Prefix property Name
        String propName = strOrderBy;
        int sepPos = strOrderBy.indexOf(':');
        if (sepPos != -1) {
            propName = strOrderBy.substring(sepPos + 1);
        }

        CMPropertySet propSet = getPropertySet();
        props = propSet.getProperties(propName);
        if (props != null && props.size() != 0) {
            prop = props.get(0);
            if (!prop.isSearchable()){
                throw new CMException("cmBadSOAPOrderByProp",
                        new CMException.Parm("Propname", propName));
            }
            CMPropertyTypes.Type propType = prop.getType();
            if ((propType == CMPropertyTypes.BIBUS_MULTILINGUALSTRING)
                    || (propType == CMPropertyTypes.BIBUS_MULTILINGUALTOKEN)) {
                CMProperty defaultProp = prop
                        .getDefaultMultilingualProperty();
                if (defaultProp == null) {
                    throw new CMException("cmBadSOAPOrderByProp",
                            new CMException.Parm("Propname",
                                    propName));
                } else {
                    prop = defaultProp;
                }
            }
        } else {
            throw new CMException("cmBadProp",
                    new CMException.Parm("Value", propName));
        }
        
        return prop;
    }
	
    
    /**
     * Writes the opening query response tag with the base namespace declaration, plus a "cm1"
     * declaration when a V1 namespace is set. resetOutput calls it again, so a cleared buffer
     * starts with the same header.
     */
    private void emitReponseStart() {
        emitTabs(1);
        emit(baLT);
        emit(s2ba(getCMPrefixString()));
        emit(baColon);
        emit(CMSOAPConstants.baELEM_RSP_QUERY);
        emit(baPropNSDecl_Seg1); // base response namespace
        emit(CMSOAPConstants.baCM_PREFIX);
        emit(baEqualsQuote);
        emit(s2ba(getBiBusNamespace()));
        if (getCMS_V1Namespace() != null) { // we have to point to the
                                                               // old namespace
            emit(baQuote);
            emit(baPropNSDecl_Seg1);
            emit(s2ba("cm1"));
            emit(baEqualsQuote);
            emit(s2ba(getCMS_V1Namespace()));
        }
        emit(baQuote_GT_EOL);
    }

	/**
	 * The closing tag is written after either emitter returns, so output that an emitter reset and
	 * rewrote is still wrapped correctly. The result is whatever that emitter returned.
	 */
	@Override
    public boolean handle(IConfiguration config, Request request) throws CMException {
		boolean rc = false;
	
	    // base response elements
	    
        emitReponseStart();
	    // Only array requests with an options element at the root reach the multiple layout;
	    // single requests, and arrays without root options, use emitQueryResult.
	    if(hasQueryMultipleOptions_ == true){
	    	rc = emitQueryMultipleResult();	    	
	    }
	    else{
	        rc = emitQueryResult();
	    }
	    
	    emitTabs(1);
	    emit(baLT_Slash);
	    emit(s2ba(getCMPrefixString()));
	    emit(baColon);
	    emit(CMSOAPConstants.baELEM_RSP_QUERY);
	    emit(baGT);	
	    return rc;
	}
	
	/**
	 * When the client validator matches, no query runs and only the validator elements are
	 * written. Otherwise an array request writes a returns array sized to its child count with one
	 * reply per child, and a single request goes straight to doQuery. A new validator is then
	 * computed from the input SOAP stream unless validatorIsDataMime_ is set.
	 */
	private boolean emitQueryResult() throws CMException {
        boolean rc = false;

        XMLElement xmlEl = getRootElement();
        
        ICacheValidatorCalculator cacheValidator = null;
        /*
         * Now check for validator, and whether or not the contents match that
         * validator (don't run the query or restore if they do)
         */
        boolean validatedContent = false;
        // The factory receives the search paths of every request, so one validator covers a whole
        // array.
        if (cacheValidatorValue != null) {
        	CacheValidatorFactory factory = new CacheValidatorFactory();
        	ArrayList<String> paths = getSearchPaths(xmlEl);
        	cacheValidator = factory.getValidatorCalculator(paths,cacheValidatorValue,responseAction);    
        	validatedContent = cacheValidator.validatorMatches();
        } 
        
        if (!validatedContent) {
            // Do we have an array of requests within the body?
        	XMLElement xmlRequests = xmlEl.getOptionalChildWithName("requests");
			if (xmlRequests != null) {
				
				emitTabs(2);
				emitArrayElement(CMSOAPConstants.baELEM_RETURNS, CMSOAPConstants.baCM_PREFIX, CMSOAPConstants.baELEM_RSP_QUERYREPLY );
				
				List<XMLElement> queryList = xmlRequests.getChildren();
				if (queryList == null) {
                    // With no children, a count of zero is written and the array element closes
                    // itself, so no closing tag follows.
                    out.print("0]\"/>\r\n");
				} else {
					emit(Integer.toString(queryList.size()));
					emit(baCloseSquare );
					emit(baQuote_GT_EOL);
					// Replies are nested one level below the array element, which sits at depth 2.
					rc = emitQueryReplyElements(queryList, 3);
					emitTabs(2);
					emit( baLT_Slash);
					emit(CMSOAPConstants.baELEM_RETURNS);
					emit(baGT_EOL);
				}
			} else {
				// single query request
				rc = doQuery(xmlEl, 2); // base response structure, "queryResult"
							// size               
			}
		} 
		
        if (cacheValidator != null) { 
        	if (!validatorIsDataMime_ && !validatedContent) {
        		// Calculate a new validator
        		String responseValidator = cacheValidator.calculateNewValidator(getInputSOAPStream());
        		if(responseValidator != null){
        			cacheValidatorValue = responseValidator;
	        		// When the calculator reports the response as validated, everything written so
	        		// far is replaced by the response start alone; the validator elements below
	        		// are still written.
	        		if(cacheValidator.responseValidated()){
	        			resetOutput();
	        		} 	
        		}
        		else {
        			// A null from the calculator is reported to the client as this marker string.
        			cacheValidatorValue = "validatorCreateFailed";
        		}
        	}

            // still need to set the cacheValidator, even though data
            // is in a Mime part.
            emitTabs(2);
            // cacheValidator is built only when cacheValidatorValue was non-null, so getBytes
            // never sees null here.
            emitElement(CMSOAPConstants.baELEM_CACHEVALIDATOR, CMSOAPConstants.baXSD_PREFIX, CMSOAPConstants.baXSD_STRING, cacheValidatorValue.getBytes());  
        }
        
        if (validator_ != null) {
            emitTabs(2);
            emitElement(CMSOAPConstants.baELEM_VALIDATOR, CMSOAPConstants.baXSD_PREFIX, CMSOAPConstants.baXSD_STRING, validator_.getBytes());
        }
        
        return rc;
	}
	
	/**
	 * Collects the non-empty search text of each child of "requests". For a single request it uses
	 * the original text of the already parsed objectContext_, and it returns an empty list when
	 * that is null.
	 */
	private ArrayList<String> getSearchPaths(XMLElement xmlEl){
    	ArrayList<String> paths = new ArrayList<String>();
    	XMLElement xmlRequests = xmlEl.getOptionalChildWithName("requests");
		if (xmlRequests != null) {			
			List<XMLElement> queryList = xmlRequests.getChildren();
			if (queryList != null) {
	            ListIterator<XMLElement> iter = queryList.listIterator();
				while(iter.hasNext()) {
					XMLElement requestElement = iter.next();
			        XMLElement xmlElm = getSearchPath(requestElement);
			        if (xmlElm != null && xmlElm.value_ != null && xmlElm.value_.length() > 0) {
			        	paths.add(xmlElm.value_);
			        } 
				}
			}
		} else if  (objectContext_ != null){
			paths.add(objectContext_.getOriginalPath());
		}
		return paths;

	}	
	
	/**
	 * Unlike emitQueryResult, it always writes a wrapper element and a cacheValidator element,
	 * using "?" when no value is held, and it handles only the "requests" array. A matching
	 * validator leaves the wrapper containing just the cacheValidator element.
	 */
	private boolean emitQueryMultipleResult() throws CMException {
        boolean rc = false;

        XMLElement xmlEl = getRootElement();
        
        ICacheValidatorCalculator cacheValidator = null;
        boolean validated = false;
        
        if (cacheValidatorValue != null) {
            // A cacheValidator exists; check it against the contents.
        	CacheValidatorFactory factory = new CacheValidatorFactory();
        	ArrayList<String> paths = getSearchPaths(xmlEl);
        	cacheValidator = factory.getValidatorCalculator(paths,cacheValidatorValue,responseAction);
            validated = cacheValidator.validatorMatches();
        }

        // Depth 2 for the wrapper, 3 for the replies array and the cacheValidator, and 4 for each
        // reply.
        int indent = 2;
        emitTabs(indent);

        emitElement(CMSOAPConstants.baELEM_RSP_QUERYRESULT, CMSOAPConstants.baCM_PREFIX, CMSOAPConstants.baELEM_RSP_QUERYMULTIPLERESULT );
        emit(baEOL);

        if (!validated) {
            XMLElement xmlRequests = xmlEl.getOptionalChildWithName("requests");
            if (xmlRequests != null) {
                emitTabs(indent + 1);
                emitArrayElement( CMSOAPConstants.baELEM_RSP_REPLIES, CMSOAPConstants.baCM_PREFIX, CMSOAPConstants.baELEM_RSP_QUERYREPLY );

                List<XMLElement> queryList = xmlRequests.getChildren();
                if (queryList == null) {
                    // An empty request list writes a count of zero and self-closes the replies
                    // element.
                    out.print("0]\"/>\r\n");
                } else {
                    emit(Integer.toString(queryList.size()));
                    emit(baCloseSquare);
                    emit(baQuote_GT_EOL);
                    rc = emitQueryReplyElements(queryList, indent + 2);
                    emitTabs(indent + 1);
                    emit(baLT_Slash);
                    emit(CMSOAPConstants.baELEM_RSP_REPLIES);
                    emit(baGT_EOL);
                }
            }
        }

        if (cacheValidator != null) {
            if (!validatorIsDataMime_ && !validated) {
                // Calculate a new validator (actually, should be a new
                // query multiple validator, which would be a list of all
                // validators for each query result.  But, with caching this
                // could be expensive - especially at the gateway.
                String responseValidator = cacheValidator.calculateNewValidator(getInputSOAPStream());
                if(responseValidator != null){
                    cacheValidatorValue = responseValidator;
                    if(cacheValidator.responseValidated()){
                        // After the reset only the response start is present, so the wrapper's
                        // opening is emitted again to keep the closing tag below balanced.
                        resetOutput();
                        emitTabs(indent);
                        emitElement(CMSOAPConstants.baELEM_RSP_QUERYRESULT, CMSOAPConstants.baCM_PREFIX, CMSOAPConstants.baELEM_RSP_QUERYMULTIPLERESULT );
                        emit(baEOL);
                    }                  
                }
                else{
                    cacheValidatorValue = "validatorCreateFailed";
                }               
            }
        }

        /* test for cacheValidator again, in case an error in the request left
         * it without being assigned.
         */
        if (cacheValidatorValue == null) {
            cacheValidatorValue = "?";
        }
        // still need to set the cacheValidator, even though data
        // is in a Mime part.
        emitTabs(indent+1);
        emitElement(CMSOAPConstants.baELEM_CACHEVALIDATOR, CMSOAPConstants.baXSD_PREFIX, CMSOAPConstants.baXSD_STRING, cacheValidatorValue);

        emitTabs(indent);
        emit(baLT_Slash);
        emit(CMSOAPConstants.baELEM_RSP_QUERYRESULT);
        emit(baGT_EOL);
        return rc;
	}
		
	/**
	 * Discards everything emitted so far by replacing oStream with a new empty
	 * ByteArrayOutputStream and clearing Attachments, then rewrites the response start. Callers
	 * only need to re-emit what follows it.
	 */
	private void resetOutput(){
		this.oStream = new ByteArrayOutputStream();
		this.Attachments.clear();
		
		emitReponseStart();
	}
	
	/**
	 * Wraps each request in an item element and runs doQuery on it, stopping before the next item
	 * once keepProcessingQueries_ turns false. The returned value is the result of the last
	 * doQuery.
	 */
	private boolean emitQueryReplyElements(List<XMLElement> elements, int indent) throws CMException {
		boolean rc = false;

        ListIterator<XMLElement> iter = elements.listIterator();
        ZipiTimer topTimer = ZipiFactory.getCurrentTimer();
        String step = null;
        // A per-item Zipi timer is used only when a current timer exists and it has a current
        // step.
        if (topTimer != null)
            step = topTimer.getCurrentStep();
        
		while(iter.hasNext() && keepProcessingQueries_) {      
	        emitTabs(indent);
	        emitElement(CMSOAPConstants.baELEM_SOAP_ITEM,CMSOAPConstants.baCM_PREFIX, CMSOAPConstants.baELEM_RSP_QUERYREPLY);   
	        XMLElement xmlElItem = iter.next();
	        
	        emit(baEOL);
	        ZipiTimer timer = null;
	        try {
	            if (step != null) {
	                timer = ZipiFactory.startTimer();
	                timer.setAction("CM QUERY");
	                timer.setTargetService("contentManagerService");
	                if (objectContext_ != null)
	                    timer.setObjectPath(objectContext_.getOriginalPath());
	            }
	            rc = doQuery(xmlElItem, indent + 1);
	        } finally {
	            // The timer is stopped even when doQuery throws.
	            if (timer != null) {
	                timer.stop();
	            }
	        }
            
	        emitTabs(indent);
	        emit(baLT_Slash);
	        emit(CMSOAPConstants.baELEM_SOAP_ITEM);
	        emit(baGT_EOL);
	    }
		
		return rc;
	}
	
	/**
	 * Parses the request, then either serves a membership query from its cached text or queries
	 * the store, locking either by object IDs or by paths. A result array header carrying
	 * queryCount_ is written, followed by the secondary stream or the cached text. A null element
	 * returns false with no output.
	 */
	public boolean doQuery(XMLElement requestElement, int nIndent)
	        throws CMException {
	    
	    boolean rc = false;
	    if (requestElement == null) 
	        return rc;
	
	    getParams(requestElement);
	
	    PerfTimer timerQuery = null;
        CMExecutionContext currContext = CMExecutionContext.get();
        CMStore store = currContext.getStore();
        
        ReadTenantFilter backedUpTenantFilter = null;
        
	    try {
	        if (objectContext_ != null && PERF_CATEGORY_DOQUERY.isEnabled()) {
	            String queryMetricName = query.getQueryMetricName(objectContext_);
	            timerQuery = PerfMonitor.getTimer(PERF_CATEGORY_DOQUERY.getName() + ".path="
	                    + queryMetricName);
	            timerQuery.start();
	        }
                
	        // Besides detecting membership, this call loads any cached response and sets
	        // queryCount_ from it.
	        boolean isMembership = isMembershipQuery(requestElement);
	        // If we have a cached response availble, no need to go to the
	        // store, just use the cached data.
	        if( !isMembership || membershipCacheResponseValue_ == null) {      
	            if(CMLockManager.shouldLockObjectIDs(objectContext_)) {
	                // lock by object IDs rather than by paths
	                queryCount_ = 0;
	                ArrayList<CMObjectID> objIDs = getObjectIDsFromPathWithoutLock();
	                if(objIDs != null && objIDs.size() > 0){
	                    // Every ID found is locked, including any that the existence check below
	                    // then drops.
	                    int[] objIDsToLock = getCMIDs(objIDs);
	                    LockObjectIDs(objectContext_, objIDsToLock);
	                    // Only IDs that still resolve in the store are passed on. If none do, the
	                    // query runs nothing and the result array reports a count of zero.
	                    int[] objIDsToQuery = adjustObjListsByStoreIDs(objIDs);
	                    rc = executeQueryByObjIDs(nIndent + 1, objIDsToQuery);
	                }
	            } else {
	                if(isCurrentUserAccountQuery(objectContext_)) {
	                    // The current filter is saved before checkAndAugmentReadTenantIds may
	                    // change it; the finally block puts it back.
	                    backedUpTenantFilter = currContext.getReadTenantFilter();
	                    checkAndAugmentReadTenantIds(currContext, store);
	                }
	                
	                // Locks the collected lockedPaths_ before the path query runs.
	                LockPaths();
	                rc = executeQuery( nIndent + 1 );
	            }
	        }
            emitTabs(nIndent);
            emitArrayElement(s2ba(getQueryResultString()), CMSOAPConstants.baCM_PREFIX, CMSOAPConstants.baTYPE_BASECLASS);
            emit(Integer.toString(queryCount_));
            emit(baCloseSquare);
            emit(baQuote_GT_EOL);
            if(isMembership) {
                if(membershipCacheResponseValue_ == null) {                	
                    // The first run caches the count and the buffered text as "count;text", for
                    // example "3;" followed by the XML, and isMembershipQuery splits that at the
                    // first semicolon.
                    membershipCacheResponseValue_ = secondaryStreamToString(); 
                    String cachedString = String.valueOf(queryCount_) + ";" + membershipCacheResponseValue_; 
                    setMembershipCachedValue(membershipCacheRequestValue_, cachedString);
                }
                emit(membershipCacheResponseValue_);
                
            } else {
                writeOutSecondaryStream();
            }
	        emitTabs(nIndent);
	        emit(baLT_Slash);
	        emit(s2ba(getQueryResultString()));
	        emit(baGT_EOL);
	        // Clearing the stream lets the next request in an array start with an empty buffer.
	        clearSecondaryStream();
                
		} finally {		        
		        if (timerQuery != null) {
		            timerQuery.stop();
		        }    
		        if(backedUpTenantFilter != null) {
		            currContext.setReadTenantFilter(backedUpTenantFilter);
		        }
		}
		
		return rc;
	}
	
    /**
     * Adds an entry only for positive IDs while budget remains. Short-circuit evaluation means the
     * counter is decremented only for positive IDs; with a budget of 2, the third positive ID
     * finds 0 and is not logged.
     */
    @Override
    protected void logQueryAuditEntry(int cmid, CMObjectClass objectClass) throws CMException {        
        CMExecutionContext currContext = CMExecutionContext.get();
        if (cmid > 0 && maxQueryAuditEntries-- > 0) {
            currContext.getAuditContext().add(cmid, objectClass);
        }
    }
    
    /**
     * Cached result text for the current membership query, with its count prefix already removed;
     * null means no cache hit.
     */
    protected String membershipCacheResponseValue_ = null;
    /**
     * Cache key built from the request XML and locale; doQuery uses it to store a new result.
     */
    protected String membershipCacheRequestValue_ = null;
    
    /**
     * Detects membership queries and looks up a cached response for them.
     * 
     * @param requestElement
     * @return true if the query is a membership query
     */
    public boolean isMembershipQuery(XMLElement requestElement) {     
        // objectContext_ is non-null here because getParams throws cmNoSelection otherwise.
        CMStorePathStep firstStep = objectContext_.size() > 0 && !objectContext_.isUnion() ? objectContext_.stepAt(0) : null; 
        if (firstStep != null) {
            CMConstants.FunctionDef function = firstStep.getNodeSetFunction();
            if (function == CMConstants.FUNC_MEMBERSHIP_DEF) {  
                // no query caching if the path contains '~'
                if( (objectContext_.getOriginalPath().indexOf('~') >= 0))
                    return false;
                CMExecutionContext ctx = CMExecutionContext.get();
                String requestStr = requestElement.makeXML(null, true, false);
                String locale;
				try {
					locale = ctx.getCurrentUserContentLocale().toString();
				} catch (Exception ex) {
					// If all else fails use the 'en' locale
					locale = "en";
				}
				// static request executions are different from runtime
                // and need to be cached seperately
                if(ctx.executingStaticRequest()){
                    membershipCacheRequestValue_ = requestStr + locale + "static";
                }
                else{
                    membershipCacheRequestValue_ = requestStr + locale;
                }
                membershipCacheResponseValue_ = getMembershipCachedValue(membershipCacheRequestValue_);
             	if(membershipCacheResponseValue_ != null) {
             		int pos = membershipCacheResponseValue_.indexOf(';');
             		String count = membershipCacheResponseValue_.substring(0,pos);
             		queryCount_ = Integer.parseInt(count);
             		membershipCacheResponseValue_ = membershipCacheResponseValue_.substring(pos+1);
             	}
 
                return true;  
            }
        }
        
        return false;
    }
    
    protected static CMSynchronizedLRUCache validatorMapping_ = null;
    boolean isContentQuery_ = true;
    XMLElement requestElem_ = null;
    String responseCRC_ = null;
    String validatorBegin_ = null;
	/**
	 * responseAction attribute of the cacheValidator option, passed unchanged to the validator
	 * factory.
	 */
	private String responseAction;
    
    /**
     * 
     * @param path Content Manager path object
     * @return name of the metric for this path
     */
    public static String getQueryMetricName(CMStoreXPath path)
    {
        // A union maps to "compound", and a path whose first step uses a node-set function maps to
        // that function's name. Any other path maps to its original text with each bracketed
        // filter removed: "/content/folder[@name='a']/report" appends "/content/folder", skips to
        // the ']', finds no further '[', then appends "/report".
        if (path.isUnion())
            return "compound";

        int numSteps = path.size();
        CMStorePathStep firstStep = numSteps > 0 ? path.stepAt(0) : null;
        CMConstants.FunctionDef function = null;

        // Return function name
        if (firstStep != null && (function = firstStep.getNodeSetFunction()) != null)
            return function.getName();

        // Find all object path segments with filters and skip them
        String origPath = path.getOriginalPath();
        StringBuffer pathBuffer = new StringBuffer();
        int indLast = origPath.length() - 1;
        int indStart = origPath.indexOf('[');
        int indEnd = -1;
        while (indStart >= 0) {
            if (indStart > 0) {
                pathBuffer.append(origPath.substring(indEnd + 1, indStart));
            }
            indEnd = origPath.indexOf(']', indStart);
            if (indEnd == indLast) {
                break;
            }
            indStart = origPath.indexOf('[', indEnd);
        }
        if (indEnd < indLast)
            pathBuffer.append(origPath.substring(indEnd + 1));
        return pathBuffer.toString();
    }
    
    
    /**
    * Retrieves object IDs based on a search path, without
    * locking the retrieved objects. This is called to retrieve a list
    * of object IDs based on the search path, without any locking done
    * @return As list of object IDs based on the path
    * @throws CMException
    */
   private ArrayList<CMObjectID> getObjectIDsFromPathWithoutLock() throws CMException {
       // Held locks are released and locked paths cleared before IDs are read; only the first step
       // of the path is used, with the parsed order-by fields.
       lockMgr_.releaseLocks();
       resetLockedPaths();
       OrderByField[] orderByFields = this.getOrderByFields();
       return CMExecutionContext.get().getStore().getIDs(objectContext_.stepAt(0), orderByFields);
   }
   
   /**
    * Takes list of object IDs and removes all of those which aren't in the Store.
    * @param objectIDList
    * @return an array of integers with the revised list of object IDs
    * @throws CMException
    */
   private int[] adjustObjListsByStoreIDs( ArrayList<CMObjectID> objectIDList ) throws CMException {
       // Null or empty input yields null, which executeQueryByObjIDs treats as nothing to query.
       if ( objectIDList == null || objectIDList.size() <= 0 ) {
           return null;
       }

       CMIntList ret = new CMIntList( objectIDList.size() );
       int count = 0;

       // Each ID is checked with its own admin query on its store ID and kept only if a row comes
       // back, so input order is kept; for example, IDs 4, 7 and 9 with 7 gone give 4 and 9.
       for ( int i = 0 ; i < objectIDList.size() ; i++ ) {

           CMObjectID objID = objectIDList.get( i );
           String storeID = objID.getStoreID();
           CMStoreXPath storePath = CMStoreXPath.fromStoreID( storeID );
           
           CMStoreQueryResults rs = null;
           try {
               rs = CMExecutionContext.get().getStore().executeQuery( storePath, null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null );

               if ( rs != null && rs.next() ) {
                   count++;
                   ret.add( objID.getCMID() );
               }
           } finally {
               // The result set is released even when next throws.
               if (rs != null)
                   rs.release();
           }
       }
       ret.setSize( count );
       return ret.toArray();
   }
   
   /**
    * Takes a list of Object IDs for this user and searches the Store to get the related
    * data.
    * @param nIndent - indentation parameter for the XML/SOAP output
    * @param objIDs - an array of object IDs
    * @return is not used
    * @throws CMException
    */
   private boolean executeQueryByObjIDs( int nIndent, int[] objIDs ) throws CMException {
       
       // Returns with no output, leaving queryCount_ at the 0 set in doQuery.
       if ( objIDs == null || objIDs.length == 0) {
           return false;
       }
       // Output goes to the secondary stream so that doQuery can write the count header before it;
       // the path with its first step rewritten is queried for the given IDs. The method always
       // returns false.
       redirectToSecondaryStream(true);
       CMStorePath rewrittenPath = CMStorePath.rewriteFirstStep(objectContext_);
       executeQuery(nIndent, rewrittenPath, objIDs);
       redirectToSecondaryStream(false);
       return false;
   }
   
   /**
    * Copies each CMID in list order; null or empty input gives null.
    */
   private int[] getCMIDs( ArrayList<CMObjectID> objectIDList ) {
	   if ( objectIDList == null || objectIDList.size() <= 0 )
		   return null;
	   int[] ids = new int[objectIDList.size()];
	   for(int i=0;i<objectIDList.size();i++){
		   CMObjectID idObj = objectIDList.get(i);
		   ids[i] = idObj.getCMID();
	   }
	   return ids;
   }
	
    /**
     * Checks the parsed path against the user context unless a static request is running or
     * manager's bThisIsATrustedProcess_ flag is set; it relies on objectContext_ having been set
     * by getParams.
     */
    @Override
    /**
    * Called for this query instance to do the necessary security checks before
    * continuing
    */
    public void validate(IConfiguration config, Request request) throws CMException {
    	// Static requests and trusted processes skip the user context check
    	if (!CMExecutionContext.get().executingStaticRequest() 
    			&& !manager.bThisIsATrustedProcess_) {
    		objectContext_.validateWithUserContext();   
    	}
    }
}
