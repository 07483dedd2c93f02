package com.norbevia.cm.cmtop.core.request;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/**
 * This request is used to either enable or disable Benchmark.
 * 
 * 
 */
public class PerfConfigRequest extends CMRequest
{

    private String enable;

    /**
     * 
     * @param enable
     *            the text sent as the "enable" value of the request; "true"
     *            enables Benchmark for the CM.
     */
    public PerfConfigRequest(String enable)
    {
        this.enable = enable;
    }

    public void buildSoapBody(Element soapBody, Namespace biBusNS)
    {
        Element perfConfig = soapBody.addElement(new QName("PerfConfig", biBusNS));
        // The value is sent as given, with no check; any text other than what the CM accepts is
        // left for the server to reject.
        perfConfig.addElement("enable").setText(this.enable);
        // An empty output element is always sent, since PerfConfig carries it even when only
        // enable is set.
        perfConfig.addElement("output");

    }

    public void parse(Document doc) throws CMToolsException
    {
    }

}
