/*
 * Lists the children of an object as a JSON array. The children can be filtered by the first
 * supported request parameter that is present, and the list is paged with skipObjects and
 * maxObjects. The path building and paging come from ChildPagedPropertyHandler; this class picks
 * the filter and the five properties written for each child.
 */
package com.norbevia.cm.rest.handlers.properties;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.rest.NameValuePair;
import com.norbevia.cm.rest.handlers.ChildPagedPropertyHandler;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.store.path.CMStorePath;
import com.ibm.json.java.JSONArray;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ChildrenPropertyHandler extends ChildPagedPropertyHandler
{
    /**
     * Order matters: when both parameters are sent, name is used and objectClass is ignored.
     */
    private static final String[] SUPPORTED_PARAMETERS = { "name", "objectClass" };
    
    public ChildrenPropertyHandler()
    {
    }
    
    public ChildrenPropertyHandler(CMExecutionContext ctx)
    {
        super(ctx);
    }

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response, String encodedStoreId, String passport)
            throws CMException, IOException
    {
        NameValuePair queryParam = getChildRequestParameter(request);
        CMStorePath path = getChildrenSearchPath(encodedStoreId, queryParam);
        // Without these parameters nothing is skipped, and Integer.MAX_VALUE leaves the list
        // uncapped.
        int skipObjects = getParameterIntValue(request, "skipObjects", 0);
        int maxObjects = getParameterIntValue(request, "maxObjects", Integer.MAX_VALUE);
        // These five properties become the fields of each child in the JSON output.
        CMProperty[] props = { CMProperty.STOREID, CMProperty.OBJECTCLASS, CMProperty.DEFAULTNAME, CMProperty.CREATIONTIME, CMProperty.MODIFICATIONTIME };
        JSONArray objArray = getChildrenAsJSONArray(path, props, skipObjects, maxObjects);
        response.setStatus(HttpServletResponse.SC_OK);
        response.setContentType("application/json; charset=utf-8");
        objArray.serialize(response.getOutputStream());
    }

    private NameValuePair getChildRequestParameter(HttpServletRequest request)
    {
        String paramValue = null;
        String paramName = null;        
        // Stops at the first parameter with a value. If neither is sent, the loop runs out with
        // paramName "objectClass" and paramValue null, and that pair is returned.
        for (int i = 0; paramValue == null && i < SUPPORTED_PARAMETERS.length; i++)
        {
            paramName = SUPPORTED_PARAMETERS[i];
            paramValue = request.getParameter(paramName);
        }
        return new NameValuePair(paramName, paramValue);
    }
}
