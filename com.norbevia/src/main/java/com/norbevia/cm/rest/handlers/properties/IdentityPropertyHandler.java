/*
 * Serves the IDENTITY property of the object named by the encoded store id. The inherited
 * handlePropertyQuery does the query and writes the response, and an IdentityJSONSerializer
 * renders the value as JSON.
 */
package com.norbevia.cm.rest.handlers.properties;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.rest.CMPropertyJSONSerializer;
import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.rest.handlers.BasePropertyHandler;
import com.norbevia.cm.rest.serializers.IdentityJSONSerializer;
import com.norbevia.cm.server.CMException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IdentityPropertyHandler extends BasePropertyHandler
{
    @Override
    public void handle(HttpServletRequest request, HttpServletResponse response,
                       String encodedStoreId, String passport) throws CMException,
            IOException, HTTPException
    {
        // A new serializer is created for each request, so no serializer instance is shared
        // between calls.
        CMPropertyJSONSerializer propSerializer = new IdentityJSONSerializer();
        super.handlePropertyQuery(response, encodedStoreId, CMProperty.IDENTITY, propSerializer );
    }
}
