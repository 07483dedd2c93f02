/*
 * Runs a permission-checked directory search through AccMan and returns the matching objects one
 * at a time as store query results, merging each object's AccMan properties with its stored row.
 * Initialize builds the SOAP search request once. fetchMoreRecords sends it in batches with skip
 * and maximum counts, and advance walks the returned DOM elements. For each element, next calls
 * getValues to load properties and keepObjectAfterAccessChecks to test policies against the
 * permission list that getPermissions built. Callers read values through getValue until next
 * returns false, then call release.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.cam.azn.AznUtil;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.dbstore.properties.CMDbStoreAncestors;
import com.norbevia.cm.dbstore.properties.CMDbStoreBaseClassArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedString;
import com.norbevia.cm.dbstore.properties.CMDbStoreLocalizedStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreObjectReference;
import com.norbevia.cm.dbstore.properties.CMDbStorePermissions;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringArray;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocale;
import com.norbevia.cm.dbstore.properties.CMDbStoreStringLocales;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multipart.Base64;
import com.norbevia.cm.properties.CMAncestors;
import com.norbevia.cm.properties.CMBaseClassArray;
import com.norbevia.cm.properties.CMLocalizedStringArray;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.properties.CMStringLocale;
import com.norbevia.cm.server.AccMan;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.ConfigurationFactory;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMCacheQueryInstance;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.path.CMStorePathStep;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.store.path.ICMStorePath;
import com.norbevia.cm.trustedServices.trustedService;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cm.util.CMXMLUtils;
import com.norbevia.cmutils.date.DateUtils;
import com.norbevia.cmutils.xml.XMLUtils;

import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Date;
import java.util.ListIterator;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Works as a single cursor: values_, the currObject fields and currPolicyCheckResults_ describe
 * only the current object, and each successful next overwrites them, so a value from getValue must
 * be used before the next call.
 */
public class CMDbStoreSecurityQueryResults implements CMStoreQueryResults
{

  /**
   * Unpaged form: skip and maximum of -1 mean nothing is skipped and there is no limit, so next
   * returns objects until AccMan has no more.
   */
  public CMDbStoreSecurityQueryResults( CMDbStore store, ICMStorePath query,
                                        CMProperty[] properties,
                                        OrderByField[] orderBy,
                                        int permissionFlags,
                                        String AccManPassportID,
                                        java.util.List<String> enforcedPerms )
  {
    Initialize( store, query, properties, orderBy, permissionFlags,
                enforcedPerms, AccManPassportID, -1, -1 );
  }

  /**
   * A maxObjects of 0 is normalized to -1 in Initialize, so it means no limit rather than an empty
   * result.
   */
  public CMDbStoreSecurityQueryResults( CMDbStore store, ICMStorePath query,
                                        CMProperty[] properties,
                                        OrderByField[] orderBy,
                                        int permissionFlags,
                                        String AccManPassportID,
                                        java.util.List<String> enforcedPerms,
                                        int skipObjects,
                                        int maxObjects )
  {
    Initialize( store, query, properties, orderBy, permissionFlags,
                enforcedPerms, AccManPassportID, skipObjects, maxObjects );
  }

  /**
   * Both constructors share this. It computes the permission indexes first, then the property list
   * and the static part of the request in baseQuery_. values_ and fromExternal_ are sized last,
   * because POLICIES, OWNER and SEARCHPATH may be appended to properties_ along the way.
   */
  private void Initialize( CMDbStore store, ICMStorePath query,
                           CMProperty[] properties,
                           OrderByField[] orderBy, int permissionFlags,
                           java.util.List<String> enforcedPerms, String AccManPassportID, int skipObjects,
                           int maxObjects )
  {
    query_ = query;
    AccManPassportID_ = AccManPassportID;

    store_ = store;
    propertyHandlerUtil_ = new CMDbPropertyHandlerProvider( store_ );
    // Must run before the property handling below, because the check that appends POLICIES and
    // OWNER reads permissions_, which is always non-null after this call.
    filterPermissions_ =
      getPermissions( permissionFlags, query, enforcedPerms );

    // With no filter permissions, skipping can be left to AccMan in fetchMoreRecords instead of
    // being counted over kept objects in next.
    if ( filterPermissions_ == null || filterPermissions_.length == 0 ) {
      canUseCAMSkipObjects_ = true;
    }

    reqSkipObjects_ = skipObjects;
    reqMaxObjects_ = maxObjects;
    // 0 is turned into -1, the value that next and fetchMoreRecords read as no limit.
    if ( reqMaxObjects_ == 0 ) {
      reqMaxObjects_ = -1;
    }
    // A null request is handled like an empty one, and SEARCHPATH may still be appended to it
    // below.
    if ( properties == null ) {
      properties = new CMProperty[0];
    }

    // Static part of the request: envelope header, the execution context's header information, the
    // search path, the requested property names and the sort order; fetchMoreRecords adds the
    // paging options and closing tags for each batch.
    StringBuilder queryBuf = new StringBuilder( );
    queryBuf.append( CMSOAPConstants.SOAPEnvHeaderStart );
    queryBuf.append( CMExecutionContext.get( ).getCAMAdditionalInfo( ) );
    queryBuf.append( CMSOAPConstants.SOAPHeaderToBody );
    queryBuf.append( "<bus:query>" );

    queryBuf.append( "<search>" );
    String aQuery = query.getCAMQuery( );
    if ( aQuery.startsWith( pathStart_ ) ) {
      aQuery =
        "/directory" + aQuery.substring( pathStart_.length( ) );
    }
    if ( query.size( ) == 2 && aQuery.startsWith( "/directory/*" ) ) {
      aQuery = "/directory/*";
    }
    if ( aQuery.endsWith( "child::*" ) ) {
      aQuery =
        aQuery.substring( 0, aQuery.length( ) - 8 ) + "*";
    } else if ( aQuery.endsWith( "child::*[permission(\"read\")]" ) ) {
      aQuery =
        aQuery.substring( 0, aQuery.length( ) - 28 ) + "*";
    }
    // Escaped because the path goes into the request as XML element text.
    queryBuf.append( XMLUtils.escape( aQuery ) );

    queryBuf.append( "</search>" );

    queryBuf.
      append( "<properties xsi:type='SOAP-ENC:Array' SOAP-ENC:arrayType='bus:propEnum[" );
    // Index of OWNER in the caller's request, or -1; used only to decide whether OWNER has to be
    // appended.
    int ownerIdx = -1;
    // Determine which properties must be retrieved from AccMan.
    // This must be a subset of the required properties, for example:
    // 'searchpath'
    int [] externalPropMap = new int [properties.length + 1];
    // externalPropMap holds the properties_ indexes of the properties requested from AccMan, and
    // has one more slot than the request so that an appended SEARCHPATH fits.
    int numExternalProps = 0;
    for ( int i = 0; i < properties.length; i++ ) {
      // SEARCHPATH always goes to AccMan, and its index is kept because getSearchPath, getCAMID
      // and the URL builder in getValue read that slot.
      if ( properties[i] == CMProperty.SEARCHPATH ) {
        externalPropMap[numExternalProps++] = i;
        searchPathIdx_ = i;
      } else if ( properties[i].isExternal( )
                  || properties[i] == CMProperty.ANCESTORS
                  || properties[i] == CMProperty.HASCHILDREN
                  || properties[i] == CMProperty.CONTENTLOCALE
                  || properties[i] == CMProperty.PRODUCTLOCALE
                  || properties[i] == CMProperty.DEFAULTNAME
                  || properties[i] == CMProperty.NAME
                  || properties[i] == CMProperty.PARENT
                  || properties[i] == CMProperty.COMMONSYMMETRICKEY
                  || properties[i] == CMProperty.CACHEDCACERTIFICATES
				  || properties[i] == CMProperty.PARAMETERS) {
        externalPropMap[numExternalProps++] = i;
      }
      // POLICIES, PERMISSIONS and OWNER positions are tracked for the security handling;
      // PERMISSIONS is filled in next from the check results rather than read from AccMan or the
      // store.
      if ( properties[i] == CMProperty.POLICIES ) {
        policiesIdx = i;
      } else if ( properties[i] == CMProperty.PERMISSIONS ) {
        permissionsIdx_ = i;
      } else if ( properties[i] == CMProperty.OWNER ) {
        ownerIdx = i;
      }
    }

    properties_ = new PropertyArray( properties );
    // Permission checks for non-administrators need the policies and the owner,
    // so add them when they were not requested.
    if (
      ( permissions_ != null || permissionsIdx_ != -1 )
      && ( policiesIdx == -1 || ownerIdx == -1 )
      && !CMExecutionContext.get( ).getCurrentUserIsAdministrator( ) ) {
      // append returns the new index, which is kept in policiesIdx so
      // applyAccountPoliciesFromTemplate can fill it. The appended POLICIES and OWNER are not in
      // externalPropMap, so they come only from the stored row, where currPolicies_ and currOwner_
      // are captured.
      if ( policiesIdx == -1 ) {
        policiesIdx = properties_.append( CMProperty.POLICIES );
      }

      if ( ownerIdx == -1 ) {
        properties_.append( CMProperty.OWNER );
      }

    }

    // SEARCHPATH is needed to derive each object's CAMID. It is appended unless the request is
    // empty and flag 0x10000 is set; only in that case does searchPathIdx_ stay -1, so
    // getSearchPath returns null.
    if ( searchPathIdx_ < 0
         && ( properties_.size( ) != 0
              || 0 == ( permissionFlags & 0x10000 ) ) ) {
      searchPathIdx_ = properties_.append( CMProperty.SEARCHPATH );
      externalPropMap[numExternalProps++] = searchPathIdx_;
    }

    queryBuf.append( Integer.toString( numExternalProps ) );
    queryBuf.append( "]'>" );

    boolean hasParent = false;
    boolean hasAncestors = false;
    // PARENT gets no AccMan item of its own, because getParent derives it from ANCESTORS; here it
    // is only noted.
    for ( int i = 0; i < numExternalProps; i++ ) {
      CMProperty prop = properties_.get( externalPropMap[i] );
      if ( prop != CMProperty.PARENT ) {
        queryBuf.append( "<item xsi:type='bus:propEnum'>" );
        queryBuf.append( prop.getName( ) );
        queryBuf.append( "</item>" );
      } else {
        hasParent = true;
      }
      if ( prop == CMProperty.ANCESTORS ) {
        hasAncestors = true;
      }
    }
    // Always retrieve ANCESTORS if PARENT is requested; the parent
    // reference is built from the last ancestor.
    if ( hasParent && !hasAncestors ) {
      queryBuf.append( "<item xsi:type='bus:propEnum'>" );
      queryBuf.append( CMProperty.ANCESTORS.getName( ) );
      queryBuf.append( "</item>" );
    }

    queryBuf.append( "</properties>" );

    // Skipped for a null or empty orderBy; otherwise each key becomes one cm:sort item, in the
    // caller's order, marked ascending or descending.
    if ( orderBy != null && orderBy.length > 0 ) {
      queryBuf.append( "<sortBy xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:sort[" );
      queryBuf.append( Integer.toString( orderBy.length ) );
      queryBuf.append( "]\">" );
      for ( int iSortBy = 0; iSortBy < orderBy.length; iSortBy++ ) {
        queryBuf.append( "<item xsi:type=\"cm:sort\">" );
        queryBuf.append( "<propName xsi:type=\"cm:propEnum\">" );
        queryBuf.append( orderBy[iSortBy].property.getName( ) );
        queryBuf.append( "</propName>" );
        queryBuf.append( "<order xsi:type=\"cm:orderEnum\">" );
        if ( orderBy[iSortBy].bDescend ) {
          queryBuf.append( "descending" );
        } else {
          queryBuf.append( "ascending" );
        }
        queryBuf.append( "</order>" );
        queryBuf.append( "</item>" );
      }
      queryBuf.append( "</sortBy>" );
    }

    // Kept as a prefix: fetchMoreRecords copies it and appends the skip and maximum for each
    // batch.
    baseQuery_ = queryBuf.toString( );

    // Sized after all appends so every properties_ index has a slot; resetForNextObject clears
    // both arrays for each object.
    values_ = new Object [properties_.size( )];
    fromExternal_ = new boolean[properties_.size( )];
  }

  /**
   * Moves currentChild_ to the next object element. The first call fetches the first batch, later
   * calls step to the next element sibling, and running off the end of a batch asks for another.
   * currentChild_ is left null when no objects remain. The two counters, total and per batch, let
   * fetchMoreRecords tell whether another batch exists.
   */
  private void advance( )
    throws CMException
  {
    if ( queryResults_ == null ) {
      if ( !fetchMoreRecords( ) ) {
        currentChild_ = null;
        return;
      }
    }

    if ( !atBOF ) {
      currentChild_ = currentChild_.getNextSibling( );

      while ( ( currentChild_ != null )
              && ( currentChild_.getNodeType( ) != Node.ELEMENT_NODE ) ) {
        currentChild_ = currentChild_.getNextSibling( );
      }

      if ( currentChild_ == null ) {
        if ( !fetchMoreRecords( ) ) {
          currentChild_ = null;
          return;
        }
      } else {
        ++curCAMObjectsRetrieved_;
        ++retrievedCAMObjectsThisQuery_;
      }
    }

    // atBOF is set by fetchMoreRecords and reset, so this positions on the first object element, a
    // child of the root element's first child. An empty result leaves currentChild_ null, as set
    // in fetchMoreRecords, which ends next.
    if ( atBOF ) {
      Node responseNode = queryResults_.getFirstChild( );
      if ( responseNode != null ) {
        Node resultNode = responseNode.getFirstChild( );
		NodeList objects = resultNode.getChildNodes();
        if ( objects.getLength() > 0) {
		  currentChild_ = objects.item(0);
  
		  while ( ( currentChild_ != null )
				  && ( currentChild_.getNodeType( ) != Node.ELEMENT_NODE ) ) {
	        currentChild_ = currentChild_.getNextSibling( );
          }
		  ++curCAMObjectsRetrieved_;
		  ++retrievedCAMObjectsThisQuery_;
        }
      }

      atBOF = false;
    }
  }

  /**
   * Sends the next batch request and parses the response into queryResults_, setting atBOF so
   * advance starts at its first object. Returns false without a request when the previous batch
   * returned fewer objects than it asked for, which means AccMan has no more.
   */
  private boolean fetchMoreRecords( )
    throws CMException
  {
    // Example: after asking for 100 and seeing 37, 37 < 100, so the search ends; seeing exactly
    // 100 leads to another request. Before any object has been seen, a request is always sent.
    if ( curCAMObjectsRetrieved_ > 0
         && retrievedCAMObjectsThisQuery_ < maxCAMObjectsThisQuery_ ) {
      return false;
    }
    currentChild_ = null;
    retrievedCAMObjectsThisQuery_ = 0;

    // Set the number of objects to skip for this query.
    // CAM may skip the requested objects itself only when no filter
    // permissions apply.
    if ( reqSkipObjects_ > curCAMSkipObjects_ && canUseCAMSkipObjects_ ) {
      // Example: skip 5 without filter permissions makes AccMan skip 5 and counts them as already
      // retrieved, so next returns the very next kept object. With filter permissions, AccMan
      // skips nothing and next discards the first 5 kept objects itself.
      curCAMObjectsRetrieved_ = reqSkipObjects_;
      curQueryObjectsRetrieved_ = reqSkipObjects_;
    }
    // Each later batch starts after every object AccMan has already returned or skipped.
    curCAMSkipObjects_ = curCAMObjectsRetrieved_;

    // Set the maximum number of objects retrieved by this query
    // (capped at the maxCAMObjectsPerQuery value if that is smaller.)
    if ( reqMaxObjects_ < 0 ) {
      maxCAMObjectsThisQuery_ = maxCAMObjectsPerQuery_;
    } else {
      // Example: with a limit of 10, skip 0 and 3 objects already counted, the batch asks for
      // min(per-query size, 10 - 3 + 0) = min(per-query size, 7).
      maxCAMObjectsThisQuery_ =
        Math.min( maxCAMObjectsPerQuery_,
                  ( reqMaxObjects_ - curQueryObjectsRetrieved_ ) +
                  reqSkipObjects_ );
    }

    StringBuilder queryBuf = new StringBuilder( baseQuery_ );
    queryBuf.
      append( "<options xsi:type=\"cm:queryOptions\"><skipObjects xsi:type=\"xsd:integer\">" );
    queryBuf.append( Integer.toString( curCAMSkipObjects_ ) );
    queryBuf.
      append( "</skipObjects><maxObjects xsi:type=\"xsd:integer\">" );
    queryBuf.append( Integer.toString( maxCAMObjectsThisQuery_ ) );
    queryBuf.append( "</maxObjects></options>" );

    queryBuf.append( "</bus:query>" );

    queryBuf.append( CMSOAPConstants.SOAPBodyEnvEnd );

    String results;
    try {
      results = queryBuf.toString( );

      // When the execution timeout is enabled and the operation matches, the search runs on
      // CMAsyncAAASearch while this thread waits in slices of up to 5 seconds, checking for
      // cancellation or timeout between slices until completion. The search's stored exception, if
      // any, is rethrown. Otherwise the search runs directly on this thread.
      if ( AdvancedSettings.ENABLEMAXEXECUTIONTIMEOUT &&
           CMExecutionContext.isOperationPatternMatch( ) ) {

        CMAsyncAAASearch asyncAAASearch =
          new CMAsyncAAASearch( AccManPassportID_, results );
        do {
          synchronized ( asyncAAASearch ) {
            CMExecutionContext.checkCancelOrTimeOut( true );

            try {
              asyncAAASearch.wait( 5000 );
            } catch ( InterruptedException ex1 ) {
              throw ex1;
            }
          }
        }
        while ( asyncAAASearch.isExecutionComplete( ) == false );

        CMException ex = asyncAAASearch.getStatus( );

        if ( ex != null ) {
          throw ex;
        }

        results = asyncAAASearch.getResult( );
      } else {
        results = CMServlet.AAA.Search( AccManPassportID_, results );
      }

      if ( results != null ) {
        queryResults_ = CMXMLUtils.parseString( results );
      }
    } catch ( com.norbevia.CAM.AAAException ex ) {
      // Every failure, including a CMException from the cancel check or the asynchronous search,
      // reaches the caller wrapped in a new CMException with cmNameSpaceQueryErr.
      throw new CMException( ex, "cmNameSpaceQueryErr" );
    } catch ( Exception ex ) {
      throw new CMException( ex, "cmNameSpaceQueryErr" );
    }

    // Runs after the first batch of 10 and sets the batch size from that response's size per
    // object. Example: a 5264-character response gives (5264 - 264) / 10 = 500 characters per
    // object, and a MAXCAMRESPONSE of 512 would give 512 * 1024 / 500 = 1048 objects per later
    // request.
    if ( maxCAMObjectsPerQuery_ == MAXOBJECTSFIRSTQUERY ) {
      // 264 characters of the response are envelope overhead
      int avgSize =
        ( results.length( ) - 264 ) / MAXOBJECTSFIRSTQUERY;

      // A floor of 26 characters per object limits the batch size when the first response is small
      // or nearly empty.
      if ( avgSize < 26 ) {
        avgSize = 26;
      }

      // Based on the size of the first query result set, determine how
      // many objects to retrieve per query using the max CAM response size
      // value in AdvancedSettings
      maxCAMObjectsPerQuery_ =
        ( ( AdvancedSettings.MAXCAMRESPONSE * 1024 ) / avgSize );

      // Keeping the size above 10 also stops this block from running again, since it tests for
      // exactly 10.
      if ( maxCAMObjectsPerQuery_ <= MAXOBJECTSFIRSTQUERY ) {
        maxCAMObjectsPerQuery_ = MAXOBJECTSFIRSTQUERY + 1;
      }
    }
    atBOF = true;
    return true;
  }

  /**
   * Returns the index of perm, appending it first when absent, so each name appears once and
   * indexes already handed out stay valid; names are compared case-sensitively.
   */
  private static int addPermissionToList( java.util.List<String> perms,
                                          String perm )
  {
    for ( int i = 0; i < perms.size( ); i++ ) {
      if ( perms.get( i ).equals( perm ) ) {
        return i;
      }
    }
    perms.add( perm );
    return perms.size( ) - 1;
  }

  /*
   * Builds the list of permissions to check and the enforced permission
   * indexes, and returns the indexes of the filter permissions of the query.
   */
  private int[] getPermissions( int permissionFlags, ICMStorePath query,
                                java.util.List<String> enforcedPerms )
  {
    int[] filterPermissions = null;
    permissions_ = new ArrayList<String>( );
    // numEnforced is counted in a first pass so enforcedPermissions_ can be allocated at its exact
    // size; the filling pass below must add one entry for each condition counted here. Repeats are
    // allowed: two enforced reads share one permissions_ index.
    int numEnforced = 0;
    if ( enforcedPerms != null ) {
      numEnforced += enforcedPerms.size( );
    }

    if ( AdvancedSettings.SECURITYQUERYREQUIRESREAD ) {
      numEnforced++; // Enforced read
    }

    // As the code maps them, flag bits are 1 or 0x400 for read, 2 for write, 4 for setPolicy and
    // 0x800 for execute; 0x1000 and 0x20 only change the handling below.
    if ( permissionFlags != 0 ) {
      if ( ( permissionFlags & 2 ) != 0 ) {
        numEnforced++; // Enforced write
      }

      if ( ( permissionFlags & 0x800 ) != 0 ) {
        numEnforced++; // Enforced execute
      }

      if ( ( permissionFlags & 1 ) != 0
           || ( permissionFlags & 0x400 ) != 0 ) {
        numEnforced++; // Enforced read
      }

      if ( ( permissionFlags & 4 ) != 0 ) {
        numEnforced++; // Enforced setPolicy
      }
    }

    // With 0x1000 set, a denied enforced setPolicy marks the object in keepObjectAfterAccessChecks
    // instead of throwing.
    if ( ( permissionFlags & 0x1000 ) != 0 ) {
      dontThrowSetPolicy_ = true;
    }

    // Now establish the extra filtering that is requested by the query itself
    if ( query.size( ) > 0 ) {
      CMStorePathStep step = query.stepAt( query.size( ) - 1 );

      if ( step.requiresReadAccess( ) == true ) {
        numEnforced++;
      }
    }

    enforcedPermissions_ = new int[numEnforced];

    // Fill the permissions list and record the index of each enforced permission.
    int idxEnforced = 0;
    // Example: flags 1|2, no caller permissions, SECURITYQUERYREQUIRESREAD off and a last step
    // that requires read give permissions_ [read, write] and enforcedPermissions_ [0, 1, 0].
    for (
      idxEnforced = 0; enforcedPerms != null
                       && idxEnforced < enforcedPerms.size( ); idxEnforced++ ) {
      enforcedPermissions_[idxEnforced] =
        addPermissionToList( permissions_, enforcedPerms.
                             get( idxEnforced ) );
    }

    if ( AdvancedSettings.SECURITYQUERYREQUIRESREAD ) {
      enforcedPermissions_[idxEnforced++] =
        addPermissionToList( permissions_, "read" );
    }

    if ( permissionFlags != 0 ) {
      if ( ( permissionFlags & 1 ) != 0
           || ( permissionFlags & 0x400 ) != 0 ) {
        enforcedPermissions_[idxEnforced++] =
          addPermissionToList( permissions_, "read" );
      }

      if ( ( permissionFlags & 2 ) != 0 ) {
        enforcedPermissions_[idxEnforced++] =
          addPermissionToList( permissions_, "write" );
      }

      if ( ( permissionFlags & 0x800 ) != 0 ) {
        enforcedPermissions_[idxEnforced++] =
          addPermissionToList( permissions_, "execute" );
      }

      if ( ( permissionFlags & 4 ) != 0 ) {
        enforcedPermissions_[idxEnforced++] =
          addPermissionToList( permissions_, "setPolicy" );
      }
    }

    // Now establish the extra filtering that is requested by the query itself
    if ( query.size( ) > 0 ) {
      CMStorePathStep step = query.stepAt( query.size( ) - 1 );

      if ( step.requiresReadAccess( ) == true ) {
        enforcedPermissions_[idxEnforced++] =
          addPermissionToList( permissions_, "read" );
      }

      // The last step's filter permissions are alternatives: keepObjectAfterAccessChecks keeps an
      // object when any one of them is granted. When the setting requires read, read joins them as
      // the last entry.
      java.util.List<String> stepPerms = step.getFilterPermissions( );

      int nStepPerms = ( stepPerms != null ) ? stepPerms.size( ) : 0;
      int nFilterPerms = nStepPerms;
      if ( AdvancedSettings.SECURITYQUERYREQUIRESREAD ) {
        ++nFilterPerms;
      }

      // filterPermissions stays null when there is nothing to filter on, which lets AccMan do the
      // skipping.
      if ( nFilterPerms > 0 ) {
        filterPermissions = new int[nFilterPerms];

        for ( int i = 0; i < nStepPerms; ++i ) {
          filterPermissions[i] =
            addPermissionToList( permissions_, stepPerms.get( i ) );
        }

        if ( AdvancedSettings.SECURITYQUERYREQUIRESREAD ) {
          filterPermissions[nFilterPerms - 1] =
            addPermissionToList( permissions_, "read" );
        }
      }
    }

    // Always force these permissions into the list, they are used by the
    // access checks below.
    addPermissionToList( permissions_, "write" );
    addPermissionToList( permissions_, "setPolicy" );

    // Flag 0x20 makes read, execute and traverse part of every check, so their results show in
    // hasPermission and in the PERMISSIONS value.
    if ( ( permissionFlags & 0x20 ) != 0 ) {
      addPermissionToList( permissions_, "read" );
      addPermissionToList( permissions_, "execute" );
      addPermissionToList( permissions_, "traverse" );
    }

    // Remember the first index of the commonly used permissions.
    for ( int i = 0; i < permissions_.size( ); i++ ) {
      // write and setPolicy are always added above, so their indexes are never -1. read is present
      // whenever SECURITYQUERYREQUIRESREAD is set, which is when keepObjectAfterAccessChecks
      // indexes with usefulPermIdxRead_.
      if ( permissions_.get( i ).equals( "execute" )
           && usefulPermIdxExecute_ == -1 ) {
        usefulPermIdxExecute_ = i;
      } else if ( permissions_.get( i ).equals( "read" )
                  && usefulPermIdxRead_ == -1 ) {
        usefulPermIdxRead_ = i;
      } else if ( permissions_.get( i ).equals( "write" )
                  && usefulPermIdxWrite_ == -1 ) {
        usefulPermIdxWrite_ = i;
      } else if ( permissions_.get( i ).equals( "setPolicy" )
                  && usefulPermIdxSetPolicy_ == -1 ) {
        usefulPermIdxSetPolicy_ = i;
      }
    }

    // Allocation for the policyCheckResults based on the calculated permissions
    currPolicyCheckResults_ = new int[permissions_.size( )];

    return filterPermissions;
  }

  /**
   * Returns the text after the last '/', e.g. /directory/a/b gives b; a path without '/' is
   * returned whole, since lastIndexOf gives -1.
   */
  private static String getObjectNameFromPath( String accmanPath )
  {
    int lastSlash = accmanPath.lastIndexOf( '/' );
    return accmanPath.substring( lastSlash + 1 );
  }

  /**
   * Directory entry keyed by path, id and class. Equality ignores the case of path and id and
   * needs the same class instance. The hash is taken once in reset from the lower-cased path, so
   * reset must run before the object is hashed or compared; the no-argument constructor leaves
   * every field null.
   */
  public static class AccManObject
  {

    int hashCode_;
    String name_;
    String path_;
    String id_;
    CMObjectClass objectClass_;

    AccManObject( )
    {
    }

    /**
     * The first argument is stored as the path, not the name; getName derives the name from it.
     */
    AccManObject( String name, String id, CMObjectClass objClass )
    {
      reset( name, id, objClass );
    }

    void reset( String path, String id, CMObjectClass objClass )
    {
      path_ = path;
      id_ = id;
      objectClass_ = objClass;
      hashCode_ = path_.toLowerCase( ).hashCode( );
    }

    public int hashCode( )
    {
      return hashCode_;
    }

    public boolean equals( Object object )
    {
      if ( this == object )
        return true;
      if ( ( object == null ) || ( getClass( ) != object.getClass( ) ) )
        return false;
      AccManObject other = ( AccManObject )object;
      return other.path_.equalsIgnoreCase( path_ )
             && other.objectClass_ == objectClass_
             && other.id_.equalsIgnoreCase( id_ );
    }

    public String getid( )
    {
      return id_;
    }

    public String getName( )
    {
      return getObjectNameFromPath( path_ );
    }

    public String getPath( )
    {
      return path_;
    }

    public CMObjectClass getCMClass( )
    {
      return objectClass_;
    }
  }

  /**
   * True when an enforced read was denied but the object was kept; getValue then returns null for
   * every property that requires read.
   */
  boolean readAccessDenied( )
  {
    return currObjectDeniedRead_;
  }

  /**
   * Frees the result set, read transaction and locks through reset.
   */
  public void release( )
  {
    reset( );
  }

  /**
   * Moves to the next object the caller may see, loading its values and running the access checks.
   * Returns false once the requested maximum is reached or AccMan has no more objects. Objects
   * rejected by the checks are passed over silently, while a missing enforced permission throws.
   */
  public boolean next( )
    throws CMException
  {
    boolean bmore = true;

    // stop once the requested maximum number of objects has been returned
    if ( reqMaxObjects_ > -1
         && curQueryObjectsRetrieved_ - reqSkipObjects_ >=
         reqMaxObjects_ ) {
      // Example: skip 5, maximum 10 and 15 counted objects give 15 - 5 >= 10, so no further object
      // is returned.
      bmore = false;
    }

    while ( bmore ) {
      CMExecutionContext.checkCancelOrTimeOut( );
      advance( );
      if ( currentChild_ == null ) {
        bmore = false;
        continue;
      }
      // The previous object's statement and read transaction are released before the next object's
      // row is selected in getValues.
      if ( rs_ != null ) {
        CMDbStoreUtil.safeCloseStatementViaResultSet( rs_ );
        rs_ = null;
      }

      if ( rtHandle_ != null ) {
        CMDbStore.releaseReadTransaction( rtHandle_ );
        rtHandle_ = null;
      }

      getValues( );
      if ( !keepObjectAfterAccessChecks( ) ) {
        continue;
      }

      // security requires that we update the permissions property value.
      if ( permissionsIdx_ != -1 ) {
        CMDbStorePermissions value = new CMDbStorePermissions( );
        // The PERMISSIONS value lists, in permissions_ order, the names whose result is 0, meaning
        // granted.
        for ( int j = 0; j < currPolicyCheckResults_.length; j++ ) {
          if ( currPolicyCheckResults_[j] == 0 ) {
            value.add( permissions_.get( j ) );
          }
        }
        values_[permissionsIdx_] = value;
      }

      // Each kept object counts toward skip and maximum, and the loop returns only once the count
      // passes the skip. With local skipping, the first reqSkipObjects_ kept objects are therefore
      // discarded here; with skip -1 the first kept object is returned.
      ++curQueryObjectsRetrieved_;
      if ( curQueryObjectsRetrieved_ > reqSkipObjects_ ) {
        break;
      }
    }

    return bmore;
  }

  /**
   * Fills currPolicyCheckResults_ for the current object and decides whether it stays. Full access
   * short-cuts everything. Otherwise a trusted service covering all permissions may grant
   * everything up front, or the object's own policy, the account template policy or the namespace
   * policy is checked. The service may then adjust the results, and a disabled object loses all
   * access. Filter, read and enforced rules are applied last.
   */
  private boolean keepObjectAfterAccessChecks( )
    throws CMException
  {
    boolean keep = true;
    // Each entry of the check results matches a permission in permissions_
    // (0 granted, 1 denied). Administrators, static requests and the
    // object's owner get all permissions without a call to AccMan.
    currObjectDeniedRead_ = false;
    currObjectDeniedSetPolicy_ = false;

    // Cleared first so results from the previous object never carry over.
    currPolicyCheckResults_ = null;
    if ( permissions_ != null && permissions_.size( ) > 0 ) {
      CMExecutionContext currentContext = CMExecutionContext.get( );
      boolean fullAccess =
        currentContext.getCurrentUserIsAdministrator( )
        || currentContext.executingStaticRequest( )
        || ( ( currOwner_ != null )
             && ( currentContext.getCurrentUserIdentityIncludesObject( currOwner_.getObjectID( ) ) ) );

      if ( fullAccess ) {
        if ( currPolicyCheckResults_ == null ) {
          currPolicyCheckResults_ = new int[permissions_.size( )];
        }
        for ( int j = 0; j < currPolicyCheckResults_.length; j++ ) {
          currPolicyCheckResults_[j] = 0;
        }
        return true;
      }

      // If we have a trusted service, we should let that service optionally
      // perform security on the objects being returned.
      trustedService currentService =
        currentContext.getTrustedService( );

      boolean bAllAccessGranted = false;

      // The array is pre-filled with 1 so that anything the service does not grant stays denied. A
      // true return skips the policy checks, but the filter and enforced checks below still run.
      if ( ( currentService != null )
           && ( currentService.getAppliesToAllPermissions( ) ) ) {
        if ( currPolicyCheckResults_ == null ) {
          currPolicyCheckResults_ =
            new int[permissions_.size( )];
        }
        for ( int i = 0; i < currPolicyCheckResults_.length; i++ ) {
          currPolicyCheckResults_[i] = 1;
        }

        bAllAccessGranted = currentService.
                            trustedCheckAccess( currPolicyCheckResults_, permissions_,
                                            currObjectClass_ );
      }

      String currentUserPassport = currentContext.getAccManPassportID( );
      CMExecutionContext context = CMExecutionContext.get( );
      boolean bGrantAll =
        ( context.executingStaticRequest( )
          || context.getCurrentUserIsAdministrator( ) );

      AznUtil azn = new AznUtil( CMServlet.AAA, currentUserPassport,
                                 context.getCAMAdditionalInfo( ) );
      if ( bAllAccessGranted == false ) {
        if ( currentUserPassport != null ) {
          if ( currPolicies_ != null ) {
            try {
              // Accounts given the template policy hold the very same array, so the reference
              // comparison finds them and the bulk check for the template runs once per results
              // object.
              if ( currPolicies_ == accountTemplatePolicy_ ) {
                if ( accountTemplatePolicyCheckResults_ == null ) {
                  accountTemplatePolicyCheckResults_ =
                    azn.bulkCheckAccess( accountTemplatePolicy_,
                                         permissions_, bGrantAll );
                }
                currPolicyCheckResults_ =
                  accountTemplatePolicyCheckResults_;
              } else {
                currPolicyCheckResults_ =
                  azn.bulkCheckAccess( currPolicies_, permissions_,
                                       bGrantAll );
              }
            } catch ( com.norbevia.CAM.AAAException ex ) {
              throw new CMException( ex, "cmNoCheckAccess" );
            }
          } else {
            // Objects without a policy are checked against the namespace
            // policy; without one, every permission is granted.
            if ( currPolicyCheckResults_ == null ) {
              currPolicyCheckResults_ =
                new int[permissions_.size( )];
            }
            try {
              byte[] nsPolicies = getExternalNamespacePolicy( );
              if ( nsPolicies != null ) {
                currPolicyCheckResults_ =
                  azn.
                  bulkCheckAccess( nsPolicies, permissions_, bGrantAll );
              } else {
                for ( int i = 0; i < permissions_.size( ); i++ ) {
                  currPolicyCheckResults_[i] = 0;
                }
              }
            } catch ( com.norbevia.CAM.AAAException ex ) {
              throw new CMException( ex, "cmNoCheckAccess" );
            }
          }
        }

        if ( currentService != null ) {
          // let the service adjust the check results
          currentService.trustedCheckAccess( currPolicyCheckResults_,
                                             permissions_, currObjectClass_ );
        }

        // A disabled object is fully denied to users without write and setPolicy.
        try {
          // Only objects found in the store (id > 0) are tested, and only when write and setPolicy
          // are both denied already, so users who can write or set policies still see disabled
          // objects.
          if (
            currObjectID_ > 0
            && currPolicyCheckResults_[usefulPermIdxWrite_] == 1
            && currPolicyCheckResults_[usefulPermIdxSetPolicy_] == 1
            && store_.getCache( ).CMCacheIsObjectDisabled( currObjectID_ ) ) {
            for ( int i = 0; i < currPolicyCheckResults_.length; i++ ) {
              currPolicyCheckResults_[i] = 1;
            }
          }
        } catch ( com.norbevia.cm.store.CMCacheException ex ) {
          throw new CMException( ex, "cmNoCheckAccess" );
        }
      }

      // The loop stops at the first granted filter permission; reaching the end means all were
      // denied. Example: filter indexes [2, 0] with results [1, 1, 1] drop the object, while
      // results [0, 1, 1] stop the loop at the second entry and keep it.
      if ( filterPermissions_ != null ) {
        int i;
        for ( i = 0; i < filterPermissions_.length
              && currPolicyCheckResults_[filterPermissions_[i]] != 0; i++ );
        if ( i >= filterPermissions_.length ) {
          keep = false;
        }
      }

      // Objects without read access are dropped when the query requires read.
      if ( AdvancedSettings.SECURITYQUERYREQUIRESREAD
           && currPolicyCheckResults_[usefulPermIdxRead_] == 1 ) {
        currObjectDeniedRead_ = true;
        keep = false;

      }

      if ( keep && enforcedPermissions_ != null ) {
        // Under certain conditions, we can throw an exception right now because the permissions requested and not
        // explicitly made optional are not obtained, yet they are required.
        int i;
        // Finds the first denied enforced permission. A denied read keeps the object but hides
        // read-protected values, and a denied setPolicy with flag 0x1000 only hides policies. Any
        // other denial throws a permission error naming the object by its store path or, outside
        // the store, its search path.
        for ( i = 0; i < enforcedPermissions_.length
              && currPolicyCheckResults_[enforcedPermissions_[i]] != 1;
              i++ );

        if ( i != enforcedPermissions_.length ) {
          if ( enforcedPermissions_[i] == usefulPermIdxRead_ ) {
            currObjectDeniedRead_ = true;
          } else if ( ( enforcedPermissions_[i] == usefulPermIdxSetPolicy_ )
                      && ( dontThrowSetPolicy_ ) ) {
            currObjectDeniedSetPolicy_ = true;
          } else {
            String objectName = null;
            if ( currObjectID_ > 0 ) {
              objectName = store_.getPathUsingId( currObjectID_ );
            } else {
              objectName = getSearchPath( );
            }
            CMDbStoreSecurityUtil.throwPermissionException(
                                                            permissions_.get( enforcedPermissions_[i] ),
                                                            objectName );
          }
        }
      }
    }

    return keep;
  }

  /**
   * Builds the ancestor list from the AccMan value, one entry per element child in document order,
   * and returns null for a missing or childless value. A missing storeID comes from the store's
   * directory id for /directory and otherwise from the CAMID of the entry's search path; it stays
   * null when that path has no CAMID.
   */
  private static CMAncestors extractAncestorInfo( Element propValue )
    throws CMException
  {
    // objectClass, searchPath, title
    if ( propValue != null && propValue.hasChildNodes( ) ) {
      CMDbStoreAncestors result = new CMDbStoreAncestors( );
      for ( Node item = propValue.getFirstChild( ); item != null;
            item = item.getNextSibling( ) ) {
        if ( item.getNodeType( ) == Node.ELEMENT_NODE ) {
          NodeList members = item.getChildNodes( );
          String objClass = getElementText( "objectClass", members );
          String searchPath = getElementText( "searchPath", members );
          String title = getElementText( "title", members );
          String storeID = getElementText( "storeID", members );

          if ( storeID == null ) {
            if ( searchPath.equals( "/directory" ) ) {
              CMStore store = CMExecutionContext.get( ).getStore( );
              storeID = store.getDirectoryStoreID( );
            } else {
              String camid = getCAMID( searchPath );
              if ( camid != null ) {
                storeID =
                  CMCAMIDHelper.CAMID2storeID( camid );
              }
            }
          }
          result.addChild( title, searchPath, objClass, storeID );
        }
      }

      return result;
    }
    return null;
  }

  /**
   * Text of the first child element whose tag name matches exactly.
   */
  private static String getElementText( String name, NodeList nodes )
  {
    Element el = findElement( name, nodes );
    return CMXMLUtils.getCharacterContent( el );
  }

  /**
   * Turns an AccMan list of references into class and search-path references, skipping entries
   * without a search path. The result is null only when the value has no child nodes, so it can be
   * empty.
   */
  private static CMBaseClassArray extractBaseClassArray( Element propValue )
  {
    if ( !propValue.hasChildNodes( ) ) {
      return null;
    }
    CMDbStoreBaseClassArray baseClassArray =
      new CMDbStoreBaseClassArray( );

    for ( Node item = propValue.getFirstChild( ); item != null;
          item = item.getNextSibling( ) ) {
      if ( item.getNodeType( ) == Node.ELEMENT_NODE ) {
        CMObjectClass objClass = getObjectClassFromAAANode( item );
        Element value = getPropertyValue( CMProperty.SEARCHPATH,
                                          item.getChildNodes( ) );
        if ( value != null ) {
          String searchPath = CMXMLUtils.getCharacterContent( value );
          if ( searchPath != null ) {
            baseClassArray.add(
                                new CMDbStoreObjectReference( objClass, searchPath ) );
          }
        }
      }
    }
    return baseClassArray;
  }

  /**
   * Takes the class name from the xsi:type attribute, dropping any prefix (bus:account gives
   * account), and looks it up in the factory's class table.
   */
  private static CMObjectClass getObjectClassFromAAANode( Node item )
  {
    NamedNodeMap attrs = item.getAttributes( );
    String className = attrs.getNamedItem( "xsi:type" ).getNodeValue( );
    int colonPos = className.indexOf( ':' );
    if ( colonPos >= 0 ) {
      className = className.substring( colonPos + 1 );
    }

    return CMDbStoreFactory.objectClasses_.getClassByName( className );
  }

  /**
   * Each element child supplies one locale and value pair, with the locale resolved through
   * findLocale; null is returned instead of an empty array.
   */
  private static CMLocalizedStringArray extractMultilingualStringArray( Element el )
  {
    CMDbStoreLocalizedStringArray strings =
      new CMDbStoreLocalizedStringArray( );
    for ( Node item = el.getFirstChild( ); item != null;
          item = item.getNextSibling( ) ) {

      if ( item.getNodeType( ) == Node.ELEMENT_NODE ) {
        NodeList members = item.getChildNodes( );
        String locale = getElementText( "locale", members );
        String value = getElementText( "value", members );
        strings.add( new CMDbStoreLocalizedString(
                                                   CMDbStoreStringLocales.findLocale( locale ), value ) );
      }
    }
    return ( strings.getSize( ) > 0 ) ? strings : null;
  }

  /**
   * Also releases any lock still held for the previous object before the next element is read.
   */
  private void resetForNextObject( )
  {
    Arrays.fill( values_, null );
    Arrays.fill( fromExternal_, false );
    // State bit 2 marks an object that comes from AccMan, and bit 1 marks one found in the CM
    // store. The norbevia namespace clears bit 2 and the store lookup sets bit 1.
    currObjectState_ = 2;
    currObjectID_ = 0;
    currCreationTime_ = null;
    currPolicies_ = null;
    currOwner_ = null;
    wasAcquiredSet_ = new BitSet( properties_.size( ) );
    safeReleaseLocks( );
  }

  /**
   * Copies the AccMan properties of the current element into values_ and marks them in
   * fromExternal_. Properties AccMan was not asked for are left null for the stored row, except
   * PARENT, built from the ancestors, and the symmetric key and CA certificates, taken from the
   * execution context.
   */
  private void extractPropertiesFromCAMQueryResult( NodeList docProps )
    throws CMException
  {
    CMAncestors ancestors = null;
    for ( int i = 0; i < properties_.size( ); i++ ) {
      CMProperty prop = properties_.get( i );
      if ( !prop.isExternal( ) && prop != CMProperty.SEARCHPATH
           && prop != CMProperty.ANCESTORS
           && prop != CMProperty.HASCHILDREN
           && prop != CMProperty.DEFAULTNAME
           && prop != CMProperty.NAME
           && prop != CMProperty.PRODUCTLOCALE
           && prop != CMProperty.CONTENTLOCALE
           && prop != CMProperty.PERMISSIONS
           && prop != CMProperty.PARAMETERS) {
        if ( prop == CMProperty.PARENT ) {
          // ancestors is set here only when ANCESTORS comes earlier in properties_; otherwise
          // getParent parses the ANCESTORS value from the element again.
          values_[i] = getParent( ancestors, docProps );
        } else if ( prop == CMProperty.COMMONSYMMETRICKEY ) {
          values_[i] = CMExecutionContext.get( ).getCommonSymmetricKey( );
        } else if ( prop == CMProperty.CACHEDCACERTIFICATES ) {
          values_[i] = CMExecutionContext.get( ).getCACertificates( );
        }
        continue;
      }
      // Special casing
      CMPropertyTypes.Type propType = prop.getType( );
      Element propValue = getPropertyValue( prop, docProps );
      // Retrieve the string value of the property and set it as the value...
      if ( propValue != null ) {
        if ( propType == CMPropertyTypes.BIBUS_ANCESTORINFOARRAY ) {
          // Remembered so that a PARENT later in properties_ can reuse the parsed list.
          values_[i] = ancestors = extractAncestorInfo( propValue );
        } else if ( propType == CMPropertyTypes.BIBUS_BASECLASSARRAY ) {
          values_[i] = extractBaseClassArray( propValue );
        } else if ( propType ==
                          CMPropertyTypes.BIBUS_MULTILINGUALSTRING ||
                          propType ==
                          CMPropertyTypes.BIBUS_MULTILINGUALTOKEN ) {
          values_[i] = extractMultilingualStringArray( propValue );
        } else if ( prop == CMProperty.CAPABILITIES ) {
          // Capabilities from AccMan are kept only for namespace objects; for any other class the
          // slot is null.
          if ( currObjectClass_ == CMObjectClass.NAMESPACE ) {
            values_[i] =
              new CMDbStoreStringArray( AccMan.parseCapabilitesValue( propValue ) );
          } else {
            values_[i] = null;
          }
        } else if ( prop == CMProperty.CONTENTLOCALE
                    || prop == CMProperty.PRODUCTLOCALE ) {
          values_[i] = parseLocale( propValue );
        } else if ( prop == CMProperty.PARAMETERS ) {
			  values_[i] = AccMan.parseParametersValue( propValue );
        } else {
          values_[i] =
            new CMDbStoreString( CMXMLUtils.getCharacterContentProper( propValue ) );
        }
      }
      // Only properties AccMan actually returned are flagged, and hasExternalProperty reports this
      // flag to callers.
      if ( values_[i] != null ) {
        fromExternal_[i] = true;
      }
    }
  }

  /**
   * Loads every value of the current element: the AccMan properties first, then, when the object's
   * CAMID is in the store, its stored row, which fills only the slots AccMan left empty. Objects
   * without a search path or CAMID keep just their AccMan values. A CMException releases locks
   * taken here before it propagates.
   */
  private void getValues( )
    throws CMException
  {
    // At this point, we are on an object.
    resetForNextObject( );

    NodeList docProps = currentChild_.getChildNodes( );

    currObjectClass_ =
      getObjectClassFromAAANode( currentChild_ );

    extractPropertiesFromCAMQueryResult( docProps );

    String camid = getCAMID( getSearchPath( ) );
    if ( camid == null ) {
      // no CAMID, so there is nothing to read from the store
      return;
    }

    // The namespace with CAMID ':' is not treated as an AccMan object: state bit 2 is cleared and
    // its capabilities are fixed.
    if ( currObjectClass_ == CMObjectClass.NAMESPACE
         && camid.equals( ":" ) ) {
      currObjectState_ &= ~2;
      setNorbeviaNamespaceCapabilities( );
    }

    try {
      // With deferred locking, the object is locked during the lookup, but only when this thread
      // holds no locks yet; safeReleaseLocks frees the lock when the cursor moves on or on
      // failure.
      if ( AdvancedSettings.CAMSEARCHDEFERREDLOCKING
           && !store_.getLockManager( ).hasLocks( ) ) {
        currObjectID_ = store_.lockInternalIdFromCAMID( camid );
        lockAcquired = true;
      } else {
        currObjectID_ = store_.getInternalIdFromCAMID( camid );
      }

      // An id of 0 skips the store read, leaving only AccMan values and bit 1 clear.
      if ( currObjectID_ != 0 ) {
        // Get all properties for object

        currObjectState_ |= 1;
        setVersion( );
        setHasChildrent( );

        CMObjectClass objClasses[] = new CMObjectClass [] {
          currObjectClass_ };

        // One selection covers all of properties_ for the current class; its maps give the order
        // of the database columns and which properties have them.
        CMDbStoreSelectDef selectDef =
          new CMDbStoreSelectDef( store_.getConnection( ), null,
                                  properties_.getArray( ), null, false,
                                  true, objClasses, true, 0 );

        CMDbConnection con = store_.getConnection( );

        // Store the value of prop columns that may be required in
        // subsequent property retrieval.
        int dbCount = selectDef.getDbPropertyCount( );
        Object[] dbvalues = new Object[dbCount];
        BitSet dbCountBitSet = new BitSet( dbCount );

        try {
          // A read transaction is opened only when large objects are selected; next or reset
          // closes it.
          if ( selectDef.retrievingLobs( ) ) {
            rtHandle_ = store_.beginReadTransaction( );
          }

          rs_ =
            selectDef.execute( con,
                               new int [] {
                                 currObjectID_ } );

          if ( rs_.next( ) ) {
            int dbPropCount = selectDef.getDbPropertyCount( );
            int [] columnMap = selectDef.getDbPropertyMap( );
            // Since we may have a property listed multiple times and
            // it may be a prerequisite, we must keep track of all occurrencees in
            // which this occurs.
            int [] propertyColumnMap =
              selectDef.getPropertyDBColumnMap( );
            CMProperty [] properties = selectDef.getProperties( );
            // propOffset turns a map position into a JDBC column, so position idx is read at idx +
            // propOffset. Example: a one-column property at 0 uses column 2; an array-stored one
            // at 1 reads nothing and lowers the offset to 1; a one-column property at 2 then uses
            // column 3.
            int propOffset = 2;

            for ( int idx = 0; ( idx < dbPropCount ); idx++ ) {
              int propIdx = columnMap[idx];
              CMDbProperty prop =
                ( CMDbProperty )properties[propIdx];

              // Account cannot have the parameters property (or column), however, account does inherit from user which has the property.
              // So in getting the column, lets compensate for the invalid property or it throws off getting the other properties.
              if ( currObjectClass_ == CMObjectClass.ACCOUNT &&
            	   prop == CMProperty.PARAMETERS) {
            	  propOffset--;
            	  
            	  // Nothing else to do for this property.
            	  continue;
              }

              //there are properties that map to No columns, at that point
              // the object is incomplete and might have to be read from
              // external repository. Not having columns implicates a write
              // operation. Hence this check is necessary.
              if ( prop.columnCount( ) > 0 ) {
                // Only empty slots are filled, so AccMan values take precedence over stored
                // columns, except the locales handled in the else branch.
                if ( values_[propIdx] == null ) {
                  // Also kept in currPolicies_, which keepObjectAfterAccessChecks evaluates.
                  if ( prop == CMProperty.POLICIES ) {
                    values_[propIdx] =
                      currPolicies_ =
                        getPolicies( idx + propOffset );
                  } else if ( prop.hasMeaning( CMPropertyMeaning.DATA ) ) {
                    // The stream comes from the open result set, which stays open until next or
                    // reset closes it.
                    InputStream dataStream = null;
                    dataStream =
                      ( InputStream )CMDbStorePropertySerialization.getColumnByProperty(
                                                                                         rs_, idx + propOffset, prop );
                    values_[propIdx] = dataStream;
                  } else if ( prop.isStoredAsArray( )
                              && ( !prop.isStoreIDBased( ) || prop.
                                   getMaxOccurs( ) != 1 ) ) {
                    // Array-stored properties are marked UNSET and read on demand in getValue;
                    // single-valued, store-ID based ones are read from their column in the last
                    // branch.
                    values_[propIdx] = UNSET;
                  } else if ( prop == CMProperty.REPOSITORYRULES ) {
                    // The handler for acquired values is created for the first REPOSITORYRULES
                    // met, with that object's selection, and reused for later objects; the
                    // class-specific handler supplies the value and whether it was acquired.
                    if ( acquiredProperties_ == null ) {
                      acquiredProperties_ =
                        new CMDbStoreAcquiredPropertiesHandler(
                                                                store_, selectDef );
                    }
                    CMPropertyHandler handler =
                      propertyHandlerUtil_.getHandler(
                                                       currObjectClass_, prop, currObjectID_, selectDef,
                                                       acquiredProperties_ );
                    Object value =
                      handler.getValue( idx + propOffset, rs_ );
                    dbvalues[idx] = value;
                    if ( handler.isValueAcquired( ) ) {
                      wasAcquiredSet_.set( propIdx );
                    }
                    values_[propIdx] = value;
                  } else {
                    values_[propIdx] =
                      CMDbStorePropertySerialization.getColumnByProperty(
                                                                          rs_, idx + propOffset, prop );
                    // Also parsed into currCreationTime_, which SEARCHPATHFORURL needs.
                    if ( prop == CMProperty.CREATIONTIME
                         && values_[propIdx] != null ) {
                      String strDate = values_[propIdx].toString( );
                      currCreationTime_ =
                        DateUtils.parse( strDate );
                    }
                    // The first owner reference becomes currOwner_, and an identity match on it
                    // gives full access in keepObjectAfterAccessChecks.
                    if ( prop == CMProperty.OWNER ) {
                      CMBaseClassArray arr =
                        ( CMBaseClassArray )values_[propIdx];
                      if ( arr != null ) {
                        currOwner_ =
                          ( CMDbStoreObjectReference )arr.
                          getItem( 0 );
                      }
                    }
                  }
                } else if ( prop == CMProperty.PRODUCTLOCALE
                            || prop == CMProperty.CONTENTLOCALE ) {
                  // The column was multi valued, thus the property was returned from AccMan.
                  // If the default locale value was in the db and not acquired, use this value.
                  Object localeValue =
                    CMDbStorePropertySerialization.getColumnByProperty(
                                                                        rs_, idx + propOffset, prop );
                  // A stored locale overrides the AccMan value; a null column marks the locale as
                  // acquired, which getValue reports through wasAcquired.
                  if ( localeValue != null ) {
                    values_[propIdx] = localeValue;
                  } else if ( prop == CMProperty.PRODUCTLOCALE ) {
                    productLocaleWasAcquired_ = true;
                  } else {
                    contentLocaleWasAcquired_ = true;
                  }
                }

                // when a property can have more than one column or
                // a property is marked as storedInArray we adjust the
                // index accordingly. As we ignore the corresponding
                // result set column.
                if ( prop.isStoredAsArray( ) && ( !prop.isStoreIDBased( ) || prop.getMaxOccurs( ) != 1 ) )
                {
                	propOffset--;
                }
                else if ( !prop.isDefaultMultilingualProperty() )
                {
                	propOffset += ( prop.columnCount( ) - 1 );
                }
              } else {
                // we skip property that has no columns
                propOffset--;
              }

              // Runs for every map position, so any non-null acquired value replaces its slot and
              // is marked acquired.
              handleAcquiredProperties(
                                        dbvalues, dbCountBitSet, columnMap, idx );
              // The value is then copied to every other properties_ slot mapped to the same
              // column.
              copySameNamedProperties( propertyColumnMap, idx, propIdx );
            }
          }
        } catch ( SQLException ex ) {
          CMDbStoreExceptionUtil.handleSQLException( con, ex,
                                                     "query failure" );
        }
      }
      // Accounts without stored policies use the account template policy.
      applyAccountPoliciesFromTemplate( );
      // Runs last, when the state bits and internal id are final.
      setStoreId( camid );
    } catch ( CMException e ) {
      // Frees a lock taken by lockInternalIdFromCAMID before the error leaves.
      safeReleaseLocks( );
      throw e;
    }
  }

  /**
   * Policies come from the factory's cache by object id and are read from column idx only on a
   * miss. A null column is not cached, so objects without a policy read the column each time.
   */
  private byte[] getPolicies( int idx )
    throws SQLException
  {
    // Policies are cached by object id.
    Integer objectID = new Integer( currObjectID_ );
    byte[] policies = CMDbStoreFactory.policyCache_.get( objectID );
    if ( policies == null ) {
      policies =
        ( byte[] )CMDbStorePropertySerialization.
          getColumnByProperty( rs_, idx,
                               CMProperty.POLICIES );
      if ( policies != null ) {
        CMDbStoreFactory.policyCache_.add( objectID, policies );
      }
    }
    return policies;
  }

  /**
   * Applies only to accounts that are not in the store (state bit 1 clear), have no policies of
   * their own and were asked for policies or permissions; the POLICIES slot is written only when
   * that property is present.
   */
  private void applyAccountPoliciesFromTemplate( )
  {
    if ( ( permissionsIdx_ != -1 || policiesIdx != -1 )
         && ( currPolicies_ == null )
         && ( currObjectClass_ == CMObjectClass.ACCOUNT )
         && ( ( currObjectState_ & 1 ) != 1 ) ) {
      currPolicies_ = getAccountTemplatePolicy( );
      if ( policiesIdx != -1 ) {
        values_[policiesIdx] = currPolicies_;
      }
    }
  }

  /**
   * Fills STOREID when requested: for AccMan objects (state bit 2) it is derived from the CAMID,
   * otherwise read from the store by internal id. A failed lookup is logged and leaves the slot as
   * it was.
   */
  private void setStoreId( String camid )
  {
    int idx = properties_.indexOf( CMProperty.STOREID );
    if ( idx == -1 ) {
      return;
    }
    String storeId = null;

    if ( ( currObjectState_ & 2 ) != 0 ) {
      if ( camid != null ) {
        storeId = CMCAMIDHelper.CAMID2storeID( camid );
      }
    } else if ( currObjectID_ != -1 ) {
      try {
        storeId = store_.getObjectStoreID( currObjectID_ );
      }

      catch ( CMException e ) {
        final CMException cmex =
        		new CMException( e, "cmErrCacheIn", new CMException.Parm[] { new CMException.Parm( "Location" , "CacheObjects.getStoreID" ) } ); 
        CMIndications.logException( cmex );
      }
    }
    if ( storeId != null ) {
      values_[idx] = new CMDbStoreString( storeId );
    }
  }

  /**
   * VERSION comes from the store cache as a decimal string, e.g. version 3 becomes "3".
   */
  private void setVersion( )
  {
    int idx = properties_.indexOf( CMProperty.VERSION );
    if ( idx != -1 ) {
      int version = store_.getCache( ).getVersionNumber( currObjectID_ );
      values_[idx] = new CMDbStoreString( Integer.toString( version ) );
    }
  }

  /**
   * Returns at once until a REPOSITORYRULES handler exists. Otherwise the handler fills dbvalues
   * by database position, and each non-null entry is copied to its properties_ slot through
   * columnMap; positions flagged in dbCountBitSet are marked acquired.
   */
  private void handleAcquiredProperties( Object [] dbvalues,
                                         BitSet dbCountBitSet,
                                         int [] columnMap,
                                         int idx )
    throws CMException, CMStoreUnexpected
  {
    if ( acquiredProperties_ == null ) {
      return;
    }

    acquiredProperties_.populateAcquiredValues( currObjectID_, dbvalues,
                                                dbCountBitSet );

    // columnMap is not the same size as the dbValues array
    // using the column map assign the acquired values to the 
    // correct spot in the values array.
    for ( int dbv = 0; dbv < dbvalues.length; dbv++ ) {
      if ( dbvalues[dbv] != null ) {
        values_[columnMap[dbv]] = dbvalues[dbv];
        if ( dbCountBitSet.get( dbv ) ) {
          wasAcquiredSet_.set( columnMap[dbv] );
        }
      }
    }
  }

  /**
   * Linear search for the first element child whose name matches exactly; returns null if none
   * does.
   */
  private static Element findElement( String elementName, NodeList nodes )
  {
    int numProperties = nodes.getLength( );

    for ( int i = 0; i < numProperties; i++ ) {
      Node curNode = nodes.item( i );

      if ( ( curNode.getNodeType( ) == Node.ELEMENT_NODE )
           && ( curNode.getNodeName( ).equals( elementName ) ) ) {
        return( Element )curNode;
      }
    }

    return null;
  }

  /**
   * Returns the value child of the element named by prop.getName(), such as
   * <searchPath><value>…</value></searchPath>, or null when either element is missing.
   */
  private static Element getPropertyValue( CMProperty prop, NodeList props )
  {
    Element property = findElement( prop.getName( ), props );
    if ( property != null ) {
      return findElement( "value", property.getChildNodes( ) );
    } else {
      return null;
    }
  }

  /**
   * propertyColumnMap gives each properties_ slot its database position, negative when it has
   * none. Every slot mapped to position idx, other than propIdx, receives the same value, so a
   * property listed twice is read once.
   */
  private void copySameNamedProperties( int[] propertyColumnMap, int idx,
                                        int propIdx )
  {
    // copy the value to every other property that maps to this column
    for ( int i = 0; i < values_.length; i++ ) {
      if ( propertyColumnMap[i] >= 0 && propertyColumnMap[i] == idx
           && i != propIdx ) {
        values_[i] = values_[propIdx];
      }
    }

    // every occurrence after the first one of the same column gets the
    // value as well, so the column data is read only once.
    boolean bFirst = true;
    for ( int i = 0; i < propertyColumnMap.length; i++ ) {
      if ( propertyColumnMap[i] == idx ) {
        if ( bFirst ) {
          bFirst = false;
        } else {
          values_[i] = values_[propIdx];
        }
      }
    }
  }

  /**
   * A true value from AccMan is kept; a missing or false one is replaced by the cache's answer for
   * the stored object.
   */
  private void setHasChildrent( ) throws CMException
  {
    int idx = properties_.indexOf( CMProperty.HASCHILDREN );
    if ( idx == -1 ) {
      return;
    }
    // Missing or false values are replaced by the value from the cache.
    Object currentValue = values_[idx];
    if ( currentValue == null
         || CMXMLUtils.isBooleanAttrFalse( currentValue.toString( ) ) ) {
      boolean hasChildren =
        store_.getCache( ).CMCacheGetHasChildren( currObjectID_ );
      values_[idx] =
        CMXMLUtils.getBooleanXMLValue( hasChildren );
    }
  }

  /**
   * Returns the CAMID of the path's first step, or null for a null or empty path; parse errors
   * from CMStoreXPath propagate.
   */
  private static String getCAMID( String sPath )
    throws CMException
  {
    if ( sPath == null ) {
      return null;
    }
    CMStoreXPath path = new CMStoreXPath( sPath );
    return ( path.size( ) > 0 ) ? path.getCAMIDFromFirstStep( ) : null;
  }

  /**
   * Overrides any CAPABILITIES value read from AccMan, and does nothing when that property was not
   * requested.
   */
  private void setNorbeviaNamespaceCapabilities( )
  {
    // the built-in namespace gets a fixed set of search capabilities
    int i = properties_.indexOf( CMProperty.CAPABILITIES );
    if ( i != -1 ) {
      CMDbStoreStringArray caps = new CMDbStoreStringArray( );
      caps.add( "contains" );
      caps.add( "equals" );
      caps.add( "startsWith" );
      caps.add( "sort" );
      values_[i] = caps;
    }
  }

  /**
   * Maps the AccMan locale text to a known locale and returns its id, or null when findLocale
   * finds none.
   */
  private CMDbStoreString parseLocale( Element propValue )
  {
    String userLocale = CMXMLUtils.getCharacterContent( propValue );
    CMStringLocale locale = CMDbStoreStringLocales.findLocale( userLocale );
    return ( locale != null ) ? new CMDbStoreString( locale.getLocaleID( ) ) :
           null;
  }

  /**
   * Uses the last ancestor as the single parent reference and copies its store id; with three
   * ancestors, entry 2 becomes the parent. Returns null when there are no ancestors.
   */
  private CMDbStoreBaseClassArray getParent( CMAncestors ancestors,
                                             NodeList docProps )
    throws CMException
  {
    if ( ancestors == null ) {
      Element propValue = getPropertyValue( CMProperty.ANCESTORS, docProps );
      ancestors = extractAncestorInfo( propValue );
    }

    CMDbStoreBaseClassArray array = null;

    if ( ancestors != null ) {
      array = new CMDbStoreBaseClassArray( );
      int n = ancestors.getSize( ) - 1;
      CMObjectClass objClass =
        CMDbStoreFactory.objectClasses_.
          getClassByName( ancestors.getObjectClass( n ) );
      CMDbStoreObjectReference reference =
        new CMDbStoreObjectReference( objClass,
                                      ancestors.getSearchPath( n ) );
      reference.setStoreID( ancestors.getStoreID( n ) );
      array.add( reference );
    }

    return array;
  }

  /**
   * Releases every lock the store's lock manager holds, but only when this cursor took one in
   * getValues; failures are logged, and the flag is cleared either way.
   */
  private void safeReleaseLocks( )
  {
    if ( lockAcquired ) {
      try {
        store_.getLockManager( ).releaseLocks( );
      } catch ( CMException e ) {
        CMIndications.logException( e );
      }
      lockAcquired = false;
    }
  }

  public Object getValue( CMProperty property )
    throws CMException
  {
    return getValue( properties_.indexOf( property ) );
  }

  /**
   * Returns the current object's value at index, applying access hiding and computed properties
   * before the stored value. It also sets wasAcquired_ for the caller, from wasAcquiredSet_ by
   * default, with overrides for the locales, PARAMETERS and DISABLED. When read was denied, every
   * property that requires read gives null, whatever its kind.
   */
  public Object getValue( int index )
    throws CMException
  {
    wasAcquired_ = wasAcquiredSet_.get( index );
    CMProperty property = properties_.get( index );
    if ( property.requiresReadAccess( ) == true && readAccessDenied( ) ) {
      return null;
    }
    if ( property == CMProperty.OBJECTCLASS ) {
      return currObjectClass_;
    }

    if ( property == CMProperty.POLICIES && setPolicyAccessDenied( ) ) {
      // policies are hidden when setPolicy is denied
      return null;
    }
    if ( property == CMProperty.SEARCHPATHFORURL ) {
      // Stored objects get id:creationTime:pathHash, hashing the name-only path in the server
      // locale; if that lookup fails, the string ends after the second colon. Other objects get
      // +1: plus the search path. Either string is Base64-encoded inside URLID("..."), e.g. id 42
      // gives 42:<utc time>:<hash> before encoding.
      if ( currObjectID_ > -1 && currCreationTime_ != null ) {
        CMDbStoreStringLocale sysLocale =
          ( CMDbStoreStringLocale )CMDbStoreStringLocales.
                                                          findLocale( ConfigurationFactory.getConfig( ).
                                                                      getServerLocale( ).toString( ) );
        StringBuilder urlBuf = new StringBuilder( 30 );
        urlBuf.append( Integer.toString( currObjectID_ ) );
        urlBuf.append( ":" );
        urlBuf.append( Long.
                       toString( DateUtils.getUTCTime( currCreationTime_ ) ) );
        urlBuf.append( ":" );
        try {
          urlBuf.
            append( Long.
                    toString( CMDbStoreCacheComplexObjects.
                              hashPathForURL( store_.getCache( ).
                                              CMCacheGetNameOnlyPath( currObjectID_,
                                                                      new int[] { sysLocale.getInternalID( ), sysLocale.getMappedID( )} ) ) ) );
        } catch ( com.norbevia.cm.store.CMCacheException e ) {
          final CMException cmex =
        		  new CMException( e, "cmErrCache" ); 
          CMIndications.logException( cmex );
          // ignore failure and send unfilled url string
        }

        // the url opaque string is base64 encoded and returned as a
        // CMDbStoreString
        return new CMDbStoreString( "URLID(\"" +
                                    Base64.encode( urlBuf.toString( ).getBytes( ) ) +
                                    "\")" );
      } else {
        // for namespace and object that can't be found in CM store...
        StringBuilder urlBuf = new StringBuilder( 30 );
        urlBuf.append( "+1:" );
        urlBuf.append( getSearchPath( ) );
        CMDbStoreString urlID =
          new CMDbStoreString( "URLID(\"" +
                               Base64.encode( urlBuf.toString( ).getBytes( ) ) +
                               "\")" );
        return urlID;
      }
    }
    if ( property == CMProperty.USAGE ) {
      return new CMDbStoreString( currObjectClass_.getUsage( ) );
    }
    if ( property == CMProperty.PRODUCTLOCALE ) {
      wasAcquired_ = productLocaleWasAcquired_;
    } else if ( property == CMProperty.CONTENTLOCALE ) {
      wasAcquired_ = contentLocaleWasAcquired_;
    } else if (property == CMProperty.PARAMETERS)
    {
    	wasAcquired_ = true;
    	return values_[index];
    } else if ( property == CMProperty.DISABLED ) {
      // Cache integer property 6 decides: 1 means disabled, 0 defers to the cache's disabled test
      // and marks the value acquired, and any other value means not disabled.
      int value =
        store_.getCache( ).CMCacheGetIntegerProperty( currObjectID_,
                                                      6 );
      boolean disabledValue = false;
      if ( value == 0 ) {
        disabledValue =
          store_.getCache( ).CMCacheIsObjectDisabled( currObjectID_ );
        wasAcquired_ = true;
      } else {
        disabledValue =
          value == 1;
      }
      return new CMDbStoreString( CMXMLUtils.getBooleanXMLValue( disabledValue ) );
    } else if ( property == CMProperty.TENANTID ) {
    	// getTenantID gives 0 outside the store, and the tenant registry turns the number into its
    	// string form.
    	int tenantIdInt = getTenantID();
        return new CMDbStoreString( store_.getTenantRegistry().getTenantIdStringFromInt(tenantIdInt) );
    }
    // UNSET marks array-stored properties skipped by getValues. They are read now through a
    // separate query and stored, so a second call returns the loaded value.
    if ( values_[index] == UNSET ) {
      CMDbProperty prop = ( CMDbProperty )property;
      if ( prop.isStoredAsArray( ) ) {
        values_[index] =
          CMDbStoreUtil.getArray( store_.getConnection( ), prop,
                                  currObjectID_ );
      }
    }
    return values_[index];
  }

  /**
   * Builds the account template policy once per results object. The policy of the first
   * /configuration/account object is described as XML, every entry whose security object path
   * contains ::Everyone is removed, and the rest becomes a policy again. Failures are logged and
   * return null until a later call succeeds.
   */
  private byte[] getAccountTemplatePolicy( )
  {
    CMCacheQueryInstance cacheQuery = null;
    try {
      if ( accountTemplatePolicy_ == null ) {
        CMStoreXPath path = new CMStoreXPath( "/configuration/account" );
        cacheQuery = store_.getCache( ).executeAdminQuery( path, 0 );
        if ( cacheQuery.count( ) > 0 ) {
          byte[] rawPolicy =
            store_.getPolicy( cacheQuery.resultObjects( )[0] );
          if ( rawPolicy != null ) {
            String xmlPolicy =
              CMServlet.AAA.
                DescribePolicy( null, rawPolicy, null, null );
            XMLDoc xmlDoc = null;
            XMLDocParser parser = new XMLDocParser( );
            xmlDoc = parser.readXML( xmlPolicy );
            if ( xmlDoc != null
                 && xmlDoc.getRootXMLElement( ) != null ) {
              XMLElement xmlPolicies =
                xmlDoc.getRootXMLElement( ).getOptionalChildWithName( "value" );
              if ( xmlPolicies != null ) {
                if ( xmlPolicies.children_ != null ) {
                  ListIterator<XMLElement> policiesIterator =
                    xmlPolicies.children_.listIterator( );
                  ArrayList<XMLElement> newPolicies =
                    new ArrayList<XMLElement>( );
                  while ( policiesIterator.hasNext( ) ) {
                    XMLElement policy = policiesIterator.next( );
                    XMLElement securityObject =
                      policy.
                        getOptionalChildWithName( "securityObject" );
                    if ( securityObject != null ) {
                      XMLElement searchPath =
                        securityObject.
                          getOptionalChildWithName( "searchPath" );
                      if ( searchPath != null ) {
                        XMLElement searchPathValue =
                          searchPath.
                            getOptionalChildWithName( "value" );
                        if ( searchPathValue != null ) {
                          if ( searchPathValue.value_.
                                                  indexOf( "::Everyone" ) != -1 ) {
                            continue;
                          }
                        }
                      }
                    }
                    newPolicies.add( policy );
                  }
                  xmlPolicies.children_ = newPolicies;
                }
              }
              xmlPolicy =
                xmlDoc.getRootXMLElement( ).
                  makeXML( null, true, true );
              accountTemplatePolicy_ =
                CMServlet.AAA.
                  CreatePolicy( xmlPolicy,
                                CMExecutionContext.get( ).
                                getCAMAdditionalInfo( ) );
            }
          }
        }
      }
    }

    catch ( com.norbevia.cm.store.CMCacheAccessDenied ex ) {
      // ignored
    } catch ( com.norbevia.CAM.AAAException ex ) {
      CMException cmex =
    		  new CMException( ex, "cmErrAddUserPolicy" ); 
      CMIndications.logException( cmex );
    } catch ( com.norbevia.cm.store.CMCacheException ex ) {
      CMException cmex =
    		  new CMException( ex, "cmErrCache" ); 
      CMIndications.logException( cmex );
    } catch ( Exception ex ) {
      CMException cmex =
    		  new CMException( ex, "cmErrAddUserPolicy" ); 
      CMIndications.logException( cmex );
    } finally {
      try {
        cacheQuery.release( );
      } catch ( Throwable t ) {
        // release failures are ignored
      }
    }

    return accountTemplatePolicy_;
  }

  /**
   * Returns the policy of the namespace identified by the first step of the
   * query. It is looked up once and kept for later objects.
   */
  private byte[] getExternalNamespacePolicy( ) throws CMException
  {
    CMCacheQueryInstance cacheQuery = null;
    try {
      if ( namespacePolicy_ == null ) {
        CMStoreXPath path =
          new CMStoreXPath( "/directory//*[@id=\"" +
                            query_.getCAMIDFromFirstStep( ) + "\"]" );
        cacheQuery =
          store_.getCache( ).executeAdminQuery( path,
                                                0 );
        // A lookup that finds nothing leaves namespacePolicy_ null, so it runs again for the next
        // object without a policy, and the caller then grants every permission.
        if ( cacheQuery.count( ) > 0 ) {
          namespacePolicy_ =
            store_.getPolicy( cacheQuery.getPolicyObject( 0 ) );
        }
      }
    } catch ( com.norbevia.cm.store.CMCacheAccessDenied ex ) {
      // Access denied is not expected from this admin query and becomes an unchecked exception.
      throw new IllegalStateException(
                                       "Cache threw AccessDenied exception at querying namespace policies. This should not happen" );
    } catch ( com.norbevia.cm.store.CMCacheException ex ) {
      CMException cmex =
    		  new CMException( ex, "cmErrCache" ); 
      CMIndications.logException( cmex );
      throw cmex;
    } finally {
      try {
        cacheQuery.release( );
      } catch ( Throwable t ) {
        // release failures are ignored
      }
    }

    return namespacePolicy_;
  }

  public boolean wasAcquired( )
  {
    return wasAcquired_;
  }

  public int getObjectID( )
  {
    return currObjectID_;
  }

  /**
   * Tenant id from the cache for objects in the store; 0 for all others.
   */
  public int getTenantID( )
  {
    if ( currObjectID_ > 0 ) {
      return store_.getCache( ).CMCacheGetTenantID( currObjectID_ );
    }
    return 0;
  }

  public CMObjectClass getObjectClass( )
  {
    return currObjectClass_;
  }

  public String getPath( )
  {
    return null;
  }

  /**
   * getSearchPath and getSecurityReference both return the AccMan search path of the current
   * object, or null when SEARCHPATH was never added to the request.
   */
  public String getSearchPath( )
  {
    return( searchPathIdx_ == -1 ) ? null :
           values_[searchPathIdx_].toString( );
  }

  public String getSecurityReference( )
  {
    return( searchPathIdx_ == -1 ) ? null :
           values_[searchPathIdx_].toString( );
  }

  public String getName( )
  {
    return null;
  }

  public void exclude( )
  {
  }

  /**
   * Matches the first permission name ignoring case and reports whether its result is 0. Names not
   * in permissions_ count as denied, so only names added by getPermissions can be granted.
   */
  public boolean hasPermission( String permission )
  {
    for ( int i = 0; i < permissions_.size( ); i++ ) {
      if ( permissions_.get( i ).toString( ).equalsIgnoreCase( permission ) ) {
        return currPolicyCheckResults_[i] == 0;
      }
    }
    return false;
  }

  /**
   * Throws for non-external properties. MEMBERS is reported whenever it was requested, even
   * without an AccMan value; other properties report whether AccMan supplied a value for the
   * current object.
   */
  public boolean hasExternalProperty( CMProperty property )
  {
    if ( !property.isExternal( ) ) {
      throw new IllegalStateException(
                                       "hasExternalProperty called for a non external property" );
    }
    int i = properties_.indexOf( property );
    if ( i == -1 ) {
      return false;
    }
    if ( property == CMProperty.MEMBERS ) {
      // this property is special. If it was requested
      // we need to return true to force service to
      // acquire this property.
      return true;
    }
    return fromExternal_[i];
  }

  public int getState( )
  {
    return currObjectState_;
  }

  /**
   * Sets atBOF again, so the following advance restarts at the first object of the batch already
   * held, and frees the result set, read transaction and locks.
   */
  public void reset( )
  {
    atBOF = true;
    if ( rs_ != null ) {
      CMDbStoreUtil.safeCloseStatementViaResultSet( rs_ );
      rs_ = null;
    }

    if ( rtHandle_ != null ) {
      CMDbStore.releaseReadTransaction( rtHandle_ );
      rtHandle_ = null;
    }
    safeReleaseLocks( );
  }

  CMDbStoreObjects getObjects( )
  {
    return null;
  }

  public CMAncestors getAncestors( )
  {
    return null;
  }

  public void rewind( )
  {
    throw new UnsupportedOperationException( );
  }

  boolean setPolicyAccessDenied( )
  {
    return currObjectDeniedSetPolicy_;
  }

  public boolean supportsRewind( )
  {
    return false;
  }

  public boolean supportsSkipObjects( )
  {
    return true;
  }

  /**
   * The parent id comes from cache integer property 5 and its search path from the cache in the
   * search locales. Cache errors are logged and give null, as do objects outside the store.
   */
  public String getParentSearchPath( )
  {
    if ( currObjectID_ > 0 ) {
      try {
        int parentID =
          store_.getCache( ).CMCacheGetIntegerProperty( currObjectID_, 5 );
        return store_.getCache( ).
          CMCacheGetSearchPath( parentID,
                                CMDbStoreCacheUtil.getCacheSearchLocales( ) );
      }

      catch ( com.norbevia.cm.store.CMCacheException e ) {
        final CMException cmex =
        		new CMException( e, "cmErrCacheAddRollBack", new CMException.Parm[] { new CMException.Parm( "Location" , "CacheObjects.getSearchPath" ) } ); 
        CMIndications.logException( cmex );
        return null;
      }
      catch ( CMException e ) {
        CMIndications.logException( e );
        return null;
      }
    }
    return null;
  }

  public CMStore getStore( )
  {
    return store_;
  }

  /**
   * Parent id from cache integer property 5 for objects in the store; -1 otherwise.
   */
  public int getParentObjectID( )
  {
    if ( currObjectID_ > 0 ) {
      return store_.getCache( ).CMCacheGetIntegerProperty( currObjectID_,
                                                           5 );
    }
    return -1;
  }

  /**
   * Marker in values_ for array-stored properties not read yet, compared by reference in getValue.
   */
  private static final Object UNSET = new Object( );
  private ResultSet rs_;
  private CMDbStore.ReadTransactionHandle rtHandle_;
  private String AccManPassportID_;
  private ICMStorePath query_;
  private CMDbStore store_;
  /**
   * Current object element in the AccMan response, or null once the results are exhausted.
   */
  private Node currentChild_;
  /**
   * Values of the current object, one slot per properties_ entry.
   */
  private Object[] values_;
  private boolean[] fromExternal_;
  /**
   * Index of SEARCHPATH in properties_, or -1 when it is neither requested nor appended.
   */
  private int searchPathIdx_ = -1;
  private Document queryResults_;
  private PropertyArray properties_;
  private CMObjectClass currObjectClass_;
  private int currObjectState_;
  private int currObjectID_;
  private Date currCreationTime_;
  /**
   * Query prefix that Initialize rewrites to /directory.
   */
  private static final String pathStart_ =
    "/child::*[@objectClass=\"directory\"]";
  /**
   * Indexes into permissions_; an object is kept if any of them is granted. Null when there is
   * nothing to filter on.
   */
  private int [] filterPermissions_;
  /**
   * Results for the current object, parallel to permissions_: 0 granted, 1 denied.
   */
  private int [] currPolicyCheckResults_;
  /**
   * Results for the account template policy, computed on first use and reused.
   */
  private int [] accountTemplatePolicyCheckResults_;
  /**
   * Unique permission names checked for every object; every index array here points into it.
   */
  private java.util.List<String> permissions_;
  /**
   * Indexes into permissions_ that must be granted; the same index may appear more than once.
   */
  private int [] enforcedPermissions_;
  private CMDbStoreObjectReference currOwner_;
  private byte[] currPolicies_;

  private byte [ ] accountTemplatePolicy_;
  /**
   * Namespace policy for objects without their own, loaded once it is found.
   */
  private byte [ ] namespacePolicy_;

  private int permissionsIdx_ = -1;
  private boolean currObjectDeniedSetPolicy_;
  private boolean currObjectDeniedRead_;

  /**
   * First index of each common permission in permissions_, or -1 when absent.
   */
  private int usefulPermIdxExecute_ = -1;
  private int usefulPermIdxRead_ = -1;
  private int usefulPermIdxWrite_ = -1;
  private int usefulPermIdxSetPolicy_ = -1;
  private boolean dontThrowSetPolicy_;

  private String baseQuery_;

  /**
   * True only when filterPermissions_ is null or empty, letting AccMan apply the caller's skip.
   */
  private boolean canUseCAMSkipObjects_;
  /**
   * Caller's skip and maximum; -1 means none.
   */
  private int reqSkipObjects_ = -1;
  private int reqMaxObjects_ = -1;
  /**
   * Skip count sent with the current request.
   */
  private int curCAMSkipObjects_;
  /**
   * Objects returned or skipped by AccMan so far, across all batches.
   */
  private int curCAMObjectsRetrieved_;
  /**
   * Objects counted in next, skipped ones included, for the skip and maximum checks.
   */
  private int curQueryObjectsRetrieved_;
  /**
   * Maximum asked for in the current batch; a batch returning fewer ends the search.
   */
  private int maxCAMObjectsThisQuery_;
  private int retrievedCAMObjectsThisQuery_;

  /**
   * Size of the first batch, whose response is measured to size later batches.
   */
  private static final int MAXOBJECTSFIRSTQUERY = 10;
  private int maxCAMObjectsPerQuery_ = MAXOBJECTSFIRSTQUERY;

  /**
   * Set after each fetch and by reset so that advance starts from the first object of the batch
   * held.
   */
  private boolean atBOF = true;
  private boolean wasAcquired_;
  /**
   * properties_ indexes of the current object's values that were acquired.
   */
  private BitSet wasAcquiredSet_;

  private boolean productLocaleWasAcquired_;
  private boolean contentLocaleWasAcquired_;

  private CMDbPropertyHandlerProvider propertyHandlerUtil_;
  private CMDbStoreAcquiredPropertiesHandler acquiredProperties_;
  private int policiesIdx = -1;

  /**
   * True while a lock taken through lockInternalIdFromCAMID is held.
   */
  private boolean lockAcquired;
}
