/*
 * Follows a sessionState request from end to end. A filter added to it is rendered into the body's
 * options. A reply with a two-column schema and two rows is parsed into its table, and two
 * triggers are evaluated on that request. A stub action counts its runs, so the assertions show
 * which trigger fired.
 */
package com.norbevia.cm.cmtop.core.request;

import static org.junit.Assert.assertEquals;

import com.norbevia.cm.cmtools.core.request.CMRequestRenderer;
import com.norbevia.cm.cmtools.util.HTTPClientHelper;
import com.norbevia.cm.cmtop.core.data.SessionStateFilter;
import com.norbevia.cm.cmtop.core.data.filters.RuleBasedRowFilter;
import com.norbevia.cm.cmtop.core.data.triggers.CMTopRowFilterTrigger;
import com.norbevia.cm.cmtop.core.data.triggers.CountTrigger;
import com.norbevia.cm.cmtop.core.data.triggers.actions.CMTopTriggerAction;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

public class SessionStateRequestTest
{
    /** sessionState about requests as the CM answers it */
    private static final String REPLY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<SOAP-ENV:Envelope"
        + " xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\""
        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\r\n  <SOAP-ENV:Header>\r\n"
        + "  \t<bus:biBusHeader xsi:type=\"bus:biBusHeader\"/>\r\n  </SOAP-ENV:Header>\r\n  <SOAP-ENV:Body>\r\n"
        + "<cm:sessionStateResponse xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\""
        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
        + " xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\">\n<item xsi:type=\"cm:sessionStateTable\">\n"
        + "<filteredCount>0</filteredCount>\n<schema xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:sessionStateSchemaEntry[2]\">\n"
        + "<item xsi:type=\"cm:sessionStateSchemaEntry\">\n<name xsi:type=\"xsd:string\">User Name</name>\n"
        + "<dataType xsi:type=\"cm:sessionStateDataTypeEnum\">string</dataType>\n<units xsi:type=\"xsd:string\"></units></item>\n"
        + "<item xsi:type=\"cm:sessionStateSchemaEntry\">\n<name xsi:type=\"xsd:string\">Elapsed Time</name>\n"
        + "<dataType xsi:type=\"cm:sessionStateDataTypeEnum\">long</dataType>\n<units xsi:type=\"xsd:string\">ms</units></item>\n"
        + "</schema>\n<rows xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"cm:sessionStateRow[2]\">\n"
        + "<item xsi:type=\"cm:sessionStateRow\">\n<entries xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:string[2]\">\n"
        + "<item xsi:type=\"xsd:string\">jdoe</item>\n<item xsi:type=\"xsd:string\">120000</item>\n</entries>\n</item>\n"
        + "<item xsi:type=\"cm:sessionStateRow\">\n<entries xsi:type=\"SOAP-ENC:Array\" SOAP-ENC:arrayType=\"xsd:string[2]\">\n"
        + "<item xsi:type=\"xsd:string\">jdoe</item>\n<item xsi:type=\"xsd:string\">500</item>\n</entries>\n</item>\n"
        + "</rows>\n</item>\n</cm:sessionStateResponse>  </SOAP-ENV:Body>\r\n</SOAP-ENV:Envelope>\r\n";

    /**
     * Starts at zero in each test, since JUnit makes a new instance of the class for every test
     * method.
     */
    private int actionRuns = 0;

    /**
     * An action that only counts its runs; its descriptor is a fixed word.
     */
    private final CMTopTriggerAction countRuns = new CMTopTriggerAction()
    {
        public void run()
        {
            actionRuns++;
        }

        public String getDescriptor()
        {
            return "count";
        }
    };

    @Test
    public void filteredRequestsFeedTheTriggers() throws Exception
    {
        SessionStateRequest request = new SessionStateRequest(0, 50);
        // The filter is expected in the rendered options as field, operator and operand elements.
        request.addFilter(new SessionStateFilter("User Name", "contains", "jdoe"));
        Document sent = DocumentHelper.parseText(HTTPClientHelper.getRequestBodyAsString(CMRequestRenderer.get()
            .renderRequest(request, "http://localhost:9300/p2pd/servlet", "101:pp", "",
                "http://developer.norbevia.com/schemas/bibus/3/")));
        // Body elements are matched by local name, so the assertions do not depend on the prefix
        // the renderer uses.
        String options = "/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='sessionState']/options";
        // about holds requests, the same kind that both triggers below are given.
        assertEquals("requests", sent.valueOf(options + "/about"));
        assertEquals("User Name", sent.valueOf(options + "/filters/filter/field"));
        assertEquals("jdoe", sent.valueOf(options + "/filters/filter/operand"));

        // The reply's schema has User Name as string and Elapsed Time as long in ms, and its two
        // rows have elapsed times 120000 and 500; the row count of 2 comes from the rows, since
        // filteredCount is 0.
        request.parse(DocumentHelper.parseText(REPLY));
        assertEquals(2, request.getTable().getRowCount());

        // one request above a minute makes the rule-based trigger run its action
        new CMTopRowFilterTrigger("slow", new RuleBasedRowFilter("slow", "Elapsed Time", ">", Long.valueOf(60000), 1),
            countRuns, "requests").evaluate(request);
        // Only the row with 120000 is above 60000, so the rule trigger runs the action once. This
        // needs the long column compared as numbers, because as text 120000 sorts below 60000.
        assertEquals(1, actionRuns);
        // two rows are not above two
        new CountTrigger("many", countRuns, "requests", CountTrigger.TRIGGER_ABOVE, 2).evaluate(request);
        // Two rows against a threshold of 2 does not meet "above", so the count stays at 1.
        assertEquals(1, actionRuns);
    }
}
