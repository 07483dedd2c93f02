/*
 * Defines a row-filter trigger through a dialog with these inputs: a name, a pass type with an
 * optional integer threshold, a subject topic, a filter picked from that subject's list in
 * FilterChooserDialog, and an action from TriggerActionDefinitionDialog. Given an existing
 * trigger, the dialog runs in edit mode: reflectTrigger fills the widgets from it, and OK writes
 * the values back into that same object. Otherwise OK builds a new CMTopRowFilterTrigger, which
 * getGeneratedTrigger returns. The chosen filter and action live in fields and are displayed
 * through setFilter and setAction. okPressed closes the dialog only after getError finds every
 * input valid.
 */
package com.norbevia.cm.cmtop.ui.dialogs;

import com.norbevia.cm.cmtools.core.dialogs.AbstractCMToolsDialog;
import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;
import com.norbevia.cm.cmtop.core.data.filters.CMTopRowFilter;
import com.norbevia.cm.cmtop.core.data.triggers.CMTopRowFilterTrigger;
import com.norbevia.cm.cmtop.core.data.triggers.CMTopTriggerConstants;
import com.norbevia.cm.cmtop.core.data.triggers.actions.CMTopTriggerAction;
import com.norbevia.cm.cmtop.ui.filters.CMTopRowFilterList;
import com.norbevia.cm.cmtop.ui.filters.CMTopRowFilterListProvider;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class RowFilterTriggerDialog extends AbstractCMToolsDialog
{
    
    private static final String TYPE_ALL_PASS = "All Pass";
    private static final String TYPE_NONE_PASS = "None Pass";
    private static final String TYPE_ANY_PASS = "Any Pass";
    private static final String TYPE_THRESHHOLD_PASS = "Threshhold Number Passed";
    private static final String TYPE_THRESHHOLD_DONTPASS = "Threshhold Number Not Passed";
    
    /**
     * This order fixes the type combo's items, so index 0, "All Pass", is the type selected by
     * default in createDialogArea.
     */
    private static final String[] TYPES =
    {
        TYPE_ALL_PASS,
        TYPE_NONE_PASS,
        TYPE_ANY_PASS,
        TYPE_THRESHHOLD_PASS,
        TYPE_THRESHHOLD_DONTPASS
    };
    /**
     * Sized to the topic collection so that the static block's toArray fills this array in place.
     * The field must come before the block so it is initialised first.
     */
    private static final String[] SUBJECTS = new String[CMTopTriggerConstants.SUPPORTED_TABLE_TRIGGER_TOPICS.size()];
    static
    {
        CMTopTriggerConstants.SUPPORTED_TABLE_TRIGGER_TOPICS.toArray(SUBJECTS);
    }
    
    private Text m_textName;
    private Text m_textThreshhold;
    private Combo m_comboType;
    private Combo m_comboSubjects;
    
    private Composite actionComp;
    private Composite filterComp;
    
    private Label m_labelActionSummary;
    private Label m_labelFilterSummary;
    private Button m_buttonActionEdit;
    
    private CMTopRowFilter m_filter;
    private CMTopTriggerAction m_action;
    private CMTopRowFilterTrigger m_basedOnTrigger;
    private CMTopRowFilterTrigger m_generatedTrigger;
    private CMTopRowFilterListProvider m_filterListProvider;
    
    /**
     * True only when an existing trigger was passed in; it decides between reflecting and
     * committing that trigger or generating a new one.
     */
    private boolean isEditDialog;
    
    public RowFilterTriggerDialog(Shell parent, CMTopRowFilterListProvider provider)
    {
        this(parent, null, provider);
    }
    
    public RowFilterTriggerDialog(Shell parent, CMTopRowFilterTrigger basedOn, CMTopRowFilterListProvider provider)
    {
        super(parent, "Row Filter Based Trigger");
        m_filterListProvider = provider;
        if (basedOn != null)
        {
            m_basedOnTrigger = basedOn;
            isEditDialog = true;
        }
    }

    protected Control createDialogArea(Composite parent)
    {
        parent.setLayout(new GridLayout(1, false));
        
        Composite nameComp = new Composite(parent, SWT.NONE);
        nameComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        nameComp.setLayout(new GridLayout(2, false));
        
        GUIHelper.createLabel(nameComp, SWT.NONE, "Name:");
        m_textName = GUIHelper.createText(nameComp, SWT.BORDER, null);
        m_textName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        Composite trigComp = new Composite(parent, SWT.NONE);
        trigComp.setLayout(new GridLayout(4, false));
        GUIHelper.createLabel(trigComp, SWT.NONE, "Type:");
        // This listener reads m_textThreshhold, which is created a few lines later. That works
        // because the listener runs only on user selection, and the programmatic select(0) below
        // sends no selection event.
        m_comboType = GUIHelper.createCombo(trigComp, SWT.DROP_DOWN | SWT.READ_ONLY, TYPES, new SelectionListener()
        {
            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }

            public void widgetSelected(SelectionEvent e)
            {
                int index = m_comboType.getSelectionIndex();
                if (index != -1)
                {
                    String type = m_comboType.getItem(index);
                    // Only the two threshold types enable the field. Switching to another type
                    // clears it so no stale number remains, and getError checks the field only
                    // while it is enabled.
                    if (type.equals(TYPE_THRESHHOLD_PASS) || type.equals(TYPE_THRESHHOLD_DONTPASS))
                        m_textThreshhold.setEnabled(true);
                    else
                    {
                        m_textThreshhold.setText("");
                        m_textThreshhold.setEnabled(false);
                    }
                }
            }
        });
        m_comboType.select(0);
        
        GUIHelper.createLabel(trigComp, SWT.NONE, "Threshhold:");
        m_textThreshhold = GUIHelper.createText(trigComp, SWT.BORDER, null);
        m_textThreshhold.setEnabled(false);
        
        GridData data = new GridData();
        data.widthHint = 40;
        m_textThreshhold.setLayoutData(data);
        
        Composite subjectComp = new Composite(parent, SWT.NONE);
        subjectComp.setLayout(new GridLayout(4, false));
        GUIHelper.createLabel(subjectComp, SWT.NONE, "Subject:");
        m_comboSubjects = GUIHelper.createCombo(subjectComp, SWT.DROP_DOWN | SWT.READ_ONLY, SUBJECTS, new SelectionListener()
        {
            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }

            public void widgetSelected(SelectionEvent e)
            {
                // Changing the subject drops the current filter when it is not in the new
                // subject's list, because filters are picked per subject. For example, a filter
                // chosen under the first subject is cleared once a subject whose list lacks it is
                // selected.
                if (m_filter != null)
                {
                    int index = m_comboSubjects.getSelectionIndex();
                    if (index != -1)
                    {
                        String subject = m_comboSubjects.getItem(index);
                        CMTopRowFilterList newList = m_filterListProvider.getListForSubject(subject);
                        if (!newList.getFilters().contains(m_filter))
                            setFilter(null);
                    }
                }
            }
        });
        m_comboSubjects.select(0);
        
        filterComp = new Composite(parent, SWT.NONE);
        filterComp.setLayout(new GridLayout(3, false));
        filterComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GUIHelper.createLabel(filterComp, SWT.NONE, "Filter");
        m_labelFilterSummary = GUIHelper.createLabel(filterComp, SWT.NONE, "(none)");
        m_labelFilterSummary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GUIHelper.createButton(filterComp, SWT.PUSH, "Edit", new SelectionListener()
        {
            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }

            public void widgetSelected(SelectionEvent e)
            {
                // get the selected subject
                int subjectIndex = m_comboSubjects.getSelectionIndex();
                // The chooser shows the list of the currently selected subject, and its result
                // replaces m_filter only on OK.
                if (subjectIndex != -1)
                {
                    String subject = m_comboSubjects.getItem(subjectIndex);
                    
                    CMTopRowFilterList list = m_filterListProvider.getListForSubject(subject);
                    if (list != null)
                    {
                        FilterChooserDialog dialog = new FilterChooserDialog(getParentShell(), list);
                        if (dialog.open() == Dialog.OK)
                            setFilter(dialog.getChosenFilter());
                    }
                }
            }
        });
        
        actionComp = new Composite(parent, SWT.NONE);
        actionComp.setLayout(new GridLayout(3, false));
        actionComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GUIHelper.createLabel(actionComp, SWT.NONE, "Action:");
        m_labelActionSummary = GUIHelper.createLabel(actionComp, SWT.NONE, "(none)");
        m_labelActionSummary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        
        m_buttonActionEdit = GUIHelper.createButton(actionComp, SWT.PUSH, "Edit", new SelectionListener()
        {
            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }

            public void widgetSelected(SelectionEvent e)
            {
                // The current action, which may be null, seeds the action dialog; Cancel keeps the
                // old action.
                TriggerActionDefinitionDialog dialog = new TriggerActionDefinitionDialog(getParentShell(), m_action);
                if (dialog.open() == Dialog.OK)
                    setAction(dialog.getGeneratedAction());
            }
        });
        m_buttonActionEdit.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        
        // The widgets must exist before reflectTrigger can fill them, so edit mode runs at the end
        // of createDialogArea.
        if (isEditDialog)
            reflectTrigger(m_basedOnTrigger);
        
        return parent;
    }

    /**
     * The action must not be null because its descriptor is shown. The relayout lets the label
     * resize to the new text.
     */
    private void setAction(CMTopTriggerAction action)
    {
        m_action = action;
        m_labelActionSummary.setText(m_action.getDescriptor());
        actionComp.layout(true);
    }
    
    /**
     * Passing null resets the label to "(none)", and getError then reports the filter as missing.
     */
    private void setFilter(CMTopRowFilter filter)
    {
        m_filter = filter;
        if (m_filter != null)
            m_labelFilterSummary.setText(m_filter.getName() + " - " + m_filter.getSummary());
        else
            m_labelFilterSummary.setText("(none)");
        filterComp.layout(true);
    }
    
    protected void okPressed()
    {
        String error = getError();
        if (error != null)
            MessageDialog.openError(getShell(), "Error", error);
        else
        {
            // Edit mode changes the passed trigger and leaves m_generatedTrigger null; create mode
            // builds a new trigger.
            if (isEditDialog)
                commitToTrigger();
            else
                m_generatedTrigger = generateTrigger();
            super.okPressed();            
        }
    }

    /**
     * Checks run in order, and the first failure's message is returned; null means every input is
     * valid. For example, name "x" with the threshold field enabled and holding "2.5" yields the
     * integer message before the filter and action checks run.
     */
    private String getError()
    {
        String name = m_textName.getText();
        if (name.trim().equals(""))
            return "You must provide a name.";
        
        if (m_textThreshhold.isEnabled())
        {
            try
            {
                Integer.parseInt(m_textThreshhold.getText());
            }
            catch (NumberFormatException e)
            {
                return "The trigger type you chose requires a threshhold. Threshholds must be integers.";
            }
        }
        
        if (m_comboType.getSelectionIndex() == -1)
            return "You must chose a trigger type";
        if (m_comboSubjects.getSelectionIndex() == -1)
            return "You must choose a subject";
        if (m_filter == null)
            return "You must choose a filter";
        if (m_action == null)
            return "You must choose an action";
        return null;
    }
    
    private CMTopRowFilterTrigger generateTrigger()
    {
        String name = m_textName.getText();
        int type = typeStringToInt(m_comboType.getItem(m_comboType.getSelectionIndex()));
        String subject = m_comboSubjects.getItem(m_comboSubjects.getSelectionIndex());
        int threshhold = 0;
        // A disabled threshold field means a non-threshold type, stored as 0. getError has already
        // confirmed that an enabled field parses as an integer.
        if (m_textThreshhold.isEnabled())
            threshhold = Integer.parseInt(m_textThreshhold.getText());
        
        return new CMTopRowFilterTrigger(name, m_filter, m_action, subject, type, threshhold);
    }
    
    private void commitToTrigger()
    {
        String name = m_textName.getText();
        int type = typeStringToInt(m_comboType.getItem(m_comboType.getSelectionIndex()));
        String subject = m_comboSubjects.getItem(m_comboSubjects.getSelectionIndex());
        int threshhold = 0;
        if (m_textThreshhold.isEnabled())
            threshhold = Integer.parseInt(m_textThreshhold.getText());
        
        // Fields are set one by one on the existing object, so any code holding that trigger sees
        // the edit without the object being replaced.
        m_basedOnTrigger.setName(name);
        m_basedOnTrigger.setTriggerType(type);
        m_basedOnTrigger.setThreshhold(threshhold);
        m_basedOnTrigger.setTopic(subject);
        m_basedOnTrigger.setFilter(m_filter);
        m_basedOnTrigger.setTriggerAction(m_action);
    }
    
    /**
     * Null in edit mode and after Cancel; set only when OK created a new trigger.
     */
    public CMTopRowFilterTrigger getGeneratedTrigger()
    {
        return m_generatedTrigger;
    }

    /**
     * Text that matches no label maps to TRIGGER_ANY_PASS; the read-only combo offers only the
     * TYPES entries.
     */
    private int typeStringToInt(String type)
    {
        if (TYPE_ALL_PASS.equals(type))
            return CMTopRowFilterTrigger.TRIGGER_ALL_PASS;
        if (TYPE_NONE_PASS.equals(type))
            return CMTopRowFilterTrigger.TRIGGER_NONE_PASS;
        if (TYPE_ANY_PASS.equals(type))
            return CMTopRowFilterTrigger.TRIGGER_ANY_PASS;
        if (TYPE_THRESHHOLD_PASS.equals(type))
            return CMTopRowFilterTrigger.TRIGGER_THRESHHOLD_PASS;
        if (TYPE_THRESHHOLD_DONTPASS.equals(type))
            return CMTopRowFilterTrigger.TRIGGER_THRESHHOLD_DONTPASS;
        return CMTopRowFilterTrigger.TRIGGER_ANY_PASS;
    }

    /**
     * Unknown constants fall back to the "Any Pass" label, which reflectTrigger then selects in
     * the type combo.
     */
    private String typeIntToString(int type)
    {
        switch(type)
        {
            case CMTopRowFilterTrigger.TRIGGER_ALL_PASS:
                return TYPE_ALL_PASS;
            case CMTopRowFilterTrigger.TRIGGER_NONE_PASS:
                return TYPE_NONE_PASS;
            case CMTopRowFilterTrigger.TRIGGER_ANY_PASS:
                return TYPE_ANY_PASS;
            case CMTopRowFilterTrigger.TRIGGER_THRESHHOLD_PASS:
                return TYPE_THRESHHOLD_PASS;
            case CMTopRowFilterTrigger.TRIGGER_THRESHHOLD_DONTPASS:
                return TYPE_THRESHHOLD_DONTPASS;
        }
        return TYPE_ANY_PASS;
    }
    
    private void reflectTrigger(CMTopRowFilterTrigger trigger)
    {
        // The action and filter go through their setters so the summary labels update along with
        // the fields.
        String name = trigger.getName();
        String topic = trigger.getTopic();
        int type = trigger.getTriggerType();
        String stype = typeIntToString(type);
        int threshhold = trigger.getThreshhold();
        
        setAction(trigger.getTriggerAction());
        setFilter(trigger.getFilter());
        
        m_textName.setText(name);
        
        // threshold types keep their value editable
        if (type == 4 || type == 3)
        {
            // The threshold is filled and enabled only for raw type values 3 and 4. For other
            // types the field stays disabled and empty, as createDialogArea left it.
            m_textThreshhold.setText(Integer.toString(threshhold));
            m_textThreshhold.setEnabled(true);
        }
        
        // Combo select() does not fire selection listeners, so the threshold state is set directly
        // above and the subject listener does not clear m_filter here. A topic not found in
        // SUBJECTS leaves the default first subject selected.
        String[] items = m_comboSubjects.getItems();
        for (int i = 0; i < items.length; i++)
        {
            if (items[i].equals(topic))
            {
                m_comboSubjects.select(i);
                break;
            }
        }
        
        // The type label is matched the same way. typeIntToString always returns one of the TYPES
        // strings, so some entry matches.
        items = m_comboType.getItems();
        for (int i = 0; i < items.length; i++)
        {
            if (items[i].equals(stype))
            {
                m_comboType.select(i);
                break;
            }
        }
    }
}
