package com.norbevia.cm.client.cmapi;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;

import java.io.IOException;

import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.StatusLine;

/**
 * Used to execute HTTP commands against Content Manager.
 * 
 */
public interface HttpCommand
{
    /**
     * Execute the HTTP Method
     * 
     */
    public int execute() throws IOException, CAMCryptoException;

    /**
     * Set the query string
     * 
     */
    public void setQueryString(NameValuePair[] params);

    /**
     * Returns the page executed (e.g. /cmrs/dispatcher/11.0a/cmGetData)
     * 
     */
    public String getURL();

    /**
     * Returns the status line of the page
     * 
     */
    public StatusLine getStatusLine();

    /**
     * Sets a request header. 
     * 
     */
    public void setRequestHeader(final String name, final String value);

    /**
     * Sets a cookie. Multiple cookie values will be separated by ';'
     * 
     */
    public void setCookie(String name, String value);
    
    /**
     * Returns the response body as a string
     * 
     */
    public String getResponseBody();
    
    /**
     * Release any resources used
     * 
     */
    public void release();

    /**
     * Only meaningful after execute().
     */
    public int getStatusCode();
}
