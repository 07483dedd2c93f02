/*
 * Runs an encoded request through the content manager servlet inside a freshly set-up
 * CMExecutionContext. Before the call, the context is given a write tenant and a read-tenant
 * filter. Any context already current is set aside before setup and put back after teardown, so an
 * enclosing caller's context survives the call. The two-argument overload turns one tenant id into
 * a write tenant plus a read set of that tenant and the empty-string id.
 */
package com.norbevia.cm.api;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.multitenancy.ReadTenantFilter;
import com.norbevia.cm.multitenancy.TenantRegistry;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMRuntimeException;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.Servlet;

import java.util.HashSet;
import java.util.Set;

public class CAMConnector {

    /**
     * Shared instance; the class holds no fields, so all per-call state lives in the execution
     * context.
     */
    public static final CAMConnector INSTANCE = new CAMConnector();

    /**
     * @param request bytes which encode a CMRequest
     * @return byte[] encoding a CMGenericResponse, or some other reponse which indicates an error
     */
    public byte[] executeRequest(byte[] request, String writeTenantId, Set<String> readTenantIds) {

        // The current context is remembered and cleared so that setUp starts with no current
        // context. The finally block restores it.
        CMExecutionContext oldContext = null;
        if (CMExecutionContext.hasContext()) {
            oldContext = CMExecutionContext.get();
            CMExecutionContext.set(null);
        }

        CMExecutionContext.setUp();
        CMExecutionContext newContext = CMExecutionContext.get();

        try {
            TenantRegistry registry = newContext.getStore().getTenantRegistry();

            setupWriteTenantId(writeTenantId, newContext, registry);
            setupReadTenantFilter(newContext, readTenantIds, registry);

            return getServlet().ExecuteStaticRequest(request, true);
        } catch (CMException e) {
            // The request bytes are decoded with the platform default charset only for logging.
            // The checked CMException is then rethrown unchecked, and other runtime exceptions
            // pass through unwrapped.
            CMIndications.logException(e, new String(request));
            throw new CMRuntimeException(e);
        } finally {
            // Teardown runs on every exit path, including exceptions, and always before the saved
            // context is restored.
            CMExecutionContext.tearDown();
            if (oldContext != null) {
                CMExecutionContext.set(oldContext);
            }

        }
    }

    /**
     * A null or unregistered tenant falls back to int id 0. For example, "acme" that the registry
     * does not know writes as tenant 0 rather than failing.
     */
    private void setupWriteTenantId(String writeTenantId, CMExecutionContext newContext, TenantRegistry registry)
            throws CMException {
        int writeTenantIdInt;
        if (writeTenantId == null || !registry.isExistingTenant(writeTenantId)) {
            writeTenantIdInt = 0;
        } else {
            writeTenantIdInt = registry.getTenantIdIntFromString(writeTenantId, false);
        }
        newContext.setStaticTenantId(writeTenantIdInt);
    }

    private void setupReadTenantFilter(CMExecutionContext newContext, Set<String> readTenantIds, TenantRegistry registry)
            throws CMException {
        // A null read set means no filtering (AllowAllTenantFilter). Otherwise the empty-string id
        // is always included, so {"a"} is filtered as {"a", ""}.
        if (readTenantIds != null) {
            if (!readTenantIds.contains("")) {
                readTenantIds = new HashSet<>(readTenantIds); // create a copy, so we don't modify the caller's set
                readTenantIds.add("");
            }
            int[] readTenantIdInts = registry.getTenantIdsAsIntArray(readTenantIds, true);
            newContext.setReadTenantFilter(new ReadTenantFilter.FixedListTenantFilter(readTenantIdInts));
        } else {
            newContext.setReadTenantFilter(new ReadTenantFilter.AllowAllTenantFilter());
        }
    }

    /**
     * Sets up the CMExecutionContext to use the specified tenant as the only write tenant and a read tenant.
     */
    public byte[] executeRequest(byte[] request, String tenantId) {
        // A null tenant leaves the read set null, which yields write tenant 0 and the allow-all
        // read filter in the three-argument overload.
        Set<String> readTenantIds = null;
        if (tenantId != null) {
            readTenantIds = new HashSet<>(2);
            readTenantIds.add(tenantId);
            readTenantIds.add("");
        }
        return executeRequest(request, tenantId, readTenantIds);
    }

    protected Servlet getServlet() {
        return ContentManager.servlet_;
    }

}
