package com.norbevia.cm.server;

import com.norbevia.cmutils.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

public class CMStatusWriter {
    
    private String timeStarted;
    private String currentWebTime;
    private String omVersion;
    private int status;
    private boolean suspended;
    private String versionNumber;
    private boolean replyWithStatusCode;

    /**
     * Format Content Manager status information into HTML.
     * 
     * @param response The response to use
     * @throws IOException if failed to write to returned page
     */
    public void writeCMStatusHTML(HttpServletResponse response) throws IOException
    {
        // The status code must be set before getWriter and any output, because once the response
        // is committed, status and headers can no longer change.
        response.setContentType("text/html; charset=UTF-8");
        response.setStatus(getResponseStatusCode());
        PrintWriter out = response.getWriter();
        out.println("<html>");
        out.println("<head><title>IBM Norbevia Content Manager</title><style> " +
                ".header {font-family: Verdana; font-size: large; font-weight: bold;}" +
                " .pname  {font-family: Verdana; font-size: x-small; font-weight: bold;}" +
                " .pvalue {font-family: Verdana; font-size: x-small;}</style></head>");
        out.println("<body>");
        out.println("<P class=\"header\" style=\"color:#cc0000\">IBM Norbevia</P>");
        out.println("<P class=\"header\">Content Manager</P>");
        // The midmarket edition hides build, version and timing details. Only the state line is
        // shown.
        if (CMServlet.getEdition() != C8Edition.MIDMARKET) {
            outputHTMLValue(out, "Build", getVersionNumber(), "version");
            outputHTMLValue(out, "Object Model version", omVersion, "omVersion");
            outputHTMLValue(out, "Start time", getTimeStarted(), "startTime");
            outputHTMLValue(out, "Current time", getCurrentWebTime(), "currentTime");
        }
        // Status 1 means running, 2 means standby, and any other value means not running. Each
        // case also sets a header token that clients can check without parsing the HTML.
        String state = null;
        String header_state;
        // 1 = running, 2 = standby
        if (getStatus() == 1) {
            if (isSuspended()) {
                state = "Running suspended";
                header_state = "suspended";
            } else {
                state = "Running";
                header_state = "running";
            }
        } else if (getStatus() == 2) {
            if (isSuspended()) {
                state = "Running as standby suspended";
                header_state = "standby-suspended";
            } else {
                state = "Running as standby";
                header_state = "standby";
            }
        } else {
            state = "Not running. See logs.";
            header_state = "not-running";
        }
        // The header is set after the body has started. If the buffer has already been flushed by
        // this point, the header is lost.
        response.setHeader("X-Norbevia-ContentManager-State", header_state);
        outputHTMLValue(out, "State", state, "state");
        out.print("</body>");
        out.println("</html>");
    }
    
    private void outputHTMLValue(PrintWriter out, String sTitle, String sValue, String id) {
        // The value is XML-escaped but the title and id are not, so only the value may carry
        // untrusted text.
        String idAttr = id == null ? "" : " id=\"" + id + "\"";
        out.println("<span class=\"pname\">"+ sTitle + ": </span>" + "<span class=\"pvalue\"" + idAttr +">"
                + XMLUtils.escape(sValue, false) + "</span><br/>");
    }

    /**
     * Set the server start time.
     * 
     * @param timeStarted The server start time
     */
    public void setTimeStarted(String timeStarted) {
        this.timeStarted = timeStarted;
    }
    /**
     * Return the server start time.
     * 
     * @return The server start time
     */
    public String getTimeStarted() {
        return timeStarted;
    }
    /**
     * Set the web server time.
     * 
     * @param currentWebTimeString The web server time.
     */
    public void setCurrentWebTime(String currentWebTimeString) {
        this.currentWebTime = currentWebTimeString;
    }
    /**
     * Return the web server time.
     * 
     * @return The web server time.
     */
    public String getCurrentWebTime() {
        return currentWebTime;
    }
    /**
     * Set the server status.
     * 
     * @param status The server status
     */
    public void setStatus(int status) {
        this.status = status;
    }
    /**
     * Return the server status.
     * 
     * @return The server status.
     */
    public int getStatus() {
        return status;
    }
    /**
     * Set the server suspension status.
     * 
     * @param suspended Whether or not the server is suspended.
     */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }
    /**
     * Return the server suspension status.
     * 
     * @return Whether or not the server is suspended.
     */
    public boolean isSuspended() {
        return suspended;
    }
    /**
     * Set the server version number.
     * 
     * @param versionNumber The server version number.
     */
    public void setVersionNumber(String versionNumber) {
        this.versionNumber = versionNumber;
    }
    /**
     * Return the server version number.
     * 
     * @return The server version number.
     */
    public String getVersionNumber() {
        return versionNumber;
    }
    /**
     * set the object model version
     * @param version the new object model version
     */
    public void setOMVersion(String version) {
        this.omVersion = version;
    }

    /**
     * Set the behavior of the response status code.
     * 
     * @param replyWithStatusCode If true, then return 200 if the server is running, 503 if it is on standby
     * and 500 otherwise.  If false, then always return 200.
     */
    public void setReplyWithStatusCode(boolean replyWithStatusCode) {
        this.replyWithStatusCode = replyWithStatusCode;
    }
    
    /**
     * This maps status 1 to 200, 2 to 503 and anything else to 500, but only when
     * replyWithStatusCode is set; otherwise it always returns 200.
     */
    private int getResponseStatusCode() {
        if (!replyWithStatusCode) {
            return HttpServletResponse.SC_OK;
        }
        switch (getStatus()) {
        case 1:
            return HttpServletResponse.SC_OK;
        case 2:
            return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
        default:
            return HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
        }
    }
}
