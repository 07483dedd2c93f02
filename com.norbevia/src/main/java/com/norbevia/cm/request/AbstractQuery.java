/*
 * Turns store query results into SOAP-style XML for a request handler, with large data either
 * inlined as base64 or sent as numbered MIME attachments referenced by cid.
 * executeQueryWithResults first rewrites the requested property list through massageProperties,
 * which records column positions and helper columns in a fresh QueryContext and sets permission
 * bits. It then runs the store query through CMWhileDeadlockExecutor, which calls one of the
 * public ...InDeadlockLoop methods by reflection. executeQuery walks the rows, applies first/max
 * paging and hands each visible row to writeObject, which emits one element per property by type
 * and can expand reference properties into nested objects through RefPropQuery. The positions
 * stored in queryContext_ must match the property array given to the store, so massageProperties
 * has to run before that array is built.
 */
package com.norbevia.cm.request;

import com.norbevia.cm.cam.azn.AznUtil;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.dbstore.CMDbStoreFactory;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringMapEntryArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringNameValuePair;
import com.norbevia.cm.dbstore.properties.CMDbStoreTypedNameValuePairArray;
import com.norbevia.cm.dbstore.properties.CMNamedReference;
import com.norbevia.cm.dbstore.properties.CMNamedReferenceArray;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.multipart.ResponseFileAttachment;
import com.norbevia.cm.multitenancy.ReadTenantFilter;
import com.norbevia.cm.properties.CMArrayPropertyValue;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMBasePropertyValue;
import com.norbevia.cm.properties.CMFaultDetailArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.CMPropertySet;
import com.norbevia.cm.properties.CMPropertySets;
import com.norbevia.cm.properties.CMPropertyTypeRender;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMPropertyValue;
import com.norbevia.cm.properties.CMTypedNameValuePair;
import com.norbevia.cm.properties.CMTypedNameValuePairArray;
import com.norbevia.cm.properties.CMUncheckedArray;
import com.norbevia.cm.properties.CMUncheckedComplexScalor;
import com.norbevia.cm.properties.DataPropertyHelper;
import com.norbevia.cm.request.validator.CacheValidatorUtils;
import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.server.XMLPolicyTransformer;
import com.norbevia.cm.server.routing.RoutingManager;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreObjectNotFound;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMWhileDeadlockExecutor;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.CMStoreXPathStep;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.trustedServices.trustedService;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMStringUtils;
import com.norbevia.cm.util.CMTempOutputStream;
import com.norbevia.cm.util.CMTrustedServiceUtil;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cm.util.CMStreamUtils;
import com.norbevia.cmutils.xml.XMLUtils;
import com.norbevia.perfMonitor.PerfMeasure;
import com.norbevia.perfMonitor.PerfMonitor;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.MalformedInputException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.GZIPInputStream;

import org.xml.sax.SAXException;

/**
 * The protected fields hold the request's options and are read, and partly rewritten, while a
 * query runs; nFirstObject_, nMaxObjects_, validator_ and permissionFlags_ all change during
 * execution.
 */
public abstract class AbstractQuery extends RequestHandler
{
    public AbstractQuery(CMStore store)
    {
        super(store);
    }

    /**
     * Counts data reads and their sizes; handleDataProperty adds each data item's full stored
     * size, not the slice that is actually returned.
     */
    private static final PerfMeasure PERF_OUTPUT_READS = PerfMonitor.getMeasure("com.norbevia.cm.Class.output.reads", 
            "The number of class output reads and their size", 5);

    /**
     * Bits of QueryContext.optionsMask_ that record which of the three option properties were
     * asked for; massageProperties merges them into one OPTIONS column and writeObject splits the
     * value back out. Example: asking for RUNOPTIONS and OPTIONS gives mask 2 | 1 = 3.
     */
    private static final int PROP_OPTIONS = 1;
    private static final int PROP_RUNOPTIONS = 2;
    private static final int PROP_DEPLOYMENTOPTIONS = 4;
    
	/**
	 * Factor from maxInlineDataSize_, which is given in megabytes, to the byte count compared with
	 * totalInlineDataSize_.
	 */
	private static final long Megabyte = 1024*1024L;

	/**
	 * Whether the current query runs as a static request; refreshed at the start of each
	 * executeQueryWithResults and read later by isCredentialReadable.
	 */
	private boolean isStaticRequest_;
	
	/**
	 * Column bookkeeping for the query whose rows are being written. Each executeQueryWithResults
	 * replaces it, and RefPropQuery swaps it temporarily, so writeObject reads the context of the
	 * query that produced the current row.
	 */
	protected QueryContext queryContext_;
	
	/**
	 * Per-query record of where helper properties sit in the property array and which of them
	 * massageProperties added only for internal use. A position of -1 means the property is not in
	 * the array; the *Added_ flags tell writeObject to leave that column out of the output.
	 */
	public class QueryContext {
		/**
		 * One entry per object class that has data properties in the query, created lazily by
		 * getDataPropertyInfo.
		 */
		private HashMap<CMObjectClass, DataPropertyInfo> dataProperties_;
		public boolean bRunAsOwnerAdded_;
		public boolean bRunWithOwnerCapAdded_;
		public boolean bOwnerAdded_;
		public boolean bUserCapabilityPoliciesAdded_;
		/**
		 * Positions of the first RUNASOWNER, RUNWITHOWNERCAPABILITIES and OWNER columns, or -1;
		 * read by shouldWritePassport and the OWNERPASSPORT branch of writeObject.
		 */
		public int nRunAsOwnerPropPos_ = -1;
		public int nRunWithOwnerCapsPropPos_= -1;
		public int nOwnerPropPos_ = -1;
		public boolean bCreationTimeAdded_;
		public boolean bModificationTimeAdded_;
		/**
		 * Column holding MODIFICATIONTIME, used for attachment modification times and for cache
		 * validators.
		 */
		public int modificationIdx_ = -1;
		/**
		 * OR of the PROP_* bits for the option properties that were requested.
		 */
		public int optionsMask_;
		/**
		 * Store permission bits for this query, copied from the handler's permissionFlags_ by
		 * massageProperties and then extended with bits for individual properties, the path and
		 * the order-by fields.
		 */
		public int permissionFlags_;
		/**
		 * True for the context of a reference expansion; findRefProp expands nothing while it is
		 * set, which limits expansion to one level.
		 */
		public boolean isSecondary_;

		/**
		 * Column positions of the data, content type, size and compression-flag properties for one
		 * object class, plus whether the type and size columns were added only as helpers.
		 */
		public class DataPropertyInfo {
			public int contentTypeIdx_ = -1;
			public int dataIdx_ = -1;
			public int dataSizeIdx_ = -1;
			public int dataCompressedIdx_ = -1;
			public boolean dataTypeAdded_ = false;
			public boolean dataSizeAdded_ = false;
			public CMObjectClass dataObjectClass_;
			
			public DataPropertyInfo(CMObjectClass objectClass) {
				dataObjectClass_ = objectClass;
			}
		}
		
		public QueryContext(boolean isSecondary) {
			isSecondary_ = isSecondary;
		}
		
		/**
		 * Returns the entry for the class, creating an empty one with every position at -1 on
		 * first use, so a non-null value is always returned.
		 */
		public DataPropertyInfo getDataPropertyInfo(CMObjectClass objectClass) {
			if (dataProperties_ == null) {
				dataProperties_ = new HashMap<CMObjectClass, DataPropertyInfo>();
			}
			DataPropertyInfo info = dataProperties_.get(objectClass);
			if (info == null) {
				info = new DataPropertyInfo(objectClass);
				dataProperties_.put(objectClass, info);
			}
			return info;
		}
		
		/**
		 * Returns null rather than an empty collection when no data property has been seen yet.
		 */
		public Collection<DataPropertyInfo> getAllDataPropertyInfo() {
			if (dataProperties_ == null)
				return null;
			return dataProperties_.values();
		}
	}

    /**
     * Carries the arguments of a store query into the reflective deadlock-retry callback and
     * brings the results back out, because the callback is invoked through a Method that receives
     * only this context and a retry number.
     */
    class StoreExecuteQueryContext
    {
        
        CMStore store_;
        CMProperty[] properties_;
        OrderByField[] orderBy_;
        int operation_;
        int permissions_;
        ArrayList<String> extraPermission_;
        CMStoreQueryResults results_;
        
        StoreExecuteQueryContext(CMStore store,
                CMProperty[] properties,
                OrderByField[] orderBy,
                 int operation,
                 int permissions,
                 ArrayList<String> extraPermission)
        {
            super();
            store_ = store;
            properties_ = properties;
            orderBy_ = orderBy;
            operation_ = operation;
            permissions_ = permissions;
            extraPermission_ = extraPermission;
        }

        /**
         * @return the store
         */
        public CMStore getStore()
        {
            return store_;
        }

        /**
         * @return the properties
         */
        public CMProperty[] getProperties()
        {
            return properties_;
        }

        /**
         * @return the orderBy
         */
        public OrderByField[] getOrderBy()
        {
            return orderBy_;
        }

        /**
         * @return the operation
         */
        public int getOperation()
        {
            return operation_;
        }

        /**
         * @return the permisions
         */
        public int getPermisions()
        {
            return permissions_;
        }

        /**
         * @return the extraPermission
         */
        public ArrayList<String> getExtraPermission()
        {
            return extraPermission_;
        }

        /**
         * @return the results
         */
        public CMStoreQueryResults getResults()
        {
            return results_;
        }

        /**
         * @param results
         *            the results to set
         */
        public void setResults(CMStoreQueryResults results)
        {
            results_ = results;
        }

    }

    /**
     * Adds the search path used by executeQueryByPathInDeadlockLoop.
     */
    class StoreExecuteQueryByPathContext extends StoreExecuteQueryContext
    {

        CMStorePath query_;
        
        StoreExecuteQueryByPathContext(CMStore store,
                CMStorePath query,
                CMProperty[] properties,
                OrderByField[] orderBy,
                int operation,
                int permissions,
                ArrayList<String> extraPermission)
        {
            super(store,properties,orderBy,operation,permissions,extraPermission);
            query_ = query;
        }

        /**
         * @return the query
         */
        public CMStorePath getQuery()
        {
            return query_;
        }
        
    }
    
    /**
     * Adds skip and max counts so the store can page the results itself; used by the main query
     * when no object ids are given.
     */
    class StoreExecuteQueryByPathWithSkipMaxContext extends StoreExecuteQueryByPathContext
    {

        int skipObjects_;
        int maxObjects_;
        
        StoreExecuteQueryByPathWithSkipMaxContext(CMStore store,
                CMStorePath query,
                CMProperty[] properties,
                OrderByField[] orderBy,
                int operation,
                int permissions,
                ArrayList<String> extraPermission,
                int skipObjects,
                int maxObjects)
        {
            super(store,query,properties,orderBy,operation,permissions,extraPermission);
            skipObjects_ = skipObjects;
            maxObjects_ = maxObjects;
        }

        /**
         * @return the skipObjects
         */
        public int getSkipObjects()
        {
            return skipObjects_;
        }

        /**
         * @return the maxObjects
         */
        public int getMaxObjects()
        {
            return maxObjects_;
        }
        
    }
    
    /**
     * Adds explicit object ids, which the store query takes together with the search path.
     */
    class StoreExecuteQueryByObjectIdsPathContext extends StoreExecuteQueryByPathContext
    {

        int[] object_ids_;
        
        StoreExecuteQueryByObjectIdsPathContext(CMStore store,
                int[] object_ids,
                CMProperty[] properties,
                CMStorePath query,
                OrderByField[] orderBy,
                int operation,
                int permissions,
                ArrayList<String> extraPermission)
        {
            super(store,query,properties,orderBy,operation,permissions,extraPermission);
            object_ids_ = object_ids;
        }

        /**
         * @return the object_ids
         */
        public int[] getObjectIds()
        {
            return object_ids_;
        }
    }
    
    /**
     * Cleared by handleAttachment when a partial data request does not match the client's
     * validator, in which case the whole item is sent instead of the requested range.
     */
    protected boolean keepProcessingQueries_ = true;
    /**
     * When true, data is written inline as base64 and no MODIFICATIONTIME helper column is added;
     * when false, data, model and encoded XML MIME values go out as attachments.
     */
    protected boolean dataInline_;
    protected boolean dataCompressed_;
    protected boolean bReturnSchemaInfo_;

    /**
     * Paging: nMaxObjects_ below 1 means no limit and nFirstObject_ below 0 counts back from the
     * end. executeQuery resets both to 0 when the store has already applied them.
     */
    protected int nMaxObjects_;
    protected int nFirstObject_;
    /**
     * Encoded size of all inline data written so far by this handler, checked against
     * maxInlineDataSize_ megabytes; a limit of zero or less disables the check.
     */
    protected long totalInlineDataSize_;
    protected double maxInlineDataSize_ = AdvancedSettings.MAXINLINEDATASIZE;

    /**
     * Byte range requested within each data item; a negative skip counts back from the end and a
     * max below 1 means up to the end.
     */
    protected long skipDataBytesParam_;
    protected long maxDataBytesParam_;
    /**
     * Extra permission name added to the store query; the value "read" also switches permission
     * bits in executeQueryWithResults.
     */
    protected String permission_;
    protected CMStoreXPath objectContext_;
    protected ArrayList<CMProperty> propertiesList_;
    protected int queryCount_;
    /**
     * Handler-wide permission bits; executeQueryWithResults ORs request-dependent bits into it and
     * massageProperties copies it into each new QueryContext.
     */
    protected int permissionFlags_ = 0;
    protected boolean lockObjectContext_ = true;
    
    /**
     * Client cache validator; handleAttachment compares it with the data item's own "<class
     * char><objectId>.<modTime>" and then overwrites it with that computed value.
     */
    protected String validator_;
    protected boolean validatorIsDataMime_;
    /**
     * Sequence number for the next attachment, incremented by each ResponseFileAttachment created
     * in writeObject or emitAttachment.
     */
    protected int attachCount_ = 1;

    protected ArrayList<OrderByField> orderByFields_;
    
    /**
     * Reference properties the client asked to expand, each paired with the sub-properties to read
     * from the referenced objects.
     */
    protected ArrayList<RefProp> refProps_;
    
    static final String sSeg_HREF_CID = "\" href=\"cid:";
    
    class RefProp {
        public CMProperty refPropName;
        public ArrayList<CMProperty> properties;
        
        public RefProp(CMProperty prop, ArrayList<CMProperty> props) {
            this.refPropName = prop;
            this.properties = props;
        }
    }
    
    
   /**
    * Byte form of sSeg_HREF_CID, emitted between the xsi:type value and the attachment content id.
    */
   static final byte[] baSeg_HREF_CID = s2ba("\" href=\"cid:");
   
   /**
    * Runs the query for one expanded reference property. The constructor saves queryContext_ and
    * installs a secondary one, so close must be called, in a finally block as every caller here
    * does, or later rows would be written with the wrong column positions.
    */
   private class RefPropQuery {
       private QueryContext saveCtx_;
       private int permissions_;
       private CMProperty[] props_;
       private CMProperty prop_;
       private CMObjectClass objClass_;
       
       RefPropQuery(RefProp refProp, CMObjectClass objClass) throws CMException{
           this.objClass_ = objClass;
           this.prop_ = refProp.refPropName;
           
           saveCtx_ = queryContext_;
           queryContext_ = new QueryContext(true);
           
           ArrayList<CMProperty> propList = new ArrayList<CMProperty>();
           if (refProp.properties != null)
               propList.addAll(refProp.properties);
           // Flags are derived from the sub-properties before massageProperties runs, since that
           // call may replace, remove or append entries in the list.
           permissions_ = calculateRefPropPermissionFlags(propList, permissionFlags_);
           // Fills the new secondary context with the column positions for these sub-properties.
           massageProperties(propList);
           
           props_ = new CMProperty[propList.size()];
           propList.toArray(props_);
       }
       
       /**
        * Reads the referenced object by its search path and writes it under tag; when no visible
        * object comes back, writes just the reference instead.
        */
       void executeQuery(CMObjectReference objRef, String tag, int indent)  throws CMException {
           CMStoreQueryResults results = null;
           CMStorePath path = new CMStoreXPath(objRef.getSearchPath());
           
           CMExecutionContext currContext = CMExecutionContext.get();
           CMStore store = currContext.getStore();
           try {
               boolean bRefWritten = false;
               try {
                   StoreExecuteQueryByPathContext context = new StoreExecuteQueryByPathContext(store,
                                                                                               path,
                                                                                               this.props_,
                                                                                               null,
                                                                                               0,
                                                                                               permissions_,
                                                                                               null);
                   try {
                       // The callback is looked up by its name string, so renaming
                       // executeQueryByPathInDeadlockLoop or changing its parameters shows up only
                       // at run time, wrapped as cmUnexpectedError.
                       CMWhileDeadlockExecutor.execute(AbstractQuery.this,
                                                       context,
                                                       Class.forName("com.norbevia.cm.request.AbstractQuery").getDeclaredMethod("executeQueryByPathInDeadlockLoop", StoreExecuteQueryByPathContext.class, Integer.class));
                   } catch (Throwable e) {
                       throw new CMException(e,"cmUnexpectedError");
                   }
                   results = context.getResults();

                   if (results != null) {
                       // Only the first row is written; a row of an internal class is not written,
                       // which leads to the plain-reference fallback below.
                       if (results.next()){

                           CMObjectClass objectClass = results.getObjectClass();
                           if (!objectClass.isInternal()) {
                               writeObject(results, this.props_, tag, indent, 0);
                               bRefWritten = true;
                           }
                           if (results.next()){
                               // TODO -- session.audit Ref property results more than one object(s)
                           }
                       }
                   }
               } catch (CMException ex) {
                   throw ex;
               } catch (Exception ex) {
                   // CMExceptions pass through unchanged; any other failure, including one from
                   // writing the object, is wrapped as cmUnexpectedError.
                   throw new CMException(ex, "cmUnexpectedError");
               }
               // The referenced object could not be written, so only the reference itself is written
               if (!bRefWritten) {
                   // If the expansion flags include bit 0x400, a reference that could not be
                   // written as an object is reported as a permission error instead of being
                   // written as a plain reference.
                   if ((permissions_ & 0x400) != 0)
                       throw new CMException("cmPropertyNoPermission",
                               new CMException.Parm("property", prop_.getName()),
                               new CMException.Parm("object", objClass_.getName()));
                   // For policy references, a requested STOREID missing from the reference is
                   // derived from the CAMID of the path's first step before the reference is
                   // written.
                   if (prop_ == CMProperty.POLICIES || prop_ == CMProperty.USERCAPABILITYPOLICIES) {
                       // check if we have the storeID requested to display. If not we have to get it.
                       for (int i=0; i<props_.length; i++) {
                           if (props_[i] == CMProperty.STOREID) {
                               if (objRef.getStoreID() == null) {
                                   String CAMID = path.getCAMIDFromFirstStep();
                                   if (CAMID != null) {
                                       String storeID = CMCAMIDHelper.CAMID2storeID(CAMID);
                                       ((CMDbStoreObjectReference)objRef).setStoreID(storeID);
                                   }
                               }
                               break;
                           }
                       }
                   }
                   writeObjectReference(objRef, prop_, indent);
               }
           } finally {
               
               // Released whether or not the object was written.
               if (results != null)
                  results.release();
           }
       }
       
       /**
        * Restores the context that was current when this query was constructed.
        */
       void close() {
           queryContext_ = saveCtx_;
       }
   }

    public void setObjectContext(CMStoreXPath oc)
    {
        objectContext_ = oc;
    }

    protected CMPropertySet getPropertySet() throws CMException {
        CMStore store = CMExecutionContext.get().getStore();
        return store.getPropertySets().getPropertySet();
    }
    
    /**
     * Adds the properties for one requested name to props. "*" adds every property of the set
     * except data properties, POLICIES, OWNERPASSPORT and OBJECTCLASS, leaving out internal ones
     * unless the request is static; that path neither checks for duplicates nor calls
     * checkPropertyLock. A null name is ignored.
     */
    protected void addProperty(String propName, ArrayList<CMProperty> props, CMPropertySet propSet) throws CMException
    {
    	if (propName == null) {
    		return;
    	}
    	
        CMExecutionContext ctx = CMExecutionContext.get();
        
        // Only the exact single-character name "*" expands; any other text is looked up as a
        // property name.
        if ((propName.length() == 1) && (propName.charAt(0) == '*')) 
        {
       	       for (int i=0; i<propSet.size(); i++) {
       	           CMProperty prop = propSet.getPropertyAt(i);
       	           if (!prop.hasMeaning(CMPropertyMeaning.DATA) && 
       	        	   prop != CMProperty.POLICIES && 
       	        	   prop != CMProperty.OWNERPASSPORT && 
       	        	   prop != CMProperty.OBJECTCLASS && 
       	        	   (!prop.isInternal() || ctx.executingStaticRequest())) {
       	               props.add(prop);
       	           }
               }
        }
        else
        {
	        // A name can match several properties, one per object class; each external match is
	        // added once and may register lock paths through checkPropertyLock.
	        List<CMProperty> sameNameProperties = propSet.getProperties(propName);
	        if (sameNameProperties == null || sameNameProperties.size() == 0) {
	        	throw new CMException("cmBadProp", new CMException.Parm("Value", propName));
	        }
	        boolean bExternalPropertyFound = false;

	        for (CMProperty prop : sameNameProperties) {
	        	if (prop.isInternal() && !ctx.executingStaticRequest()) {
	        		continue;
	        	}
	        	
        		bExternalPropertyFound = true;
 
	        	if (!props.contains(prop)) {
    		        checkPropertyLock(prop);
         	        props.add(prop);
	        	}
	        	
	        }
	        // Fails as an unknown property when every match is internal, so for non-static
	        // requests internal names look the same as missing ones.
	        if (!bExternalPropertyFound) {
	        	throw new CMException("cmBadProp", new CMException.Parm("Value", propName));
	        }
        }
    }
    
    /**
     * Reading recipients, members or consumers adds a lock on the CAMID(":") namespace path.
     * Reading the routing server group with routing enabled locks /configuration and /directory.
     * If the namespace path cannot be parsed, its lock entry is skipped, but lockedNorbevia_ is
     * still set.
     */
    protected void checkPropertyLock(CMProperty prop) throws CMException {
        if (prop == CMProperty.RECIPIENTS || prop == CMProperty.MEMBERS || prop == CMProperty.CONSUMERS) {
        	try 
        	{
        		CMStoreXPath objectContextNorbevia = (CMStoreXPath)CMStoreXPath.parse("CAMID(\":\")");
        		objectContextNorbevia.setLockManagerUsageFlag(16);    		
        		lockedPaths_.add(objectContextNorbevia);
        	} catch(Exception e) {        	
        	}
        	lockedNorbevia_ = true;
        }
        else if (prop == CMProperty.ROUTINGSERVERGROUP && RoutingManager.getInstance().enabled()) {
        	addObjectContextToLockPaths(new CMStoreXPath("/configuration"));
        	addObjectContextToLockPaths(new CMStoreXPath("/directory"));
        } 

    }
   
    protected boolean executeQuery(int nIndent, CMStorePath searchPath) throws CMException
    {
    	return executeQuery(nIndent, searchPath, null);
    }
    
    /**
     * Runs the query and writes each visible row as an item element. Rows of internal classes are
     * skipped and not counted for paging. Example without store paging: nFirstObject_ = 2 and
     * nMaxObjects_ = 3 give nLastObject = 4, so visible rows 2, 3 and 4 are written with positions
     * 2, 3 and 4.
     */
    protected boolean executeQuery(int nIndent, CMStorePath searchPath, int[] objectIDs) throws CMException    
    {
       CMStoreQueryResults results = null;
       CMExecutionContext currContext = CMExecutionContext.get();
       CMStore store = currContext.getStore();
       try
       {
           results = executeQueryWithResults(nIndent, searchPath, objectIDs);

           // A null result means nothing to write, for example when the object was not found; the
           // store is released and no item is emitted.
           if (results == null) {
        	   store.release();
        	   return false;
           }
           if (results.next()) {
              // Captured before the reset below, so POSITION values still start at the requested
              // first object when the store did the skipping.
              int displayPosition = nFirstObject_;

              // If the results support skip objects, then set these
              // to 0 to prevent the query analyzer from applying again.
              if(results.supportsSkipObjects()) {
            	  nFirstObject_ = 0;	// we skip objects earlier. Skipping twice has bad semantics!
            	  nMaxObjects_ = 0;		// we collect max objects earlier. 
              }
      	 			  
        	  
              // An nMaxObjects_ of 0 or less means no upper bound.
              int nLastObject = nFirstObject_ + nMaxObjects_ - 1;
   	          if (nMaxObjects_ < 1) {
        	     nLastObject = Integer.MAX_VALUE;
   	          }
 	          int i = 0; 
              // Built from the same massaged list that was sent to the store, so index idx here
              // matches column idx of the results.
              CMProperty props[] = new CMProperty[propertiesList_.size()];
              propertiesList_.toArray(props);

              do {
                 CMObjectClass classObject = results.getObjectClass();
                 if (!classObject.isInternal()) {
        	        // Breaking here ends the walk; the remaining rows are left unread and released
        	        // in finally.
        	        if (i > nLastObject) {
        		       break;
        	        }
        	        if (i >= nFirstObject_) {
                       queryCount_++;
                       writeObject(results, props, "item", nIndent, displayPosition++);
        	           // Called once per written row; this class's implementation does nothing.
        	           logQueryAuditEntry(results.getObjectID(), classObject);
        	        }
        	        i++;
                 }
              } while (results.next());
           }
       } finally {
           // Results are released even when writing a row throws.
           if (results != null)
               results.release();
       }
       
       return false;
    }

    
    protected void logQueryAuditEntry(final int cmid, CMObjectClass classObject) throws CMException
    {
    }
    
    /**
     * Adds the tenant of the current user's own account to the readable tenants when the context
     * cannot already see it and the user is an administrator or a tenant administrator.
     */
    protected void checkAndAugmentReadTenantIds(CMExecutionContext currContext, CMStore store) throws CMException
    {
        int accountTenantId = store.getCache().CMCacheGetTenantID(currContext.getCurrentUserAccountObjectID());
        
        // administrators may also read the tenant of their own account
        if (!currContext.canSeeObjectsWithTenantId(accountTenantId)
                && (currContext.getCurrentUserIsAdministrator() || currContext.isTenantAdministrator()))
        {
            augmentReadTenantIds(currContext, accountTenantId);
        }
    }
    
    private void augmentReadTenantIds(CMExecutionContext curContext, int accountTenantId)
    {
        // Example: readable tenants {3, 5} and account tenant 7 give {3, 5, 7}; with no list yet
        // the result is {0, 7}. Either way the context gets a new fixed-list filter.
        int[] readTenants = curContext.getReadTenantIds();
        int[] newReadTenants;
        if(readTenants == null)
        {
            newReadTenants = new int[] {0, accountTenantId};
        }
        else
        {
            newReadTenants = Arrays.copyOf(readTenants, readTenants.length + 1);
            newReadTenants[readTenants.length] = accountTenantId;
        }
        curContext.setReadTenantFilter(new ReadTenantFilter.FixedListTenantFilter(newReadTenants));
    }
    
    /**
     * True only when the original path text is exactly "~"; a null path gives false.
     */
    protected boolean isCurrentUserAccountQuery(CMStorePath searchPath)
    {
        if (searchPath != null)
        {
            return searchPath.getOriginalPath().equals("~");
        }
        
        return false;
    }
    
    protected CMStoreQueryResults executeQueryWithResults(int nIndent, CMStorePath searchPath) throws CMException
    {
    	return executeQueryWithResults(nIndent, searchPath, null);
    }
    
    /**
     * Prepares and runs the store query without writing anything. Order matters: handler
     * permission bits are set first, massageProperties copies them into the fresh QueryContext and
     * rewrites propertiesList_, and only then are path and order-by bits added and the property
     * array built. Returns null when the object is not found or the store gives no results.
     */
    private CMStoreQueryResults executeQueryWithResults(int nIndent, CMStorePath searchPath, int[] objectIDs) throws CMException    
    {
        ArrayList<String> extraPermission = null;

        CMExecutionContext currContext = CMExecutionContext.get();

        CMStore store = currContext.getStore();

        if (propertiesList_ == null) {
      	    propertiesList_ = new ArrayList<CMProperty>();
        }

        // A fresh context per query, so positions and helper flags from an earlier query are never
        // reused.
        queryContext_ = new QueryContext(false);
        
        isStaticRequest_ = currContext.executingStaticRequest();

        // Bits are ORed into the handler field and stay set for later queries run by the same
        // handler.
        if (lockedPathsLocked_ == false) {
            permissionFlags_ |= 0x2000;      	
        }
        
        currContext.checkCancelOrTimeOut();
        // Static requests get their own bit and no extra permission list; otherwise the list holds
        // sExtraPermission_ and then permission_, whichever are non-null.
        if (isStaticRequest_) {
         	permissionFlags_ |= 0x200;
        } else if (permission_ != null || sExtraPermission_ != null) {
        	extraPermission = new ArrayList<String>();
        	if (sExtraPermission_ != null) {
        		extraPermission.add(sExtraPermission_);
        	}
        	if (permission_ != null) {
                extraPermission.add(permission_);
                // Asking for "read" sets bit 0x400 and clears 0x1000; massageProperties then adds
                // 0x1000 for POLICIES only while 0x400 is clear.
                if (permission_.equals("read")) {
                    permissionFlags_ |= 0x400;
                    permissionFlags_ &= ~0x1000;    
                }
        	}
        }

        // Must run before the property array is built below, because it may replace, remove and
        // append entries.
        massageProperties(propertiesList_);

        // Adds bit 0x4000 for the schedule and history paths that grantSDSTraverse accepts.
        if (grantSDSTraverse(searchPath)) {
           queryContext_.permissionFlags_ |= 0x4000;
        }
        
        
        queryCount_ = 0;
        CMStoreQueryResults results = null;
        OrderByField[] orderByFields = null;
        if (orderByFields_ != null) {
	        orderByFields = new OrderByField[orderByFields_.size()];
	        orderByFields_.toArray(orderByFields);
	        // Static requests skip this scan; otherwise a single order-by property that requires
	        // read access is enough to set bit 1.
	        if (!isStaticRequest_) {
		        for (int i=0; i<orderByFields.length; i++) {
		            // If order by contains a property that requires traverse permission
		            // we have to do traverse permission checking
		            if (orderByFields[i].property.requiresReadAccess()) {
		               queryContext_.permissionFlags_ |= 1;
		               break;	// we need this only once!
		            }
		        }
	        }
        }
        
        try
        {
            CMProperty props[] = null;
            props = new CMProperty[propertiesList_.size()];
            propertiesList_.toArray(props);
            // A negative first object counts back from the end of the results,
            // so the results are counted first to find the real start position.
   	        if (nFirstObject_ < 0) {
                try {
                    try {
                        CMExecutionContext.checkCancelOrTimeOut();
                        if (objectIDs == null) {
                            // Counting pass, run without properties and with bit 0x10000 added.
                            // Example: 10 results with nFirstObject_ = -3 give a start of 7; -15
                            // gives -5, which is clamped to 0.
                            StoreExecuteQueryByPathContext context = new StoreExecuteQueryByPathContext(store,
                                                                                                        searchPath,
                                                                                                        null,
                                                                                                        null,
                                                                                                        0,
                                                                                                        queryContext_.permissionFlags_ | 0x10000,
                                                                                                        extraPermission);
                            CMWhileDeadlockExecutor.execute(AbstractQuery.this,
                                                            context,
                                                            Class.forName("com.norbevia.cm.request.AbstractQuery").getDeclaredMethod("executeQueryByPathInDeadlockLoop", StoreExecuteQueryByPathContext.class, Integer.class));
                            results = context.getResults();
                        }
                        else {
                            StoreExecuteQueryByObjectIdsPathContext context = new StoreExecuteQueryByObjectIdsPathContext(store,
                                                                                                                          objectIDs,
                                                                                                                          null,
                                                                                                                          searchPath,
                                                                                                                          null,
                                                                                                                          0,
                                                                                                                          queryContext_.permissionFlags_ | 0x10000,
                                                                                                                          extraPermission);
                            CMWhileDeadlockExecutor.execute(AbstractQuery.this,
                                                            context,
                                                            Class.forName("com.norbevia.cm.request.AbstractQuery").getDeclaredMethod("executeQueryByObjectIdsPathInDeadlockLoop", StoreExecuteQueryByObjectIdsPathContext.class, Integer.class));
                            results = context.getResults();
                        }
                    } catch (CMException cme) {
                        throw cme;
                    } catch (Throwable e) {
                        throw new CMException(e,"cmUnexpectedError");
                    }
                    // No results: release the store and return null without running the main
                    // query.
                    if (results == null) {
                        store.release();
                        return results;
                    }
                    // No rows: return early without running the main query.
                    if (!results.next()) {
                        return results;
                    }
                    int totalObjects = 0;
                    do {
                        totalObjects += 1; 
                    } while (results.next());
                    nFirstObject_ = totalObjects + nFirstObject_;
                    if (nFirstObject_ < 0) {
                        nFirstObject_ = 0;
                    }
                }
                finally {
        	      if (results != null)
               	        results.release();
                      // Bit 0x2000 is cleared from the context after the counting pass, so the
                      // main query runs without it.
                      queryContext_.permissionFlags_ &= ~0x2000;
                }
   	        } 

            // Main pass: with a search path the skip and max counts go to the store; with object
            // ids they are not passed here, and executeQuery pages the rows itself.
            try {
                CMExecutionContext.checkCancelOrTimeOut();
            	if (objectIDs == null) {
            		StoreExecuteQueryByPathWithSkipMaxContext context = new StoreExecuteQueryByPathWithSkipMaxContext(store,
                                                                                                                      searchPath,
                                                                                                                      props,
                                                                                                                      orderByFields,
                                                                                                                      0,
                                                                                                                      queryContext_.permissionFlags_,
                                                                                                                      extraPermission,
                                                                                                                      nFirstObject_,
                                                                                                                      nMaxObjects_);
            		CMWhileDeadlockExecutor.execute(AbstractQuery.this,
            		                                context,
                                                    Class.forName("com.norbevia.cm.request.AbstractQuery").getDeclaredMethod("executeQueryByPathWithSkipMaxInDeadlockLoop", StoreExecuteQueryByPathWithSkipMaxContext.class, Integer.class));
                    results = context.getResults();
            	}
            	else {
            		StoreExecuteQueryByObjectIdsPathContext context = new StoreExecuteQueryByObjectIdsPathContext(store,
                                                                                                                      objectIDs,
                                                                                                                      props,
                                                                                                                      searchPath,
                                                                                                                      orderByFields,
                                                                                                                      0,
                                                                                                                      queryContext_.permissionFlags_,
                                                                                                                      extraPermission);
                    CMWhileDeadlockExecutor.execute(AbstractQuery.this,
                                                    context,
                                                    Class.forName("com.norbevia.cm.request.AbstractQuery").getDeclaredMethod("executeQueryByObjectIdsPathInDeadlockLoop", StoreExecuteQueryByObjectIdsPathContext.class, Integer.class));
                    results = context.getResults();
            	}
            } catch (CMException cme) {
                throw cme;
            } catch (Throwable e) {
                throw new CMException(e,"cmUnexpectedError");
            }
        }
        catch (CMStoreObjectNotFound e) {
           // has to be handled by caller
        }
       return results;
    }

    /**
     * Rewrites the property list for the store query and records positions in queryContext_. It
     * notes the first column of each data, type, size, owner and run-as property, merges the
     * option properties into one OPTIONS column, and appends helper columns: type, compression
     * flag and size per data class, owner and run-as properties for OWNERPASSPORT, CREATIONTIME
     * for SEARCHPATHFORURL, MODIFICATIONTIME for attachments and USERCAPABILITYPOLICIES for
     * capability properties. Appended columns are marked as added so writeObject hides them.
     */
    private void massageProperties(ArrayList<CMProperty> properties) throws CMException {
    	boolean ownerPassportThere = false;
    	boolean dataThere = false;
        boolean urlPathThere = false;
        boolean creationTimeThere = false;
        boolean modificationTimeThere = false;
        boolean modelThere = false;
        boolean xmlMimeThere = false;
        boolean bUserCapabilityPoliciesRequired = false;
        boolean userCapabilityPoliciesThere = false;
        
        CMStore store = CMExecutionContext.get().getStore();		
        CMPropertySets propSets = store.getPropertySets();
        CMPropertySet propSet = propSets.getPropertySet();
        
        // Copied before the null check, so even without properties the context's bits start from
        // the handler's.
        queryContext_.permissionFlags_ = permissionFlags_;
        
        if (properties == null) {
        	return;
        }
        
        for (int idx=0; idx<properties.size(); idx++) {
        	CMProperty prop = properties.get(idx);
        	CMPropertyTypes.Type propType = prop.getType();
        	// Any property that needs read access sets bit 1 for the whole query.
        	if (prop.requiresReadAccess()) {
        		queryContext_.permissionFlags_ |= 1;        		
        	}
        	
        	if (prop.hasMeaning(CMPropertyMeaning.DATA)) {
        		QueryContext.DataPropertyInfo info = queryContext_.getDataPropertyInfo(prop.getObjectClass());
        		// Only the first data column per class is tracked; later data columns of the same
        		// class are still sent to the store.
        		if (info.dataIdx_ == -1) {
        			dataThere = true;
        			info.dataIdx_ = idx;
        		}
        	}
        	else if (prop == CMProperty.OWNERPASSPORT) {
        		ownerPassportThere = true;
        	}
        	else if (prop == CMProperty.SEARCHPATHFORURL) {
                urlPathThere = true;
            }
        	else if(prop == CMProperty.MODEL)
        	{
        	    modelThere = true;
        	}
        	else if(propType == CMPropertyTypes.BIBUS_XMLENCODEDXMLMIME)
        	{
        	    xmlMimeThere = true;
        	}
        	else if (prop == CMProperty.CREATIONTIME) {
                creationTimeThere = true;
            }
        	else if (prop == CMProperty.MODIFICATIONTIME) {
        	    modificationTimeThere = true;
        	    queryContext_.modificationIdx_ = idx;
        	}
        	else if (prop.hasMeaning(CMPropertyMeaning.DATATYPE)) {
        		QueryContext.DataPropertyInfo info = queryContext_.getDataPropertyInfo(prop.getObjectClass());
        		if (info.contentTypeIdx_ == -1)
        			info.contentTypeIdx_ = idx;
        	}
        	else if (prop.hasMeaning(CMPropertyMeaning.DATASIZE)) {
        		QueryContext.DataPropertyInfo info = queryContext_.getDataPropertyInfo(prop.getObjectClass());
        		if (info.dataSizeIdx_ == -1)
        			info.dataSizeIdx_ = idx;
        	}
        	else if (prop.hasMeaning(CMPropertyMeaning.USERCAPABILITIES) ||
        			prop.hasMeaning(CMPropertyMeaning.EFFECTIVEUSERCAPABILITIES)) {
        		bUserCapabilityPoliciesRequired = true;
            }
        	else if (prop == CMProperty.RUNASOWNER) {
        		if (queryContext_.nRunAsOwnerPropPos_ == -1) {
        			queryContext_.nRunAsOwnerPropPos_ = idx;
        		}
            }
        	else if (prop == CMProperty.RUNWITHOWNERCAPABILITIES) {
        		if (queryContext_.nRunWithOwnerCapsPropPos_ == -1) {
        			queryContext_.nRunWithOwnerCapsPropPos_ = idx;
        		}
            }
       		else if (prop == CMProperty.OWNER) {
        		if (queryContext_.nOwnerPropPos_ == -1) {
        			queryContext_.nOwnerPropPos_ = idx;
        		}
            }
       		else if (prop == CMProperty.POLICIES) {
       			// POLICIES sets bit 4, and bit 0x1000 unless the request asked for "read" (bit
       			// 0x400).
       			queryContext_.permissionFlags_ |= 4;
  	       		if ((queryContext_.permissionFlags_ & 0x400) == 0) {        
        	       queryContext_.permissionFlags_ |= 0x1000;
  	       		}
        	}
       		else if (prop == CMProperty.USERCAPABILITYPOLICIES) {
       			userCapabilityPoliciesThere = true;
       		}
        	else if (prop == CMProperty.PERMISSIONS) {
        		queryContext_.permissionFlags_ |= 0x20;
        	}        	
        	else if (prop.hasMeaning(CMPropertyMeaning.DEFAULTOUTPUTFORMAT)) {
        		queryContext_.permissionFlags_ |= 0x20;
        	}        	
        	else if (prop == CMProperty.RUNOPTIONS || prop == CMProperty.DEPLOYMENTOPTIONS || prop == CMProperty.OPTIONS)
        	{
        	    // all option properties are read through a single OPTIONS property
        	    if(queryContext_.optionsMask_ == 0)
        	    {
        	        // The first option property takes this slot as OPTIONS; later ones are removed
        	        // and idx steps back so the next entry is not skipped. Example: [NAME,
        	        // RUNOPTIONS, OPTIONS] becomes [NAME, OPTIONS] with mask 3.
        	        properties.set(idx, CMProperty.OPTIONS);
        	    }
        	    else
        	    {
        	        properties.remove(idx);
        	        idx--;
        	    }
        	    
                if(prop == CMProperty.RUNOPTIONS)
                {
                    queryContext_.optionsMask_ |= PROP_RUNOPTIONS;
                }
                else if(prop == CMProperty.DEPLOYMENTOPTIONS)
                {
                    queryContext_.optionsMask_ |= PROP_DEPLOYMENTOPTIONS;
                }
                else
                {
                    queryContext_.optionsMask_  |= PROP_OPTIONS;
                }
        	}
        }
        
        // Helper columns per data class are appended after the main loop, so each position is the
        // list size at the moment it is appended.
        Collection<QueryContext.DataPropertyInfo> allDataPropertyInfo = queryContext_.getAllDataPropertyInfo();
        if (allDataPropertyInfo != null) {
            Iterator<QueryContext.DataPropertyInfo> it = allDataPropertyInfo.iterator();
            while (it.hasNext()) {
                QueryContext.DataPropertyInfo info = it.next();
                if ((info == null) || (info.dataIdx_ == -1))
                    continue;
                if (info.contentTypeIdx_ == -1) {
                    CMProperty datatypeProperty = propSet.getProperty(CMPropertyMeaning.DATATYPE, info.dataObjectClass_);
            		if (datatypeProperty != null) {
            		    info.contentTypeIdx_ = properties.size();
                        properties.add(datatypeProperty);
                        info.dataTypeAdded_ = true;
            	    }
            	}
                // The compression flag column is added whenever the class defines one; it is read
                // by isCompressed and never written to the client.
                CMProperty dataIsCompressedProperty = propSet.getProperty(CMPropertyMeaning._DATAISCOMPRESSED, info.dataObjectClass_);
                if (dataIsCompressedProperty != null) {
                    info.dataCompressedIdx_ = properties.size();
                    properties.add(dataIsCompressedProperty);
            	}
                if (info.dataSizeIdx_ == -1) {
                    CMProperty datasizeProperty = propSet.getProperty(CMPropertyMeaning.DATASIZE, info.dataObjectClass_);
            		if (datasizeProperty != null) {
            			info.dataSizeIdx_ = properties.size();
            			properties.add(datasizeProperty);
            			info.dataSizeAdded_ = true;
            	    }
                }
            }
        }

        // OWNERPASSPORT needs the owner and both run-as flags, which are appended unless already
        // requested.
        if (ownerPassportThere) {
        	adjustExtraPropsForOwnerPaspport(properties);
        }
        // CREATIONTIME is added as a hidden helper when SEARCHPATHFORURL is requested without it.
        if (urlPathThere && !creationTimeThere) {
            properties.add(CMProperty.CREATIONTIME);
            queryContext_.bCreationTimeAdded_ = true;
        }
        // Attachments need a modification time for getModTime and for validators, so
        // MODIFICATIONTIME is added when data is not inline and it was not requested.
        if ((dataThere || modelThere || xmlMimeThere) && !dataInline_)
        {
            if(!modificationTimeThere)
            {
	            queryContext_.modificationIdx_ = properties.size();
	            properties.add(CMProperty.MODIFICATIONTIME);
	            queryContext_.bModificationTimeAdded_ = true;
            }
        }
        // Capability properties need USERCAPABILITYPOLICIES in the results; it is added as a
        // hidden helper when missing.
        if (!userCapabilityPoliciesThere && bUserCapabilityPoliciesRequired) {
            properties.add(CMProperty.USERCAPABILITYPOLICIES);
            queryContext_.bUserCapabilityPoliciesAdded_ = true;
        }
    }
    
    /**
     * Appends each missing column and records its position, so shouldWritePassport and the
     * OWNERPASSPORT branch of writeObject always find them.
     */
    private void adjustExtraPropsForOwnerPaspport(ArrayList<CMProperty> properties) {
	   if (queryContext_.nOwnerPropPos_ == -1){
		 queryContext_.nOwnerPropPos_ = properties.size();
         properties.add(CMProperty.OWNER);
         queryContext_.bOwnerAdded_ = true;
	   }
	   if (queryContext_.nRunAsOwnerPropPos_ == -1){
		 queryContext_.nRunAsOwnerPropPos_ = properties.size();
         properties.add(CMProperty.RUNASOWNER);
         queryContext_.bRunAsOwnerAdded_ = true;
	   }
	   if (queryContext_.nRunWithOwnerCapsPropPos_ == -1){
		 queryContext_.nRunWithOwnerCapsPropPos_ = properties.size();
         properties.add(CMProperty.RUNWITHOWNERCAPABILITIES);
         queryContext_.bRunWithOwnerCapAdded_ = true;
	   }
	}
    
    /**
     * Flags for a reference expansion, built from its sub-properties. PERM_THROWREAD is carried over from
     * the parent only together with a property that requires read access. POLICIES without PERM_THROWREAD
     * also sets PERM_DONTTHROWPOLICY.
     */
    private int calculateRefPropPermissionFlags(ArrayList<CMProperty> properties, int parentPermissionFlags) {
        int permissionFlags = 0;

        if (properties == null) {
            return permissionFlags;
        }
        
        for (int idx=0; idx<properties.size(); idx++) {
            CMProperty prop = properties.get(idx);
            if (prop.requiresReadAccess()) {            
                permissionFlags |= CMStore.PERM_READ;
                if ((parentPermissionFlags & CMStore.PERM_THROWREAD) != 0) 
                    permissionFlags |= CMStore.PERM_THROWREAD;
            }
            else if (prop == CMProperty.POLICIES) {
                permissionFlags |= CMStore.PERM_SETPOLICY;
            }        
            else if (prop == CMProperty.PERMISSIONS ||
                     prop.hasMeaning(CMPropertyMeaning.DEFAULTOUTPUTFORMAT)) 
            {
                permissionFlags |= CMStore.PERM_ENUMERATE;      
            }
        }
        
        // Example: sub-properties [POLICIES] alone give PERM_SETPOLICY | PERM_DONTTHROWPOLICY;
        // adding a read-access property under a parent with PERM_THROWREAD gives PERM_READ |
        // PERM_THROWREAD | PERM_SETPOLICY without the extra bit.
        if ((permissionFlags & CMStore.PERM_SETPOLICY) != 0 && (permissionFlags & CMStore.PERM_THROWREAD) == 0) 
            permissionFlags |= CMStore.PERM_DONTTHROWPOLICY;
        
        return permissionFlags;
    }
    
    
    /**
     * Keeps only the option pairs whose name enum equals nameEnum, copying name, enum, value and
     * type name into a new array; a null value stays null.
     */
    protected Object filterOptionsByNameEnum(Object value, String nameEnum)
    {
        if(value == null)
            return null;
        
        CMDbStoreTypedNameValuePairArray newValue = new CMDbStoreTypedNameValuePairArray();
        CMArrayPropertyValue array = (CMArrayPropertyValue)value;
        for(int i = 0; i < array.getSize(); ++i)
        {
            // Every item is read as a string name-value pair; its name enum decides which option
            // list it belongs to.
            CMDbStoreStringNameValuePair option = (CMDbStoreStringNameValuePair)array.getItem(i);
            if(option.getNameEnumName().equals(nameEnum))
                newValue.add(option.getName(), nameEnum, option.getValue(), option.getTypeName());
        }
        
        return newValue;
    }
    

    /**
     * Writes one row as an element named tag, typed by its class name, with one child element per
     * property in array order. Helper columns, properties the class lacks, properties failing a
     * trust check and unreadable credentials are left out. With an empty property array only
     * SEARCHPATH is written.
     */
    protected void writeObject(CMStoreQueryResults iter,
                               CMProperty[] properties,
                               String tag,
                               int nIndent,
                               int displayPosition) throws CMException
    {
        Object propValueObject;
      
        // local variables
        int nIndent_Plus1 = nIndent+1;
        int nIndent_Plus2 = nIndent+2;

        CMObjectClass classObject = iter.getObjectClass();
        String className = classObject.toString();

        emitTabs(nIndent);
        emitElement(tag, "cm", className);
        emit(baEOL);

        // Size of the last data item read in this row; it is passed on as the total size of model
        // attachments written later in the same row.
        long numTotalBytesRead = 0;
        
        // Local copy, so each row splits the OPTIONS column afresh.
        int optionsMask = queryContext_.optionsMask_;
        	        
        if (properties.length > 0) {
        	for (int idx=0; idx<properties.length; idx++) {
        		CMProperty prop = properties[idx];
        		propValueObject = iter.getValue(idx);

                // the OPTIONS value is written once for each requested option property
                if(prop == CMProperty.OPTIONS)
                {
                    // Deployment options come first, then run options, then the unfiltered OPTIONS
                    // value; each pass consumes its bit.
                    if(0 != (optionsMask & PROP_DEPLOYMENTOPTIONS))
                    {
                        prop = CMProperty.DEPLOYMENTOPTIONS;
                        propValueObject = filterOptionsByNameEnum(propValueObject, "deploymentOptionEnum");
                        optionsMask ^= PROP_DEPLOYMENTOPTIONS;
                    }
                    else if(0 != (optionsMask & PROP_RUNOPTIONS))
                    {
                        prop = CMProperty.RUNOPTIONS;
                        propValueObject = filterOptionsByNameEnum(propValueObject, "runOptionEnum");
                        optionsMask ^= PROP_RUNOPTIONS;
                    }
                    else if(0 != (optionsMask & PROP_OPTIONS))
                    {
                        optionsMask ^= PROP_OPTIONS;
                    }
                    
                    // Stepping idx back makes the loop visit the same OPTIONS column again while
                    // bits remain. Example: mask 6 writes DEPLOYMENTOPTIONS (mask becomes 2), then
                    // RUNOPTIONS (mask becomes 0).
                    if(optionsMask != 0)
                    {
                        idx -= 1;
                    }
                }
        		
        		// Type and value type come from the property after any OPTIONS substitution, so
        		// each split value carries its own type.
        		CMPropertyTypes.Type propType = prop.getType(); 
        		CMPropertyTypes.Type valueType = propType.getValueType();

        		// Results of mixed classes may carry columns this class does not define; those are
        		// not written at all.
        		if (!classObject.hasProperty(prop)) {
        		   continue;
        		}
        		try {
        			// A failed trust check hides the property instead of failing the row.
        			if (!prop.getTrustAccessLevel().equals("")) {
        				CMTrustedServiceUtil.validateTrustAccess( classObject, getClass().getName(), prop);
        			}
        		}
        		catch (CMException cme) {    
        		    continue;
        		}

        		// The compression flag is a helper column only and is never sent.
        		if (prop.hasMeaning(CMPropertyMeaning._DATAISCOMPRESSED)) {
        		    // no extra info must be sent to client
        		    continue;
        		}
        		// Type and size columns are hidden only when massageProperties added them;
        		// requested ones are written normally.
        		if (prop.hasMeaning(CMPropertyMeaning.DATATYPE)) {
        			QueryContext.DataPropertyInfo info = queryContext_.getDataPropertyInfo(prop.getObjectClass());
        			if ((info != null) && info.dataTypeAdded_) {
        				continue; // temp property
        			}
        		}
        		if (prop.hasMeaning(CMPropertyMeaning.DATASIZE)) {
        			QueryContext.DataPropertyInfo info = queryContext_.getDataPropertyInfo(prop.getObjectClass());
        			if ((info != null) && info.dataSizeAdded_) {
        				continue; // temp property
        			}
        			
        		}
        		if (prop == CMProperty.RUNASOWNER &&  queryContext_.bRunAsOwnerAdded_) {
        			continue; // temp property
        		}
        		else if (prop == CMProperty.RUNWITHOWNERCAPABILITIES &&  queryContext_.bRunWithOwnerCapAdded_) {
        			continue; // temp property
        		}
        		else if (prop == CMProperty.OWNER &&  queryContext_.bOwnerAdded_) {
        			continue; // temp property
        		}
        		else if (prop == CMProperty.CREATIONTIME &&  queryContext_.bCreationTimeAdded_) {
                    continue; // temp property
                }
        		else if (prop == CMProperty.MODIFICATIONTIME && queryContext_.bModificationTimeAdded_) {
        		    continue; // temp property
        		}
        		else if ((prop == CMProperty.CREDENTIALS) && !isCredentialReadable(iter, classObject)) {
        			continue;	// do not read credentials whose parent is an account
        		}
        		else if ((prop == CMProperty.USERCAPABILITYPOLICIES) && queryContext_.bUserCapabilityPoliciesAdded_) {
        			continue;	// temp property
        		}
        		
        		// a missing value is written as an empty element
        		if ((propValueObject == null) && !prop.hasMeaning(CMPropertyMeaning.DATASIZE) && 
        			                             !(prop == CMProperty.OWNERPASSPORT) && 
                                                 !(prop == CMProperty.POSITION) &&
                                                 !bReturnSchemaInfo_) {
        		    // DATASIZE, OWNERPASSPORT and POSITION fall through because their values are
        		    // produced elsewhere; with schema info requested, null values also fall
        		    // through so the schema block can be written.
        		    emitTabs(nIndent + 1);
        			emitElementLone(prop.getNameBA(),
	                                CMSOAPConstants.baCM_PREFIX,
	                                propType.getPropertyTypeNameBA());
        		   emit(baEOL);
           		   continue;
        		}

        		emitTabs(nIndent + 1);
        		emitElement(prop.getNameBA(),
                            CMSOAPConstants.baCM_PREFIX,
                            propType.getPropertyTypeNameBA());
        		emit(baEOL);
        		// Schema info is written inside the property element, before its value.
        		if (bReturnSchemaInfo_) {
        		    outputSchemaInfo(iter, nIndent_Plus2, prop);
        		}

        		// These two values are emitted as raw text, without escaping and without a value
        		// element.
        		if ((prop == CMProperty.PARAMETERS && classObject == CMObjectClass.ACCOUNT) ||
        		    (prop == CMProperty.EFFECTIVEGLOBALPARAMETERS && classObject == CMObjectClass.SESSION)) {
                    emitTabs(nIndent_Plus2);
        		    String propValue = (String)propValueObject;
                    emit(propValue);
                    emitTabs(nIndent + 1);
                    emitEndElement(prop.getNameBA());
                    emit(baEOL);
                    continue;
        		}
        		else if (propType == CMPropertyTypes.BIBUS_BASECLASSARRAY) {
        		    // test for null       
        			CMBaseClassArray baseClassArray = (CMBaseClassArray)propValueObject;
        			// A null base-class array writes only the property element, without a value.
        			if (baseClassArray != null) {
           			    emitTabs(nIndent_Plus2);
        				byte[] objectClass;
        				objectClass = CMSOAPConstants.baTYPE_BASECLASS;
        				emitArrayElement(CMSOAPConstants.baELEM_VALUE, CMSOAPConstants.baCM_PREFIX,
        				                 objectClass, baseClassArray.getSize());

        	   			// Expanded references run one query per non-null reference; otherwise
        	   			// every reference is passed to writeObjectReference, which ignores nulls.
        	   			RefProp refProp = findRefProp(prop);
        	   			if (refProp != null) {
        	   			    RefPropQuery rpQuery = new RefPropQuery(refProp, classObject);        	   			    
        	   			    try {
            	   					for (int j=0; j<baseClassArray.getSize(); j++) {
            	   						CMObjectReference ref = baseClassArray.getReference(j);
            	   						if (ref != null)
            	   							rpQuery.executeQuery(ref, "item", nIndent+3);
            	   					}
        	   			    }
        	   			    finally {
        	   			        rpQuery.close();
        	   			    }
        	   			} else {
          					for (int j=0; j<baseClassArray.getSize(); j++) {
          						CMObjectReference ref = baseClassArray.getReference(j);
          						writeObjectReference(ref, prop, nIndent+3);
 						}        	   				    
        	   			}
        				emitTabs(nIndent_Plus2);
        				emitEndElement(CMSOAPConstants.baELEM_VALUE);
        			}
        		}
        		else if (propType == CMPropertyTypes.BIBUS_POLICYARRAY || 
        				 propType == CMPropertyTypes.BIBUS_USERCAPABILITYPOLICYARRAY) {
        		    // A null or empty policy byte array is written as an empty property element.
        		    byte[] arrPolicy = (byte[])propValueObject;
        			if (arrPolicy != null && arrPolicy.length>0) {
        			    String xmlPolicy;
        			    try
    			        {
        			      // Lock release is suspended while the policy is described and resumed in
        			      // finally even if describePolicy fails.
        			      lockMgr_.setDisableReleaseForInternalRequest(true);
        			      CMExecutionContext context = CMExecutionContext.get();        			      
        			      AznUtil azn = new AznUtil(CMServlet.AAA, context.getAccManPassportID(), context.getCAMAdditionalInfo());
        			      xmlPolicy = azn.describePolicy(prop.getName(), arrPolicy);
    			        }
    			        finally
    			        {
    			          lockMgr_.setDisableReleaseForInternalRequest(false);
    			        }
        				emitTabs(nIndent + 2);
	                    emitArrayElement(CMSOAPConstants.baELEM_VALUE,
                                         CMSOAPConstants.baCM_PREFIX,
                                         propType.getEntryType().getNameBA());
	   					// Closes the array-type attribute and the start tag opened by the
	   					// emitArrayElement call above.
	   					emit("]\">\r\n");

    	   			    RefProp refProp = findRefProp(prop);
    	   			    // Expansion parses the described policy; otherwise its CAMIDs are
    	   			    // translated and two outer container levels are stripped before the XML is
    	   			    // written.
    	   			    if (refProp != null) { 	   			        
    	   			        writeRefPropsForPolicies(refProp, xmlPolicy, classObject, nIndent+3);
    	   			    } else {
	   					xmlPolicy = translatePolicyCAMIDsInString(xmlPolicy);
	   					xmlPolicy = CMXMLUtils.removeContainerElements(xmlPolicy, 2);
	   					emit(xmlPolicy);
    	   			    }
	   					emitTabs(nIndent + 2);
	   					emitEndElement(CMSOAPConstants.baELEM_VALUE);
        			}
        		}
        		else if ((prop == CMProperty.MODEL || propType == CMPropertyTypes.BIBUS_XMLENCODEDXMLMIME) && !dataInline_)
        		{
        		    // Model and encoded XML MIME values are sent whole as application/xml
        		    // attachments: start 0 and length equal to the decrypted size of the helper's
        		    // temp file entry.
        		    DataPropertyHelper helper = new DataPropertyHelper(CMDbStoreFactory.tempfileCache_, iter, prop, propValueObject, "application/xml", true);
        		    
        		    // Relies on massageProperties having added MODIFICATIONTIME whenever
        		    // dataInline_ is false.
        		    String modTime = getModTime(iter);
        		    ResponseFileAttachment respAttach = new ResponseFileAttachment(helper,
                                                                                   modTime,
                                                                                   attachCount_++,
                                                                                   numTotalBytesRead,
                                                                                   0,
                                                                                   CMDbStoreFactory.tempfileCache_.getDecryptedDataSize(helper.getTempFileKey()),
                                                                                   dataCompressed_,
                                                                                   true);
                    respAttach.setContentType("application/xml");
                    respAttach.setContentTransferEncoding("8bit");
                    respAttach.setIsGZipped(dataCompressed_);
                    Attachments.add(respAttach);
                    
                    emitTabs(nIndent_Plus2);
                    emit(baLT);
                    emit(CMSOAPConstants.baELEM_VALUE);
                    emit(baSpace);
                    emit(CMSOAPConstants.baXSI_PREFIX);
                    emit(baColon);
                    emit(CMSOAPConstants.baATTR_SOAP_TYPE);
                    emit("=\"");
                    emit(valueType.getNamespacePrefixBA());
                    emit(baColon);
                    emit(valueType.getNameBA());
                    // Produces a value element whose xsi:type is the value type and whose href is
                    // cid: plus the attachment's content id.
                    emit(baSeg_HREF_CID);
                    emit(respAttach.getCID());
                    emit(baQuote);
                    emit(baSlash_GT_EOL);
        		}
        		else if (prop.hasMeaning(CMPropertyMeaning.DATA)) {

        		    // The returned size becomes numTotalBytesRead for the rest of the row.
        		    numTotalBytesRead = handleDataProperty(iter, nIndent_Plus2, classObject, numTotalBytesRead, prop, propValueObject, valueType);
        		}
        		else if(prop == CMProperty.OWNERPASSPORT) {
        			// The owner column position is set by adjustExtraPropsForOwnerPaspport; the
        			// first owner reference's search path is used.
        			CMBaseClassArray baseClassArray = (CMBaseClassArray)iter.getValue(queryContext_.nOwnerPropPos_);
        			String propOwner = null;
        			if (baseClassArray != null && baseClassArray.getSize()>0) {
        				CMObjectReference ref = baseClassArray.getReference(0);
        				if (ref != null) {
        					propOwner = ref.getSearchPath();
        				}
        			}
        			
                        boolean writePassport = false;
			    if (propOwner != null) {
				writePassport = shouldWritePassport(iter); 
			    }
			    
			    // A passport is produced only for a trusted service allowed to run as owner;
			    // anyone else gets cmPropertyNoPermission. With no owner, or with both run-as
			    // flags false, the property element is written empty.
			    if (writePassport == true) {
			        // check trusted
			        trustedService ts = CMExecutionContext.get().getTrustedService();
				if( null == ts || !ts.getCanRunAsOwner() )
				{
	     			    throw new CMException("cmPropertyNoPermission",
	     			                          new CMException.Parm("property", prop.getName()),
	     			                          new CMException.Parm("object", classObject.getName()));
				}
				else{
	     			    writePassport(propOwner, nIndent_Plus2, valueType);
				}
			    }
        		}
        		else if (propValueObject != null) {
                    emitTabs(nIndent_Plus2);
                    if(propValueObject instanceof CMBasePropertyValue) {
                        // Array values: string map entries have their own branch below, and typed
                        // name-value pairs name each item's own type instead of the entry type.
                        if (prop.getType().isArray() && prop.getType() != CMPropertyTypes.BIBUS_STRINGMAPENTRYARRAY) {
                            // The XML content of each item is produced by the array value itself.
                            CMArrayPropertyValue arrayValue = (CMArrayPropertyValue)propValueObject;
                            CMPropertyTypes.Type elementType = prop.getType().getEntryType();
                            boolean hasDerivedTypes = arrayValue instanceof CMTypedNameValuePairArray;
	               	        emitArrayElement(CMSOAPConstants.baELEM_VALUE,
	                                             elementType.getNamespacePrefixBA(),
	                                             elementType.getNameBA(), arrayValue.getSize());
	               	        
                            RefProp refProp = findRefProp(prop);
                            // Reference expansion here applies only to navigation path and
                            // deployment reference arrays.
                            if (refProp != null && (propType == CMPropertyTypes.BIBUS_NAVIGATIONPATHARRAY || 
                                                    propType == CMPropertyTypes.BIBUS_DEPLOYMENTREFERENCEARRAY)) 
                            {
                                writeRefPropForNamedRefernceArray(prop, 
                                                                  propValueObject, 
                                                                  refProp, 
                                                                  classObject,
                                                                  nIndent_Plus2);
                            } 
                            else {
  	               	        for (int j=0; j<arrayValue.getSize(); j++) {
                                if (hasDerivedTypes) {
                                    CMTypedNameValuePair nvPair = (CMTypedNameValuePair)arrayValue.getItem(j);
                                    String sNVPairTypeName = nvPair.getTypeName();
                                    emitElement(CMSOAPConstants.baELEM_SOAP_ITEM, CMSOAPConstants.baCM_PREFIX, 
                                            CMStringUtils.getUTF8BytesFromString(sNVPairTypeName));
                                } 
                                else {
                                    emitElement(CMSOAPConstants.baELEM_SOAP_ITEM,
                                                elementType.getNamespacePrefixBA(),
                                                elementType.getNameBA());
                                }
               	        	    emit(arrayValue.getXMLItemContent(j, prop, nIndent_Plus2));
               	        	    emitEndElement(CMSOAPConstants.baELEM_SOAP_ITEM);
               	        	    }
           	        	    }
                        }    
                        else
                        if (prop.getType() == CMPropertyTypes.BIBUS_FAULTDETAILARRAY) {
                            // Fault details, string map entries and unchecked arrays render all
                            // their items through getXMLContent.
                            CMFaultDetailArray arrayValue = (CMFaultDetailArray)propValueObject;
                            CMPropertyTypes.Type elementType = CMPropertyTypes.BIBUS_FAULTDETAIL;
                            emitArrayElement(CMSOAPConstants.baELEM_VALUE,
                                    elementType.getNamespacePrefixBA(),
                                    elementType.getNameBA(), arrayValue.getSize());
                            emit(arrayValue.getXMLContent(prop));
                    	}
                        else
                        if (prop.getType() == CMPropertyTypes.BIBUS_STRINGMAPENTRYARRAY) {
                            CMDbStoreStringMapEntryArray arrayValue = (CMDbStoreStringMapEntryArray)propValueObject;
                            CMPropertyTypes.Type elementType = CMPropertyTypes.BIBUS_STRINGMAPENTRY;
                            emitArrayElement(CMSOAPConstants.baELEM_VALUE,
                                    elementType.getNamespacePrefixBA(),
                                    elementType.getNameBA(), arrayValue.getSize());
                            emit(arrayValue.getXMLContent(prop));
                    	}
	                    else
	                    if (CMPropertyTypes.isUncheckedArrayType(prop.getType())) {
                            CMUncheckedArray arrayValue = (CMUncheckedArray)propValueObject;
                            CMPropertyTypes.Type elementType = CMPropertyTypes.getUncheckedArrayItemType(prop.getType());
                            emitArrayElement(CMSOAPConstants.baELEM_VALUE,
                                    elementType.getNamespacePrefixBA(),
                                    elementType.getNameBA(), arrayValue.getSize());
                            emit(arrayValue.getXMLContent(prop));
	                    }
	                    else
	                    if (prop.getType() == CMPropertyTypes.XML_STRING ||
	                        prop.getType() == CMPropertyTypes.XML_ANYURI ||
	                        prop.getType() == CMPropertyTypes.XML_ANYTYPE ||
	                        prop.getType() == CMPropertyTypes.BIBUS_ANYTYPEMIME ||
	                        prop.getType() == CMPropertyTypes.BIBUS_DATASOURCECOMMANDBLOCK ||
	                        prop.getType() == CMPropertyTypes.BIBUS_QUERYSPECIFICATION || 
	                        prop.getType() == CMPropertyTypes.BIBUS_XMLENCODEDXML || 
	                        prop.getType() == CMPropertyTypes.BIBUS_XMLENCODEDXMLMIME) {
	                        // Text-like types are written with space preservation so whitespace in
	                        // the value survives.
	                        emitElementWithSpacePreserve(CMSOAPConstants.baELEM_VALUE,
                                    valueType.getNamespacePrefixBA(),
                                    valueType.getNameBA());
                            CMPropertyValue propValue = (CMPropertyValue)propValueObject;
                            emit(propValue.getXMLContent(prop));
	                    }                    
	                    else
	                    if (prop.getType() == CMPropertyTypes.BIBUS_DATAINTEGRATIONSERVICESPECIFICATION || 
	                        prop.getType() == CMPropertyTypes.BIBUS_PLANNINGTASKSERVICESPECIFICATION ||
	                        prop.getType() == CMPropertyTypes.BIBUS_INDEXUPDATESERVICESERVICESPECIFICATION ||
                    		prop.getType() == CMPropertyTypes.BIBUS_DATAMOVEMENTSERVICESPECIFICATION ||
                    		prop.getType() == CMPropertyTypes.BIBUS_MIGRATIONSERVICESPECIFICATION ||
                    		prop.getType() == CMPropertyTypes.BIBUS_REPORTDATASERVICESPECIFICATION ||
                    		prop.getType() == CMPropertyTypes.BIBUS_PLANNINGADMINISTRATIONCONSOLESERVICESPECIFICATION ||
                    		prop.getType() == CMPropertyTypes.BIBUS_POWERPLAYSERVICESPECIFICATION ||
                    		prop.getType() == CMPropertyTypes.BIBUS_REPORTSERVICEDRILLTHROUGHSPECIFICATION) {
                            // This specification type declares a different value type for the
                            // element's xsi:type.
                            if (prop.getType() == CMPropertyTypes.BIBUS_POWERPLAYSERVICESPECIFICATION) {
                            	valueType = CMPropertyTypes.BIBUS_POWERPLAYSERVICEREPORTSPECIFICATION;
                            } 
                            emitElement(CMSOAPConstants.baELEM_VALUE,
                                    valueType.getNamespacePrefixBA(),
                                    valueType.getNameBA());
                            CMUncheckedComplexScalor propValue = (CMUncheckedComplexScalor)propValueObject;
                            emit(propValue.getXMLContent());
	                    }                    
                        else {
                            emitElement(CMSOAPConstants.baELEM_VALUE,
                                    valueType.getNamespacePrefixBA(),
                                    valueType.getNameBA());
                        	CMPropertyValue propValue = (CMPropertyValue)propValueObject;
                            emit(propValue.getXMLContent(prop));
                        }
                    } else {
                        // Values that are not CMBasePropertyValue: stream-like types are copied
                        // from a Reader or an InputStream by writeStreamValue.
                        if (prop.getType() == CMPropertyTypes.XML_ANYTYPE ||
			                prop.getType() == CMPropertyTypes.BIBUS_ANYTYPEMIME ||
			                prop.getType() == CMPropertyTypes.BIBUS_DATASOURCECOMMANDBLOCK ||
                            prop.getType() == CMPropertyTypes.BIBUS_POWERPLAYDATABLOCKARRAY ||
	                        prop.getType() == CMPropertyTypes.BIBUS_QUERYSPECIFICATION || 
	                        prop.getType() == CMPropertyTypes.BIBUS_XMLENCODEDXML || 
	                        prop.getType() == CMPropertyTypes.BIBUS_XMLENCODEDXMLMIME) {
                            // Data block arrays open an array element instead of a
                            // space-preserving value element.
                            if (prop.getType() == CMPropertyTypes.BIBUS_POWERPLAYDATABLOCKARRAY) {
                                CMPropertyTypes.Type elementType = prop.getType().getEntryType();
                                emitArrayElement(CMSOAPConstants.baELEM_VALUE,
                                                 elementType.getNamespacePrefixBA(),
                                                 elementType.getNameBA());
                                emit(baArrayElem_Seg2);
                            } else
                                emitElementWithSpacePreserve(CMSOAPConstants.baELEM_VALUE,
                                     valueType.getNamespacePrefixBA(),
                                     valueType.getNameBA());

                            writeStreamValue(propValueObject, prop);
                        }
                        else if (prop.getType() == CMPropertyTypes.BIBUS_DATAINTEGRATIONSERVICESPECIFICATION ||
                                 prop.getType() == CMPropertyTypes.BIBUS_PLANNINGTASKSERVICESPECIFICATION || 
                                 prop.getType() == CMPropertyTypes.BIBUS_INDEXUPDATESERVICESERVICESPECIFICATION ||
                                 prop.getType() == CMPropertyTypes.BIBUS_DATAMOVEMENTSERVICESPECIFICATION ||
                                 prop.getType() == CMPropertyTypes.BIBUS_MIGRATIONSERVICESPECIFICATION ||
                                 prop.getType() == CMPropertyTypes.BIBUS_REPORTDATASERVICESPECIFICATION ||
                                 prop.getType() == CMPropertyTypes.BIBUS_POWERPLAYSERVICESPECIFICATION ||
                                 prop.getType() == CMPropertyTypes.BIBUS_REPORTSERVICEDRILLTHROUGHSPECIFICATION) {
                            if (prop.getType() == CMPropertyTypes.BIBUS_POWERPLAYSERVICESPECIFICATION) {
                            	valueType = CMPropertyTypes.BIBUS_POWERPLAYSERVICEREPORTSPECIFICATION;
                            } 
                            emitElement(CMSOAPConstants.baELEM_VALUE,
                                    valueType.getNamespacePrefixBA(),
                                    valueType.getNameBA());
                            CMUncheckedComplexScalor propValue = (CMUncheckedComplexScalor)propValueObject;
                            emit(propValue.getXMLContent());                            
                        }
                        else if (prop.getType() == CMPropertyTypes.XML_BASE64BINARY || prop.getType() == CMPropertyTypes.BIBUS_BASE64BINARYMIME) {
                            // Binary values are base64-encoded by encodeBase64BinaryPropertyValue.
                            emitElement(CMSOAPConstants.baELEM_VALUE,
                                    prop.getType().getValueType().getNamespacePrefixBA(),
                                    prop.getType().getValueType().getNameBA());
                            emit(encodeBase64BinaryPropertyValue(prop, propValueObject));
                        }
                        else {

                            emitElement(CMSOAPConstants.baELEM_VALUE,
                                    valueType.getNamespacePrefixBA(),
                                    valueType.getNameBA());
                        	
                            // Any other value is written as the escaped text of its toString().
                            emit(XMLUtils.escape(propValueObject.toString()));                       
                        }
                    }
                    // Closes the value element opened in whichever branch ran.
                    emit(baLT_Slash);
                    emit(CMSOAPConstants.baELEM_VALUE);
                    emit(baGT_EOL);
         		}
         		else if (prop.hasMeaning(CMPropertyMeaning.DATASIZE)) {
        			// A null DATASIZE value is written as 0.
        			emitElement(CMSOAPConstants.baELEM_VALUE, 
        					    valueType.getNamespacePrefixBA(),
		                        valueType.getNameBA());
                    emit(baZero);
                    emit(baLT_Slash);
                    emit(CMSOAPConstants.baELEM_VALUE);
                    emit(baGT_EOL);
         		}
         		else if (prop == CMProperty.POSITION) {
                    emitElement(CMSOAPConstants.baELEM_VALUE, 
                                valueType.getNamespacePrefixBA(),
                                valueType.getNameBA());
                    // Positions count from the requested first object and only over written rows,
                    // as set up in executeQuery.
                    emit(Integer.toString(displayPosition));
                    emit(baLT_Slash);
                    emit(CMSOAPConstants.baELEM_VALUE);
                    emit(baGT_EOL);
        		}

                // Every branch that did not continue ends here and closes the property element,
                // including branches that wrote no value.
                emitTabs(nIndent_Plus1);
                emitEndElement(prop.getNameBA());
        	}
        }
        else {
        	// When no properties are specified, return the SEARCHPATH
        	CMProperty prop = CMProperty.SEARCHPATH;
        	
        	emitTabs(nIndent_Plus1);
            emitElement(prop.getNameBA(),
                        CMSOAPConstants.baCM_PREFIX,
                        prop.getType().getPropertyTypeNameBA());
            emit(baEOL);
            
            emitElement(CMSOAPConstants.baELEM_VALUE,
                        prop.getType().getValueType().getNamespacePrefixBA(),
                        prop.getType().getValueType().getNameBA());
            // The search path is escaped as XML text.
            emit(XMLUtils.escape(iter.getSearchPath()));
            emit(baLT_Slash);
            emit(CMSOAPConstants.baELEM_VALUE);
            emit(baGT_EOL);
            
            emitTabs(nIndent_Plus1);
            emitEndElement(prop.getNameBA());
        }

        emitTabs(nIndent);
        emit(baLT_Slash); 
        emit(tag);
        emit(baGT_EOL);
    }

	/**
	 * For non-static requests, a credential whose parent is an account is hidden; every other row
	 * is readable. This costs one store class lookup per credential row.
	 */
	private boolean isCredentialReadable(CMStoreQueryResults queryResult, CMObjectClass objectClass) throws CMException {
		if (objectClass == CMObjectClass.CREDENTIAL && !isStaticRequest_) {
			int parentId = queryResult.getParentObjectID();
			CMStore store = CMExecutionContext.get().getStore();
			CMObjectClass pObjClass = store.getObjectClass(parentId);      
			return pObjClass != CMObjectClass.ACCOUNT;	 
		}
		return true;
	}

	/**
	 * Writes each non-null named reference as an item with a multilingual name array and its
	 * referenced objects expanded under the sub-property name; a missing name or object list
	 * becomes a nil element, and null entries produce nothing.
	 */
	private void writeRefPropForNamedRefernceArray(CMProperty prop, 
                                                   Object propValueObject, 
                                                   RefProp refProp, 
                                                   CMObjectClass classObject,
                                                   int nIndent) 
        throws CMException 
    {
        // Only CMNamedReferenceArray values can be expanded this way; anything else is rejected as
        // an argument error.
        if (!(propValueObject instanceof CMNamedReferenceArray))
            throw new IllegalArgumentException("CMDbStoreNamedReferenceArray is expected!");

        String propType = prop.getType().getEntryType().getName();
        CMNamedReferenceArray subPropArray = (CMNamedReferenceArray)propValueObject;
        
        for (int j=0; j<subPropArray.getSize(); j++) {        	
            CMNamedReference namedRef = subPropArray.getReference(j);
            
            if (namedRef != null)
            {
                                   
            	emitTabs(nIndent+1);
                emitElement("item", "cm", propType);
                emit(baEOL);
                
                // init name
                CMDbStoreLocalizedStringArray name = (CMDbStoreLocalizedStringArray)namedRef.getName();                
                emitTabs(nIndent+2);
                if(name != null)
                {
                    emitArrayElement("name",
                                     "cm", 
                                      "multilingualToken", 
                                      name.getSize());
                    emit(namedRef.getXMLNameContent("multilingualToken",nIndent+3));
                    emitTabs(nIndent+2);
                    emitEndElement("name");
                } 
                else
                {
                    emit("<name xsi:nil=\"true\"/>");
                    emit(baEOL);
                }
                
                // init objects
                CMBaseClassArray baseClassArray = namedRef.getObjects();                               
                // The sub-property name comes from the property type and names both the objects
                // element and, when the list is absent, its nil element.
                String subPropName = getSubPropertyName(prop);
                if(baseClassArray != null)
                {
                    // Objects are written only when the type defines a base-class sub-property
                    // name.
                    if(subPropName != null)
                    {
                        byte[] tag = subPropName.getBytes();                        
                        executeRefPropQuery(tag, 
                                            baseClassArray, 
                                            classObject, 
                                            refProp, 
                                            nIndent);                     	
                    }
                    
                } 
                else
                {
                    emitTabs(nIndent+2);
                    emit("<");
                    emit(subPropName);
                	emit(" xsi:nil=\"true\"/>");
                	emit(baEOL);
                }
                
                
                emitTabs(nIndent+1);
                emitEndElement(CMSOAPConstants.baELEM_SOAP_ITEM);
            }
        }       
    }
	
	/**
	 * Looks up the base-class array sub-property defined for the property and returns its name.
	 */
	private String getSubPropertyName(CMProperty property) {
	    String name = null;
	    CMProperty prop = CMPropertyTypeRender.getBaseClassArraySubproperty(property);
	    name = prop.getName();
	    return name;
	}
	
	/**
	 * Wraps the expanded objects in an array element named tag, one item per non-null reference,
	 * and restores the query context through close even if a query fails.
	 */
	private void executeRefPropQuery(byte[] tag, 
	                                 CMBaseClassArray baseClassArray, 
	                                 CMObjectClass classObject, 
	                                 RefProp refProp,
	                                 int nIndent) 
	    throws CMException 
	{
	    
	    RefPropQuery rpQuery = new RefPropQuery(refProp, classObject);
	    
        emitTabs(nIndent + 2);
        emitArrayElement(tag,
                         CMSOAPConstants.baCM_PREFIX,
                         CMSOAPConstants.baTYPE_BASECLASS, baseClassArray.getSize());
        try {
            for (int k=0; k<baseClassArray.getSize(); k++) {
                CMObjectReference ref = baseClassArray.getReference(k);
                if (ref != null)
                    rpQuery.executeQuery(ref, "item", nIndent+3);
            }
        } finally {
            rpQuery.close();
        }
        emitTabs(nIndent + 2);
        emitEndElement(tag);		                

	}
	
	/**
	 * Writes the schema info block for a property: modifiable, searchable, acquirable and
	 * acquired. Modifiable needs write permission, or setPolicy for POLICIES, and a writable
	 * property for this class; an external property already present on an external object counts
	 * as not modifiable.
	 */
	public void outputSchemaInfo(CMStoreQueryResults iter, int curIndent, CMProperty prop){
	    boolean isExternalObject = false;
	    boolean writeable;
	    CMObjectClass currentClass = iter.getObjectClass();

	    // Bit 2 of the row state marks the object as external.
	    isExternalObject = (iter.getState() & 2) != 0;

	    writeable = (iter.hasPermission("write"));
	    // Policies use the setPolicy permission in place of write.
	    if (prop == CMProperty.POLICIES) writeable = (iter.hasPermission("setPolicy"));
	    if (writeable) writeable = prop.isWriteable(isExternalObject, currentClass);
	    if (writeable && prop.isExternal() && isExternalObject) {
	      writeable = !iter.hasExternalProperty(prop);
	    }

	    emitTabs(curIndent);
	    emitElement(CMSOAPConstants.baATTR_SCHEMAINFO, CMSOAPConstants.baCM_PREFIX, CMSOAPConstants.baATTR_SCHEMAINFO);
	    emit(baEOL);
	    
	    curIndent++;
	    emitTabs(curIndent);
	    emitElement(CMSOAPConstants.baATTR_MODIFIABLE, CMSOAPConstants.baXSD_PREFIX, CMSOAPConstants.baXSD_BOOLEAN, toBytes(writeable));

	    emitTabs(curIndent);
	    emitElement(CMSOAPConstants.baATTR_SEARCHABLE, CMSOAPConstants.baXSD_PREFIX, CMSOAPConstants.baXSD_BOOLEAN, toBytes(prop.isSearchable()));

	    emitTabs(curIndent);
	    emitElement(CMSOAPConstants.baATTR_ACQUIRABLE, CMSOAPConstants.baXSD_PREFIX, CMSOAPConstants.baXSD_BOOLEAN, toBytes(prop.isInheritable()));

	    emitTabs(curIndent);
	    emitElement(CMSOAPConstants.baATTR_ACQUIRED, CMSOAPConstants.baXSD_PREFIX, CMSOAPConstants.baXSD_BOOLEAN, toBytes(iter.wasAcquired()));
	    curIndent--;
	    
	    emitTabs(curIndent);
	    emit(baLT_Slash);
	    emit(CMSOAPConstants.baATTR_SCHEMAINFO);
	    emit(baGT_EOL);
    }

	private byte[] toBytes(boolean value) {
	    return value ? CMSOAPConstants.baATTR_TRUE : CMSOAPConstants.baATTR_FALSE;
	}
	
    /**
     * Reads the modification time from the column recorded by massageProperties; that column's
     * value is expected to be non-null.
     */
    private String getModTime(CMStoreQueryResults iter) throws CMException {
        return iter.getValue(queryContext_.modificationIdx_).toString();
    }
    
    /**
     * Writes one data property: reads the full size and compression flag from their helper
     * columns, clamps the requested byte range to that size and writes the slice inline or as an
     * attachment. When no data is present nothing is written and the incoming size is returned
     * unchanged.
     */
    private long handleDataProperty(CMStoreQueryResults iter,
                                    int nIndent_Plus2,
                                    CMObjectClass classObject,
                                    long numTotalBytesRead,
                                    CMProperty prop,
                                    Object propValueObject,
                                    CMPropertyTypes.Type valueType)
            throws CMException
    {
        String contentType;
        
        // Start from the request's byte range; both values are adjusted per item against its
        // stored size.
        long nfirstDataByte = skipDataBytesParam_;
        long nmaxDataBytes  = maxDataBytesParam_;
        
        QueryContext.DataPropertyInfo datainfo = queryContext_.getDataPropertyInfo(prop.getObjectClass());
        contentType = iter.getValue(datainfo.contentTypeIdx_).toString();
        boolean isInternalDataCompressed = isCompressed(iter, datainfo);
        DataPropertyHelper dataPropertyHelper = new DataPropertyHelper(CMDbStoreFactory.tempfileCache_, iter, prop, propValueObject, contentType, isInternalDataCompressed);
        
        // Missing data writes nothing, not even the inline value element.
        if(dataPropertyHelper.dataIsPresent())
        {
            if (dataInline_)
            {
                emitInlineStart(nIndent_Plus2, valueType);
            }

            // The stored size comes from the DATASIZE column as decimal text.
            numTotalBytesRead = totalBytesRead(iter, datainfo);
            PERF_OUTPUT_READS.incr(numTotalBytesRead);

            nfirstDataByte = calculateFirstByte(numTotalBytesRead, nfirstDataByte);

            nmaxDataBytes = calculateMax(numTotalBytesRead, nfirstDataByte, nmaxDataBytes);
            if(dataInline_)
            {
                emitInlineData(dataPropertyHelper, nfirstDataByte, nmaxDataBytes);
            }
            else
            {
                handleAttachment(dataPropertyHelper, nIndent_Plus2, classObject, numTotalBytesRead, valueType, nfirstDataByte, nmaxDataBytes, isInternalDataCompressed);
            }

            if (dataInline_) {
                emitEndElement(CMSOAPConstants.baELEM_VALUE);
            }
        }
        return numTotalBytesRead;
    }

    /**
     * Clamps the byte count to what remains after the start. Example: total 100 and start 90: max
     * 0 or 50 gives 10, max 5 stays 5.
     */
    private long calculateMax(long numTotalBytesRead, long nfirstDataByte, long nmaxDataBytes)
    {
        long nMax = numTotalBytesRead - nfirstDataByte;
        if((nmaxDataBytes <= 0) || (nmaxDataBytes > nMax))
        {
            nmaxDataBytes = nMax;
        }
        return nmaxDataBytes;
    }
    
    /**
     * Turns a negative start into an offset from the end and keeps it inside the data. Example
     * with 100 bytes: -10 gives 90, -200 gives 0, 150 gives 99.
     */
    private long calculateFirstByte(long numTotalBytesRead, long nfirstDataByte)
    {
        if(nfirstDataByte < 0)
        {
            nfirstDataByte = numTotalBytesRead + nfirstDataByte;
        }
        if(nfirstDataByte < 0)
        {
            nfirstDataByte = 0;
        }
        else if(nfirstDataByte >= numTotalBytesRead)
        {
            nfirstDataByte = numTotalBytesRead-1;
        }
        return nfirstDataByte;
    }
    
    /**
     * Decides whether to send the data attachment. A whole-item request whose validator matches
     * the item gets a nil value and the helper is released. A partial request with a different
     * validator other than "?" is widened to the whole item from byte 0 and stops further query
     * processing. The validator is then replaced by this item's.
     */
    private void handleAttachment(DataPropertyHelper helper,
                                  int nIndent_Plus2,
                                  CMObjectClass classObject,
                                  long numTotalBytesRead,
                                  CMPropertyTypes.Type valueType,
                                  long nfirstDataByte,
                                  long nmaxDataBytes, boolean isInternalDataCompressed) throws CMException
    {
        // A request counts as whole when no skip is given and max is below 1.
        boolean writeEverything = skipDataBytesParam_ == 0 && maxDataBytesParam_ < 1;
        boolean returnAttachment = true;
        int objId = helper.getObjectID();
        String modTime = getModTime(helper);
        if(validator_ != null)
        {
            StringBuffer buf = new StringBuffer();
            // Example: class character c, object 42 and modification time T give "c42.T".
            buf.append(CacheValidatorUtils.getFirstCharacter(classObject, true));
            buf.append(objId).append('.').append(modTime);
            String thisValidator = buf.toString();
    
            validatorIsDataMime_ = true;
            boolean validated = validator_.equals(thisValidator);
            if (writeEverything)
            {
                if(validated)
                {
                    returnAttachment = false;
                }
            }
            else if(!validated && !validator_.equals("?"))
            {
                nfirstDataByte = 0;
                writeEverything = true;
                keepProcessingQueries_ = false;
            }
            // Overwritten in every case where a validator was given, matched or not.
            validator_ = thisValidator;
        }
        
        if(returnAttachment)
        {
            emitAttachment(helper, nIndent_Plus2, numTotalBytesRead,
                           valueType, writeEverything, nfirstDataByte,
                           nmaxDataBytes, isInternalDataCompressed, objId, modTime);
        }
        else
        {
            // The client already holds this version, so the temp data is released and a nil value
            // is sent in place of an attachment.
            helper.release();
            emitTabs(nIndent_Plus2);
            emitNilElement(CMSOAPConstants.baELEM_VALUE);
        }
    }
    
    private String getModTime(DataPropertyHelper helper) throws CMException {
        return helper.getResultSet().getValue(queryContext_.modificationIdx_).toString();
    }
    
    /**
     * Parses the size column as a long; a non-numeric value throws NumberFormatException.
     */
    private long totalBytesRead(CMStoreQueryResults iter, QueryContext.DataPropertyInfo datainfo) throws CMException {
        return Long.parseLong(iter.getValue(datainfo.dataSizeIdx_).toString());
    }
    
    /**
     * Parses the compression column text as a boolean attribute.
     */
    private boolean isCompressed(CMStoreQueryResults iter, QueryContext.DataPropertyInfo datainfo) throws CMException {
        return CMXMLUtils.parseBooleanAttribute(iter.getValue(datainfo.dataCompressedIdx_).toString());
    }
    
    private void emitInlineStart(int nIndent_Plus2, CMPropertyTypes.Type valueType)
    {
        emitTabs(nIndent_Plus2);
        emitElement(CMSOAPConstants.baELEM_VALUE,
                    valueType.getNamespacePrefixBA(),
                    valueType.getNameBA());
    }
    
    /**
     * Lengths above Integer.MAX_VALUE are refused before the int cast. Example: 3000 bytes add
     * Base64.getEncodedLength(3000) to the running total; with maxInlineDataSize_ at 10, the
     * request fails once the total passes 10 * 1048576.
     */
    private void emitInlineData(DataPropertyHelper helper,
                                long nfirstDataByte,
                                long nmaxDataBytes)
            throws CMException
    {
        if (nmaxDataBytes > Integer.MAX_VALUE)
        {
            throw new IllegalStateException("The data requested from Content Manager has exceeded the maximum allowed size for base64 encoding:" + Integer.MAX_VALUE);
        }
    
        totalInlineDataSize_ += Base64.getEncodedLength((int) nmaxDataBytes);
        if (maxInlineDataSize_ > 0 && totalInlineDataSize_ > maxInlineDataSize_ * Megabyte)
        {
            throw new CMException("cmMaxInlineDataSizeError", new CMException.Parm("Value", Double.valueOf(maxInlineDataSize_)));
        }
        // Reads nmaxDataBytes bytes starting at nfirstDataByte and emits them as base64 text.
        String strBase64 = helper.getInlineData((int) nmaxDataBytes, nfirstDataByte);
        emit(strBase64);
    }
    
    private void emitAttachment(DataPropertyHelper helper,
                                int nIndent_Plus2,
                                long numTotalBytesRead,
                                CMPropertyTypes.Type valueType,
                                boolean writeEverything,
                                long nfirstDataByte,
                                long nmaxDataBytes,
                                boolean isInternalDataCompressed, 
                                int objId, 
                                String modTime)
            throws CMException
    {
        // The attachment carries the sequence number, full size, byte range and gzip setting; it
        // is added to Attachments for the multipart response and referenced by its cid in the
        // value element.
        ResponseFileAttachment respAttach = new ResponseFileAttachment(helper,
                                                                       modTime,
                                                                       attachCount_++,
                                                                       numTotalBytesRead,
                                                                       nfirstDataByte,
                                                                       nmaxDataBytes,
                                                                       dataCompressed_,
                                                                       writeEverything);
        String contentType = helper.getContentType();
        respAttach.setContentType(contentType);
        respAttach.setContentTransferEncoding("8bit");
        respAttach.setIsGZipped(dataCompressed_);
        Attachments.add(respAttach);
        
        emitTabs(nIndent_Plus2);
        emit(baLT);
        emit(CMSOAPConstants.baELEM_VALUE);
        emit(baSpace);
        emit(CMSOAPConstants.baXSI_PREFIX);
        emit(baColon);
        emit(CMSOAPConstants.baATTR_SOAP_TYPE);
        emit(baEqualsQuote);
        emit(valueType.getNamespacePrefixBA());
        emit(baColon);
        emit(valueType.getNameBA());
        emit(baSeg_HREF_CID);
        emit(respAttach.getCID());
        emit(baQuote);
        emit(baSlash_GT_EOL);
    }

	/**
	 * Gets a passport for the owner: reads the owner's credential child that the caller may read
	 * or execute, authenticates it and writes the resulting passport cookie as the value. No
	 * credential or an empty one gives cmNoCredentialAccess, failed authentication gives
	 * cmNoCredentialAuthenticate, and a null cookie gives a nil value.
	 */
	private void writePassport(String propOwner, int nIndent_Plus2, CMPropertyTypes.Type valueType) throws CMException {
		CMStoreXPath credentialContext = new CMStoreXPath(propOwner.toString() + "/credential[permission(\"read\") or permission(\"execute\")]");
        CMStoreQueryResults credentialresults = null;		        	

        CMProperty props[] = new CMProperty[1];
        props[0] = CMProperty.CREDENTIALS;
        CMStore store = CMExecutionContext.get().getStore();
        // This query runs directly on the store, not through the deadlock retry wrapper.
        credentialresults = store.executeQuery(credentialContext, props, null, CMStore.OP_QUERY, CMStore.PERM_NOTRAVERSE, null);	                
        try {
	        // A null result and an empty one both mean the caller cannot read the owner's
	        // credential.
	        if (credentialresults == null || !credentialresults.next()) {
	        	throw new CMException("cmNoCredentialAccess", new CMException.Parm("accountPath", propOwner));
	        }
	        Object credentialValueObject = credentialresults.getValue(0);
	        if (credentialValueObject == null) {
	        	throw new CMException("cmNoCredentialAccess", new CMException.Parm("accountPath", propOwner));
	        }
	        String theCredential = readAnyTypePropertyValueIntoString(credentialValueObject);
	
	        String camPassportCookie = null;
	        try {
	        	camPassportCookie = AccMan.AuthenticateCredentials(manager.getSOAPHeader(), theCredential);
	        } catch (CMException cme) {
	     		throw new CMException(cme, "cmNoCredentialAuthenticate");
	        }
	        // Only the first credential is used.
	        if (credentialresults.next()){
	        	// more than 1 credential object got by search path?
	        }
	        if (camPassportCookie != null) {
	            emitTabs(nIndent_Plus2);
	            emitElementWithSpacePreserve(CMSOAPConstants.baELEM_VALUE,
	                                         valueType.getNamespacePrefixBA(),
	                                         valueType.getNameBA());
	            emit(XMLUtils.escape(camPassportCookie));
	            emit(baLT_Slash);
	            emit(CMSOAPConstants.baELEM_VALUE);
	            emit(baGT_EOL);
	        }
	        else {
	            emitTabs(nIndent_Plus2);
	            emitNilElement(CMSOAPConstants.baELEM_VALUE);
	        }
        } finally {
            if (credentialresults != null) credentialresults.release();
        }        	
	}

	/**
	 * True when either run-as column holds "true" in any letter case; null values count as false.
	 */
	private boolean shouldWritePassport(CMStoreQueryResults iter)
		throws CMException {
		
		boolean shouldWritePassport = false;
	    // Both positions are set by adjustExtraPropsForOwnerPaspport whenever OWNERPASSPORT was
	    // requested.
	    CMPropertyValue propRunAsOwner = (CMPropertyValue)iter.getValue(queryContext_.nRunAsOwnerPropPos_);
	    CMPropertyValue propRunWithOwnerCaps = (CMPropertyValue)iter.getValue(queryContext_.nRunWithOwnerCapsPropPos_);
	    if (propRunAsOwner != null) {
	    	String sRunAsOwnerValue = propRunAsOwner.toString();
	    	if (sRunAsOwnerValue.equalsIgnoreCase("true"))
	    		shouldWritePassport = true;
	    }
	    // write passport only when runAsOwner or runWithOwnerCapabilities is set to true
	    if (!shouldWritePassport && propRunWithOwnerCaps != null) {
	    	String sRunWithOwnerValue = propRunWithOwnerCaps.toString();
	    	if (sRunWithOwnerValue.equalsIgnoreCase("true"))
	    		shouldWritePassport = true;
	    }
	    return shouldWritePassport;
	}
	
	/**
	 * Matches by identity; in a secondary context nothing is expanded, so references inside
	 * expanded objects are written as plain references.
	 */
	private RefProp findRefProp(CMProperty prop) {
	    // reference properties are only expanded in the primary query
	    if (!queryContext_.isSecondary_ && refProps_ != null) {
            for (RefProp refProp: refProps_) {
                if (refProp.refPropName == prop)    // pointer comparison
                    return refProp;
            }
	    }
        return null;
	}

    /**
     * Path from a policy item to the search path text of its security object.
     */
    private static final String[] securityObjectPath2_ = {"securityObject", "searchPath", "value"};	
    
	/**
	 * Parses the described policy XML and, for each child of the root's value element, writes a
	 * policy item holding the expanded security object and the original permissions element. Items
	 * whose translated path is null are skipped; an item without the security object path, or any
	 * other failure, becomes cmPropReadFail.
	 */
	private void writeRefPropsForPolicies(RefProp refProp, String policies, CMObjectClass objClass, int indent) throws CMException {
        RefPropQuery query = new RefPropQuery(refProp, objClass);
        
        XMLDocParser parser = new XMLDocParser();
        try {
            XMLDoc xmlDoc = parser.readXML(policies);
            if (xmlDoc==null) return;
            ListIterator<XMLElement> it;
            XMLElement el = xmlDoc.getRootXMLElement();
            // Policies sit as children of the root's value element; a document without that
            // element writes nothing.
            el = el.getOptionalChildWithName("value");
            if (el==null || el.children_==null) return;
            for (it = el.children_.listIterator(); it.hasNext();) {
                el = it.next();
                // Each item must carry securityObject/searchPath/value.
                XMLElement elPath = el.getOptionalChildWithPath(securityObjectPath2_);
                if (elPath==null) {
	                throw new CMException("cmExpectedElementMissing",
	                        new CMException.Parm("Name", "securityObject"),
	                        new CMException.Parm("Parent", CMProperty.POLICIES.getName()));
                }
                // The path is translated before it is used as a reference.
                elPath.value_ = XMLPolicyTransformer.translatePath(elPath.value_);
                if (elPath.value_ != null) {
                    emitTabs(indent);
                    emitElement("item", "cm", "policy");
                    emit("\r\n");
                    CMObjectReference ref = new CMDbStoreObjectReference(elPath.value_);
                    query.executeQuery(ref, "securityObject", indent+1);
                    el = el.getChildWithName("permissions");
                    // The permissions element is copied from the policy XML at the next indent
                    // level.
                    emit(el.makeXML(CMStringUtils.getTabs(indent+1), true, false));
                    emitTabs(indent);
                    emitEndElement(CMSOAPConstants.baELEM_SOAP_ITEM);
                }
            }
        } catch (Exception ex) {
	        throw new CMException(ex, "cmPropReadFail",
	                new CMException.Parm[] {new CMException.Parm("Prop", CMProperty.POLICIES.getName())});
        } finally {
            // Runs also on the early returns for an empty document, restoring the query context.
            query.close();
        }
	}
    
    /**
     * Writes one reference as an item, or as securityObject for policy arrays, typed by the
     * referenced class or as nil when the class is unknown, with the rendered reference inside;
     * the path is hidden when the caller's tenants cannot see the object. Null references write
     * nothing.
     */
    protected void writeObjectReference(CMObjectReference ref, CMProperty prop, int indent) {
        if (ref == null)
            return;

    	emitTabs(indent);
    	
    	// check if we can add the object class elem
    	CMObjectClass classObj = ref.getObjectClass();
    	// canSeeReferencedObject is used to decide if the path should be hidden (so its content
    	// has to be rendered as null)
    	boolean canSeeReferencedObject = canSeeReferencedObject(ref);
    	byte[] tag  = CMSOAPConstants.baELEM_SOAP_ITEM;
        CMPropertyTypes.Type propType = prop.getType();
    	// Policy references use securityObject as the element name, matching the policy item
    	// layout.
    	if (propType == CMPropertyTypes.BIBUS_POLICYARRAY || propType == CMPropertyTypes.BIBUS_USERCAPABILITYPOLICYARRAY)
    	    tag = s2ba("securityObject");
        if (classObj != null) {
    		String sClassName = classObj.getName();
            emitElement(tag, CMSOAPConstants.baCM_PREFIX, s2ba(sClassName));
    	} else {
                emitElement(tag,
                            CMPropertyTypes.BIBUS_NIL.getNamespacePrefixBA(),
                            CMPropertyTypes.BIBUS_NIL.getNameBA());        		
        }
        emit(baEOL);
        emit(CMPropertyTypeRender.renderObjectReferenceAsXML(prop, ref, indent+1, !canSeeReferencedObject));
        emit(baEOL);

        emitTabs(indent);
        emitEndElement(tag);
    }

    private boolean canSeeReferencedObject(CMObjectReference ref) {
        // a reference without an object id is always treated as visible
        int objectID = ref.getObjectID();
        // An object unknown to the cache (version -1) counts as visible; otherwise its tenant
        // decides. A cache failure also counts as visible.
        if (objectID != -1) {
            try{
                CMExecutionContext execContext = CMExecutionContext.get();
                CMStore store = execContext.getStore();
                CMCache cache = store.getCache();
                if (cache.getVersionNumber(objectID) == -1) {
                    return true;
                }
                int tenantID = cache.CMCacheGetTenantID(objectID);
                return execContext.canSeeObjectsWithTenantId(tenantID);
            }
            catch (CMException ex) {
                // by default, return not null
            }
        }
        return true;
}
    
    /**
     * Copies a Reader value, or a gzipped UTF-8 InputStream, to the output in 32768-character
     * chunks. If reading an InputStream fails part way, the stream is reset, copied to a temp file
     * and decompressed again, skipping the characters already written, so the output continues
     * without repeating text.
     */
    private void writeStreamValue(Object propValue, CMProperty prop) throws CMException {
		Reader stream = null;
		char[] buffer = new char[32768];
		int numRead = 0;
		long skipChars = 0;
		
		boolean encodeValue = true;
		// These two types are written unescaped; every other type is escaped as XML text.
		if (prop.getType() == CMPropertyTypes.BIBUS_POWERPLAYDATABLOCKARRAY ||
				prop.getType() == CMPropertyTypes.BIBUS_STRINGMAPENTRYARRAY)
				encodeValue = false;
		try {
			try 
			{
				// Input streams hold gzipped UTF-8 data; readers are used as they are.
	            if (propValue instanceof InputStream)
	                stream = new InputStreamReader(new GZIPInputStream(new BufferedInputStream((InputStream)propValue, 32*1024)), "UTF-8");
	            else
	                stream = (Reader)propValue;
	            
	            while ((numRead = stream.read(buffer)) >= 0) {

	                String results = new String(buffer, 0, numRead);
	                if (encodeValue)
	                	emit(XMLUtils.escape(results));
	                else
	                	emit(results);
	               // Counts characters already emitted, for the retry path below.
	               skipChars += numRead;
	            }		// while
			}
            catch (IOException ex) {
                if (propValue instanceof InputStream) {
                    CMTempOutputStream tempFileOutputStream = null;
                    try {                   

                        // Reading failed: close the reader and reset the saved stream.
                       if (stream != null) {
                           // The partly read reader is closed before the reset; reset must return
                           // the stream to where reading began, or the skip count would not line
                           // up with the data.
                           stream.close();
                           stream = null;
                       }
                       ((InputStream)propValue).reset();
                      
                       // Read the stream into a temp file and then decompress the
                       // temp file.
                       tempFileOutputStream = new CMTempOutputStream();
                       CMStreamUtils.copyStream((InputStream)propValue, tempFileOutputStream);
                       tempFileOutputStream.close();
                       stream = new InputStreamReader(new GZIPInputStream(tempFileOutputStream.getInputStream()), "UTF-8");
                       
                       // skip the characters we already read
                       skipChars -= stream.skip(skipChars);
                       
                       // skipChars should be 0, but it doesn't hurt to make sure
                        while (skipChars > 0) {
                           // Skips in chunks no larger than the buffer until the count reaches
                           // zero or the data ends.
                           int charsToRead = skipChars < buffer.length ? (int) skipChars : buffer.length;
                           numRead = stream.read(buffer, 0, charsToRead);
                           if (numRead == -1)
                               break;
                           skipChars -= numRead;
                        }

                        // fall through continues processing now the decompressing has succeeded
                       
                       while ((numRead = stream.read(buffer)) >= 0)
                        {
                            String results = new String(buffer, 0, numRead);
                            if (encodeValue)
	                            emit(XMLUtils.escape(results));
	                        else
		                        emit(results);
                        }
                    } catch (IOException exTemp) {
                        // Bad UTF-8 is reported as cmBadDataEncoding and other read errors as
                        // cmPropReadFail; the temp file is deleted in finally either way.
                        if (exTemp instanceof MalformedInputException) {
                            throw new CMException(exTemp, "cmBadDataEncoding",
                                                  new CMException.Parm[] {new CMException.Parm("Prop", prop.getName())});
                        } else {
                            throw new CMException(exTemp, "cmPropReadFail",
                                                  new CMException.Parm[] {new CMException.Parm("Prop", prop.getName())});
                        }
                    } finally {
                        if(stream != null) { 
                           try {stream.close();} catch (IOException e2) {}
                           stream = null;
                        }
                        if (tempFileOutputStream != null) {
                           try {tempFileOutputStream.delete();} catch (IOException e3){}
                        }
                    }

                } else {
                    // A failing Reader has no fallback and is reported as cmPropReadFail.
                    throw new CMException(ex,
                                          "cmPropReadFail",
                                          new CMException.Parm[] {new CMException.Parm("Prop", prop.getName())});
                }
            }
       } finally {
          if (stream != null) {
              try {stream.close();} catch (IOException e) {}
          }
       }
	}

	/**
	 * Rewrites the CAMIDs in a policy XML string through XMLPolicyTransformer; on any exception
	 * the input string is returned unchanged after the error is printed.
	 */
	public static String translatePolicyCAMIDsInString(String xmlPolicy)
	{
	    try
	    {
	    	XMLPolicyTransformer trns = new XMLPolicyTransformer();
	    	xmlPolicy = trns.transformXML(xmlPolicy);
	    }
	    catch (SAXException ex)
	    {
	    	 System.out.println(ex);
	    } 
	    catch (IOException ex)
	    {
	   	     System.out.println(ex);
	    }
	    catch (CMException ex)
	    {
	    	System.out.println(ex);
	    }
	    catch(Exception ex)
	    {
	    	System.out.println(ex);
	    	ex.printStackTrace();
	    }
		return xmlPolicy;
	}
	
    /**
     * Writes the query results for objectContext_ to the secondary output stream, then switches
     * back to the main stream.
     */
    protected boolean executeQuery(int nIndent) throws CMException{
    	// the query output goes to the secondary stream
    	redirectToSecondaryStream(true);
        executeQuery(nIndent, objectContext_);
        redirectToSecondaryStream(false);
        return false;
    }

    /**
     * Returns true, which makes executeQueryWithResults add bit 0x4000, only for the "SDS" and
     * "JSM" services and in two cases: the first step is a descendant search of schedules by a
     * globally unique string, or the last step selects history, history detail or history detail
     * request argument objects. Other services and an empty path give false.
     */
    public static boolean grantSDSTraverse(ICMStorePath searchPath) {
		boolean bRet = false;
		String serviceId = CMExecutionContext.get().getServiceId();
        if (serviceId != null && serviceId.length() > 0 && (serviceId.equals("SDS") || serviceId.equals("JSM"))) {
           CMStoreXPathStep firstStep = (CMStoreXPathStep)searchPath.stepAt(0);
           if (firstStep == null) {
               return bRet;	// search path empty, no permission required!
           }
           if (firstStep.isDescendant() && 
               firstStep.classpredicate_ == CMObjectClass.SCHEDULE && 
               firstStep.searchingByGloballyUniqueString()) 
           {
              bRet = true;
           } else {
        	   // or last search path step equals history
   	           CMStoreXPathStep lastStep = (CMStoreXPathStep)searchPath.stepAt(searchPath.size()-1);
   	           if (lastStep.classpredicate_ == CMObjectClass.HISTORY || 
   	        	   lastStep.classpredicate_ == CMObjectClass.HISTORYDETAIL || 
   	        	   lastStep.classpredicate_ == CMObjectClass.HISTORYDETAILREQUESTARGUMENTS) 
   	           {
                  bRet = true;
   	           }
        	   
           }
        }
        return bRet;
	}
    
    /**
     * Copy of the order-by list as an array, or null when none was given.
     */
    protected  OrderByField[] getOrderByFields() {
    	OrderByField[] orderByFields = null;
    	if (orderByFields_ != null) {
            orderByFields = new OrderByField[orderByFields_.size()];
            orderByFields_.toArray(orderByFields);
    	}
    	return orderByFields;
    }

    /**
     * Invoked by CMWhileDeadlockExecutor through reflection, so it must stay public with exactly
     * these parameter types. Results are stored in the context only after checkSimulateDeadlock
     * passes for this retry number.
     */
    public void executeQueryByPathInDeadlockLoop(StoreExecuteQueryByPathContext context, Integer deadlockRetryNumber)
            throws CMException
    {
        CMStore store = context.getStore();
        CMStoreQueryResults results = store.executeQuery(context.getQuery(),
                                                         context.getProperties(),
                                                         context.getOrderBy(),
                                                         context.getOperation(),
                                                         context.getPermisions(),
                                                         context.getExtraPermission());
        CMWhileDeadlockExecutor.checkSimulateDeadlock(deadlockRetryNumber);
        context.setResults(results);
    }

    /**
     * Same as the path callback, with the skip and max counts passed to the store.
     */
    public void executeQueryByPathWithSkipMaxInDeadlockLoop(StoreExecuteQueryByPathWithSkipMaxContext context, Integer deadlockRetryNumber)
            throws CMException
    {
        CMStore store = context.getStore();
        CMStoreQueryResults results = store.executeQuery(context.getQuery(),
                                                         context.getProperties(),
                                                         context.getOrderBy(),
                                                         context.getOperation(),
                                                         context.getPermisions(),
                                                         context.getExtraPermission(),
                                                         context.getSkipObjects(),
                                                         context.getMaxObjects());
        CMWhileDeadlockExecutor.checkSimulateDeadlock(deadlockRetryNumber);
        context.setResults(results);
    }

    /**
     * Same as the path callback, except that the store query takes the object ids first.
     */
    public void executeQueryByObjectIdsPathInDeadlockLoop(StoreExecuteQueryByObjectIdsPathContext context, Integer deadlockRetryNumber)
            throws CMException
    {
        CMStore store = context.getStore();
        CMStoreQueryResults results = store.executeQuery(context.getObjectIds(),
                                                         context.getProperties(),
                                                         context.getQuery(),
                                                         context.getOrderBy(),
                                                         context.getOperation(),
                                                         context.getPermisions(),
                                                         context.getExtraPermission());
        CMWhileDeadlockExecutor.checkSimulateDeadlock(deadlockRetryNumber);
        context.setResults(results);
    }
}
