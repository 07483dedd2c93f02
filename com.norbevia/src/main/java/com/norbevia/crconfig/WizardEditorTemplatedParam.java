/*
 * Opens a wizard dialog for editing the instances of a templated parameter. Before the dialog is
 * shown, it snapshots the current, deleted and new instance lists. If the dialog does not end with
 * OK, the snapshots are restored. On OK, only the current instance is reset. getEditorValue
 * returns null, so any edits stay inside the WizardTemplatedParameterData object.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.WizardTemplatedParameterData;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JTextField;

public class WizardEditorTemplatedParam
	extends EditorDialog
{
	private WizardTemplatedParameterData m_wizardTempParam;

	/**
	 * These lists are snapshots, and they are replaced with fresh clones on every action. The
	 * empty lists assigned here are only placeholders until the first action runs.
	 */
	private ArrayList m_lDeletedInstances = new ArrayList();
	private ArrayList m_lInstances = new ArrayList();
	private ArrayList m_lNewInstances = new ArrayList();

	public WizardEditorTemplatedParam(
		Container owner,
		JTextField textField,
		boolean isTextFieldEditable,
		CnfgButton button,
		WizardTemplatedParameterData wtparam)
	{
		super(owner, textField, isTextFieldEditable, button);
		m_wizardTempParam = wtparam;
	}

	/*
	 * (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	public void actionPerformed(ActionEvent e)
	{
		CnfgWizard cw = CnfgWizard.getInstance();
		if (m_parent != null && cw != null)
		{
			CnfgWizardDialog dlg = null;

			// A JDialog parent gets a dialog built with a false flag, while a CnfgWizardFrame
			// parent uses the other constructor. Any other parent leaves dlg null, so nothing is
			// shown, although the entry page is still generated.
			if (JDialog.class.isInstance(m_parent))
			{
				dlg = new CnfgWizardDialog((JDialog) m_parent, cw, false);
			}
			else if (CnfgWizardFrame.class.isInstance(m_parent))
			{
				dlg = new CnfgWizardDialog((CnfgWizardFrame) m_parent, cw);
			}

			CnfgWizardPage cwp = cw.generateEntryPage(m_wizardTempParam);
			if (cwp != null && dlg != null)
			{
				// Cloning happens before the dialog opens, so the wizard's edits affect only the
				// live lists and the clones keep the state from before the edit.
				m_lInstances = m_wizardTempParam.cloneInstances(m_wizardTempParam.getInstancesList());
				m_lDeletedInstances = m_wizardTempParam.cloneInstances(m_wizardTempParam.getDeletedInstancesList());
				m_lNewInstances = m_wizardTempParam.cloneInstances(m_wizardTempParam.getNewInstancesList());

				dlg.refresh(cwp);
				dlg.show();
				// Wizard pages are cleaned up after show returns, whether the outcome was OK or
				// cancel.
				cw.cleanWizardPages(cwp);
				if (!dlg.isOK())
				{
					m_wizardTempParam.resetInstancesList();
					m_wizardTempParam.setInstancesList(m_lInstances);
					m_wizardTempParam.setDeletedInstancesList(m_lDeletedInstances);
					m_wizardTempParam.setNewInstancesList(m_lNewInstances);
				}
				else
				{
					m_wizardTempParam.resetCurInstance();
				}
			}
			m_parent.requestFocus();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.norbevia.crconfig.EditorDialog#getEditorValue()
	 */
	public Object getEditorValue()
	{
		// There is no value to hand back through the editor, because the edited instances live in
		// m_wizardTempParam.
		return null;
	}

}
