/*
 * Deactivates a namespace rather than removing its data. validate admits only static requests or
 * requests whose service id is CAMSASVC. handle looks the namespace up by id and sets the active
 * property of its stored CAMID object to false. Only when that store update reports success is the
 * namespace manager told to deactivate the namespace, and the response is an empty
 * deleteNamespaceResponse element.
 */
package com.norbevia.cm.request.contentManagerService.v1;

import com.norbevia.cm.accman.CMCAMNamespace;
import com.norbevia.cm.constants.CMSOAPConstants;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.IConfiguration;
import com.norbevia.cm.server.NamespaceManager;
import com.norbevia.cm.server.Request;
import com.norbevia.cm.server.RequestHandler;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreHelper;
import com.norbevia.cm.util.CMSOAPWriter;
import com.norbevia.cmutils.path.SearchPathEncoder;

import java.util.Collections;
import java.util.List;

public class deleteNamespace extends RequestHandler
{
	private String namespace;

	/**
	 * The handler
	 * 
	 * @param store
	 *          which store this handler is being used against
	 */
	public deleteNamespace(CMStore store)
	{
		super(store);
	}

	@Override
	public void prepareRequest(IConfiguration c, Request rq) throws CMException
	{
		getParamsAll();
		setIPFInfo();
	}

	private void setIPFInfo()
	{
		CMExecutionContext ctx = CMExecutionContext.get();
		ctx.setIPFCategory("Audit.Admin.CM");
		ctx.setIPFObjectPath(namespace);
		ctx.setIPFObjectType("NAMESPACE");
	}

	@Override
	public void getParams(XMLElement requestElement) throws CMException
	{
		namespace = requestElement.getChildValueWithName("id");
	}

	@Override
	public void validate(IConfiguration c, Request r) throws CMException
	{
		// Only static requests or requests from the CAMSASVC service are trusted
		CMExecutionContext ctx = CMExecutionContext.get();
		if (ctx.executingStaticRequest() || "CAMSASVC".equals(ctx.getServiceId())) {
			return;
		}
		throw new CMException("cmRequestNotTrusted");
	}

	@Override
	public boolean handle(IConfiguration config_, Request r) throws CMException
	{
		// An unknown id fails with cmObjectNotFound before anything is changed.
		CMCAMNamespace ns = getNamespaceManager().getNamespace(namespace);
		if (ns == null) {
			throw new CMException("cmObjectNotFound");
		}
		deactivateNamespace(ns);
		writeResponse();
		return true;
	}

	private NamespaceManager getNamespaceManager()
	{
		// The namespace manager is a static shared by the servlet.
		return CMServlet.namespaceManager;
	}

	private void deactivateNamespace(CMCAMNamespace ns) throws CMException
	{
		// The stored object is addressed as CAMID( ) wrapped around the quoted namespace id.
		final String path = "CAMID(" + SearchPathEncoder.quoteString(ns.getID()) + ")";
		List<CMProperty> props = Collections.singletonList(CMProperty.ACTIVE);
		List<Object> values = Collections.singletonList("false");
		// The namespace manager is changed only when the store reports that the update succeeded,
		// so it never marks a namespace inactive that is still active in the store.
		if (CMStoreHelper.updateObject(store_, path, props, values, 33280)) {
			getNamespaceManager().deactivateNamespace(ns.getID());
		}
	}

	private void writeResponse()
	{
		CMSOAPWriter soap = new CMSOAPWriter(wri);
		// create the response XML doc
		soap.element(CMSOAPConstants.NS_CM_1, "deleteNamespaceResponse");
		soap.addDefaultNamespaces();
		soap.end();
		soap.flush();
	}

}
