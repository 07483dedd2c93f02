/*
 * Edits a system password parameter in a dialog that asks for the password and a confirmation. The
 * starting value comes from the selected row when the editor sits in the main table, or otherwise
 * from an earlier entry or the bound parameter. On OK the new password is stored in m_password and
 * editing stops. Any other outcome, including a parent that is neither a Frame nor a Dialog,
 * cancels editing.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.Parameter;
import com.norbevia.crconfig.data.SystemPasswordParameter;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.JTextField;

public class EditorSystemPassword extends EditorCredential
{
    public EditorSystemPassword(Container parent, JTextField textField,
            boolean isSupportContext)
    {
        super(parent, textField, isSupportContext);
    }

    public EditorSystemPassword(Container parent, JTextField textField,
            boolean isSupportContext, CnfgButton button)
    {
        super(parent, textField, isSupportContext, button);
    }

    public EditorSystemPassword(Container parent, JTextField textField,
            boolean isSupportContext, CnfgButton button, Parameter param)
    {
        super(parent, textField, isSupportContext, button, param);
    }

    public void actionPerformed(ActionEvent e)
    {
        String sPassword = null;
        String sParamLabel = "";
        if (isInTable())
        {
            // The lowest selected row supplies the value. -1 means no selection, which leaves the
            // password null and the label empty.
            int row = CRConfigFrame.getInstance().cCnfgTable.getSelectionModel()
                    .getMinSelectionIndex();
            if (row != -1)
            {
                Parameter parm = CRConfigFrame.getInstance().cCnfgTableModel
                        .getItem(row);
                // The exact class is compared, so subclasses of SystemPasswordParameter are not
                // used as a source.
                if (parm != null
                        && parm.getClass() == SystemPasswordParameter.class)
                {
                    sPassword = (String) ((SystemPasswordParameter) parm)
                            .getPart();
                    sParamLabel = parm.getLabel();
                }
            }
        }
        else
        {
            // A password already entered in this editor takes precedence. The label is set only
            // when the parameter is used instead, so later edits get a title with an empty label.
            sPassword = m_password;
            if (sPassword == null && m_param != null
                    && m_param.getClass() == SystemPasswordParameter.class)
            {
                sPassword = (String) ((SystemPasswordParameter) m_param)
                        .getPart();
                sParamLabel = m_param.getLabel();
            }
        }
        DialogGetCredential dlg;
        Object[] args = new Object[] { sParamLabel };
        String sDiagTitle = CnfgResource.getMessage(
                "Title.DialogEditValue.Parameter", args);
        if (java.awt.Frame.class.isInstance(m_parent))
            dlg = new DialogGetCredential((Frame) m_parent, sDiagTitle, "",
                    "Label.DialogEditCredential.password",
                    "Label.DialogEditCredential.confirm", true, sPassword);
        else if (java.awt.Dialog.class.isInstance(m_parent))
            dlg = new DialogGetCredential((Dialog) m_parent, sDiagTitle, "",
                    "Label.DialogEditCredential.password",
                    "Label.DialogEditCredential.confirm", true, sPassword);
        else
            dlg = null;
        if (dlg != null)
        {
            dlg.show();
            // m_bOK is read only after show returns. If it is false, control falls through to
            // cancelCellEditing and m_password stays unchanged.
            if (dlg.m_bOK)
            {
                m_password = dlg.m_password;
                m_parent.requestFocus();
                stopCellEditing();
                return;
            }
        }
        m_parent.requestFocus();
        cancelCellEditing();
    }

    /**
     * The value is the stored password, not the text field's content.
     */
    public Object getCellEditorValue()
    {
        return m_password;
    }

}
