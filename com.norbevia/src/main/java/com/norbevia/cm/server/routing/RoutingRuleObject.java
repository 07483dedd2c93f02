/*
 * Routing rule that matches when the request's hints include every hint the rule lists for each
 * object class. The constructor reads objectClass/value pairs from the rule's hints element into
 * classMap_. evaluate then checks those pairs against the class-to-hint-set map built by
 * RoutingManager.
 */
package com.norbevia.cm.server.routing;

import com.norbevia.cm.properties.CMObjectClass;
import com.norbevia.cm.server.XMLElement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class RoutingRuleObject extends BaseRoutingRule {
    /**
     * This is null when the rule has no hints element or that element has no children, and
     * evaluate then accepts any ROUTE_BY_OBJECT input.
     */
    private HashMap classMap_; // object class names to HashSet of hint values

    public RoutingRuleObject(XMLElement ruleEl) {
        XMLElement hintsEl = ruleEl.getOptionalChildWithName("hints");
        if (hintsEl != null) {
            if (hintsEl.hasChildren()) {
                classMap_ = new HashMap();
                Iterator i = hintsEl.children_.iterator();
                while (i.hasNext()) {
                    XMLElement hintEl = (XMLElement)i.next();
                    if (hintEl != null) {
                        String objectClass = null;
                        String value = null;
                        XMLElement objectClassEl = hintEl.getOptionalChildWithName("objectClass");
                        if (objectClassEl != null && objectClassEl.value_ != null && objectClassEl.value_.length() > 0) {
                            objectClass = objectClassEl.value_;
                        }
                        XMLElement valueEl = hintEl.getOptionalChildWithName("value");
                        if (valueEl != null && valueEl.value_ != null && valueEl.value_.length() > 0) {
                            value = valueEl.value_;
                        }
                        // Null children are skipped, but a child missing either a non-empty
                        // objectClass or a non-empty value makes the whole rule throw.
                        if (objectClass != null && value != null) {
                            // Data classes are folded into the PACKAGE key the same way
                            // RoutingManager folds collected hints, so both sides use the same
                            // keys.
                            if (RoutingManager.DATA_CLASSES.contains(objectClass)) {
                                objectClass = CMObjectClass.PACKAGE.getName();
                            }
                            // Several hint elements for one class add to a single set, and a
                            // repeated value is stored once.
                            HashSet hintSet = (HashSet)classMap_.get(objectClass);
                            if (hintSet == null) {
                                hintSet = new HashSet();
                                classMap_.put(objectClass, hintSet);
                            }
                            hintSet.add(value);
                        }
                        else {
                            throw new IllegalArgumentException("Invalid routing rule; "
                                    + "unspecified objectClass or hint value");
                        }
                    }
                }
            }
        }
    }

    @Override
    public boolean evaluate(Object input, int routingType) {
        // Any other routing type never matches.
        if (routingType != RoutingManager.ROUTE_BY_OBJECT) return false;

        if (classMap_ != null) {
            // The input is cast to the class-to-hint-set map that RoutingManager builds from
            // content and user hints.
            HashMap inputClassMap = (HashMap)input;
            Set ruleClasses = classMap_.keySet();
            Iterator ruleClassIterator = ruleClasses.iterator();
            // Matching is a subset test: each rule class must be present and each of its hints
            // contained, while extra classes or hints in the input do not matter. For example,
            // rule {PACKAGE: {a}} matches input {PACKAGE: {a, b}} but not {X: {a}}.
            while (ruleClassIterator.hasNext()) {
                String ruleClass = (String)ruleClassIterator.next();
                HashSet inputHintSet = (HashSet)inputClassMap.get(ruleClass);
                // if we have a rule for a class, then the input class must also have a hint set
                if (inputHintSet == null) {
                    return false;
                }
                HashSet ruleHintSet = (HashSet)classMap_.get(ruleClass);
                Iterator ruleHintIterator = ruleHintSet.iterator();
                while (ruleHintIterator.hasNext()) {
                    String ruleHint = (String)ruleHintIterator.next();
                    // each hint in the rule set for the class must exist in the hint set for the same class in the input
                    if (!inputHintSet.contains(ruleHint)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

}
