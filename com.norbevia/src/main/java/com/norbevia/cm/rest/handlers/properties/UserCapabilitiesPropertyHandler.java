/*
 * Answers a user-capabilities property request by pairing the USERCAPABILITIES property with a
 * serializer that writes each capability as a string, then hands the query and response writing to
 * the base handler's handlePropertyQuery.
 */
package com.norbevia.cm.rest.handlers.properties;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.rest.CMPropertyJSONSerializer;
import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.rest.handlers.BasePropertyHandler;
import com.norbevia.cm.rest.serializers.UserCapabilitiesJSONSerializer;
import com.norbevia.cm.server.CMException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserCapabilitiesPropertyHandler extends BasePropertyHandler
{
    @Override
    public void handle(
        HttpServletRequest request,
        HttpServletResponse response,
        String encodedStoreId,
        String passport
    ) throws CMException, IOException, HTTPException
    {
        CMPropertyJSONSerializer propSerializer = new UserCapabilitiesJSONSerializer();
        // The request and passport are not used here; only the response and store ID reach the
        // shared query.
        super.handlePropertyQuery(response, encodedStoreId, CMProperty.USERCAPABILITIES, propSerializer);
    }
}
