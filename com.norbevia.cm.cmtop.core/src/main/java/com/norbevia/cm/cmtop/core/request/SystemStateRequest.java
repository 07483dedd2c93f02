/*
 * Sends an empty systemState SOAP call and copies the reply into a CMSystemState. Build number,
 * start time, current time and state come from the info element; memory figures and system
 * properties come from the jvm element. Apart from the systemStateResponse element itself, every
 * part of the reply is optional, and fields whose elements are missing keep whatever CMSystemState
 * starts with. jvmInfoPresent tells callers whether the jvm element was there at all. getState
 * returns null before the first parse.
 */
package com.norbevia.cm.cmtop.core.request;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.exceptions.ParsingException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtop.core.data.CMSystemState;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * This request will retrieve data on the state of the currently connected CM
 * 
 * 
 */

public class SystemStateRequest extends CMRequest
{

    private CMSystemState m_state;

    public void buildSoapBody(Element soapBody, Namespace biBusNS)
    {
        soapBody.addElement(new QName("systemState", biBusNS));
    }

    /**
     * @return an instance of CMSystemState dictated by the results of
     *         parse()
     */
    public CMSystemState getState()
    {
        return m_state;
    }

    @SuppressWarnings("unchecked")
    public void parse(Document doc) throws CMToolsException
    {
        // The state is replaced before the response is checked. After a rejected response,
        // getState therefore returns a fresh, unfilled object rather than the previous one.
        m_state = new CMSystemState();

        Node systemStateResponse = doc
            .selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='systemStateResponse']");
        if (systemStateResponse == null)
        {
            throw new ParsingException("systemStateResponse node not present");
        }

        Node infoNode = systemStateResponse.selectSingleNode("./info");
        if (infoNode != null)
        {
            Node buildNode = infoNode.selectSingleNode("./build");
            if (buildNode != null)
            {
                // The build number, times and state are all copied as raw text, without parsing.
                m_state.info_buildNumber = buildNode.getText();
            }

            Node startTimeNode = infoNode.selectSingleNode("./startTime");
            if (startTimeNode != null)
            {
                m_state.info_startTime = startTimeNode.getText();
            }

            Node curTimeNode = infoNode.selectSingleNode("./currentTime");
            if (curTimeNode != null)
            {
                m_state.info_currentTime = curTimeNode.getText();
            }

            Node stateNode = infoNode.selectSingleNode("./state");
            if (stateNode != null)
            {
                m_state.info_state = stateNode.getText();
            }
        }

        Node jvmNode = systemStateResponse.selectSingleNode("./jvm");
        if (jvmNode != null)
        {
            // Set as soon as the jvm element exists, even if none of its children are present or
            // readable.
            m_state.jvmInfoPresent = true;

            Node totalNode = jvmNode.selectSingleNode("./memory/total");
            if (totalNode != null)
            {
                // Memory figures are parsed as long. Text that is not a whole number, such as
                // "1.5e9" or an empty element, leaves the field at its initial value without any
                // error.
                try
                {
                    m_state.jvm_mem_total = Long.parseLong(totalNode.getText());
                } catch (NumberFormatException e)
                {
                    // leave default value
                }
            }

            Node freeNode = jvmNode.selectSingleNode("./memory/free");
            if (freeNode != null)
            {
                try
                {
                    m_state.jvm_mem_free = Long.parseLong(freeNode.getText());
                } catch (NumberFormatException e)
                {
                    // leave default value
                }
            }

            Node maxNode = jvmNode.selectSingleNode("./memory/max");
            if (maxNode != null)
            {
                try
                {
                    m_state.jvm_mem_max = Long.parseLong(maxNode.getText());
                } catch (NumberFormatException e)
                {
                    // leave default value
                }
            }

            List<Node> props = jvmNode.selectNodes("./properties/property");
            // A new Properties object is created only when the jvm element is present; otherwise
            // jvm_properties is whatever CMSystemState starts with.
            m_state.jvm_properties = new Properties();

            Iterator<Node> it = props.iterator();
            while (it.hasNext())
            {
                Node curProp = it.next();
                Node name = curProp.selectSingleNode("./name");
                Node value = curProp.selectSingleNode("./value");

                // Properties lacking a name or a value are skipped. A repeated name keeps the last
                // value, since put overwrites the earlier one.
                if (name != null && value != null)
                {
                    m_state.jvm_properties.put(name.getText(), value.getText());
                }
            }
        }

    }

}
