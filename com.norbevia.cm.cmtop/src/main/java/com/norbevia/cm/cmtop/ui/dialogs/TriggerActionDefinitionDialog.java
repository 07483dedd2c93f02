package com.norbevia.cm.cmtop.ui.dialogs;

import com.norbevia.cm.cmtools.core.dialogs.AbstractCMToolsDialog;
import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;
import com.norbevia.cm.cmtop.core.data.triggers.actions.CMTopTriggerAction;
import com.norbevia.cm.cmtop.core.data.triggers.actions.SaveStackTraceToFileAction;
import com.norbevia.cm.cmtop.ui.widgets.AbstractActionDefinitionComposite;
import com.norbevia.cm.cmtop.ui.widgets.SaveStackTraceDefinitionComposite;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * Dialog that lets the user pick a trigger action type, edit its settings in a matching editor
 * and, on OK, produce the resulting action for the caller to read with getGeneratedAction.
 */
public class TriggerActionDefinitionDialog extends AbstractCMToolsDialog
{
    /** The index of the stack trace action within the list */
    private final static int ACTIONS_STACKTRACE_INDEX = 0;

    /** The display names of the different actions to choose from */
    private final static String ACTIONS[] =
    {
        "Save stack trace to file"
    };

    /** The control used to show all the different actions */
    private List m_listActions;

    /** The composite that's contained within the parent composite */
    private Composite m_compFilterEditorContainer;

    /** The filter editor composite that's hosted by this dialog */
    private AbstractActionDefinitionComposite m_compFilterEditor;

    /** The internal value used to keep track of what item was selected last - used to see if update is necessary. */
    private int currentSelection = -1;

    /**
     * The action that is created by interacting with the dialog - this needs to be retrieved by the calling object.
     */
    private CMTopTriggerAction m_generatedAction;

    /** Whether this dialog instance has been made for editing an existing action */
    private boolean isEditDialog;

    /** The action that is being based on */
    private CMTopTriggerAction m_basedOn;

    /**
     * Construct a new dialog object.
     *
     * @param parent The parent of the dialog.
     * @param basedOn The action to edit, or null to create a new one.
     */
    public TriggerActionDefinitionDialog(Shell parent, CMTopTriggerAction basedOn)
    {
        // When basedOn is null the dialog stays in create mode and nothing is reflected on
        // opening.
        super(parent, "Trigger Action Chooser");

        // Should we reflect on certain action?
        if(basedOn != null)
        {
            // Both fields are only set together, so isEditDialog being true implies m_basedOn is
            // not null.
            m_basedOn = basedOn;
            isEditDialog = true;
        }
    }

    /**
     * @see com.norbevia.cm.cmtools.core.dialogs.AbstractCMToolsDialog#createDialogArea(org.eclipse.swt.widgets.Composite)
     */
    @Override
    protected Control createDialogArea(final Composite parent)
    {
        // The outerparent composite
        parent.setLayout(new GridLayout(2, false));

        // The actions composite
        Composite actionsChooserComp = new Composite(parent, SWT.NONE);
        actionsChooserComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
        actionsChooserComp.setLayout(new GridLayout(1, false));
        GUIHelper.createLabel(actionsChooserComp, SWT.NONE, "Choose an action type:");

        // The list of actions
        m_listActions = GUIHelper.createList(actionsChooserComp, SWT.SINGLE | SWT.BORDER, ACTIONS, new SelectionListener()
        {
            // A double click or Enter on a row is handled exactly like a plain selection.
            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }

            public void widgetSelected(SelectionEvent e)
            {
                // Returns -1 when nothing is selected, which leaves the editor untouched.
                int index = m_listActions.getSelectionIndex();

                // Only refresh if an item was really selected and if the selection has actually changed
                if( (index != -1) && ((currentSelection == -1) || (currentSelection != index)))
                {
                    // Get rid of the previous editor
                    if((m_compFilterEditor != null) && !m_compFilterEditor.isDisposed()) m_compFilterEditor.dispose();

                    // Show the new editor
                    switch(index)
                    {
                        case ACTIONS_STACKTRACE_INDEX:
                            // Index 0 must stay in step with the position of the stack trace entry
                            // in ACTIONS; adding an action means adding both a display name and a
                            // case here.
                            m_compFilterEditor = new SaveStackTraceDefinitionComposite(m_compFilterEditorContainer, SWT.NONE);

                            // Inform the grid that there's a new child (without this, the newly added child may be rendered over the last)
                            parent.layout(true);

                            // Pack the dialog up!
                            getShell().pack(true);
                            break;
                    }
                }

                // Update the current selection
                currentSelection = index;
            }
        });

        // Add the grid data to the list
        m_listActions.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));

        // The filter settings edit container
        m_compFilterEditorContainer = new Composite(parent, SWT.NONE);
        // FillLayout makes the single hosted editor take the whole container area.
        m_compFilterEditorContainer.setLayout(new FillLayout());

        // Filler
        GUIHelper.createLabel(parent, SWT.NONE, "");

        // Should we reflect?
        if(isEditDialog) reflect(m_basedOn);

        // The parent itself is returned as the dialog area, since it already carries the grid
        // layout and children.
        return parent;
    }

    /**
     * Populate the user interface with the values from the action that was based on.
     *
     * @param action The trigger action being based on
     */
    private void reflect(CMTopTriggerAction action)
    {
        // Determine the action type
        if(action instanceof SaveStackTraceToFileAction)
        {
            // Set the composite of choice
            m_compFilterEditor = new SaveStackTraceDefinitionComposite(m_compFilterEditorContainer, SWT.NONE);

            // Automatically select the stack trace action
            m_listActions.setSelection(ACTIONS_STACKTRACE_INDEX);
            currentSelection = ACTIONS_STACKTRACE_INDEX;
        }

        // Reflect
        m_compFilterEditor.reflect(action);
    }

    /**
     * Get the action that has been generated.
     *
     * @return An {@link com.norbevia.cm.cmtop.core.data.triggers.actions.CMTopTriggerAction CMTopTriggerAction} object, null if no action has been generated.
     */
    public CMTopTriggerAction getGeneratedAction()
    {
        // Null until OK has been pressed with a valid editor.
        return m_generatedAction;
    }

    /**
     * If the OK button is pressed, some post processing needs to happen to make sure the action was created correctly.
     */
    @Override
    protected void buttonPressed(int buttonId)
    {
        if(buttonId == IDialogConstants.OK_ID)
        {
            // With no editor chosen, OK does nothing and the dialog stays open.
            if(m_compFilterEditor != null)
            {
                // A non-null message means the editor's input is invalid; the dialog then stays
                // open.
                String errorMsg = m_compFilterEditor.getError();

                if(errorMsg != null) MessageDialog.openError(getShell(), "Error", errorMsg);

                else
                {
                    // The action is generated only after validation passes, so getGeneratedAction
                    // stays null on cancel or error.
                    m_generatedAction = m_compFilterEditor.generateAction();

                    // Call the superclass' function
                    super.buttonPressed(buttonId);
                }
            }
        }

        else super.buttonPressed(buttonId);
    }
}
