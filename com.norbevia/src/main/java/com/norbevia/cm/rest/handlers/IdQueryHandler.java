/*
 * Filters a list of object ids down to those whose permissions value is non-empty, and returns
 * them as comma-separated plain text. Ids beginning with i are queried directly as internal store
 * ids. The others become CAMID search paths, are kept only when the user is authenticated into
 * their namespace, and are queried as one compound path. Each query runs under store locks that
 * are released in a finally block.
 */
package com.norbevia.cm.rest.handlers;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.dbstore.properties.CMDbStorePermissions;
import com.norbevia.cm.dbstore.properties.CMDbStoreString;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.store.CMStoreNotAvailable;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.CMStoreUnexpected;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMCAMIDHelper;
import com.norbevia.cmutils.path.SearchPathEncoder;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IdQueryHandler extends AbstractHandler {

    /**
     * Set per request by setupCMInterface, which must run before either search.
     */
    private CMDbStore store;

    @Override
    public void handleRequest(HttpServletRequest request, HttpServletResponse response) throws IOException, CMException, HTTPException {

        List<String> toCheck = getIDs(request);

        setupCMInterface();

        String toReturn = queryObjects(toCheck);

        buildSuccessResponse(response, toReturn);

    }

    private void setupCMInterface() throws CMStoreNotAvailable, CMStoreUnexpected {
        this.store = (CMDbStore) this.ctx.getStore();
    }

    /**
     * StringTokenizer drops empty tokens, so "i1,,i2" yields two ids.
     */
    private List<String> getIDs(HttpServletRequest request) {

        String idsParam = request.getParameter("ids");

        StringTokenizer st = new StringTokenizer(idsParam, ",");

        List<String> toCheck = new ArrayList<String>();
        while (st.hasMoreTokens()) {
            toCheck.add(st.nextToken());
        }

        return toCheck;

    }

    /**
     * The body is written as UTF-8 bytes and the stream is then closed, which ends the response.
     */
    private void buildSuccessResponse(HttpServletResponse response, String body) throws IOException {

        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("text/plain");
        OutputStream os = response.getOutputStream();

        byte[] data = body.getBytes("utf-8");
        os.write(data);
        os.close();

    }

    /**
     * Internal results come first, then external ones, and each part ends with a comma, so only
     * the last comma is cut: "i1," and "x2," give "i1,x2". With no matches the body is empty.
     */
    private String queryObjects(List<String> toCheck) throws CMException {

        String validObjs = "";

        List<InternalStoreId> storeIds = new ArrayList<InternalStoreId>();
        List<String> exStoreIds = new ArrayList<String>();

        for (String checkId : toCheck) {
            if (checkId.startsWith("i")) {
                storeIds.add(new InternalStoreId(checkId));
            } else {
                exStoreIds.add(checkId);
            }
        }

        if (!storeIds.isEmpty())
            validObjs = internalSearch(storeIds);

        if (!exStoreIds.isEmpty())
            validObjs = validObjs.concat(externalSearch(exStoreIds));

        if (!validObjs.isEmpty())
            validObjs = removeTrailingComma(validObjs);

        return validObjs;
    }

    /**
     * Store ids are read back from each row rather than taken from the request, and a row is kept
     * only when its permissions value has size above zero.
     */
    private String getViewable(CMStoreQueryResults results) throws CMException {

        StringBuilder sb = new StringBuilder();

        while (results.next()) {
            CMDbStoreString storeId = (CMDbStoreString) results.getValue(CMProperty.STOREID);
            CMDbStorePermissions value = (CMDbStorePermissions) results.getValue(CMProperty.PERMISSIONS);
            if (value.getSize() > 0)
                sb.append(storeId.getValue()).append(",");
        }

        return sb.toString();

    }

    private String internalSearch(List<InternalStoreId> storeIds) throws CMException {

        int perms = 0x8100;
        CMProperty[] props = { CMProperty.STOREID, CMProperty.PERMISSIONS };
        ICMLockManager lockManager = this.store.getLockManager();
        CMStoreQueryResults results = null;

        try {
            // The lock request sits inside the try, so the finally still calls releaseLocks if it
            // throws.
            lockManager.requestLocks(storeIds, 10);
            results = this.store.executeQuery(storeIds, props, null, 0, perms, null);
            return getViewable(results);
        } finally {
            releaseResults(results);
            lockManager.releaseLocks();
        }

    }

    private String externalSearch(List<String> storeIds) throws CMException {

        String path = createCompoundPath(storeIds);

        int perms = 0x8100;
        CMProperty[] props = { CMProperty.STOREID, CMProperty.PERMISSIONS };
        ICMLockManager lockManager = this.store.getLockManager();
        CMStoreXPath searchPath = new CMStoreXPath(path);
        CMStoreQueryResults results = null;

        try {
            lockManager.requestLocks(searchPath);
            results = this.store.executeQuery(searchPath, props, null, 0, perms, null);
            return getViewable(results);
        } finally {
            releaseResults(results);
            lockManager.releaseLocks();
        }

    }

    /**
     * Each id is converted to a CAMID and its namespace checked, and ids from namespaces the user
     * is not authenticated into are left out. Two accepted ids give CAMID(a)|CAMID(b), with the
     * values quoted by SearchPathEncoder and the trailing | removed.
     */
    private String createCompoundPath(List<String> storeIds) {

        StringBuilder sb = new StringBuilder();

        for (String storeId : storeIds) {

            String camId = CMCAMIDHelper.storeID2CAMID(storeId);
            String ns = CMCAMIDHelper.getNamespaceIDFromCAMID(camId);

            if (this.ctx.isUserAuthenticatedIntoNamespace(ns)) {
                sb.append("CAMID(" + SearchPathEncoder.quoteString(camId) + ")|");
            }

        }

        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);

        return sb.toString();

    }

    /**
     * Expects a non-empty value; queryObjects calls it only after checking for that.
     */
    private String removeTrailingComma(String value) {
        return value.substring(0, value.length() - 1);
    }

    private void releaseResults(CMStoreQueryResults results) {
        if (results != null)
            results.release();
    }

}
