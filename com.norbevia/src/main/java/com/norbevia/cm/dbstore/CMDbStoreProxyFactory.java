/*
 * Creates security proxy objects for the paths in a lineage that the store does not yet hold,
 * walking from an ancestor downward. Each level is queried as the parent of the next, so a proxy
 * created at one step supplies the parent id for the following step. The proxy class comes from a
 * caller hint, used only for the last path, or else from the path's CAMID.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.securityproxy.AccountProxy;
import com.norbevia.cm.dbstore.securityproxy.AnonymousAccountProxy;
import com.norbevia.cm.dbstore.securityproxy.BasicProxy;
import com.norbevia.cm.dbstore.securityproxy.NamespaceProxy;
import com.norbevia.cm.dbstore.securityproxy.SecurityProxy;
import com.norbevia.cm.indications.CMIndicationGlobals;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMCAMIDHelper;

import java.util.List;

public class CMDbStoreProxyFactory {
	/**
	 * Create any proxy objects that are required
	 * @param proxyLineage The ancestor objects that may need proxies created
	 */
	public void buildSecurityProxyObject(CMStore store,
			List<String> proxyLineage, CMObjectClass classHint, int tenantID) throws CMException {
		CMStoreQueryResults qresults = null;
		try {
			// Entry 1 is the first parent and entry 0 is not read, so the list needs at least two
			// entries, and fewer than three creates nothing.
			CMStorePath parentPath = new CMStoreXPath(proxyLineage.get(1),
					10);

			// For lineage [a, b, c, d] the loop queries b, checks c under b's id, then queries c
			// and checks d under c's id; only d may use classHint.
			for (int idx = 2; idx < proxyLineage.size(); idx++) {
				if (qresults != null)
					qresults.release();
				qresults = store
						.executeQuery(parentPath,
								null, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
				// The parent must already exist: the first matching object's id is used, otherwise
				// cmSearchErrCreateProxy is thrown.
				int parentID = -1;
				if (qresults.next())
					parentID = qresults.getObjectID();
				else
					throw new CMException(
							"cmSearchErrCreateProxy",
							new CMException.Parm("Account", parentPath
									.toString()));

				String sPath = proxyLineage.get(idx);

				if (CMIndicationGlobals.bDebugLogEnabled) {
					CMIndications.CMDebugTrace("proxy[" + idx + "]: parentID="
							+ parentID + ", path=" + sPath);
				}

				CMStorePath path;
				// The current path becomes the next iteration's parent path, which is queried
				// again, so a proxy just created here is found.
				parentPath = path = new CMStoreXPath(null, sPath, false,
						10);
				qresults.release();
				// Nulling after release keeps the finally block from releasing these results a
				// second time if the next query throws.
				qresults = null;
				qresults = store.executeQuery(path, null,
						null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
				if (!qresults.next()) {
					if (CMIndicationGlobals.bDebugLogEnabled)
						CMIndications.CMDebugTrace("\tproxy[" + idx
								+ "] does not exist!");
	
					CMObjectClass classHintForThisProxy = null;
					if (idx == proxyLineage.size() - 1) {
						// The class hint only applies to the last object in the lineage
						classHintForThisProxy = classHint;
					}
					
					CMObjectClass cls = determineProxyClass(
							classHintForThisProxy, store, sPath);

					SecurityProxy proxy = buildProxy(store,
							CMCAMIDHelper.getCAMIDFromInternalPath(sPath, false),
							cls, parentID, tenantID);
					proxy.createInStore(store);
				}
			}
		} finally {
			if (qresults != null) {
				qresults.release();
			}
		}
	}

	private CMObjectClass determineProxyClass(CMObjectClass classHint,
			CMStore store, String sPath) throws CMException {
		CMObjectClass cls = null;

		if (classHint != null) {
			cls = classHint;
		}

		// Without a hint the class is looked up from the CAMID taken from the path with the flag
		// true, while the proxy itself gets the CAMID taken with false.
		if (cls == null) {
			cls = CMCAMIDHelper.getClassFromCAMID(store,
					CMCAMIDHelper.getCAMIDFromInternalPath(sPath,
							true));
		}
		return cls;
	}
	
	/**
	 * Namespace and account classes get their own proxy types; any other class gets a BasicProxy
	 * that carries the class.
	 */
	private SecurityProxy buildProxy(CMStore store, String camID, CMObjectClass objectClass, int parentID, int tenantID) {
		SecurityProxy proxy = null;
		if (objectClass == CMObjectClass.NAMESPACE) {
			proxy = new NamespaceProxy(camID, parentID);
		} else if (objectClass == CMObjectClass.ACCOUNT) {
			proxy = buildAccountProxy(camID, parentID, getTenantName(store, tenantID));
		} else {
			proxy = new BasicProxy(camID, objectClass, parentID);
		}
		return proxy;
	}

	private String getTenantName(CMStore store, int tenantID) {
		// Without a tenant id, assume the current user tenant id.
		String tenantName = null;
		// A tenant id of -1 falls back to the tenant of the user in the current execution context.
		if (tenantID == -1) {
			tenantName = store.getTenantRegistry().getTenantIdStringFromInt(
					CMExecutionContext.get().getCurrentUserTenantId());
		} else {
			tenantName = store.getTenantRegistry().getTenantIdStringFromInt(
					tenantID);
		}
		return tenantName;
	}

	/**
	 * Builds an anonymous account proxy for the anonymous CAMID, otherwise a regular account proxy.
	 */
	private AccountProxy buildAccountProxy(String camID, int parentID, String tenantName) {

		// The CAMID ::Anonymous gets an anonymous account proxy built from the parent id alone.
		if (null != camID && camID.equals("::Anonymous")) {
		    return  new AnonymousAccountProxy(parentID);
		}
		return new AccountProxy(camID, parentID,tenantName);
	}
}
