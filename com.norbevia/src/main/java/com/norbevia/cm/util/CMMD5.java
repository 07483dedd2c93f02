/*
 * Returns the MD5 digest of a string as the characters CMHexFormatter.translate produces. One
 * MessageDigest is created on first use and shared by all callers.
 */
package com.norbevia.cm.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CMMD5
{
    private CMMD5() throws NoSuchAlgorithmException
    {
        digest = MessageDigest.getInstance("MD5");
    }
    
    private String md5Impl(String message)
    {
        byte[] bytes;
        
        // The shared digest holds state between reset, update and digest, so concurrent calls must
        // not interleave.
        synchronized(this)
        {
            digest.reset();
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently between JVMs.
            digest.update(message.getBytes());
            bytes = digest.digest();
        }
        
        return new String(CMHexFormatter.translate(bytes));
    }
    
    private static synchronized CMMD5 getInstance() throws NoSuchAlgorithmException
    {
        if(null == instance)
            instance = new CMMD5();
            
        return instance;
    }
    
    public static String md5(String message) throws NoSuchAlgorithmException
    {
        return CMMD5.getInstance().md5Impl(message);
    }
    
    private MessageDigest digest;
    private static CMMD5 instance;
}
