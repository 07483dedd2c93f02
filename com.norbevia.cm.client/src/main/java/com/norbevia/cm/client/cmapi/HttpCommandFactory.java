/*
 * Creates HttpCommandImpl instances over one shared HttpMethodFactory and loads them with
 * credentials before they are executed. The MessageContext variant looks up a passport value and
 * an X-CA-Authorization header among the context's properties; the deprecated variant takes the
 * passport straight from a servlet cookie. Cookies set here are only collected by the command and
 * become a Cookie header when it executes.
 */
package com.norbevia.cm.client.cmapi;

import com.norbevia.cmutils.http.HttpMethodFactory;
import com.norbevia.pogo.pdk.MessageContext;

import javax.mail.internet.InternetHeaders;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

/**
 * Builds an HttpCommand. 
 * 
 */
public class HttpCommandFactory
{
    public static final String X_CA_AUTHORIZATION = "X-CA-Authorization";
    private static final String CAM_PASSPORT_COOKIE = "cam_passport";
    private HttpMethodFactory httpMethodFactory;
    
    public HttpCommandFactory(HttpMethodFactory provider)
    {
        httpMethodFactory = provider;
    }

    
    /**
     * Returns a new GET request. 
     *
     * @param camPassport If null, the cookie header will not be added to the
     * request.
     */
    @Deprecated
    public HttpCommand getCommand(Cookie camPassport, String uri)
    {
        final HttpCommand command = new HttpCommandImpl(httpMethodFactory, uri);
        
        if (camPassport != null) {
            command.setCookie(CAM_PASSPORT_COOKIE, camPassport.getValue());
        }        
        return command;
    }

    public HttpCommand getCommand(MessageContext mc, String uri)
    {
        final HttpCommand command = new HttpCommandImpl(httpMethodFactory, uri);        
        setCamPassportCookie(mc, command);
        setTrustToken(mc, command);        
        return command;
    }

    private void setCamPassportCookie(MessageContext mc,
            final HttpCommand command)
    {
        // The "auth.passportid" property takes precedence; the servlet request's cookies are
        // consulted only when it is absent.
        final String auth_passport_id = getProperty(mc, "auth.passportid");
        if (auth_passport_id != null) {
            command.setCookie(CAM_PASSPORT_COOKIE, auth_passport_id);
        }
        else {                    
            HttpServletRequest request = getProperty(mc, "http_servlet_request");
            final Cookie[] cookies = request == null ? null : request.getCookies();
            if (cookies != null) {
                // Stops at the first cookie named cam_passport, so a later duplicate is never
                // forwarded.
                for (Cookie cookie : cookies)
                {
                    if (cookie.getName().equals(CAM_PASSPORT_COOKIE))
                    {
                        command.setCookie(CAM_PASSPORT_COOKIE, cookie.getValue());
                        return;
                    }                    
                }
            }
        }
    }

    private void setTrustToken(MessageContext mc, final HttpCommand command)
    {
        final InternetHeaders headers = getProperty(mc, "request.headers");
                
        // Passing null as the delimiter makes getHeader return just the first value when the
        // header appears more than once.
        final String trustToken = (headers == null) ? null : headers.getHeader(X_CA_AUTHORIZATION, null);
        if (trustToken != null)
        {
            command.setRequestHeader(X_CA_AUTHORIZATION, trustToken);
        }
    }

    
    /**
     * Utility to pull properties out of the MessageContext.
     * 
     * @param <T>
     * @param mc
     * @param name
     * @return the property or null if not found
     */
    @SuppressWarnings("unchecked")
    private static <T> T getProperty(MessageContext mc, String name)
    {
        // The cast is unchecked, so a property of the wrong type fails with ClassCastException at
        // the caller's assignment rather than here.
        return (T) mc.getProperty(name);
    }
    

}
