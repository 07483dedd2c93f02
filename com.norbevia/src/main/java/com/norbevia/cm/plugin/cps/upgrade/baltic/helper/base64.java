package com.norbevia.cm.plugin.cps.upgrade.baltic.helper;

import com.norbevia.cm.multipart.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Base64 in the two variants the portlet data uses: 0 the standard alphabet, 1 the web variant with
 * the URL and file name safe alphabet.
 */
public class base64
{
    private base64()
    {
    }

    public static String encode( int variant, byte[] data )
    {
        // Any variant other than 1 selects the standard alphabet.
        return Base64.encode( data, 0, data.length, variant == 1 );
    }

    public static byte[] decode( int variant, String value )
    {
        // Characters outside US-ASCII become '?' bytes before decoding.
        byte[] data = value.getBytes( StandardCharsets.US_ASCII );
        return Base64.decode( data, 0, data.length, variant == 1 );
    }
}
