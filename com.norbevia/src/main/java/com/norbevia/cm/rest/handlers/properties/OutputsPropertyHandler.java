/*
 * Lists an object's output children as a JSON array. handle builds a path to the children filtered
 * to the output class, applies the skipObjects and maxObjects paging parameters, and writes eight
 * properties for each output. getOutputsSearchPath is package-private and overridable, so
 * DefaultOutputPropertyHandler replaces only the path and reuses the paging and the response
 * writing.
 */
package com.norbevia.cm.rest.handlers.properties;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.properties.CMPropertyMeaning;
import com.norbevia.cm.rest.NameValuePair;
import com.norbevia.cm.rest.handlers.ChildPagedPropertyHandler;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.path.CMStorePath;
import com.ibm.json.java.JSONArray;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OutputsPropertyHandler extends ChildPagedPropertyHandler
{
    public OutputsPropertyHandler()
    {
    }
    
    public OutputsPropertyHandler(CMExecutionContext ctx)
    {
        super(ctx);
    }

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response,
                       String encodedStoreId, String passport) throws CMException,
            IOException
    {
        CMStorePath path = getOutputsSearchPath(request, encodedStoreId);
        JSONArray objArray = retrieveOutputs(request, path);
        respond(response, objArray);
    }

    /**
     * The filter is objectClass equal to the output class name, given as a name-value pair for the
     * inherited path builder.
     */
    CMStorePath getOutputsSearchPath(HttpServletRequest request, String encodedStoreId) throws CMException {
        NameValuePair queryParam = 
        new NameValuePair(CMProperty.OBJECTCLASS.getName(), CMObjectClass.OUTPUT.getName());
        return getChildrenSearchPath(encodedStoreId, queryParam);
    }

    private JSONArray retrieveOutputs(HttpServletRequest request, CMStorePath path)
            throws CMException
    {
        // Defaults are skip 0 and no cap (Integer.MAX_VALUE).
        int skipObjects = getParameterIntValue(request, "skipObjects", 0);
        int maxObjects = getParameterIntValue(request, "maxObjects", Integer.MAX_VALUE);
        // These two properties are resolved by meaning on the output class, unlike the generic
        // properties listed below.
        CMProperty dataPathInfo = CMObjectClass.OUTPUT.getProperty(CMPropertyMeaning.DATAPATHINFO);
        CMProperty dataType = CMObjectClass.OUTPUT.getProperty(CMPropertyMeaning.DATATYPE);
        // The eight properties, in this order, become the fields of each output object in the JSON
        // array.
        CMProperty[] props = { CMProperty.CREATIONTIME, CMProperty.STOREID, CMProperty.DEFAULTNAME,
                               dataPathInfo, dataType, CMProperty.LOCALE, CMProperty.BURSTKEY, CMProperty.FORMAT };
        return getChildrenAsJSONArray(path, props, skipObjects, maxObjects);
    }

    private void respond(HttpServletResponse response, JSONArray objArray) 
                                                        throws IOException
    {
        // Status and content type are set before the output stream is written, because headers
        // cannot change once the response is committed.
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json; charset=utf-8");
        objArray.serialize(response.getOutputStream());
    }
}
