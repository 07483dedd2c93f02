/*
 * Carries an HTTP status and an optional message up to the servlet, which writes them with
 * sendError. An IOException during sending is ignored.
 */
package com.norbevia.cm.rest;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Exception to help in the handling of HTTP errors.
 */
public class HTTPException extends Exception
{
    private int errorCode;
    private String message;

    public HTTPException(int errorCode)
    {
        this.errorCode = errorCode;
    }
    
    public HTTPException(int errorCode, String message)
    {
        this.errorCode = errorCode;
        this.message = message;
    }

    public void sendError(HttpServletResponse rsp)
    {
        try
        {
            // Without a message, only the status code is sent.
            if(message != null)
                rsp.sendError(errorCode, message);
            else
                rsp.sendError(errorCode);
        }
        catch (IOException e)
        {
            //Ignore
        }
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
