package com.norbevia.cm.support.axis;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.util.CMStreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.axis.AxisFault;
import org.xml.sax.SAXException;

/**
 * Passes a copy of each request to the axis service and reports
 * request parse failures.
 */
public class AxisRequestHandler
{
    public AxisRequestHandler(String outputMode)
    {
        this.outputMode = outputMode;
    }
    /**
     * Hands the request to the axis service.
     *
     * @param requestInputStream the request
     * @return a stream over a copy of the request; the original request stream if it could not be copied.
     */
    public InputStream handle(InputStream requestInputStream) throws SAXException
    {
        // When copying is disabled or fails, the original stream is returned, and it may already
        // be partly read.
        InputStream inputStream = requestInputStream;

        AxisService axisService = null;
        String sRequest = null;
        try
        {
            if ( enabled_ )
            {
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                // Copy the request so it can be both processed and returned.
                CMStreamUtils.copyStream(requestInputStream, os);

                //keep request string in case we need if for diagnostic
                sRequest = os.toString("utf-8");
                // The request is buffered and decoded once as UTF-8, so the returned stream and
                // the axis service see the same text.
                inputStream = new ByteArrayInputStream(sRequest.getBytes("utf-8"));
                axisService = AxisService.getInstance();
                if ( axisService != null )
                {
                    // requests are processed one at a time
                    synchronized ( axisService ) {
                        axisService.process(sRequest);
                    }
                }
                else
                {
                    // enabled_ is static, so once no service instance is found, copying stops for
                    // every handler in the process.
                    enabled_ = false;
                }
            }
        }
        catch ( AxisFault fault )
        {
            // Only parse failures with the request text in hand are traced, at two levels; every
            // other failure returns the stream silently.
            if ( fault.detail instanceof SAXException && sRequest != null)
            {
                String lineSeparator = System.getProperty("line.separator");
                String text = lineSeparator + "Error parsing request: " + fault.dumpToString() + lineSeparator;
                text+="The affected request: " + lineSeparator + sRequest;
                //trace request
                CMIndications.CMTraceText("Trace.CM.DBG.SAX", 10000, text);
                CMIndications.CMTraceText("Trace.CM.DBG.SAX", 40000, text);

                // Only the "fault" output mode turns a parse failure into a SAXException for the
                // caller; any other mode just traces it.
                if(this.outputMode.equalsIgnoreCase("fault"))
                   throw new SAXException(text);
             }
        }
        catch (Exception e)
        {
            // do nothing, just return input stream
        }
        return inputStream;
    }

    private static boolean enabled_ = true;
    private String outputMode = "fault";
}
