/*
 * Serves a tenant-listing request: it reads optional paging options, requires a system
 * administrator, tenant administrator or static request, and queries every tenant object for its
 * ID and default name. While that query runs, the context's read-tenant filter is swapped for an
 * allow-all filter, and it is restored afterwards. An entry with an empty ID and name is placed
 * first in the list. The list is then paged and written as a SOAP array. The paging state shared
 * between parsing and output is held in skipObjects and maxObjects, and output may overwrite
 * maxObjects.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.multitenancy.ReadTenantFilter;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyTypes;
import com.norbevia.cm.rest.CMQueryHelperImpl;
import com.norbevia.cm.rest.CMStoreQueryHelper;
import com.norbevia.cm.rest.ResultProperty;
import com.norbevia.cm.rest.ResultRow;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.util.CMSOAPWriter;
import com.norbevia.cmutils.xml.Namespace;

import java.io.OutputStream;
import java.util.List;

public class listTenants extends RequestHandler {

	private CMStoreQueryHelper query;
	private OutputStream outputStream;
	private int maxObjects;
	private int skipObjects;

	public listTenants( CMStore store )
	{
		super( store );
	}

	@Override
	public void getParams( XMLElement requestElement ) throws CMException {
		// The options element is optional; with none, skip and max stay 0, which outputResult
		// treats as no skip and all rows.
		XMLElement optionsElement = requestElement.getOptionalChildWithName( "options" );
		if ( optionsElement != null && optionsElement.hasChildren()) {
			List<XMLElement> options = optionsElement.getChildren();
			for (XMLElement option : options) {
				try {
					// An option with no value is skipped, and names other than maxObjects and
					// skipObjects are ignored.
					if (option.value_  == null) continue;
					if (option.name_.equals("maxObjects")) {
						maxObjects = Integer.parseInt(option.value_);
					} else if (option.name_.equals("skipObjects")) {
						skipObjects = Integer.parseInt(option.value_);
					}
				} catch (NumberFormatException e) {
					// A non-integer value becomes cmBadAttribute, with the option name as the Name
					// parameter.
					throw new CMException(e, "cmBadAttribute",
							new CMException.Parm[] {new CMException.Parm("Name", option.name_)});
				}
			}
		}
	}

	@Override
	public void validate( IConfiguration c, Request r  ) throws CMException {}

	@Override
	public void prepareRequest( IConfiguration c, Request rq ) throws CMException {
		this.getParamsAll();
	}

	@Override
	public boolean handle( IConfiguration c, Request rq ) throws CMException {

		// The access check runs before any query, so a rejected caller causes no store access.
		ensureCurrentUserIsAdminOrStaticRequest();

		List<ResultRow> result = queryTenants();

		// This empty-ID row is inserted before paging, so it counts toward skip and max; for
		// example, skip 0 and max 1 output only this row.
		ResultRow publicTenant = new ResultRow();
		publicTenant.add(new ResultProperty(CMProperty.TENANTID.getName(), ""));
		publicTenant.add(new ResultProperty(CMProperty.DEFAULTNAME.getName(), ""));
		result.add(0, publicTenant);

		outputResponse(result);

		return true;
	}

	private void ensureCurrentUserIsAdminOrStaticRequest() throws CMException {
		CMExecutionContext context = CMExecutionContext.get();
		if( !context.getCurrentUserIsAdministrator() &&
				!context.isTenantAdministrator() &&
				!context.executingStaticRequest() ) {
			throw new CMException("cmMustBeSysAdminOrTenantAdmin");
		}
	}

	private List<ResultRow> queryTenants() throws CMException {

		// The caller's filter is kept so the finally block can put it back.
		ReadTenantFilter originalTenantFilter = CMExecutionContext.get().getReadTenantFilter();

		try {
			// With the allow-all filter the query sees tenants regardless of the caller's own
			// tenant restriction.
			CMExecutionContext.get().setReadTenantFilter(new ReadTenantFilter.AllowAllTenantFilter());

			// The helper is created lazily unless setQueryHelper already supplied one, and it is
			// reused on later calls.
			if (query == null) {
				query = new CMQueryHelperImpl(CMExecutionContext.get());
			}
			query.setOrderBy(new OrderByField[] {new OrderByField(false, CMProperty.DEFAULTNAME)});
			// Each row carries TENANTID then DEFAULTNAME, in the order outputResult reads them by
			// index 0 and 1.
			return query.executeAdminQuery(query.parsePath("/directory/tenants/tenant"), CMProperty.TENANTID, CMProperty.DEFAULTNAME);
		} finally {
			// This runs even when the query throws, so the widened filter never outlives this
			// method, and the locks are released in every case.
			CMExecutionContext.get().setReadTenantFilter(originalTenantFilter);
			lockMgr_.releaseLocks();
		}
	}

	private void outputResponse(List<ResultRow> result) {
		// A stream set through setOutputStream takes precedence over the handler's oStream.
		if (outputStream == null) {
			outputStream = oStream;
		}

		CMSOAPWriter writer = new CMSOAPWriter(outputStream, "UTF-8");
		writer.element(getMethodNamespace(), "listTenantsResponse");
		writer.addNamespaces(new Namespace[] {getMethodNamespace(), CMSOAPConstants.NS_BIBUS, CMSOAPConstants.NS_XMLSCHEMA});


		outputResult(writer, result);
		writer.end();
		writer.flush();
	}

	private void outputResult(CMSOAPWriter writer, List<ResultRow> result) {

		// Here a skip at or past the end gives an empty array. A negative skip always passes this
		// test and is resolved in determineStartIndex.
		if (skipObjects >= result.size()) {
			printEmptyResult(writer);
	    	return;
	    }

		// A max of zero or less means all rows, and the field keeps the new value afterwards.
		if (maxObjects <= 0) {
			maxObjects = result.size();
		}

		int startIndex = determineStartIndex(result.size());

		int numberOfItems = maxObjects;

		// The count is clipped at the end of the list: with 5 rows, skip 3 and max 4, the start is
		// 3, and 3 + 4 > 5 gives 2 items (rows 3 and 4).
		if (startIndex + maxObjects > result.size())	{
			numberOfItems = result.size() - startIndex;
	    }

	    writer.element("result");
	    // The array length declared here equals the number of item elements written below.
	    writer.arrayType(CMPropertyTypes.BIBUS_TENANTINFO, numberOfItems);

	    for ( int i = 0; i < numberOfItems; i++){
	    	ResultRow row = result.get(i + startIndex);
	    	writer.element("item").type(CMPropertyTypes.BIBUS_TENANTINFO);
	    	writer.element("tenantID").type(CMPropertyTypes.XML_STRING);
	    	writer.text(row.get(0).getValue().toString());
	    	writer.end();
	    	writer.element("defaultName").type(CMPropertyTypes.XML_STRING);
	    	writer.text(row.get(1).getValue().toString());
	    	writer.end();
	    	writer.end();
	    }
	    writer.end();
	}

	private void printEmptyResult(CMSOAPWriter writer) {

		writer.element("result");
	    writer.arrayType(CMPropertyTypes.BIBUS_TENANTINFO, 0);
	    writer.end();
	}

	/**
	 * A negative skip counts back from the end. With size 5, skip -2 gives start 3, and skip -9
	 * gives -4, which is clamped to 0.
	 */
	private int determineStartIndex(int size) {
		int startIndex = skipObjects;
	    if (skipObjects < 0) {
	    	startIndex = size + skipObjects;
	    }

	    if (startIndex < 0) {
	    	startIndex = 0;
	    }
		return startIndex;
	}

	/**
	 * Supplies the namespace of the response element and its declarations; overriding this changes
	 * both.
	 */
	protected CMSOAPConstants.XMLNamespace getMethodNamespace() {
		return CMSOAPConstants.NS_CM_1;
	}

	/**
	 * Replaces the helper that queryTenants would otherwise create, so a set helper is used as is.
	 */
	protected void setQueryHelper(CMStoreQueryHelper helper) {
		this.query = helper;
	}

	/**
	 * Sets both paging values directly, with the same meaning as the parsed maxObjects and
	 * skipObjects options.
	 */
	protected void setSkipAndMax(int skip, int max) {
		this.skipObjects = skip;
		this.maxObjects = max;
	}

	protected int getMaxObjects() {
		return maxObjects;
	}

	protected int getSkipObjects() {
		return skipObjects;
	}

	protected void setOutputStream(OutputStream stream) {
		this.outputStream = stream;
	}
}
