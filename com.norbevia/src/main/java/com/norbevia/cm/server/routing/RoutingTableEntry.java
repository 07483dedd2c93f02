/*
 * Pairs a routing rule built from the "rule" child with a nonempty "serverGroupName" value, and
 * yields that name when the rule matches.
 */
package com.norbevia.cm.server.routing;

import com.norbevia.cm.server.XMLElement;

public class RoutingTableEntry {

  private BaseRoutingRule rule_;
  private String serverGroupName_;

  public RoutingTableEntry(XMLElement entryEl) {
    XMLElement rruleEl = entryEl.getOptionalChildWithName("rule");
    if (rruleEl != null) {
      rule_ = BaseRoutingRule.createRoutingRule(rruleEl);
    }
    XMLElement servergroupEl = entryEl.getOptionalChildWithName("serverGroupName");
    if (servergroupEl != null && servergroupEl.value_ != null && servergroupEl.value_.length() > 0) {
      serverGroupName_ = servergroupEl.value_;
    }
    // A missing child or an empty name fails construction here, so evaluate never meets a null
    // rule_.
    if (rule_ == null || serverGroupName_ == null) {
      throw new IllegalArgumentException("Invalid routing table entry; unspecified rule or serverGroupName");
    }
  }

  public String evaluate(Object obj, int routingType) {
    if (rule_.evaluate(obj, routingType)) {
      return serverGroupName_;
    }
    // Null means the rule rejected this object.
    return null;
  }

}
