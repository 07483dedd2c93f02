/*
 * Builds one Axis SOAP engine from a classpath deployment descriptor and sends request strings
 * through it to a single deployed service. getInstance creates the shared instance on first use
 * and runs init, which loads the descriptor, starts the server and looks up the service. process
 * needs init to have succeeded, since it uses the engine and service stored by init. Each request
 * is wrapped as a SOAP 1.2 message in a fresh message context.
 */
package com.norbevia.cm.support.axis;

import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.server.CMException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.axis.AxisFault;
import org.apache.axis.ConfigurationException;
import org.apache.axis.Message;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.server.AxisServer;
import org.apache.axis.soap.SOAPConstants;
import org.dom4j.DocumentException;

/**
 * This class handles commands sent to Axis Soap Handler
 *<p>
 *
 */
public class AxisService
{

    /**
     * When the resource is missing, init throws before any engine is built, so engine_ stays null.
     */
    public void init() throws FileNotFoundException, ConfigurationException
    {
        InputStream fis = getClass().getResourceAsStream(wsddfile_);
        if (fis == null)
            throw new FileNotFoundException();
        FileProvider fp = new FileProvider(fis);
        engine_ = new AxisServer(fp);
        // Turning off multi-reference encoding makes repeated values serialize inline.
        engine_.setOption("sendMultiRefs", Boolean.FALSE);
        service_ = fp.getServiceByNamespaceURI("monitorService");
    }

    /**
     * Returns nothing; any response the engine builds stays in the local context.
     */
    public void process(String requestIs)
            throws AxisFault, IOException, DocumentException
    {
        MessageContext msgContext = new MessageContext(engine_);
        msgContext.setHighFidelity(false);
        msgContext.setSOAPConstants(SOAPConstants.SOAP12_CONSTANTS);
        msgContext.setService(service_);

        //getting request by building parts
        //from message context
        Message requestMsg = new Message(requestIs, false);
        msgContext.setRequestMessage(requestMsg);
        engine_.invoke(msgContext);
    }

    /**
     * Being synchronized ensures that concurrent first calls create and initialise only one
     * instance; callers must handle a null result.
     */
    public static synchronized AxisService getInstance()
    {
        if (instance_ == null)
        {
            try
            {
                instance_ = new AxisService();
                instance_.init();
            }
            catch(Exception e)
            {
                // do not keep a half initialized instance
                instance_ = null;
                // trace this error
                CMException ce = new CMException(e, "cmErrInitAxisService");
                CMIndications.logException(ce);
                // instance_ was reset to null, so the next call tries init again.
                return null;
            }
        }
        return instance_;
    }

    //File containing Axis configuration: wsdd file
    private static String wsddfile_ = "/deploy.wsdd";

    /**
     * Shared instance, read and written only inside the synchronized getInstance.
     */
    private static AxisService instance_;
    //AxisService references and data.
    private AxisServer engine_;

    private SOAPService service_;

}
