/*
 * Runs a content-store query and, for every data source connection row that has credential
 * namespaces, reports one extra synthesized data source signon row right after it. execute() works
 * out the permissions and query options, runs the cache query through the subclass's
 * executeCacheQuery, and scans the result classes to set the consumer-filter and namespace flags.
 * From those flags it appends any property columns it needs and builds the objects_ cursor. next()
 * then steps through connection and virtual rows, and while currObjectVirtual_ is set, getValue
 * and the name, path and class getters answer for the signon using the connection's row. Call
 * execute before next, and call next before any getter.
 */
package com.norbevia.cm.dbstore.plugins.impl;

import com.norbevia.CAM.AAAException;
import com.norbevia.accman.jcam.crypto.EncryptingSession;
import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreCacheComplexObjects;
import com.norbevia.cm.dbstore.CMDbStoreCacheObjects;
import com.norbevia.cm.dbstore.CMDbStoreCacheQueryResults;
import com.norbevia.cm.dbstore.CMDbStoreCacheUtil;
import com.norbevia.cm.dbstore.CMDbStoreObjects;
import com.norbevia.cm.dbstore.CMDbStoreSelectDef;
import com.norbevia.cm.dbstore.CMDbStoreUtil;
import com.norbevia.cm.dbstore.ObjectsWrapperQueryResults;
import com.norbevia.cm.dbstore.PropertyArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMObjectReference;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.server.AccManAuthResponse;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.store.CMCache;
import com.norbevia.cm.store.CMCacheAccessDenied;
import com.norbevia.cm.store.CMCacheException;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMPathStepTokenizer;
import com.norbevia.cm.store.path.CMStorePathPredicate;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMDateUtils;
import com.norbevia.cm.util.CMUUID;
import com.norbevia.cm.util.DataEncryptionHelper;
import com.norbevia.cmutils.properties.Credentials;
import com.norbevia.cmutils.properties.IDataEncryptionHelper;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

public abstract class DataSourceSignonQueryResults extends ObjectsWrapperQueryResults {
    /**
     * Store whose cache runs the query and whose connection the select definition uses.
     */
    protected CMDbStore store_;

    /**
     * Requested property columns; every index passed to getValue indexes this list, and execute
     * may append credential columns to the end of it.
     */
    protected PropertyArray properties;

    /**
     * Column index of CredentialNamespaces, left at -1 unless execute finds or appends that
     * column; next only creates virtual rows when it is non-negative.
     */
    protected int idxCredentialNamespaces_ = -1;
    /**
     * Column index of Credentials, set by execute when repository credentials are requested or
     * credentials are needed.
     */
    protected int idxCredentials_ = -1;
    
    /**
     * True while the cursor stands on the synthesized signon rather than on a real row.
     */
    protected boolean currObjectVirtual_;
    /**
     * Stays false until the first next call, so the first row can never be a virtual one.
     */
    protected boolean bNextCalledOnce_;
    /**
     * Records whether the last getValue on a virtual row took its value from the connection row,
     * so that wasAcquired can report it.
     */
    protected boolean lastPropAcquired_;
    /**
     * Credentials string cached for the current real row; next clears it each time the cursor
     * moves.
     */
    protected String credentialsValueString;
    protected int[] start_objects;
    protected int numStartObjects;
    protected ICMStorePath query;
    protected OrderByField[] orderBy;
    protected int action;
    protected int permissionFlags;
    protected String accManPassportID;
    protected ArrayList<String> appPerms;
    /**
     * Set when the results contain signon objects, which makes computeLastStep add the consumers
     * identity predicate.
     */
    protected boolean useConsumersDbFilter = false;
    protected boolean bCredentialNamespacesRequired = false;
    protected boolean bCredentialsRequired = false;
    
    /**
     * Execution context captured on the constructing thread and used later by execute.
     */
    protected CMExecutionContext ctx;    

    /**
     * Subclasses run the path query against the cache here. execute takes ownership of the
     * returned instance and releases it if anything fails before the object cursor is built.
     */
    protected abstract CMCacheQueryInstance executeCacheQuery(CMCache c, ICMStorePath query, int action,
        String accManPassportID, List<String> appPerms) throws CMException;
    public DataSourceSignonQueryResults(int[] start_objects,
        int numStartObjects, CMDbStore store, ICMStorePath query,
        CMProperty[] properties, OrderByField[] orderBy, int action,
        int permissionFlags, String accManPassportID, List<String> appPerms) {
        this.start_objects = start_objects;
        this.numStartObjects = numStartObjects;
        this.store_ = store;
        this.query = query;
        this.properties = new PropertyArray(properties);
        this.orderBy = orderBy;
        this.action = action;
        this.permissionFlags = permissionFlags;
        this.accManPassportID = accManPassportID;
        // A private copy is made, so that removing and adding permissions later never changes the
        // caller's list; a null list becomes an empty one.
        this.appPerms = (appPerms == null) ? new ArrayList<String>() : new ArrayList<String>(appPerms);
        this.ctx = CMExecutionContext.get();
    }


    public CMStoreQueryResults execute() throws CMCacheException, CMCacheAccessDenied, CMException {
      // With no query nothing is run and this object is returned as it is.
      if(query == null) {
        return this;
      }

      ArrayList<String> otherPermissions = new ArrayList<String>();
      // Policy permissions are only computed when the internal property CMCheckPolicies is "1" and
      // bit 0x200 of permissionFlags is clear; otherwise queryOpts stays 0 and otherPermissions
      // stays empty.
      String checkPolicies = ConfigurationFactory.getConfig().getInternalProp("CMCheckPolicies");
      // "execute" is removed before the computation, so a service id or a flag bit can still move
      // it into otherPermissions.
      removePermission(appPerms, "execute");
      int queryOpts = 0;
      if(checkPolicies != null && checkPolicies.equals("1") && (permissionFlags&0x200) == 0) {
        queryOpts = computePermissionsAndOptions(query, action, ctx.getServiceId(), permissionFlags, appPerms, otherPermissions);
      }
      // The cache receives both lists merged, while the complex object cursor later receives only
      // appPerms, with otherPermissions passed on separately.
      ArrayList<String> passToCachePerms = merge(appPerms, otherPermissions);

      // administrators and policy-bypassing queries are run without a passport
      if((permissionFlags&0x200) == 0 && (queryOpts&0x80) == 0) {
        if(ctx.getCurrentUserIsAdministrator()) {
          accManPassportID = null;
        }
      }
      else {
        accManPassportID = null;
      }

      // Bit 0x1000 of permissionFlags becomes query option 0x40.
      if((permissionFlags&0x1000)!=0)
        queryOpts|=0x40;

      // Move-source and both delete actions always add query option 2.
      if(action == CMStore.OP_MOVE_SRC || action == CMStore.OP_DELETE || action == CMStore.OP_DELETE_FORCE)
        queryOpts|=2;

      CMCacheQueryInstance cacheQuery = null;

      boolean mightSelectBurstOutput;
      try
      {
        cacheQuery = executeCacheQuery(store_.getCache(),query,action,accManPassportID, passToCachePerms);

        // This must run before the property appends below, because it sets the
        // useConsumersDbFilter and bCredentialNamespacesRequired flags those steps test.
        this.processResultObjects(cacheQuery);

          // if namespaces need to be read later then append CredentialNamespaces to the properties
    	 if (this.bCredentialNamespacesRequired) {
        		idxCredentialNamespaces_ = findProperty(CMProperty.CREDENTIALNAMESPACES);
        		if (idxCredentialNamespaces_ == -1) {
        			idxCredentialNamespaces_ = appendProperty(CMProperty.CREDENTIALNAMESPACES);
        		}
         }
    	 // repository credentials are built from the stored credentials, so these
    	 // must be read even if 'Credentials' was not requested
    	  if (findProperty(CMProperty.REPOSITORYCREDENTIALS) != -1) {
        	  bCredentialsRequired = true;
        	  idxCredentials_ = findProperty(CMProperty.CREDENTIALS);
          }
    	 
    	 // append 'Credentials' property if necessary
           	if (this.bCredentialsRequired && idxCredentials_ < 0) {
          		idxCredentials_ = appendProperty(CMProperty.CREDENTIALS);
          	}

          // Delete actions never check for burst output, and any failure of the check is treated
          // as "no burst output".
          try {
        	  if (action == CMStore.OP_DELETE || action == CMStore.OP_DELETE_FORCE) {
        		  mightSelectBurstOutput = false;
        	  } else {
        		  mightSelectBurstOutput = CMDbStoreUtil.mightSelectBurstOutput(store_, cacheQuery);
        	  }
          } catch(Exception e) {
        	  mightSelectBurstOutput = false;
          }
          // objects_ now owns the cache query, so the local is cleared to stop the finally block
          // from releasing it.
          objects_ = getObjectsResult(cacheQuery, otherPermissions, queryOpts, mightSelectBurstOutput);
          cacheQuery = null;

          currObjectVirtual_ = false;
          return this;
        }
        finally {
          // Releasing only happens on an exception path, and errors while releasing are ignored so
          // that the original exception propagates.
          if(cacheQuery != null) {
            try {cacheQuery.release(); }
            catch(Exception ir) {}
          }
        }
    }//end execute

    /**
     * Builds the row cursor. It gets the last path step, with the consumers predicate added when
     * needed, and describes the select. The cache-backed cursor is used if that select can be
     * answered from the cache, and the complex cursor, which also takes the permissions and
     * options, otherwise.
     */
    protected CMDbStoreObjects getObjectsResult(CMCacheQueryInstance cacheQuery, ArrayList<String> ceds, int queryOpts, boolean mightSelectBurstOutput) throws CMException {
      int[] objectIds = null;
      Object[] ancestorIds = null;

      CMStorePathStep lastStep = computeLastStep();

      // Object and ancestor ids are only gathered when the last step has an acquirable-property
      // predicate; otherwise both stay null in the select definition.
      if ( (lastStep != null) && lastStep.hasAcquirablePropertyPredicate() ) {
          objectIds = cacheQuery.resultObjects();   
          ancestorIds = CMDbStoreUtil.getAncestorIds(store_, objectIds);
        }
      
      CMDbStoreSelectDef selectStmt = new CMDbStoreSelectDef(store_.getConnection(),lastStep, properties.getArray(),
        orderBy, mightSelectBurstOutput, true, cacheQuery.getDistinctSelectedClasses(),
        cacheQuery.getSelectionHasPolicies(), ancestorIds, objectIds, 0);

      CMDbStoreObjects objects;
      if(selectStmt.resolvableInCache()) {
        objects = new CMDbStoreCacheObjects(store_, selectStmt.getProperties(), cacheQuery);
      } else {
        int[] filterPermissions = null;
        objects = new CMDbStoreCacheComplexObjects(store_, selectStmt, appPerms, filterPermissions, ceds, queryOpts, cacheQuery, null);
      }
      return objects;
    }
    
    /**
     * Sets the flags from the result class ids. The loop stops at the first signon class, which
     * also clears the namespace flag. Example: classes [connection with namespaces, signon] give
     * namespaces true and then false with the filter on, while [signon, connection] stop after the
     * signon, leaving namespaces false.
     */
    protected void processResultObjects(CMCacheQueryInstance cacheQueryResult)
        throws CMCacheException, CMException {
        int[] classes = cacheQueryResult.resultClassIds();

        if (classes != null) {
            for (int iClass = 0; iClass < classes.length && !useConsumersDbFilter; iClass++) {
                if (classes[iClass] == CMObjectClass.DATASOURCESIGNON.getID()) {
                    useConsumersDbFilter = true;
                    bCredentialNamespacesRequired = false;
                }
                else if ( ( (classes[iClass] == CMObjectClass.DATASOURCECONNECTION.getID()) ||
                            (classes[iClass] == CMObjectClass.DATASOURCEFILECONNECTION.getID()) ) &&
                          cacheQueryResult.objectHasCredentialNamespaces(iClass) ) {
                    bCredentialNamespacesRequired = true;
                }
            }
        }

        classes = null;
    }

    /**
     * Returns -1 when the property is not among the columns, and callers test for that value.
     */
    protected int findProperty(CMProperty prop) {
        return properties.indexOf(prop);
    }

    /**
     * Returns the index of the appended column, which is then stored in the idx fields.
     */
    protected int appendProperty(CMProperty prop) {
        return properties.append(prop);
    }

	/**
	 * Returns null for an empty query. When the filter flag is set and bit 0x200 is clear, the
	 * consumers predicate is added in place to the query's own last step.
	 */
	protected CMStorePathStep computeLastStep() {
		CMStorePathStep lastStep = null;
		if (query.size() > 0) {
		    lastStep = query.stepAt(query.size() - 1);
		}

		if (useConsumersDbFilter && !isAdminQuery()) {
		    addMatchesIdentityPredicate(lastStep);
		}
		return lastStep;
	}
    
    /**
     * Returns a copy of appPerms followed by otherPermissions without removing duplicates, e.g.
     * [read] and [write, read] give [read, write, read].
     */
    private ArrayList<String> merge(ArrayList<String> appPerms,
		    ArrayList<String> otherPermissions) {
		ArrayList<String> result = (ArrayList<String>) appPerms.clone();
		for (int i = 0; i < otherPermissions.size(); i++) {
			result.add(otherPermissions.get(i));
		}
		return result;
	}

	/**
	 * Removes matching entries from the list in place.
	 */
	private void removePermission(ArrayList<String> appPerms, String permission) {
		for (int i = 0; i < appPerms.size(); i++) {
			if(appPerms.get(i).equals(permission)) {
				appPerms.remove(i);
			}
		}
	}
	
	/**
	 * The low flag bits add required permissions to appPerms. checkAndSetPermission then puts any
	 * listed permission that appPerms lacks into otherPermissions. Example with permissionFlags
	 * 0x402 and an empty appPerms: write and read are added, option 0x10 is set, and setPolicy,
	 * which appPerms lacks, goes to otherPermissions. The result is 0x10.
	 */
	private int computePermissionsAndOptions(ICMStorePath query, int action, 
		    String serviceId, int permissionFlags, ArrayList<String> appPerms, ArrayList<String> otherPermissions) {
		    int queryOpts = 0;
		    // Compute permissions needed
		    if (permissionFlags != 0) {
		        if ((permissionFlags&2) != 0) {
		            CMDbStoreCacheQueryResults.addPermissionToList(appPerms,"write");
		        }
		        if ( ((permissionFlags&1) != 0) ||
		             ((permissionFlags&0x400) != 0) ) {
		            CMDbStoreCacheQueryResults.addPermissionToList(appPerms,"read");
		        }
		        if ((permissionFlags&0x400) != 0) {
		            queryOpts |= 0x10;
		        }
		        if ((permissionFlags&4) != 0) {
		            CMDbStoreCacheQueryResults.addPermissionToList(appPerms,"setPolicy");
		        }
		        if ((permissionFlags&0x10) != 0) {
		            queryOpts |= 4;
		        }
		    }
		    
		    // A last step that requires read access adds read whatever the flags are.
		    if(query.size() > 0) {
		        CMStorePathStep lastStep = query.stepAt(query.size() - 1);
		        if(lastStep.requiresReadAccess()) {
		            CMDbStoreCacheQueryResults.addPermissionToList(appPerms,"read");
		        }
		    }
		     
		    // These two checks run unconditionally, so write and setPolicy reach otherPermissions
		    // whenever appPerms lacks them.
		    checkAndSetPermission("write", appPerms, otherPermissions); 
		    checkAndSetPermission("setPolicy", appPerms, otherPermissions);
		    
		    if((permissionFlags & 0x20) != 0) {
		        // accept read, setPolicy, execute and traverse
		        checkAndSetPermission("read", appPerms, otherPermissions); 
		        checkAndSetPermission("setPolicy", appPerms, otherPermissions);
		        checkAndSetPermission("execute", appPerms, otherPermissions);
		        checkAndSetPermission("traverse", appPerms, otherPermissions);
		    }
		    if((permissionFlags&0x40) != 0) {
		        checkAndSetPermission("execute", appPerms, otherPermissions);
		    }
		    if((permissionFlags & 0x80) != 0) {
		        checkAndSetPermission("traverse", appPerms, otherPermissions);
		        // Bit 0x80 gives option 8 for ordinary actions and option 0x80 for deletes, and
		        // option 0x80 makes execute drop the passport.
		        if(action != CMStore.OP_DELETE && action != CMStore.OP_DELETE_FORCE) {
		            queryOpts |= 8;
		        }
		        else {
		            queryOpts |= 0x80;
		        }
		    }
		    if((permissionFlags&0x800) != 0) {
		        checkAndSetPermission("execute", appPerms, otherPermissions);
		        queryOpts |= 0x20;
		    }
		    if((permissionFlags&8) != 0) {
		        checkAndSetPermission("setPolicy", appPerms, otherPermissions);
		        queryOpts |= 1;
		    }
		        
		    // A service id puts execute into otherPermissions, since execute() removed it from
		    // appPerms beforehand.
		    if(serviceId != null) {
		        checkAndSetPermission("execute", appPerms, otherPermissions);
		    }
		    return queryOpts;
		}
	
	/**
	 * Copies the permission to dstPerms only when srcPerms does not already hold it.
	 */
	private void checkAndSetPermission(String permission, ArrayList<String> srcPerms, ArrayList<String> dstPerms) {
		if (!CMDbStoreCacheQueryResults.hasPermission(srcPerms,permission)) {
		    CMDbStoreCacheQueryResults.addPermissionToList(dstPerms,permission);
		}
	}

    /**
     * Parses a fixed predicate that keeps every object that is not a signon and keeps only those
     * signons whose consumers match the caller's identity. A parse failure becomes an
     * IllegalStateException. The predicate is added to the given step's predicate list.
     */
    private void addMatchesIdentityPredicate(CMStorePathStep step) {
        StringReader reader =
            new StringReader("@objectClass != 'dataSourceSignon' or matchesIdentity(@consumers)");

        CMPathStepTokenizer toker = new CMPathStepTokenizer(reader);

        CMStorePathPredicate consumerPredicate = null;

        try {
            consumerPredicate = new CMStorePathPredicate(toker, -1);
        }
        catch (Exception ex) {
            throw new java.lang.IllegalStateException("Encountered problem parsing the consumers predicate");
        }

        step.Predicates.add(consumerPredicate);
    }

    /**
     * Tests the same 0x200 bit that makes execute drop the passport and skip the policy
     * computation.
     */
    protected boolean isAdminQuery() {
        return ((permissionFlags&0x200) != 0);
    }

    /**
     * Returns false when no cursor was built. Leaving a virtual row clears the flag and then
     * advances the cursor.
     */
    @Override
    public boolean next()
      throws CMException {
        if (objects_ == null) {
            return false;
        } else if (currObjectVirtual_) {
            currObjectVirtual_ = false;
        } else {
            // After a connection row whose namespaces value is non-null has been returned, the
            // next call turns that same row into the virtual signon instead of advancing, so each
            // such connection is followed by exactly one signon.
            if (bNextCalledOnce_ &&
                ((objects_.getObjectClass() == CMObjectClass.DATASOURCECONNECTION) || 
                 (objects_.getObjectClass() == CMObjectClass.DATASOURCEFILECONNECTION)) && 
                (idxCredentialNamespaces_ >= 0) && 
                (objects_.getValue(idxCredentialNamespaces_) != null)) {
                currObjectVirtual_ = true;
                return true;
            }
        }
        
        bNextCalledOnce_ = true;
        
        if (!objects_.next()) {
            return false;
        }
        
        // A new real row invalidates the cached credentials string.
        credentialsValueString = null;
        
        return true;
    }

    /**
     * On a virtual row the known properties are synthesized. If credentials are missing or
     * ancestors fail, or the property is one not handled, the code falls through to the test at
     * the end: inheritable properties are taken from the connection row and flagged as acquired,
     * and all others return null.
     */
    @Override
    public Object getValue(int index) throws CMException {
        CMProperty property = properties.get(index);
        if (currObjectVirtual_) {
            lastPropAcquired_ = false;
            if (property == CMProperty.OBJECTCLASS) {
                return CMObjectClass.DATASOURCESIGNON;
            }
            else if (property == CMProperty.DEFAULTNAME) {
                return getName(); 
            }
            else if (property == CMProperty.SEARCHPATH) {
                return getSearchPath(); 
            }
            else if (property == CMProperty.STOREID) {
                return getStoreID(); 
            }
            else if (property == CMProperty.NAME) {
                CMDbStoreLocalizedStringArray names = new CMDbStoreLocalizedStringArray();
                // The single localized name uses the caller's content locale preference.
                String userLocale = CMExecutionContext.get().getPreference(CMPreference.CONTENTLOCALE);
                names.add(new CMDbStoreLocalizedString(CMDbStoreStringLocales.findLocale(userLocale),getName()));
                return names;
            }
            else if (property == CMProperty.CREDENTIALS) {
                CMDbStoreString credentials = getCredentialsFromNamespace();
                if (credentials != null) {
                    return credentials;
                }
            }
            else if (property == CMProperty.REPOSITORYCREDENTIALS) {
                CMDbStoreString credentials = getCredentialsFromNamespace();
                if (credentials != null) {
                    return createBasicAuthenticationCredentials(credentials);
                }
            }
            else if (property == CMProperty.CREATIONTIME) {
                // Creation and modification times are the current ISO date at the moment of
                // reading, because the signon is not stored.
                return new CMDbStoreString(CMDateUtils.getIsoDate());
            }
            else if (property == CMProperty.MODIFICATIONTIME) {
                return new CMDbStoreString(CMDateUtils.getIsoDate());
            }
            else if (property == CMProperty.ANCESTORS) {
                // The connection's ancestors are extended with the connection itself, so the
                // signon's ancestor chain ends at its connection; a cache error falls through to
                // the inheritable test.
                try {
                    CMAncestors propValue = store_.getCache().getAncestors(objects_.getObjectID(), CMDbStoreCacheUtil.getCacheSearchLocales());
                    propValue.addChild(objects_.getName(), objects_.getSearchPath(), objects_.getObjectClass().getName(), objects_.getStoreID());   
                    return propValue;    
                } catch (CMCacheException e) {
                }
            }
            else if (property == CMProperty.PARENT) {
                CMDbStoreBaseClassArray value = new CMDbStoreBaseClassArray();
                value.add(new CMDbStoreObjectReference(getParentSearchPath()));
                return value;
            }

            if (property.isInheritable()) {
                lastPropAcquired_ = true;
                return objects_.getValue(index);                
            }       
            else {
                return null;
            }
        }
        else {
            // On a real row, credentials are returned as a reader over the cached string. A null
            // string falls through to the plain value from super.
            if (property == CMProperty.CREDENTIALS) {
                String credentialsString = getCredentials(index);
                if (credentialsString != null) {
                    return new StringReader(credentialsString);
                }
            }
            else
            if (property == CMProperty.REPOSITORYCREDENTIALS) {
                 // Repository credentials are always derived from the Credentials column whose
                 // index execute ensured, and they are null when that column has no value.
                 String credentialsString = getCredentials(idxCredentials_);
		 if (credentialsString == null)
				    return null;
		 return createBasicAuthenticationCredentials( new StringReader(credentialsString) );
            }

            return super.getValue(index);
        }
    }
    
	/**
	 * Reads and converts the value once per row. Later calls on the same row return the cached
	 * string whatever index they pass, so Credentials and RepositoryCredentials share one read.
	 */
	private String getCredentials(int index) throws CMException {
		if(credentialsValueString == null) {
			Object propValueObject = super.getValue(index);
			if ( propValueObject != null )
				credentialsValueString = RequestHandler.readAnyTypePropertyValueIntoString( propValueObject );
		}
		return credentialsValueString;
	}
	
	 /**
	  * Only the first namespace reference is used. Its search path is turned into a CAMID and the
	  * current user's credentials for that namespace are fetched. With no namespaces the result is
	  * null.
	  */
	 private CMDbStoreString getCredentialsFromNamespace() throws CMException {
         CMDbStoreBaseClassArray namespaces =
             (CMDbStoreBaseClassArray) objects_.getValue(idxCredentialNamespaces_);

         if ( (namespaces != null) && (namespaces.getSize() > 0) && (namespaces.getItem(0) != null) ) {
        	 CMObjectReference ref = namespaces.getReference(0);
             String namespace = CMCAMIDHelper.CAMIDFromSearchPath(ref.getSearchPath());

             try {
            	 return new CMDbStoreString(AccMan.getCurrentUserCredentials(namespace));                            	 
             } catch (AAAException e) {
            	 // This call always throws, so a failure to get credentials never yields null.
            	 handleUserCredentialsException(e);
             }    
         }
         return null;
	 }
	
	/**
	 * The value is read into a string and converted through Credentials with an encryption helper
	 * backed by a new encrypting session. Any failure becomes a cmPropReadFail CMException naming
	 * the Credentials property.
	 */
	private String createBasicAuthenticationCredentials(
			Object credentialsValueObject) throws CMException {
		String credentialsPropertyName = CMProperty.CREDENTIALS.getName();
		try {
			EncryptingSession es = CMServlet.CAMFactory_.createEncryptingSession();
			IDataEncryptionHelper encryptionHelper = new DataEncryptionHelper(es);
			String sEncodedEncryptedCredentials = RequestHandler
				  .readAnyTypePropertyValueIntoString( credentialsValueObject );	  
			String repositoryCredentials = new Credentials(encryptionHelper)
				   .createBasicAuthenticationCredentials( sEncodedEncryptedCredentials );
				  
			return repositoryCredentials;			
		} catch (Exception ex) {
			throw new CMException(ex, "cmPropReadFail",
					new CMException.Parm[]{new CMException.Parm(
							"Prop", credentialsPropertyName)});
		}				 
	}
    
    /**
     * On a virtual row, reports whether the last getValue took its value from the connection row.
     */
    @Override
    public boolean wasAcquired() {
        return currObjectVirtual_ ? lastPropAcquired_ : super.wasAcquired();
    }

    /**
     * Example: a connection at search path P with name N gives the virtual path "P/N" followed by
     * the suffix added by getName.
     */
    @Override
    public String getPath() {       
        // path to the virtual signon is derived from its connection
        if (currObjectVirtual_) {
            return super.getSearchPath() + "/" + getName();
        }
        else {
            return super.getPath();
        }
    }

    /**
     * The signon's search path is the connection's search path plus "/" and the signon class name.
     */
    @Override
    public String getSearchPath() {       
        // search path to the virtual signon is derived from its connection
        String path = super.getSearchPath();
        if (currObjectVirtual_) {
            return path + "/" + CMObjectClass.DATASOURCESIGNON.getName();
        }
        else {
            return path;
        }
    }
    
    /**
     * A virtual signon has no store id.
     */
    public String getStoreID() {    
        if (currObjectVirtual_) {
            return null;
        }
        else {
            return objects_.getStoreID();
        }
    }

    /**
     * The virtual signon's parent is the connection it was built from, so the connection's own id
     * and search path are returned.
     */
    @Override
    public int getParentObjectID() {
        return currObjectVirtual_ ? super.getObjectID() :  super.getParentObjectID();
    }

    @Override
    public String getParentSearchPath() {
        return currObjectVirtual_ ? super.getSearchPath() : super.getParentSearchPath();
    }

    /**
     * The virtual signon has no security reference of its own.
     */
    @Override
    public String getSecurityReference() {        
        if (!currObjectVirtual_) return super.getSecurityReference();
        return null;
    }

    /**
     * On a virtual row a new CMUUID string is appended to the connection's name, so each call
     * produces a different suffix.
     */
    @Override
    public String getName() {
        String name = super.getName();
        if (currObjectVirtual_) {
            return name + new CMUUID().toString();
        }
        else {
            return name;
        }
    }

    @Override
    public CMObjectClass getObjectClass() {
        return currObjectVirtual_ ? CMObjectClass.DATASOURCESIGNON : super.getObjectClass();
    }

    /**
     * Both flags are cleared so that the first next call after a reset cannot produce a virtual
     * row.
     */
    @Override
    public void reset() {
        bNextCalledOnce_ = false;
        currObjectVirtual_ = false;
        super.reset();
    }

    /**
     * Virtual rows depend on cursor state held only between next calls, and supportsRewind reports
     * the same limitation.
     */
    @Override
    public void rewind() {
        throw new UnsupportedOperationException();        
    }

    @Override
    public boolean supportsRewind() {
        return false;
    }

    @Override
    public boolean supportsSkipObjects() {
        return false;
    }

    /**
     * The exception message is parsed as an authentication response. A recoverable CAM exception
     * becomes cmAuthenticateFailed, and any other case, including a parse failure, becomes
     * cmNoCredentialAccessDataSource. The CMException catch lets the exceptions created here pass
     * out without being wrapped again by the general catch.
     */
    private void handleUserCredentialsException(AAAException e) throws CMException
    {
        try {
            AccManAuthResponse camRsp = new AccManAuthResponse(e.getMessage());
            
            if(camRsp.hasCAMException() && camRsp.isCAMExceptionRecoverable()) {
                throw new CMException(e, "cmAuthenticateFailed");
            } else {
                throw new CMStoreUnexpected(e, "cmNoCredentialAccessDataSource" );
            }
        } catch (CMException cmEx) {
            throw cmEx;
        } catch (Exception unknownEx) {
            throw new CMStoreUnexpected(unknownEx, "cmNoCredentialAccessDataSource" );
        }
    }

    /**
     * Returns the store given to the constructor.
     */
    @Override
    public CMStore getStore() {
        return store_;
    }
}
