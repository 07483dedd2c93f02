/*
 * Relays a SOAP call: it runs the HTTP method supplied by the base class and streams the remote
 * reply into the servlet response. start() executes the request, copies the status code, sets
 * headers and then copies the body, so status and headers are set before body bytes commit the
 * response. The connection is released on every exit path, and an IOException leaves start()
 * wrapped in a RuntimeException.
 */
package com.norbevia.cm.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpMethod;

public class StreamingSOAPPipe extends AbstractSOAPPipe
{

    public StreamingSOAPPipe(String url, HttpServletRequest request, HttpServletResponse response, HttpClient httpClient)
            throws IOException
    {
        super(url, request, response, httpClient);
    }

    @Override
    public void start()
    {
        HttpMethod method = null;
        try
        {
            method = getHTTPMethod();
            
            OutputStream os = super.getResponse().getOutputStream();
            InputStream responseStream = executeRequest(method);
            setResponseHeaders(method);
            writeResponse(os, responseStream);
            
        }
        catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            if (method != null)
                method.releaseConnection();
        }
    }
    
    private void writeResponse(OutputStream os, InputStream responseStream) throws IOException
    {
        if (responseStream != null)
        {
            // Starts at the buffer size only so the loop runs at least once; after that it holds
            // each read count, and the loop ends on a count of zero or -1.
            int bytesRead = 4096;
            byte[] bytes = new byte[bytesRead];
            while (bytesRead > 0)
            {
                bytesRead = responseStream.read(bytes);
                if (bytesRead > 0)
                    os.write(bytes, 0, bytesRead);
            }
        }
        os.flush();
    }
        
    private InputStream executeRequest(HttpMethod post) throws IOException, HttpException
    {
            int responseCode = this.getHttpClient().executeMethod(post);
            InputStream responseStream = post.getResponseBodyAsStream();
            this.getResponse().setStatus(responseCode);
            return responseStream;
    }

}
