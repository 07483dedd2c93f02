/*
 * Edits one save-stack-trace action. The widgets are a heading, a group with two radio buttons for
 * plain text or XML, a "create new file each time" checkbox, and a file path field with a Browse
 * button. The constructor builds every widget, so the other methods may be called right after it.
 * reflect copies an action into the widgets, and generateAction builds a new action from them.
 * generateAction does not reject an empty path, so callers are expected to check getError first.
 */
package com.norbevia.cm.cmtop.ui.widgets;

import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;
import com.norbevia.cm.cmtop.core.data.triggers.actions.CMTopTriggerAction;
import com.norbevia.cm.cmtop.core.data.triggers.actions.SaveStackTraceToFileAction;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

/**
 * Composite for editing SaveStackTraceToFileActions.
 */
public class SaveStackTraceDefinitionComposite extends AbstractActionDefinitionComposite
{
    
    private Text m_textFile;
    private Button m_buttonSaveAsXML;
    private Button m_buttonSaveAsText;
    private Button m_buttonAppendTimestamp;
    
    public SaveStackTraceDefinitionComposite(Composite parent, int style)
    {
        super(parent, style);
        constructGUI();
    }

    private void constructGUI()
    {
        setLayout(new GridLayout(1, false));
        GUIHelper.createLabel(this, 1, "Save Stack Trace Action");

        Group typeGroup = new Group(this, SWT.NONE);
        typeGroup.setLayout(new FillLayout(SWT.HORIZONTAL));
        m_buttonSaveAsText = GUIHelper.createButton(typeGroup, SWT.RADIO, 
                "Save as plain text", null);
        m_buttonSaveAsXML = GUIHelper.createButton(typeGroup, SWT.RADIO, 
                "Save as XML", null);
        // XML is preselected, so a fresh editor shows the same type that generateAction falls back
        // to.
        m_buttonSaveAsXML.setSelection(true);        

        // This checkbox maps to the action's appendTimestamp flag, which reflect reads and
        // generateAction writes.
        m_buttonAppendTimestamp = GUIHelper.createButton(this, SWT.CHECK,
                "Create new file each time", null);
        
        Composite filePart = new Composite(this, SWT.NONE);
        // The three columns hold the label, the text field and the Browse button in one row, and
        // only the text field grows with the width.
        filePart.setLayout(new GridLayout(3, false));
        filePart.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        GUIHelper.createLabel(filePart, SWT.NONE, "File:");
        m_textFile = GUIHelper.createText(filePart, SWT.BORDER, null);
        m_textFile.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));   
        GUIHelper.createButton(filePart, SWT.PUSH, "Browse...", 
                new SelectionListener()
                {
                    public void widgetDefaultSelected(SelectionEvent e)
                    {
                        // A default selection, such as Enter on the focused button, acts like a
                        // click.
                        widgetSelected(e);
                    }

                    public void widgetSelected(SelectionEvent e)
                    {
                        // A SAVE dialog lets the user name a file that does not exist yet. open
                        // returns null on cancel, and the field then keeps its old text.
                        FileDialog dialog = new FileDialog(getShell(), SWT.SAVE);
                        String path = dialog.open();
                        if (path != null)
                        {
                            m_textFile.setText(path);
                        }
                    }
               }
           );

    }
    
    @Override
    public void reflect(CMTopTriggerAction action)
    {
        // The cast throws ClassCastException for any other action type, so callers should check
        // canHandle first.
        SaveStackTraceToFileAction saveAction = (SaveStackTraceToFileAction) action;
        m_textFile.setText(saveAction.getFile().getAbsolutePath());
        // type 1 is plain text, type 0 is XML
        if (saveAction.getType() == SaveStackTraceToFileAction.AS_PLAINTEXT)
        {
            // Both radio buttons are set explicitly because setSelection on one SWT radio button
            // does not clear its siblings. A type that matches neither constant leaves the
            // previous selection as it was.
            m_buttonSaveAsText.setSelection(true);
            m_buttonSaveAsXML.setSelection(false);
        }
        else if (saveAction.getType() == SaveStackTraceToFileAction.AS_XML)
        {
            m_buttonSaveAsXML.setSelection(true);
            m_buttonSaveAsText.setSelection(false);
        }
        m_buttonAppendTimestamp.setSelection(saveAction.getAppendTimestamp());
    }

    @Override
    public String getError()
    {
        String file = m_textFile.getText();
        // Whitespace-only text such as "   " counts as empty. Any other text passes, even if it is
        // not a usable path.
        if (file.trim().equals(""))
        {
            return "File cannot be empty";
        }
        return null;
    }

    @Override
    public boolean canHandle(CMTopTriggerAction action)
    {
        return action instanceof SaveStackTraceToFileAction;
    }

    @Override
    public CMTopTriggerAction generateAction()
    {
        // The untrimmed text is used, so leading or trailing spaces stay in the file name.
        File saveTo = new File(m_textFile.getText());
        boolean appendTimestamp = m_buttonAppendTimestamp.getSelection();
        int type;
        if (m_buttonSaveAsText.getSelection())
        {
            type = SaveStackTraceToFileAction.AS_PLAINTEXT;
        }
        else if (m_buttonSaveAsXML.getSelection())
        {
            type = SaveStackTraceToFileAction.AS_XML;
        }
        else
        {
            // If neither radio button is selected, the type falls back to XML.
            type = SaveStackTraceToFileAction.AS_XML;
        }
        return new SaveStackTraceToFileAction(saveTo, appendTimestamp, type);
    }

}
