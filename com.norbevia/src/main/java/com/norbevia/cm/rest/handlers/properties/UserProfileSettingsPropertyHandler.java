package com.norbevia.cm.rest.handlers.properties;

import com.norbevia.cm.rest.HTTPException;
import com.norbevia.cm.rest.handlers.BasePropertyHandler;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.profileSettings.SessionProfileSettings;

import java.io.IOException;
import java.io.OutputStreamWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Serves the current session's profile settings as JSON. The settings' hashCode is used as an
 * ETag, so unchanged settings can be answered with an empty 304.
 */
public class UserProfileSettingsPropertyHandler extends BasePropertyHandler
{
    /**
     * Returns the user profile settings object serialized as a JSON object.
     *
     * If the same profile settings (hash) has been returned before, this call
     * will return empty HTTP 304 response.
     *
     * @param request the HTTP request
     * @param response the HTTP response
     * @param encodedStoreId the store ID
     * @param passport the passport
     *
     * @throws CMException
     * @throws IOException
     * @throws HTTPException if the store ID is not "~~" or there are no profile settings
     */
    @Override
    public void handle(
        HttpServletRequest request,
        HttpServletResponse response,
        String encodedStoreId,
        String passport
    ) throws CMException, IOException, HTTPException
    {
        // get the profile
        SessionProfileSettings sps = ctx.getCurrentUserProfileSettings();
        // Only the store ID "~~" is accepted, and only when the session has profile settings. Any
        // other ID, or null settings, gives 400.
        if ("~~".equals(encodedStoreId) && sps != null)
        {
            // if match
            int etag = getRequestEtag(request);
            // The ETag compared here is the settings' hashCode. If the settings change, the hash
            // changes and the full body is sent again.
            if (etag == sps.hashCode())
            {
                // write 304 empty response
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
            }
            else
            {
                // write profile
                response.setContentType("application/json; charset=utf-8");
                response.setStatus(HttpServletResponse.SC_OK);
                // The ETag is written as unquoted hex. getRequestEtag reads it back with base 16,
                // so the two formats must stay in step.
                response.setHeader("ETag", Integer.toHexString(sps.hashCode()));
                // Output is written through an explicit UTF-8 writer so the bytes match the
                // charset declared in the content type.
                OutputStreamWriter osw = new OutputStreamWriter(response.getOutputStream(),"utf-8");
                sps.writeTo(osw);
                osw.close();
            }
        }
        else
        {
            // invalid id
            throw new HTTPException(HttpServletResponse.SC_BAD_REQUEST);
        }
    }


    /**
     * Parses request etag in hex format
     *
     * @param request the http request
     * @return etag number, or -1 if the etag is missing or invalid
     */
    private int getRequestEtag(HttpServletRequest request)
        throws HTTPException
    {
        // parse ETag
        String eTag = request.getHeader("If-None-Match");
        if (eTag != null)
        {
            // remove quotes, if any
            if (eTag.length() > 2 && eTag.charAt(0) == '"')
            {
                // Drops the first and the last character, assuming a closing quote. A value of
                // only two characters, such as an empty quoted pair, is left as it is and then
                // fails to parse.
                eTag = eTag.substring(1, eTag.length()-1);
            }

            // parse etag as hex
            try
            {
                // Base 16 matches Integer.toHexString in handle. For example, a header of "1a2b"
                // parses to 6699.
                return Integer.parseInt(eTag, 16);
            }
            catch (NumberFormatException nfe)
            {
                // invalid etag, return invalid
            }
        }

        // A missing header or unparsable text both give -1.
        return -1;
    }
}
