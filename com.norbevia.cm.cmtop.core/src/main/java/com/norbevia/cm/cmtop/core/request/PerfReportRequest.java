/*
 * Sends a PerfReport SOAP call carrying a filter and keeps the reply for later use. parse stores
 * the whole response document as XML text, and it also stores the first child element of the SOAP
 * Body as a node. getXMLResponse returns the text, and applyTransform runs an XSLT stylesheet over
 * that node. Both depend on parse having run first, because the two fields stay null until then.
 */
package com.norbevia.cm.cmtop.core.request;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;

import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.DocumentSource;

/**
 * This request will retrieve reports on Benchmark data.
 * 
 * 
 */
public class PerfReportRequest extends CMRequest
{

    private boolean benchmarkReset;
    private String filter;
    private String xmlResponse;
    /**
     * First element under the SOAP Body of the last parsed response. It is the input that
     * applyTransform feeds to the stylesheet.
     */
    private Node resultBodyNode;

    /**
     * 
     * @param benchmarkReset
     *            whether the benchmark data should be reset.
     * @param filter
     *            The filter used for this query.
     */
    public PerfReportRequest(boolean benchmarkReset, String filter)
    {
        this.benchmarkReset = benchmarkReset;
        this.filter = filter;

    }

    public void buildSoapBody(Element soapBody, Namespace biBusNS)
    {
        Element PerfReport = soapBody.addElement(new QName("PerfReport", biBusNS));
        PerfReport.addElement("filter").setText(filter);

    }

    /**
     * Note that this can only be called after parse().
     * 
     * @return the XML response from the CM.
     */
    public String getXMLResponse()
    {
        return xmlResponse;
    }

    public String applyTransform(InputStream transformStream) throws TransformerException
    {
        TransformerFactory tFactory = TransformerFactory.newInstance();
        // The stream is read as the stylesheet. The transformed output is collected in memory and
        // returned as one string.
        Transformer transformer = tFactory.newTransformer(new StreamSource(transformStream));

        StringWriter transformResult = new StringWriter();
        DocumentSource ds = new DocumentSource(resultBodyNode);
        StreamResult result = new StreamResult(transformResult);

        transformer.transform(ds, result);

        return transformResult.toString();

    }

    public void parse(Document doc) throws CMToolsException

    {
        xmlResponse = doc.asXML();

        // Matching with local-name() ignores namespace prefixes. The [1] picks the first child
        // element of Body, whatever its name is.
        resultBodyNode = doc.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*[1]");

    }

}
