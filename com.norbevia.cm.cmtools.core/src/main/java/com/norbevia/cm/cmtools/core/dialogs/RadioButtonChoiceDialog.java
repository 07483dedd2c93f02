package com.norbevia.cm.cmtools.core.dialogs;

import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;

/**
 * A dialog for presenting a set of radio buttons to the user and responding to
 * his choice.
 */
public class RadioButtonChoiceDialog extends AbstractCMToolsDialog {
    
    /** A radio button for each choice. */
    private Button[] m_buttons;
    /** The choices to present to the user. */
    private String[] m_choices;
    /** The choice made by the user. Set on close based on which button he clicked. */ 
    private String m_selection;
    /** The index of the choice made by the user. */
    private int m_selectionIndex = -1;
    
    /**
     * Constructor
     * @param parent The parent shell.
     * @param title The title for the dialog box.
     * @param choices The set of choices to present to the user.
     */
    public RadioButtonChoiceDialog(Shell parent, String title, String[] choices) { 
        super(parent, title); 
        m_choices = choices; 
    }
    
    /**
     * The dialog's own button bar goes under the radio group in the same single-column layout.
     */
    protected Control createContents(Composite parent) {
        parent.setLayout(new GridLayout(1, false));
        
        Group buttonGroup = new Group(parent, SWT.NONE); 
        buttonGroup.setLayout(new GridLayout(1, false)); 
        
        m_buttons = new Button[m_choices.length];
        
        for (int i = 0; i < m_choices.length; i++) { 
            // No listener is attached; the chosen button is read only when OK is pressed.
            m_buttons[i] = GUIHelper.createButton(buttonGroup, SWT.RADIO, m_choices[i], null); 
        }; 
        
        Control buttons = createButtonBar(parent);
        buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
        return parent;
    }
    
    /**
     * Reads the selection before the dialog closes, while the radio buttons still exist. If no
     * button is selected, m_selection stays null and m_selectionIndex stays -1.
     */
    protected void okPressed() { 
        for (int i = 0; i < m_buttons.length; i++) { 
            if (m_buttons[i].getSelection()) { 
                m_selection = m_choices[i]; 
                m_selectionIndex = i;
            }; 
        }; 
        super.okPressed();
    }
    
    /**
     * 
     * @return The choice made by the user.
     */
    public String getSelection() { return m_selection; }
    /**
     * 
     * @return The index of choice made by the user.
     */
    public int getSelectionIndex() { return m_selectionIndex; }
    
}
