/*
 * Servlet that serves the REST interface. It picks a handler class from the first segment of the
 * request path, checks the HTTP method against the class's HttpMethods annotation, and then acts
 * on the server's running mode. When running, it sets up a per-thread execution context,
 * diagnostics, Access-based authentication and request preferences, then instantiates and runs the
 * handler. In stand-by it redirects to the reported running location or answers 503, and in any
 * other mode it answers 503. Failures become HTTP error responses, and the context, timer and
 * diagnostics are closed in finally blocks.
 */
package com.norbevia.cm.rest;

import com.norbevia.accman.jcam.crypto.BATrustedRequestSession;
import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.ccl4j.bibus.CAMCookie;
import com.norbevia.ccl4j.bibus.CAMCookieFactory;
import com.norbevia.cm.constants.CMError;
import com.norbevia.cm.diagnostics.DiagnosticsContext;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.rest.handlers.BulkVersionCheck;
import com.norbevia.cm.rest.handlers.ContentObjects;
import com.norbevia.cm.rest.handlers.EtagValidatorHandler;
import com.norbevia.cm.rest.handlers.FunctionsHandler;
import com.norbevia.cm.rest.handlers.IdQueryHandler;
import com.norbevia.cm.rest.handlers.LicenseDefinitionsHandler;
import com.norbevia.cm.rest.handlers.LicensesHandler;
import com.norbevia.cm.rest.handlers.ObjectsHandler;
import com.norbevia.cm.rest.handlers.UpsDescriptionsHandler;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.CMPreference;
import com.norbevia.cm.server.CMServlet;
import com.norbevia.cm.server.ContentManager;
import com.norbevia.cm.server.Servlet;
import com.norbevia.cm.server.UserPreferences;
import com.norbevia.cm.util.CMStringUtils;
import com.ibm.cognos.pogo.zipi.ZipiWrappedServlet;
import com.ibm.cognos.pogo.zipi.impl.ZipiStorage;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class Objects extends ZipiWrappedServlet
{
    /**
     * Used as the 401 response text by authenticateRequest.
     */
    public static String INVALID_PASSPORT = "The passport ID is invalid";
    public static String MUST_BE_TRUSTED = "Operation requires trust access";

    public final static String CAM_PASSPORT_NAME = "cam_passport";
    public static final String CONTENT_DISPOSITION = "Content-Disposition";
    public static final String CONTENT_ENCODING = "Content-Encoding";
    public static final String CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    public static final String CONTENT_LENGTH = "Content-Length";
    public final static String ACCEPT_ENCODING = "Accept-Encoding";
    public static final String IF_NONE_MATCH = "If-None-Match";
    public static final String LOCATION = "Location";
    /**
     * Enables the URL-parameter fallback in getPassportID.
     */
    public static final boolean IS_PASSPORT_URL_ENABLED = true;

    /**
     * Maps the first path segment to a handler class, so that "/objects/..." goes to
     * ObjectsHandler. It is filled once in the static initializer and only read afterwards.
     */
    private static HashMap<String, Class<? extends Handler>> handlers = new HashMap<String, Class<? extends Handler>>();
    static
    {
        handlers.put("objects", ObjectsHandler.class);
        handlers.put("functions", FunctionsHandler.class);
        handlers.put("tags", EtagValidatorHandler.class);
        handlers.put("ups_descriptions", UpsDescriptionsHandler.class);
        handlers.put("licenses", LicensesHandler.class);
        handlers.put("license_definitions", LicenseDefinitionsHandler.class);
        handlers.put("accessible_objects", IdQueryHandler.class);
        handlers.put("versions", BulkVersionCheck.class);
        handlers.put("content_objects", ContentObjects.class);
    }

    @Override
    public void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // The service name is set for the whole request and cleared in finally, even if handling
        // throws.
        ZipiStorage.setCurrentService("contentManagerService");
        try
        {
            Class<? extends Handler> cls = getHandlerClass(request);
            // Checks run in order: an unknown segment gives 400, then an unsupported method gives
            // 405, then the running mode is checked. The method is upper-cased, so annotation
            // values must be upper case to match.
            if(cls == null)
                response.sendError(HttpURLConnection.HTTP_BAD_REQUEST);
            else if(!methodSupported(cls, request.getMethod().toUpperCase()))
                response.sendError(HttpURLConnection.HTTP_BAD_METHOD);
            else if(CMServlet.CMRunningMode_ == Servlet.RUNNING)
                handleCMRunning(cls, request, response);
            else if(CMServlet.CMRunningMode_ == Servlet.STAND_BY_MODE)
                handleCMStandby(request, response);
            else
                response.sendError(HttpURLConnection.HTTP_UNAVAILABLE);
        }
        finally
        {
            ZipiStorage.clearCurrentService();
        }
    }
    
    // Verifies the trust token header, if present, and records the calling service
    private boolean processTrustToken(CMExecutionContext ctx, HttpServletRequest request) throws HTTPException
    {

        // Without the header the method returns false. Otherwise the token is verified and the
        // service ID is recorded, and a crypto failure becomes 401 with the exception's message.
        String trustToken = request.getHeader("X-CA-Authorization");
        if (trustToken == null)
        {
            return false;
        }

        try
        {
            BATrustedRequestSession baSes = CMServlet.CAMFactory_.createBATrustedSession();
            String serviceId = baSes.getServiceIDAndVerifyToken(trustToken);
            ctx.setServiceId(serviceId);
            return true;
        }
        catch (CAMCryptoException e)
        {
            throw new HTTPException(HttpURLConnection.HTTP_UNAUTHORIZED, e.getMessage());
        }
    }

    private void initDiagnostics(CMExecutionContext ctx)
    {
        // Resets the diagnostics, then tags this request with the command "rest" and the current
        // user.
        ContentManager.diagnosticsManager.reset();
        DiagnosticsContext diagCtx = DiagnosticsContext.get();
        diagCtx.setCommand("rest");
        diagCtx.setUser(ctx.getCurrentUser());
    }

    private void sendError(HttpServletResponse response, int code, Throwable t)
    {
        try
        {
            // An IOException is rethrown as a RuntimeException. Because this runs inside
            // handleCMRunning's catch blocks, that exception escapes to the container after the
            // finally block has run.
            response.sendError(code, t.getLocalizedMessage());
        }
        catch (IOException ex)
        {
            throw new RuntimeException(ex);
        }
    }

    private void handleCMRunning(Class<? extends Handler> handlerCls, HttpServletRequest request, HttpServletResponse response)
    {
        CMExecutionContext ctx = null;

        try
        {
            // The timer starts before any other work and is stopped in finally.
            ContentManager.inCMTimer.start();

            // ctx stays null if setup throws, and the finally block uses that to skip teardown.
            ctx = setupExecutionContext();
            
            initDiagnostics(ctx);

            // Authentication comes before preferences and handler creation, so a rejected request
            // never reaches a handler.
            authenticateRequest(handlerCls, request);
            
            setRequestPreferences(ctx, request);

            Handler handler = createHandler(handlerCls, ctx);

            handler.handleRequest(request, response);
        }
        catch(CMException ce)
        {
            // Server faults map to 500 and all other CMExceptions map to 400.
            int status = CMError.isServerFault(ce) ? HttpURLConnection.HTTP_INTERNAL_ERROR : HttpURLConnection.HTTP_BAD_REQUEST;
            sendError(response, status, ce);
        }
        catch (HTTPException he)
        {
            he.sendError(response);
        }
        catch(Exception e)
        {
            // Any other failure, including handler instantiation errors, is logged and answered
            // with 500.
            CMIndications.logException(e);
            sendError(response, HttpURLConnection.HTTP_INTERNAL_ERROR, e);
        }
        finally
        {
            if(ctx != null)
                CMExecutionContext.tearDown();

            ContentManager.inCMTimer.stop();
            ContentManager.diagnosticsManager.update();
        }
    }
    
    /**
     * Reads the thread's context set up by setupExecutionContext. With no Access annotation on the
     * class or its superclasses, or with AUTHENTICATED, a valid passport is required. TRUSTED
     * needs a valid trust token but no passport, and PUBLIC needs neither.
     */
    private void authenticateRequest(Class<? extends Handler> handlerCls, HttpServletRequest request) throws HTTPException
    {
        CMExecutionContext ctx = CMExecutionContext.get();
        boolean requiresPassport = true;
        boolean mustBeTrusted = false;
        Access access = getAnnotation(handlerCls, Access.class);
        if(access != null)
        {
            requiresPassport = access.value().equals(Access.AUTHENTICATED);
            mustBeTrusted = access.value().equals(Access.TRUSTED);
        }

        String passport = getPassportID(request);
        // The passport is stored even for PUBLIC handlers, so they can still see the caller.
        ctx.setAccManPassportID(passport);
        // The trust token is processed before the access checks, so an invalid token fails the
        // request whatever the access level.
        boolean isTrusted = processTrustToken(ctx, request);
        if(requiresPassport && !isAuthenticated(ctx))
        {
            throw new HTTPException(HttpURLConnection.HTTP_UNAUTHORIZED, INVALID_PASSPORT);
        }
        if(mustBeTrusted && !isTrusted)
        {
            throw new HTTPException(HttpURLConnection.HTTP_UNAUTHORIZED, MUST_BE_TRUSTED);
        }
    }

    private void setRequestPreferences(CMExecutionContext ctx, HttpServletRequest request)
    {
        UserPreferences sessionVars = ctx.getCurrentUserSessionVars();
        // Starts from the session's preferences when there are any, otherwise from defaults, and
        // then lays the CRN cookie over them for this request only.
        UserPreferences prefs = (sessionVars == null) ? new UserPreferences() : new UserPreferences(sessionVars);
        String crn = getCookie(request, "CRN");

        if(crn != null)
            decodePreferenceCookie(crn, prefs);
        
        ctx.getContext().setRequestPreferences(prefs);
    }

    private void decodePreferenceCookie(String cookie, UserPreferences prefs)
    {
        try
        {
            // The cookie is URL-decoded as a whole, split on '&', and each pair is split at its
            // first '='. Name and value are then decoded again. For example, "a%3D1%26b%3D2" gives
            // the pairs a=1 and b=2.
            String v = URLDecoder.decode(cookie, "utf-8");
            for(String s : CMStringUtils.split(v, '&'))
            {
                int eq = s.indexOf('=');
                if(eq != -1)
                {
                    String name = s.substring(0, eq);
                    String value = s.substring(eq+1);
                    CMPreference pref = CMPreference.find(URLDecoder.decode(name, "utf-8"));
                    // Pairs with no '=' and names that CMPreference does not know are skipped.
                    if(pref != null)
                        prefs.set(pref, URLDecoder.decode(value, "utf-8"));
                }
            }
        }
        catch(Exception ex)
        {
            //Ignore
        }
    }

    private void handleCMStandby(HttpServletRequest request, HttpServletResponse response)
    {
        // A temporary context is created only to read the running store's location, and it is torn
        // down before responding.
        CMExecutionContext ctx = setupExecutionContext();
        String activeCM = getActiveCM(ctx);
        CMExecutionContext.tearDown();

        if(!StringUtils.isBlank(activeCM))
            sentRedirect(request, response, activeCM);
        else
            response.setStatus(HttpURLConnection.HTTP_UNAVAILABLE);
    }

    private String getActiveCM(CMExecutionContext ctx)
    {
        try
        {
            return ctx.getStore().getRunningContentStoreName();
        }
        catch (CMException e)
        {
            // The failure is logged, and returning null leads handleCMStandby to answer 503.
            CMIndications.logException(e);
            return null;
        }
    }

    private void sentRedirect(HttpServletRequest request, HttpServletResponse response, String location)
    {
        // Keeps the part of the location before "/p2pd" and appends this request's URI, so the
        // same path is requested on the other server.
        String urlWithoutP2pd = location.substring(0, location.indexOf("/p2pd"));

        String redirectURL = urlWithoutP2pd + request.getRequestURI();
        redirectURL = response.encodeRedirectURL(redirectURL); 

        // Answers 301, with the encoded redirect URL in the Location header.
        response.setStatus(HttpURLConnection.HTTP_MOVED_PERM);
        response.setHeader(LOCATION, redirectURL);
    }

    /**
     * The passport is looked for in this order: the header as given, then the decoded cam_passport
     * cookie, then the cam_passport URL parameter.
     */
    private String getPassportID(HttpServletRequest request)
    {
        String passportId = request.getHeader("X-Norbevia-CAM-passportID");
        if (passportId != null)
        {
            return passportId;
        }
        
        passportId = getPassportIDFromCookie(request);

        if(passportId == null)
        {
            // Fall back to the passport ID given as a URL parameter
            if(IS_PASSPORT_URL_ENABLED)
                passportId = request.getParameter(CAM_PASSPORT_NAME);
        }
        
        return passportId;
    }

    private String getPassportIDFromCookie(HttpServletRequest request)
    {
        String encryptedPassportId = getCookie(request, CAM_PASSPORT_NAME);
        if(encryptedPassportId != null)
        {
            // The cookie value is not the passport itself; the passport ID is extracted through
            // CAMCookie.
            CAMCookie aCookie = CAMCookieFactory.createCAMCookie(encryptedPassportId);
            return aCookie.getPassportID();
        }
        return null;
    }

    private String getCookie(HttpServletRequest request, String name)
    {
        // Returns the value of the first cookie whose name matches exactly, or null when there is
        // no match or no cookies at all.
        Cookie[] cookies = request.getCookies();
        if (cookies != null)
        {
            for(Cookie cookie : cookies)
            {
                if(cookie.getName().equals(name))
                    return cookie.getValue();
            }
        }
        return null;
    }

    protected CMExecutionContext setupExecutionContext()
    {
        // The context is created, bound to the current thread, and then fetched from that thread.
        CMExecutionContext.setUp();
        CMExecutionContext.mapCurrentThreadContext();
        return CMExecutionContext.get();
    }

    private boolean isAuthenticated(CMExecutionContext ctx)
    {
        String passport = ctx.getAccManPassportID();
        boolean isPassportMissing = (passport == null);
        // A missing passport fails without calling validate. Otherwise the result of AAA.validate
        // decides.
        return !isPassportMissing && CMServlet.AAA.validate(passport);
    }

    private Class<? extends Handler> getHandlerClass(HttpServletRequest request)
    {
        String pathInfo = request.getPathInfo();
        // Takes the first non-empty segment between slashes, so "/objects/x" gives "objects". A
        // path with no segment, such as "/", returns null and leads to 400.
        StringTokenizer toker = new StringTokenizer(pathInfo, "/");
        if(toker.hasMoreTokens())
            return handlers.get(toker.nextToken());
        else
            return null;
    }

    private Handler createHandler(Class<? extends Handler> clazz, CMExecutionContext ctx)
    {
        Handler handler = null;
        try
        {
            // Handlers need a public no-argument constructor. Reflection failures become a
            // RuntimeException, which handleCMRunning turns into 500.
            handler = clazz.newInstance();
            handler.setContext(ctx);
            PropertyHandlerFactory factory = new PropertyHandlerFactoryImpl(ctx);
            handler.setPropertyHandlerFactory(factory);
        }
        catch (IllegalAccessException | InstantiationException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            // ctx.release() runs whether or not creation succeeds, and it runs before the handler
            // processes the request.
            ctx.release();
        }

        return handler;
    }

    private boolean methodSupported(Class cls, String method)
    {
        // Values are compared exactly against the upper-cased method. An annotation with its
        // default empty list supports no method at all, so every request gets 405.
        HttpMethods m = getAnnotation(cls, HttpMethods.class);
        if(m != null)
        {
            for(String s : m.value())
            {
                if(s.equals(method))
                    return true;
            }
            return false;
        }
        else
        {
            // With no annotation on the class or its superclasses, only GET is accepted.
            return method.equals("GET");
        }
    }

    private <T> T getAnnotation(Class cls, Class<T> annotation)
    {
        // Walks up from the class through its superclasses using getDeclaredAnnotation, so the
        // nearest declaration wins. It returns null once the chain is exhausted.
        while(cls != null)
        {
            T m = (T)cls.getDeclaredAnnotation(annotation);
            if(m != null)
                return m;

            cls = cls.getSuperclass();
        }

        return null;
    }
}
