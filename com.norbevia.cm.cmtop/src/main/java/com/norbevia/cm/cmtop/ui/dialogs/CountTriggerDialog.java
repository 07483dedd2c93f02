package com.norbevia.cm.cmtop.ui.dialogs;

import com.norbevia.cm.cmtools.core.dialogs.AbstractCMToolsDialog;
import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;
import com.norbevia.cm.cmtop.core.data.triggers.CMTopTriggerConstants;
import com.norbevia.cm.cmtop.core.data.triggers.CountTrigger;
import com.norbevia.cm.cmtop.core.data.triggers.actions.CMTopTriggerAction;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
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

/**
 * This dialog creates/edits count based triggers
 *
 */
public class CountTriggerDialog extends AbstractCMToolsDialog {
	
	private static final String TYPE_ABOVE = "Above";
	private static final String TYPE_BELOW = "Below";
	private static final String TYPE_EQUAL = "Equal";
	
	private static final String[] TYPES = {
		TYPE_ABOVE,
		TYPE_BELOW,
		TYPE_EQUAL
	};
	private static final String[] SUBJECTS = new String[CMTopTriggerConstants.SUPPORTED_TABLE_TRIGGER_TOPICS.size()];
	static {
		CMTopTriggerConstants.SUPPORTED_TABLE_TRIGGER_TOPICS.toArray(SUBJECTS);
	}
	
	private Text m_textName;
	private Text m_textThreshhold;
	private Combo m_comboType;
	private Label m_labelActionSummary;
	private Button m_buttonActionEdit;
	private Combo m_comboSubjects;
	private Composite actionComp;
	
	private CountTrigger m_basedOnTrigger;
	//The generated trigger based on input
	private CountTrigger m_generatedTrigger;
	private CMTopTriggerAction m_action;
	//True if used to edit given trigger, false if new trigger is to be created
	private boolean isEditDialog;
	
	/**
	 * Creates a dialog box to create count based triggers
	 * @param parent The shell above this dialog
	 */
	public CountTriggerDialog(Shell parent) {
		super(parent, "Count Based Trigger");
	}
	
	/**
	 * Creates a dialog box to edit an existing trigger
	 * @param parent The shell above this dialog
	 * @param basedOn The trigger to edit with this dialog
	 */
	public CountTriggerDialog(Shell parent, CountTrigger basedOn) {
		// Edit mode depends on isEditDialog being set before createDialogArea runs, which happens
		// when the dialog is opened.
		this(parent);
		m_basedOnTrigger = basedOn;
		isEditDialog = true;
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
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
		m_comboType = GUIHelper.createCombo(trigComp, SWT.DROP_DOWN  | SWT.READ_ONLY, TYPES, null);
		GUIHelper.createLabel(trigComp, SWT.NONE, "Threshhold:");
		m_textThreshhold = GUIHelper.createText(trigComp, SWT.BORDER, null);
		GridData data = new GridData();
		data.widthHint = 40;
		m_textThreshhold.setLayoutData(data);
		Composite subjectComp = new Composite(parent, SWT.NONE);
		subjectComp.setLayout(new GridLayout(4, false));
		GUIHelper.createLabel(subjectComp, SWT.NONE, "Subject:");
		m_comboSubjects = GUIHelper.createCombo(subjectComp, SWT.DROP_DOWN  | SWT.READ_ONLY, SUBJECTS, null);
		
		//Action stuff
		actionComp = new Composite(parent, SWT.NONE);
		actionComp.setLayout(new GridLayout(3, false));
		actionComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		GUIHelper.createLabel(actionComp, SWT.NONE, "Action:");
		m_labelActionSummary = GUIHelper.createLabel(actionComp, SWT.NONE, "(none)");
		m_labelActionSummary.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		m_buttonActionEdit = GUIHelper.createButton(actionComp, SWT.PUSH, "Edit", new SelectionListener() {
			
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			
			public void widgetSelected(SelectionEvent e) {
				TriggerActionDefinitionDialog dialog = new TriggerActionDefinitionDialog(
						CountTriggerDialog.this.getParentShell(), CountTriggerDialog.this.m_action);
				//If we were successful then this will return the action to use
				if (dialog.open() == Window.OK) {
					setAction(dialog.getGeneratedAction());
				}
			}
		});
		m_buttonActionEdit.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));
		//If editing, set values into GUI
		if(isEditDialog) {
			reflectTrigger(m_basedOnTrigger);
		}
		return parent;
	}
	
	/**
	 * Reflects the settings of the trigger onto the GUI
	 * @param trigger The trigger to reflect settings of
	 * 			Can not contain nulls
	 */
	private void reflectTrigger(CountTrigger trigger) {
		String name = trigger.getName();
		String type = convertIntToType(trigger.getType());
		int threshhold = trigger.getThreshhold();
		String subject = trigger.getTopic();
		m_textName.setText(name);
		m_textThreshhold.setText(Integer.toString(threshhold));
		String[] items = m_comboSubjects.getItems();
		for(int i=0; i < items.length; i++) {
			if (items[i].equals(subject)) {
				m_comboSubjects.select(i);
				break;
			}
		}
		items = m_comboType.getItems();
		for(int i=0; i < items.length; i++) {
			if (items[i].equals(type)) {
				m_comboType.select(i);
				break;
			}
		}
		//Sets the value on the action summary GUI
		setAction(trigger.getTriggerAction());
	}
	
	/**
	 * Sets this dialogs currently defined action
	 * @param action The new action this dialog will use
	 * 			Can not equal null
	 */
	private void setAction(CMTopTriggerAction action) {
		m_action = action;
		//Set GUI summary
		m_labelActionSummary.setText(m_action.getDescriptor());
		// The composite is laid out again so the label can resize to fit the new descriptor text.
		actionComp.layout(true);
	}
	
	/**
	 * Gets the generated trigger
	 * @return The generated trigger based on defined GUI
	 * 			If cancel was pressed null will be returned
	 */
	public CountTrigger getGeneratedTrigger() {
		return m_generatedTrigger;
	}
	
	/**
	 * Generates a new trigger based on current settings of GUI
	 * @return The new generated trigger
	 */
	private CountTrigger generateTrigger() {
		String name = m_textName.getText();
		int type = convertTypeToTriggerType(m_comboType.getItem(
				m_comboType.getSelectionIndex()));
		// This cannot throw from okPressed, because getError has already parsed the same text with
		// Integer.parseInt.
		int threshhold = Integer.parseInt(m_textThreshhold.getText());
		String subject = m_comboSubjects.getItem(m_comboSubjects.getSelectionIndex());
		return new CountTrigger(name, m_action, subject, type, threshhold);
	}
	
	/**
	 * Converts the type of a trigger defined in the GUI into
	 * 	one that can be processed by the CountTrigger
	 * @param type The GUI representation of the trigger
	 * @return The trigger type, or -1 if it is not mapped to a type
	 */
	private int convertTypeToTriggerType(String type) {
		// These codes 0, 1 and 2 must match convertIntToType so that an edited trigger shows the
		// same type it was saved with.
		if (TYPE_ABOVE.equals(type)) {
			return CountTrigger.TRIGGER_ABOVE;
		}
		else if (TYPE_BELOW.equals(type)) {
			return CountTrigger.TRIGGER_BELOW;
		}
		else if (TYPE_EQUAL.equals(type)) {
			return CountTrigger.TRIGGER_EQUAL;
		}
		// The value -1 is only reachable if the combo holds a string outside TYPES; getError
		// ensures some item is selected.
		return -1;
	}
	
	/**
	 * Converts the type of a trigger as an integer constant
	 * 	to a type that can be used by the GUI
	 * @param type The integer constant representation of the trigger
	 * @return The GUI representation of the trigger
	 */
	private String convertIntToType(int type) {
		// Any code other than 0, 1 or 2 is shown as Above. Saving an edit without changing the
		// type will then store 0.
		switch (type) {
		case CountTrigger.TRIGGER_ABOVE:
			return TYPE_ABOVE;
		case CountTrigger.TRIGGER_BELOW:
			return TYPE_BELOW;
		case CountTrigger.TRIGGER_EQUAL:
			return TYPE_EQUAL;
		}
		return TYPE_ABOVE;
	}
	
	@Override
	protected void okPressed() {
		// getError checks every field that generateTrigger and commitChangesToTrigger read.
		// Without it, an empty selection would pass index -1 to getItem, and bad threshold text
		// would make parseInt throw.
		String error = getError();
		if (error != null) {
			MessageDialog.openError(this.getShell(), "Error", error);
		}
		else {
			if (isEditDialog) {
				commitChangesToTrigger();
			}
			else {
				m_generatedTrigger = generateTrigger();
			}
			// super.okPressed is only reached after validation passes, so on an error the dialog
			// stays open for correction.
			super.okPressed();
		}
	}
	
	/**
	 * Commits the changes in the generated trigger based on the GUI to
	 * 	the base trigger, as defined in the constructor
	 */
	private void commitChangesToTrigger() {
		String name = m_textName.getText();
		// All values are read and parsed before the setters below run, so the edited trigger is
		// only modified once every value is known.
		int threshhold = Integer.parseInt(m_textThreshhold.getText());
		int type = convertTypeToTriggerType(m_comboType.getItem(
				m_comboType.getSelectionIndex()));
		String subject = m_comboSubjects.getItem(m_comboSubjects.getSelectionIndex());
		m_basedOnTrigger.setName(name);
		m_basedOnTrigger.setTopic(subject);
		m_basedOnTrigger.setTriggerAction(m_action);
		m_basedOnTrigger.setType(type);
		m_basedOnTrigger.setThreshhold(threshhold);
	}
	
	/**
	 * Gets whether an error would exist if this dialog was committed in it's current state
	 * @return An error message if OK button will throw an error
	 * 		Otherwise null
	 */
	private String getError() {
		// Checks run in a fixed order and only the first problem is returned, starting with the
		// name.
		if (m_textName.getText().equals("")) {
			return "A name must be provided";
		}
		try {
			Integer.parseInt(m_textThreshhold.getText());
		} catch (NumberFormatException e) {
			return "Threshhold must a an integer";
		}
		if (m_comboType.getSelectionIndex() == -1) {
			return "You must select a type";
		}
		if (m_comboSubjects.getSelectionIndex() == -1) {
			return "You must select a subject";
		}
		if (m_action == null) {
			return "You must define an action";
		}
		return null;
	}
	
}
