/*
 * Runs a store function against one data source and returns its rows as a JSON array. The data
 * source name comes from the id or name parameter and is wrapped into a search path such as
 * function('name'). The requested properties decide which keys each row object carries. The
 * instances registered in the function table have no context and only act as factories:
 * getFunctionHandler builds a fresh handler bound to the request's context, and that handler does
 * the work.
 */
package com.norbevia.cm.rest.handlers;

import com.norbevia.cm.dbstore.CMDbStore;
import com.norbevia.cm.locking.ICMLockManager;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.rest.CMQueryHelperImpl;
import com.norbevia.cm.rest.CMStoreQueryHelper;
import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreParseException;
import com.norbevia.cm.store.path.CMStoreXPath;
import com.norbevia.cm.util.CMQueryUtils;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

public class DataSourceFunctionsHandler implements FunctionHandlerFactory<DataSourceFunctionsHandler>, FunctionHandler {

    private CMExecutionContext ctx;
    private CMStoreQueryHelper queryHelper;
    
    /**
     * Used for the context-less factory instance; its query helper is created with a null context.
     */
    public DataSourceFunctionsHandler() {
        this(null);
    }
    
    public DataSourceFunctionsHandler(CMExecutionContext ctx) {
        this.ctx = ctx;
        this.queryHelper = new CMQueryHelperImpl(this.ctx);
    }

    
    @Override
    public DataSourceFunctionsHandler getFunctionHandler(CMExecutionContext ctx) {
        return new DataSourceFunctionsHandler(ctx);
    }
    
    @Override
    public void execute(HttpServletResponse response, String functionName, Map<String, String[]> params) throws CMException, IOException, HTTPException {
        String dataSourceName = getDataSourceName(params);
        CMStoreXPath path = getFunctionSearchPath(functionName, dataSourceName);
        CMProperty[] properties = getRequestedProperties(params);
        JSONArray result = executeFunction(path, properties);
        response.setContentType("application/json; charset=utf-8");
        response.setStatus(HttpServletResponse.SC_OK);
        result.serialize(response.getOutputStream());
    }

    /**
     * Values are read by column index, so index i matches properties[i] and the JSON keys keep
     * request order. Locks are requested before the try, so a failed request leaves nothing to
     * release. Results are released before the locks, and a failing lock release is swallowed so
     * it cannot replace the query's own outcome or exception.
     */
    private JSONArray executeFunction(CMStoreXPath path, CMProperty[] properties) throws CMException {
        JSONArray result = new JSONArray();
        CMDbStore store = (CMDbStore) this.ctx.getStore();
        ICMLockManager lockMgr = store.getLockManager();
        CMStoreQueryResults queryResults = null;
        lockMgr.requestLocks(path);

        try {
            int flags = 0x20;
            queryResults = store.executeQuery(path, properties, null, 0, flags, null);

            while (queryResults.next()) {
                OrderedJSONObject object = new OrderedJSONObject();
                for(int i = 0; i < properties.length; i++) {
                    CMProperty prop = properties[i];
                    // A read failure on one column becomes a CMException naming that property and
                    // aborts the whole response.
                    try {
                        object.put(prop.getName(), getValue(queryResults, i));
                    } catch (IOException ie) {
                        throw new CMException(ie, "cmPropReadFail",
                                new CMException.Parm[] { new CMException.Parm("Prop", prop.getName()) });
                    }
                }
                result.add(object);
            }
        } finally {
            CMQueryUtils.safeQueryResultsRelease(queryResults);
            try {
                lockMgr.releaseLocks();
            } catch (Exception e) {
                // Ignore - nothing that could be done here.
            }
        }
        
        return result;
    }

    
    /**
     * An id parameter takes precedence, and only its first value is used; it is resolved to the
     * object's default name with a one-property query. Otherwise exactly one name value is
     * required, and none or several give 400.
     */
    private String getDataSourceName(Map<String, String[]> params) throws CMException, HTTPException {
        String[] idParams = params.get("id");
        
        if(idParams != null) {
            CMStoreXPath storeIdPath = CMStoreXPath.fromStoreID(idParams[0]);
            return queryHelper.queryOneProperty(storeIdPath, CMProperty.DEFAULTNAME).toString();
        }
        String[] nameParams = params.get("name");
        if (nameParams != null && nameParams.length == 1) {
            return nameParams[0];
        }
        throw new HTTPException(HttpServletResponse.SC_BAD_REQUEST);
    }
    
    /**
     * Function dataSourceSignon with name Sales gives dataSourceSignon('Sales'); the name passes
     * through attributeEncodeString before it goes inside the quotes.
     */
    private CMStoreXPath getFunctionSearchPath(String functionName, String dataSourceName) throws CMStoreParseException {
        return new CMStoreXPath(functionName + "('" + CMStoreXPath.attributeEncodeString(dataSourceName) + "')");
    }
    
    /**
     * Repeated property values come first, then the comma lists from properties values, with order
     * and duplicates kept: property=a&properties=b,c yields a, b, c. With neither parameter the
     * array is empty and each row becomes an empty object.
     */
    private CMProperty[] getRequestedProperties(Map<String, String[]> params) {
        ArrayList<CMProperty> properties = new ArrayList<CMProperty>();
        
        String[] propNames = params.get("property");
        if (propNames != null) {
            for (int i = 0; i < propNames.length; i++) {
                String propName = propNames[i];
                properties.add(getPropertyByName(propName));
            }
        }
        
        String[] propLists = params.get("properties");
        if (propLists != null) {
            for (int i = 0; i < propLists.length; i++) {
                String propsList = propLists[i];
                StringTokenizer toker = new StringTokenizer(propsList, ",");
                while (toker.hasMoreTokens()) {
                    properties.add(getPropertyByName(toker.nextToken()));
                }
            }
        }
        
        return properties.toArray(new CMProperty[properties.size()]);
    }

    
    /**
     * Takes the first property that the context's property set lists under the name.
     */
    private CMProperty getPropertyByName(String propName) {
        List<? extends CMProperty> props = ctx.getPropertySet().getProperties(propName);                    
        return props.get(0);
    }
    
    /**
     * A StringReader is read fully into a String, any other value becomes its toString form, and
     * null stays null, so each JSON value is a String or null.
     */
    private Object getValue(CMStoreQueryResults results, int i) throws CMException, IOException {
        Object value = results.getValue(i);
        if (value == null) {
            return null;
        }
        if (value instanceof StringReader) {
            StringReader reader = (StringReader) value;
            value = IOUtils.toString(reader);
        } else {
            // This should convert any weird Norbevia objects into regular Java ones..
            value = value.toString();
        }
        return value;
    }
}
