package com.norbevia.cm.cmtop.ui.widgets;

import com.norbevia.cm.cmtop.core.data.triggers.actions.CMTopTriggerAction;

import org.eclipse.swt.widgets.Composite;

/**
 * This class regroups the behavior of a set of editing widgets required to edit triggers.
 */
abstract public class AbstractActionDefinitionComposite  extends Composite
{
    /**
     * Helper constructor for subclasses of Composite
     * @param parent parent composite (see SWT)
     * @param style style to be used for the widget
     */
    public AbstractActionDefinitionComposite(Composite parent, int style)
    {
        // Forwards straight to the SWT constructor; subclasses build their widgets after this
        // returns, so no child controls exist yet here.
        super(parent, style);
    }
    
    /**
     * Updates the widgets to hold the data from the action specified.
     * @param action an action that this editor can handle
     */
    abstract public void reflect(CMTopTriggerAction action);
    
    /**
     * Checks if this editor can generate an action of this type.
     * @param action an action
     * @return true if the editor can generate an action of the same type as the parameter
     */
    abstract public boolean canHandle(CMTopTriggerAction action);
    
    /**
     * Checks if the editor is in a valid state and can generate a valid action.
     * @return a valid error string if the editor is not in a valid state or null if it is ok to
     * generate an action.
     */
    abstract public String getError();
    
    /**
     * Returns an action that this editor has generated from user interaction.
     * @return the generated action
     */
    abstract public CMTopTriggerAction generateAction();
    
}
