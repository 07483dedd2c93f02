/*
 * Builds a sessionState SOAP call that asks for either requests or sessions, capped at a maximum
 * count and optionally narrowed by field, operator and operand filters, then turns the reply into
 * a CMTopTable. Callers add filters before the body is built. getTable returns null until parse
 * has run. parse first reads the schema items into a CMTopMasterRow that records each column's
 * name, data type and units, then reads every data row and converts each entry by the type of the
 * column at the same position. A structural mismatch or a value that cannot be converted ends
 * parsing with a ParsingException.
 */
package com.norbevia.cm.cmtop.core.request;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.exceptions.ParsingException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.core.request.XMLRequestRenderer;
import com.norbevia.cm.cmtop.core.data.CMTopConstants;
import com.norbevia.cm.cmtop.core.data.CMTopMasterRow;
import com.norbevia.cm.cmtop.core.data.CMTopRow;
import com.norbevia.cm.cmtop.core.data.CMTopTable;
import com.norbevia.cm.cmtop.core.data.SessionStateFilter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.Node;
import org.dom4j.QName;

/**
 * This request will retrieve data about either requests or sessions.
 * 
 * 
 */

public class SessionStateRequest extends CMRequest
{

    private int m_about;

    private int m_maxObjects;

    /**
     * Used by parse for dateTime columns; text that this pattern cannot read becomes a
     * ParsingException naming the value.
     */
    private SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss:SSS");

    private CMTopTable m_table;

    /**
     * Filters are written into the request body in the order they were added; the list may be
     * empty.
     */
    private List<SessionStateFilter> m_filters;

    /**
     * 
     * @param about
     *            the type of data to get, either 0 for requests or 1 for
     *            sessions.
     * @param maxObjects
     *            the maximum number of objects to return.
     */
    public SessionStateRequest(int about, int maxObjects)
    {
        m_about = about;
        m_maxObjects = maxObjects;
        m_filters = new ArrayList<SessionStateFilter>();
    }

    /**
     * Maps the subject code to the enum text placed in the about element. Any code other than the
     * requests or sessions constant yields an empty string, which is still sent.
     */
    protected String subjectToString(int subject)
    {
        switch (subject)
        {
        case CMTopConstants.SUBJECTENUM_REQUESTS_INT:
            return "requests";
        case CMTopConstants.SUBJECTENUM_SESSIONS_INT:
            return "sessions";
        }
        return "";
    }

    /**
     * Add a filter to this request
     * 
     * @param filter
     *            the filter to add.
     */
    public void addFilter(SessionStateFilter filter)
    {
        m_filters.add(filter);
    }

    public void buildSoapBody(Element soapBody, Namespace biBusNS)
    {
        Element sessionState = soapBody.addElement(new QName("sessionState", biBusNS));

        Element options = XMLRequestRenderer.addElementTo(sessionState, "options",
            "bus:sessionStateOptions", null);

        XMLRequestRenderer.addElementTo(options, "about", "bus:sessionStateSubjectEnum",
            subjectToString(m_about));
        // maxObjects is sent as its decimal text, so 50 becomes "50".
        XMLRequestRenderer.addElementTo(options, "maxObjects", "xsd:integer",
            String.valueOf(m_maxObjects));

        // When no filter was added, the filters element is left out entirely rather than sent
        // empty.
        if (!m_filters.isEmpty())
        {
            Element filters = options.addElement("filters");
            for (SessionStateFilter filter : m_filters)
            {
                Element filterEle = filters.addElement("filter");
                filterEle.addElement("field").setText(filter.field);
                filterEle.addElement("operator").setText(filter.operator);
                filterEle.addElement("operand").setText(filter.operand);
            }
        }

    }

    /**
     * @return the table of update for this request.
     */
    public CMTopTable getTable()
    {
        return m_table;
    }

    public void parse(Document doc) throws CMToolsException
    {
        Node sessionStateNode = doc
            .selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='sessionStateResponse']");
        // A body whose element is not sessionStateResponse is rejected here, before any table is
        // built.
        if (sessionStateNode == null)
        {
            throw new ParsingException("Invalid response type, expecting sessionStateResponse");
        }

        // A fresh table is made on each parse, so rows from an earlier response are not kept.
        m_table = new CMTopTable();

        List<Node> masterRowEntries = doc
            .selectNodes("/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='sessionStateResponse']/item/schema/item");

        CMTopMasterRow masterRow = new CMTopMasterRow();
        // With no schema items the master row has no columns. A data row with any entries then
        // fails the count check below, while a row with zero entries yields an empty row.
        if (masterRowEntries.size() > 0)
        {
            Iterator<Node> mastIt = masterRowEntries.iterator();
            while (mastIt.hasNext())
            {
                Node cur = mastIt.next();
                Node nameNode = cur.selectSingleNode("./name");
                Node dataTypeNode = cur.selectSingleNode("./dataType");
                Node unitsNode = cur.selectSingleNode("./units");

                // name and dataType are required for every column; units is optional and stays
                // null when absent.
                if (nameNode == null || dataTypeNode == null)
                {
                    throw new ParsingException(
                        "Malformed response, sessionStateResponse is missing information in the schema");
                }

                String name = nameNode.getText();
                // 0 = string, 1 = long, 2 = double, 3 = date; -1 if unknown
                int dataType = -1;
                String dataTypeString = dataTypeNode.getText();
                // Type names are compared case-insensitively, so "Long" or "DATETIME" also match.
                // An unrecognised name keeps -1, which is only rejected later, when a row value
                // for that column is converted.
                if (dataTypeString.equalsIgnoreCase("string"))
                {
                    dataType = CMTopConstants.DATATYPEENUM_STRING_INT;
                } else if (dataTypeString.equalsIgnoreCase("long"))
                {
                    dataType = CMTopConstants.DATATYPEENUM_LONG_INT;
                } else if (dataTypeString.equalsIgnoreCase("double"))
                {
                    dataType = CMTopConstants.DATATYPEENUM_DOUBLE_INT;
                } else if (dataTypeString.equalsIgnoreCase("dateTime"))
                {
                    dataType = CMTopConstants.DATATYPEENUM_DATETIME_INT;
                }

                String units = null;
                if (unitsNode != null)
                {
                    units = unitsNode.getText();
                }

                // Row entries below are paired with getColumnNames() by index, not by any name in
                // the row.
                masterRow.addColumn(name, dataType, units);
            }
        }

        m_table.setMasterRow(masterRow);

        List<Node> rows = doc
            .selectNodes("/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='sessionStateResponse']/item/rows/item");

        Iterator<Node> rowIterator = rows.iterator();
        CMTopRow row;
        String[] colNames = masterRow.getColumnNames();
        while (rowIterator.hasNext())
        {
            Node cur = rowIterator.next();

            row = new CMTopRow();

            List entries = cur.selectNodes("./entries/item");
            // Every row must carry exactly one entry per schema column. For example, three columns
            // and a row with two entries abort the parse, and rows already added stay in m_table.
            if (entries.size() != colNames.length)
            {
                throw new ParsingException(
                    "Malformed response, number of schema entries is not the same as data entries");
            }

            Node curEntry;
            int dataType;
            String val;
            Object toPut;
            for (int i = 0; i < entries.size(); i++)
            {
                curEntry = (Node) entries.get(i);
                val = curEntry.getText();
                dataType = masterRow.getDataType(colNames[i]);

                // Each raw text value is converted by its column type. Strings are kept as they
                // are, "42" in a long column becomes Long 42, "1.5" in a double column becomes
                // Double 1.5, and dateTime text becomes a Date.
                switch (dataType)
                {
                case CMTopConstants.DATATYPEENUM_STRING_INT:
                    toPut = val;
                    break;
                case CMTopConstants.DATATYPEENUM_LONG_INT:
                    try
                    {
                        toPut = Long.valueOf(val);
                    } catch (NumberFormatException e)
                    {
                        throw new ParsingException("Unable to parse into long: " + val);
                    }
                    break;
                case CMTopConstants.DATATYPEENUM_DOUBLE_INT:
                    try
                    {
                        toPut = new Double(Double.parseDouble(val));
                    } catch (NumberFormatException e)
                    {
                        throw new ParsingException("Unable to parse into double: " + val);
                    }
                    break;
                case CMTopConstants.DATATYPEENUM_DATETIME_INT:
                    try
                    {
                        toPut = dateTimeFormat.parse(val);
                    } catch (ParseException e)
                    {
                        throw new ParsingException("Unable to parse into Date: " + val);
                    }
                    break;
                // Reached for a column whose schema type name was not recognised, which left its
                // type at -1.
                default:
                    throw new ParsingException("Schema entry has invalid data type: " + val);
                }

                row.putEntry(colNames[i], toPut);

            }

            // Rows are appended in the order they appear in the response.
            m_table.addRow(row);
        }

    }
}
