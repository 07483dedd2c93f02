/*
 * Turns plug-in parameters into one condition and two actions during initialize, then on each
 * upgrade call runs one of the actions depending on that condition. Exactly one of 'if' or
 * 'unless' must be given, and 'unless' is wrapped in Unless. The condition and actions are built
 * by the factory, so initialize must run before upgrade, or the fields stay null. Each upgrade
 * reports either success with an empty data map or an error holding the exception message.
 */
package com.norbevia.cm.plugin.cm.upgrade.common;

import com.norbevia.cclcfgapi.ICCLConfiguration;
import com.norbevia.cm.plugin.Interface.CMPluginDescriptor;
import com.norbevia.cm.plugin.Interface.CMUpgradeData;
import com.norbevia.cm.plugin.Interface.CMUpgradePlugin;
import com.norbevia.cm.plugin.Interface.CMUpgradeResult;
import com.norbevia.cm.plugin.cm.upgrade.common.actions.Action;
import com.norbevia.cm.plugin.cm.upgrade.common.conditions.Condition;
import com.norbevia.cm.plugin.cm.upgrade.common.conditions.Unless;
import com.norbevia.cm.plugin.cm.upgrade.utils.CMUpgradeResultFactory;
import com.norbevia.cm.util.CMDataUpgradeUtils;

import java.util.Collections;
import java.util.Map;

/**
 * Runs the 'then' action if the configured condition is met, the 'else' action otherwise.
 * 
 */
public class IfThenElse implements CMUpgradePlugin {

    /**
     * Parameter 'if'.
     */
    public static final String PARAM_IF = "if";
    
    /**
     * Parameter 'unless'.
     */
    public static final String PARAM_UNLESS = "unless";
    
    /**
     * Parameter 'then'.
     */
    public static final String PARAM_THEN = "then";

    /**
     * Parameter 'else'.
     */
    public static final String PARAM_ELSE = "else";
    
    /**
     * Used only while initializing, to turn the parameter XML into condition and action objects.
     */
    private ConditionAndActionFactory conditionAndActionFactory;
    
    /**
     * Already wrapped in Unless when configured through 'unless', so upgrade treats both cases the
     * same way.
     */
    private Condition ifCondition;
    
    private Action thenAction;
    
    private Action elseAction;

    
    
    /**
     * Constructor.
     * 
     * @param conditionAndActionFactory Factory to use, injected.
     */
    public IfThenElse(ConditionAndActionFactory conditionAndActionFactory) {
        this.conditionAndActionFactory = conditionAndActionFactory;
    }

    
    /**
     * Constructor.
     */
    public IfThenElse() {
        this(new ConditionAndActionFactory());
    }
    
    
    
    public void initialize(CMPluginDescriptor desc, ICCLConfiguration config) throws Exception {
        initializeCondition(desc);
        initializeActions(desc);
    }



    private void initializeCondition(CMPluginDescriptor desc) throws Exception {
        String ifString = desc.getParameter(PARAM_IF);
        String unlessString = desc.getParameter(PARAM_UNLESS);
        // Both parameters missing and both present are rejected, so exactly one condition source
        // remains.
        if ((null == ifString) && (null == unlessString)) {
            throw new Exception ("One of the parameters '" + PARAM_IF + "' or '" + PARAM_UNLESS + "' must be defined.");
        }
        if ((null != ifString) && (null != unlessString)) {
            throw new Exception ("Only one of the parameters '" + PARAM_IF + "' or '" + PARAM_UNLESS + "' may be defined.");
        }
        boolean isUnless = null != unlessString; 
        ifCondition = conditionAndActionFactory.getCondition(isUnless ? unlessString : ifString);
        if (isUnless) {
            ifCondition = new Unless(ifCondition);
        }
    }

    
    private void initializeActions(CMPluginDescriptor desc) throws Exception {
        String thenString = desc.getParameter(PARAM_THEN);
        String elseString = desc.getParameter(PARAM_ELSE);
        // The factory returns a NullAction for a null string, so an absent 'then' or 'else' makes
        // that branch a no-op instead of failing later.
        thenAction = conditionAndActionFactory.getAction(thenString);
        elseAction = conditionAndActionFactory.getAction(elseString);
    }



    @Override
    public CMUpgradeResult upgrade(CMUpgradeData data) throws Exception {
        
        // Data from deployment is ignored with a null result, so the condition and actions run
        // only for other upgrade data.
        if (CMDataUpgradeUtils.getIsFromDeployment(data)) {
            return null;
        }

        CMUpgradeResult result = null;
        try {
            // The condition is evaluated anew on every call and takes no argument from data.
            if (ifCondition.isConditionMet()) {
                thenAction.execute();
            } else {
                elseAction.execute();
            }
            Map<String, String> empty = Collections.emptyMap();
            result = CMUpgradeResultFactory.createSuccessUpgradeResult(empty);
        } catch (Exception e) {
            // Any failure in the condition or the actions becomes an error result instead of
            // propagating.
            result = CMUpgradeResultFactory.createErrorUpgradeResult(e.getMessage());
        }
        return result;
    }

    

    public void terminate() throws Exception {
        // nothing to do here
    }



    /**
     * @return The ifCondition.
     */
    public Condition getCondition() {
        // When 'unless' was used, this is the Unless wrapper; it is null before initialize.
        return ifCondition;
    }

}
