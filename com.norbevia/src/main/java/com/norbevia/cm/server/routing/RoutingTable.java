/*
 * Loads the routing table stored on the /configuration object and evaluates routing criteria
 * against its entries in order. initialize parses the table's XML and turns each child of the root
 * element into a RoutingTableEntry. evaluate returns the server group name from the first entry
 * that yields one. Until initialize has run, evaluate returns null and hasEntries returns false.
 */
package com.norbevia.cm.server.routing;

import com.norbevia.cm.dbstore.properties.CMDbStoreUncheckedArray;
import com.norbevia.cm.indications.CMIndications;
import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.server.CMExecutionContext;
import com.norbevia.cm.server.XMLDoc;
import com.norbevia.cm.server.XMLDocParser;
import com.norbevia.cm.server.XMLElement;
import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RoutingTable {
    /**
     * This stays null until a table has been parsed, and also when the property is absent or its
     * XML cannot be read.
     */
    private List<RoutingTableEntry> entries_;

    public RoutingTable() {
    }

    public void initialize() throws CMException {
        CMStoreQueryResults results = null;
        try {
            CMExecutionContext ctx = CMExecutionContext.get();
            CMStore store = ctx.getStore();
            CMProperty[] queryProps = { CMProperty.ROUTINGTABLE };
            // Reads with PERM_ADMINQUERY so loading does not depend on the current user.
            results = store.executeQuery(new CMStoreXPath("/configuration"), queryProps, null, CMStore.OP_QUERY, CMStore.PERM_ADMINQUERY, null);
            if (results != null && results.next()) {
                Object value = results.getValue(0);
                // A null value means no routing table is configured, so entries_ stays null.
                if (value != null) {
                    CMDbStoreUncheckedArray routingTable = (CMDbStoreUncheckedArray)value;
                    XMLDocParser parser = new XMLDocParser();
                    XMLDoc doc = null;
                    try {
                        doc = parser.readXMLFragment(routingTable.getXMLContent());
                    }
                    catch (Exception e) {
                        // indicate bad CM routing table
                        CMIndications.logException(new CMException("cmErrRoutingTableBadTable"));
                    }
                    if (doc != null) {
                        // The list is created before the children are read, so a table whose
                        // entries all fail leaves an empty list and hasEntries returns false.
                        entries_ = new ArrayList<RoutingTableEntry>();
                        XMLElement routingTableEl = doc.getRootXMLElement();
                        if (routingTableEl.hasChildren()) {
                            List<XMLElement> entries = routingTableEl.children_;
                            for (int i = 0; i < entries.size(); i++) {
                                XMLElement entryEl = entries.get(i);
                                try {
                                    RoutingTableEntry entry = new RoutingTableEntry(entryEl);
                                    entries_.add(entry);
                                }
                                catch (Exception e) {
                                    // ignore; log the bad CM routing table entry
                                    CMIndications.logException(new CMException(
                                            "cmErrRoutingTableBadEntry",
                                            new CMException.Parm("Entry", Integer.toString(i))));
                                }
                            }
                        }
                    }
                }
            }
        }
        finally {
            // The results are released even when the query or parsing throws.
            if (results != null) {
                results.release();
            }
        }
    }

    public String evaluate(Object criteria, int routingType) {
        // Null criteria means there are no hints at all, so no entry is tried.
        if (criteria == null) return null;
        String serverGroupName = null;
        if (hasEntries()) {
            Iterator<RoutingTableEntry> i = entries_.iterator();
            // The loop stops at the first non-null name, so entry order sets the priority when
            // several entries would match.
            while (i.hasNext() && serverGroupName == null) {
                RoutingTableEntry entry = i.next();
                serverGroupName = entry.evaluate(criteria, routingType);
            }
        }
        return serverGroupName;
    }

    public boolean hasEntries() {
        return (entries_ != null) && (entries_.size() > 0);
    }
}
