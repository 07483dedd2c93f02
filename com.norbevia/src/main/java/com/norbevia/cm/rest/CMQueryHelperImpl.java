/*
 * Turns search path strings into store paths and runs queries against the store of the execution
 * context given at construction, returning rows of named values. The public query methods differ
 * only in the permission bit they add and in their ordering. They all funnel into the private
 * executeQuery, which opens results, copies each row into ResultRow objects, and releases both the
 * results and the context's locks in a finally block. The orderBy set through setOrderBy is shared
 * state that later executeQuery and executeAdminQuery calls use, while queryOneProperty and
 * executeOrderedQuery ignore it.
 */
package com.norbevia.cm.rest;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.OrderByField;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.InternalStoreId;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStorePath;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMQueryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

public class CMQueryHelperImpl implements CMStoreQueryHelper
{
    /**
     * A store ID is the letter i followed by exactly 32 hex digits, in either case.
     */
    private static final Pattern STOREID_PATTERN = Pattern.compile("^i[0-9a-fA-F]{32}$");
    /**
     * Names made only of letters, with no slash or digit, are treated as top-level steps under the
     * root.
     */
    private static final Pattern BASE_PATTERN = Pattern.compile("^[a-zA-Z]+$");

    private final CMExecutionContext ctx;
    /**
     * Stays null until setOrderBy is called, and in that case executeQuery and executeAdminQuery
     * pass no ordering.
     */
    private OrderByField[] orderBy;

    public CMQueryHelperImpl(CMExecutionContext ctx)
    {
        this.ctx = ctx;
    }

    @Override
    public CMStorePath getPath(String searchPath) throws CMStoreParseException
    {
        Matcher storeIDmatcher = STOREID_PATTERN.matcher(searchPath);
        Matcher baseMatcher = BASE_PATTERN.matcher(searchPath);
        CMStorePath path = null;


        // "root" must be tested before BASE_PATTERN, because it also matches that pattern and
        // would otherwise become "/root".
        if("root".equals(searchPath))
        {
            path = new CMStoreXPath("/");
        }
        else if("~".equals(searchPath) || "~~".equals(searchPath))
        {
            // The tilde forms are passed to CMStoreXPath unchanged.
            path = new CMStoreXPath(searchPath);
        }
        else if(storeIDmatcher.matches())
        {
            path = CMStoreXPath.fromStoreID(searchPath);
        }
        else if(baseMatcher.matches())
        {
            // For example, "abc" becomes "/abc".
            path = new CMStoreXPath("/" + searchPath);
        }
        else
        {
            // Anything else, such as "a/b" or an empty string, is rejected, and the offending
            // value goes into the exception.
            throw new CMStoreParseException("cmInvalidSearchPath", new CMException.Parm("Path", searchPath));
        }

        return path;
    }

    @Override
    public CMStorePath parsePath(String searchPath) throws CMStoreParseException
    {
        return CMStoreXPath.parse(searchPath);
    }

    @Override
    public boolean validStoreID(String storeId)
    {
        return InternalStoreId.validate(storeId);
    }

    @Override
    public CMStorePath getChildPath(String storeId, String childStep) throws CMStoreParseException
    {
        // The storeId goes through getPath, so it may also be "root", "~" or a bare name as well
        // as a store ID. An invalid value throws before the child step is applied.
        CMStorePath path = getPath(storeId);
        return new CMStoreXPath(path, childStep, false);
    }

    @Override
    public Object queryOneProperty(CMStorePath path, CMProperty prop) throws CMException, HTTPException
    {
        Object result = null;
        CMStoreQueryResults queryResults = null;

        CMDbStore store = (CMDbStore)ctx.getStore();
        CMProperty[] props = { prop };
        // 8224 is 0x2020, the same base flags that executeQuery uses, here with no permission bit
        // ORed in.
        int flags = 8224;

        try
        {
            queryResults = store.executeQuery(path, props, null, 0, flags, null);
            // If no object matches, the result is 404.
            if(!queryResults.next()) throw new HTTPException(HttpServletResponse.SC_NOT_FOUND);

            result = queryResults.getValue(0);
            // A second row gives 400 after the first value has been read. In either case the
            // finally block still releases the results and locks.
            if(queryResults.next()) throw new HTTPException(HttpServletResponse.SC_BAD_REQUEST, "More than one object selected");
        }
        finally
        {
            release(queryResults);
        }

        return result;
    }

    @Override
    public List<ResultRow> executeQuery(CMStorePath path, CMProperty... props) throws CMException
    {
        // Uses permission bit 256 and whatever ordering setOrderBy last stored.
        return executeQuery(path, orderBy, 256, props);
    }

    @Override
    public List<ResultRow> executeAdminQuery(CMStorePath path, CMProperty... props) throws CMException
    {
        // Same as executeQuery, but with permission bit 512.
        return executeQuery(path, orderBy, 512, props);
    }

    @Override
    public List<ResultRow> executeOrderedQuery(CMStorePath path, CMProperty... props) throws CMException
    {
        // Always orders by creation time, regardless of setOrderBy.
        OrderByField orderBy = new OrderByField(true, CMProperty.CREATIONTIME);
        OrderByField[] orderByFields = { orderBy };

        return executeQuery(path, orderByFields, 256, props);
    }

    @Override
    public void release(CMStoreQueryResults results)
    {
        // Results are released before the context's locks. This is also reached with null results
        // when the store query throws before returning any.
        CMQueryUtils.safeQueryResultsRelease(results);
        CMQueryUtils.safeReleaseLocks(ctx);
    }

    @Override
    public void setOrderBy(OrderByField[] orderBy)
    {
        this.orderBy = orderBy;
    }

    private List<ResultRow> executeQuery(CMStorePath path, OrderByField[] orderBy, int permission, CMProperty... props) throws CMException
    {
        CMStoreQueryResults results = null;
        try
        {
            CMDbStore store = (CMDbStore)ctx.getStore();
            // For example, 256 gives 0x2120 and 512 gives 0x2220.
            int flags = 0x2020 | permission;
            results = store.executeQuery(path, props, orderBy, 0, flags, null);
            // Rows are copied inside the try so that they are read before the finally block
            // releases the results.
            return processResults(results, props);
        }
        finally
        {
            release(results);
        }
    }

    private List<ResultRow> processResults(CMStoreQueryResults cmResults, CMProperty... props) throws CMException
    {
        List<ResultRow> results = new ArrayList<ResultRow>();

        // When there are no rows, the method returns an empty list rather than null.
        while(cmResults.next())
        {
            ResultRow row = new ResultRow();

            int propIdx = 0;
            // The column index follows the order of props, which matches the order passed to
            // store.executeQuery. For example, props {A, B} read values 0 and 1.
            for(CMProperty prop : props)
                addPropertyToResult(cmResults, row, propIdx++, prop);

            results.add(row);
        }

        return results;
    }

    private void addPropertyToResult(CMStoreQueryResults cmResults, ResultRow row, int propIdx, CMProperty prop) throws CMException
    {
        // Each value is labelled with the name of the property it was requested for.
        String name = prop.getName();
        Object value = cmResults.getValue(propIdx);

        ResultProperty property = new ResultProperty(name, value);

        row.add(property);
    }
}
