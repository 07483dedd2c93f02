package com.norbevia.cm.plugin.cm.upgrade.common;

import com.norbevia.cm.plugin.cm.upgrade.common.actions.Action;
import com.norbevia.cm.plugin.cm.upgrade.common.actions.NullAction;
import com.norbevia.cm.plugin.cm.upgrade.common.actions.RunScriptAction;
import com.norbevia.cm.plugin.cm.upgrade.common.conditions.CapabilityExists;
import com.norbevia.cm.plugin.cm.upgrade.common.conditions.Condition;
import com.norbevia.cm.plugin.cm.upgrade.common.conditions.ObjectExists;

import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Utility class for parsing condition and actions from their XML string representation.
 * 
 */
public class ConditionAndActionFactory {

    /**
     * Parameter 'condition'.
     */
    public static final String PARAM_CONDITION = "condition";


    /** Condition capabilityExists */
    public static final String CONDITION_CAPABILITYEXISTS = "capabilityExists";

    /** Condition objectExists */
    public static final String CONDITION_OBJECTEXISTS = "objectExists";
    
    /** Action runScript */
    public static final String ACTION_RUNSCRIPT = "runScript";

    /**
     * @param conditionXml XML string representation of a condition.
     * @return Condition the condition object.
     * @throws Exception Thrown if condition is unknown or could not be parsed successfully.
     */
    public Condition getCondition(String conditionXml) throws Exception {
        // The element name chooses the implementation, and its own configure reads the rest of the
        // element.
        Element root = getParameterValueElement(conditionXml);
        String conditionName = root.getName();
        Condition condition;
        if (CONDITION_CAPABILITYEXISTS.equals(conditionName)) {
            condition = new CapabilityExists();
        } else if (CONDITION_OBJECTEXISTS.equals(conditionName)) {
            condition = new ObjectExists();
        } else {
            throw new Exception("Unknown condition: '" + conditionName + "'");
        }
        condition.configure(root);
        return condition;
    }

    /**
     * @param actionXml XML string representation of an action.
     * @return Action the action object.
     * @throws Exception Thrown if action is unknown or could not be parsed successfully.
     */
    public Action getAction(String actionXml) throws Exception {
        // A missing action parameter becomes a NullAction, so the 'then' and 'else' branches are
        // both optional.
        if (null == actionXml) {
            return new NullAction();
        }
        Element root = getParameterValueElement(actionXml);
        String actionName = root.getName();
        if (ACTION_RUNSCRIPT.equals(actionName)) {
            Action action = new RunScriptAction();
            action.configure(root);
            return action;
        }
        throw new Exception("Unkown action: '" + actionName + "'");
    }
    

    /**
     * Parses a parameter value for conditions and actions. Returns the node that
     * represents the 
     * <code><pre>
     *      &lt;parameterValue&gt;
     *          &lt;[condition]&gt;
     *              ...
     *          &lt;/[condition]&gt;
     *      &lt;/parameterValue&gt;
     * </pre></code>
     * for further processing.
     * 
     * @param xml The XML string representation of the parameter value.
     * @return Node 
     * @throws Exception 
     */
    private Element getParameterValueElement(String xml) throws Exception {
        // Only the first child of the root is used; any further siblings are ignored.
        Document doc = DocumentHelper.parseText(xml);
        Element paramEle = doc.getRootElement();
        Iterator<Element> elementIt = paramEle.elementIterator();
        if (!elementIt.hasNext()) {
            throw new Exception("Error parsing parameter, missing mandatory child element:\n" + xml);
        }
        return elementIt.next();
    }

}
