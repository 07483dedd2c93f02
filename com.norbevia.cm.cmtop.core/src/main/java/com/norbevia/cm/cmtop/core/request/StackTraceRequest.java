/*
 * Sends an empty stackTrace SOAP call. parse then reads each Thread element of the
 * stackTraceResponse into a ThreadStackTrace that holds the thread's name and its frame lines in
 * document order. The raw XML of the response element is also kept, so callers can show it
 * unparsed. Both getters return null until parse has run.
 */
package com.norbevia.cm.cmtop.core.request;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.exceptions.ParsingException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtop.core.data.ThreadStackTrace;

import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * This request will retrieve Java stack traces for the CM.
 * 
 * 
 */

public class StackTraceRequest extends CMRequest
{

    private ThreadStackTrace[] m_traces = null;
    private String m_tracesXML = null;

    public void buildSoapBody(Element soapBody, Namespace biBusNS)
    {
        soapBody.addElement(new QName("stackTrace", biBusNS));
    }

    /**
     * @return array of traces.
     */
    public ThreadStackTrace[] getStackTraces()
    {
        return m_traces;
    }

    /**
     * @return a string representation of the XML tree of the stack traces.
     */
    public String getTracesAsXML()
    {
        return m_tracesXML;
    }

    @SuppressWarnings("unchecked")
    public void parse(Document doc) throws CMToolsException
    {
        Node stackTraceResponse = doc
            .selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='stackTraceResponse']");
        if (stackTraceResponse == null)
        {
            throw new ParsingException("stackTraceResponse node not present");
        }

        // Serialises the whole stackTraceResponse element, including every thread, as one string.
        m_tracesXML = stackTraceResponse.asXML();

        List<Node> threads = stackTraceResponse.selectNodes("./Thread");
        // The array is sized to the number of Thread elements, so a response with none yields an
        // empty array rather than null.
        m_traces = new ThreadStackTrace[threads.size()];
        for (int i = 0; i < m_traces.length; i++)
        {
            Node curThread = threads.get(i);

            String name = curThread.selectSingleNode("./Name").getText();

            List<Node> stackTraceElementNodes = curThread.selectNodes("./StackTrace/StackTraceElement");
            String[] elements = new String[stackTraceElementNodes.size()];
            for (int j = 0; j < elements.length; j++)
            {
                Node curElement = stackTraceElementNodes.get(j);
                // Each frame is kept as its element text, in the order the elements appear.
                elements[j] = curElement.getText();
            }

            m_traces[i] = new ThreadStackTrace(name, elements);
        }

    }

}
