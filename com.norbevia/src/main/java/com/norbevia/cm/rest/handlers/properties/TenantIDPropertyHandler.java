/*
 * Serves the TENANTID property of the object named by the encoded store id. The inherited
 * handlePropertyQuery does the query and writes the response, and a TenantIDJSONSerializer renders
 * the value as JSON.
 */
package com.norbevia.cm.rest.handlers.properties;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.rest.CMPropertyJSONSerializer;
import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.rest.handlers.BasePropertyHandler;
import com.norbevia.cm.rest.serializers.TenantIDJSONSerializer;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TenantIDPropertyHandler extends BasePropertyHandler
{
    public TenantIDPropertyHandler()
    {
    }
    
    /**
     * Passes the execution context to the base handler, which uses it for store access.
     */
    public TenantIDPropertyHandler(CMExecutionContext ctx)
    {
        super(ctx);
    }

    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response,
                       String encodedStoreId, String passport) throws CMException,
            IOException, HTTPException
    {
        // A new serializer is created for each request, so no serializer instance is shared
        // between calls.
        CMPropertyJSONSerializer propSerializer = new TenantIDJSONSerializer();
        super.handlePropertyQuery(response, encodedStoreId, CMProperty.TENANTID, propSerializer );
    }
}
