/*
 * Answers which tenants own a given list of tenant IDs. It requires a system administrator, a
 * trusted service or a static request. The IDs from the request are resolved to tenant object IDs
 * in the database store. Each object ID is then mapped through the cache and the tenant registry
 * to a tenant ID string. The resulting sorted, duplicate-free set is written as a SOAP string
 * array.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.CMDbStoreMembership;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMSOAPWriter;
import com.norbevia.cmutils.xml.Namespace;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class queryTenantMembership extends RequestHandler
{
	private List<String> tenantIDs;
	private OutputStream outputStream;

	public queryTenantMembership( CMStore store ) {
		super( store );
	}

	@Override
	public void getParams( XMLElement requestElement ) throws CMException {
		// The tenantIDs child is required here. If it has no children, tenantIDs stays null and
		// the response is an empty array.
		XMLElement identitiesElem = requestElement.getChildWithName("tenantIDs");
		if ( identitiesElem.hasChildren()) {
			List <XMLElement>children = identitiesElem.getChildren();
			tenantIDs = new ArrayList<String>(children.size());
			for (XMLElement child : children) {
				// Values are copied as they stand, without trimming or deduplication;
				// deduplication happens only on output.
				tenantIDs.add(child.value_);
			}
		}

	}

	@Override
	public void validate( IConfiguration c, Request r  ) throws CMException {
		
	}

	@Override
	public void prepareRequest( IConfiguration c, Request rq ) throws CMException {
		getParamsAll();
	}

	@Override
	public boolean handle( IConfiguration config_, Request r ) throws CMException {
		ensureCurrentUserIsSysAdminOrTrustedRequest();

		Set<String> tenantIds = determineTenantIds();

		outputResponse(tenantIds);

		// Returns false, while listTenants returns true after writing its response.
		return false;
	}

	private Set<String> determineTenantIds() throws CMException {

		int[] tenantObjectIds = getTenantsForTenantIDs();

		// The TreeSet both sorts the strings and drops duplicates, so two object IDs resolving to
		// the same tenant give one item.
		Set<String> tenantIds = new TreeSet<String>();

		for( int id : tenantObjectIds ){

			// An object ID is mapped to an integer tenant ID by the cache, and then the registry
			// maps that integer to its string form.
			int tenantIdInt = store_.getCache().CMCacheGetTenantID(id);
			tenantIds.add(tenantRegistry.getTenantIdStringFromInt(tenantIdInt));
		}

		return tenantIds;
	}
	
	
	private void outputResponse( Set<String> tenantIds ) {
		
		if( outputStream == null){
			
			outputStream = oStream;
		}

		CMSOAPWriter writer = new CMSOAPWriter( outputStream, "UTF-8");

		writer.element( CMSOAPConstants.NS_CM_1, "queryTenantMembershipResponse" );

		writer.addNamespaces( new Namespace[] { CMSOAPConstants.NS_CM_1, CMSOAPConstants.NS_BIBUS, CMSOAPConstants.NS_XMLSCHEMA } );

		writer.element( "result" );
		// The declared length is the set size after duplicates are removed, matching the items
		// written below.
		writer.arrayType( CMPropertyTypes.XML_STRING, tenantIds.size() );		
		
		for( String tenantId : tenantIds )
		{
			writer.element( "item" ).type( CMPropertyTypes.XML_STRING );
			writer.text( tenantId );
			writer.end();
		} 
		
		writer.end(); //Result
		writer.end(); // QueryTenantMembershipResponse
		
	    writer.flush();	  
	}

	protected int[] getTenantsForTenantIDs() throws CMException {

		// With a null or empty list the store is never called.
		if( this.tenantIDs==null || this.tenantIDs.isEmpty() ){

			return new int[0];
		}

		// This requires store_ to be a CMDbStore, since the cast fails for any other store type.
		return CMDbStoreMembership.getTenantsForTenantIDs( (CMDbStore)this.store_, this.tenantIDs ).toArray();
	}

	private void ensureCurrentUserIsSysAdminOrTrustedRequest() throws CMException {
		CMExecutionContext context = CMExecutionContext.get();
		// Unlike listTenants, a tenant administrator is refused here, while any request with a
		// trusted service set is accepted.
		if( !context.getCurrentUserIsAdministrator() &&
				(context.getTrustedService() == null) &&
				!context.executingStaticRequest() ) {
			throw new CMException("cmMustBeSysAdmin");
		}
	}

	public List<String> getTenantIDs() {
		return tenantIDs;
	}

	protected void setOutputStream(OutputStream outputStream) {
		this.outputStream = outputStream;
	}
}
