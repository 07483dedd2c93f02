/*
 * Wraps one HttpMethod taken from an HttpMethodFactory as a single-use command. Callers set the
 * query string, headers and cookies, then call execute, which builds the Cookie header, has the
 * factory run the method, buffers the whole body as a UTF-8 string and releases the connection.
 * Afterwards the status and body are read from the stored method and string, not from the network.
 */
package com.norbevia.cm.client.cmapi;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cmutils.http.HttpMethodFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import javax.servlet.http.Cookie;

import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.StatusLine;

public class HttpCommandImpl implements HttpCommand
{
    private final HttpMethodFactory methodFactory;
    private HttpMethod method;
    private String responseBody;
    /**
     * Kept in insertion order, duplicates included, until execute joins them into one header.
     */
    private ArrayList<Cookie> cookies = new ArrayList<Cookie>();


    public HttpCommandImpl(final HttpMethodFactory httpMethodFactory, final String servletUri) {
        this.methodFactory = httpMethodFactory;
        this.method = httpMethodFactory.get(servletUri); 
    }

        
    /* (non-Javadoc)
     * @see com.norbevia.cm.client.cmapi.HttpCommand#execute()
     */
    @Override
    public int execute() throws IOException, CAMCryptoException
    {
        try {
            setCookieHeader();
            // Cookies must be turned into the header before this call, since setCookie alone never
            // touches the method.
            methodFactory.execute(method);
            // The body is read into memory before the finally releases the connection, because the
            // response stream cannot be read after release.
            setResponseBody(method.getResponseBodyAsStream());
        }
        finally {
            method.releaseConnection();
        }
        // The status code is still available after release, as it is held by the method object.
        return method.getStatusCode();
    }


    /* (non-Javadoc)
     * @see com.norbevia.cm.client.cmapi.HttpCommand#setQueryString(org.apache.commons.httpclient.NameValuePair[])
     */
    @Override
    public void setQueryString(NameValuePair[] params)
    {
        method.setQueryString(params);
    }


    /* (non-Javadoc)
     * @see com.norbevia.cm.client.cmapi.HttpCommand#getURL()
     */
    @Override
    public String getURL()
    {
        return method.getPath() + "?" + method.getQueryString();
    }


    /* (non-Javadoc)
     * @see com.norbevia.cm.client.cmapi.HttpCommand#getStatusLine()
     */
    @Override
    public StatusLine getStatusLine()
    {
        return method.getStatusLine();
    }

    private void setCookieHeader()
    {
        // With no cookies, any existing Cookie header is left alone; otherwise the built header
        // replaces one set through setRequestHeader.
        if (cookies.isEmpty()) {
            return;
        }

        StringBuilder sb = new StringBuilder();
        String separator = "";
        for (Cookie cookie : cookies)
        {
            sb.append(separator);
            
            sb.append(cookie.getName()).append("="); 
            String value = cookie.getValue();
            // Values containing ':' are quoted; e.g. cookies a=1 and cam_passport=x:y give the
            // header a=1; cam_passport="x:y".
            if ( value.indexOf(':') != -1 )
                sb.append('"').append(value).append('"');
            else
                sb.append(value);
            
            separator = "; ";
        }

        method.setRequestHeader("Cookie", sb.toString());
    }

    /* (non-Javadoc)
     * @see com.norbevia.cm.client.cmapi.HttpCommand#setRequestHeader(java.lang.String, java.lang.String)
     */
    @Override
    public void setRequestHeader(final String name, final String value)
    {
        method.setRequestHeader(name, value);
    }


    @Override
    public void setCookie(String name, String value)
    {
        cookies.add(new Cookie(name, value));
    }


    private void setResponseBody(final InputStream inputStream) throws IOException
    {
        if (inputStream == null)
        {
            // A missing body is stored as an empty string, so after a successful execute
            // getResponseBody never returns null.
            responseBody = "";
            return;
        }
        // Read as characters, not lines, so a multi-line body keeps its line terminators.
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
        StringBuilder sb = new StringBuilder();
        char[] buffer = new char[4096];
        int read;
        while ((read = reader.read(buffer)) != -1)
        {
            sb.append(buffer, 0, read);
        }
        responseBody = sb.toString();
    }


    @Override
    public String getResponseBody()
    {
        return responseBody;
    }

    @Override
    public void release()
    {
        if (method != null)
        {
            method.releaseConnection();
        }
    }
    
    @Override
    public int getStatusCode()
    {
        return method.getStatusCode();
    }
}
