package com.norbevia.cm.cmtop.ui.dialogs;

import com.norbevia.cm.cmtools.core.dialogs.AbstractCMToolsDialog;
import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;
import com.norbevia.cm.cmtop.CMTopPlugin;
import com.norbevia.cm.cmtop.core.data.CMTopConstants;
import com.norbevia.cm.cmtop.core.data.CMTopMasterRow;
import com.norbevia.cm.cmtop.core.data.filters.RuleBasedRowFilter;

import java.io.IOException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Dialog for creating or editing a rule based filter on a data set
 * 
 */
public class CMTopRuleBasedFilterDialog extends AbstractCMToolsDialog {
	
	/**
	 * The array is sized from the set and then filled by toArray, so the operation combo lists the
	 * symbols in the set's iteration order.
	 */
	private static String[] SYMBOLS = new String[CMTopConstants.FILTER_SYMBOLS.size()];
	static {
		CMTopConstants.FILTER_SYMBOLS.toArray(SYMBOLS);
	}
	/**
	 * This is the reduced operation list used for columns whose data type is 0, which this dialog
	 * treats as String. adjustOperationCombo swaps between this list and SYMBOLS.
	 */
	private static String[] SYMBOLS_STRINGSUPPORTED = new String[CMTopConstants.FILTER_SYMBOLS_STRING_SET.size()];
	static {
		CMTopConstants.FILTER_SYMBOLS_STRING_SET.toArray(SYMBOLS_STRINGSUPPORTED);
	}
	
	//Used to determine possible operations and data types
	private CMTopMasterRow m_schema;
	//Used to lay out the dialog again after createDialogArea method
	private Composite m_parent;
	//GUI components
	private Combo m_comboColumn;
	private Combo m_comboOperations;
	private Text m_textOperand;
	private Text m_textName;
	private Composite m_compInfoLine;
	private Label m_labelInfoLine;
	private Label m_labelErrorImage;
	private Image m_imageError;
	//The generated filter based on user input, will be null if cancel pressed
	private RuleBasedRowFilter m_generatedFilter;
	//The filter being edited, null when creating a new filter
	private RuleBasedRowFilter m_basedOn;
	/**
	 * This starts true because the operation combo is first built from the full SYMBOLS list. It
	 * must stay in step with whichever list the combo currently holds, or adjustOperationCombo
	 * will skip a needed swap.
	 */
	private boolean showingFullOperationsList = true;
	//True if used to edit given filter, false if new filter is to be created
	private boolean isEditDialog;

	public CMTopRuleBasedFilterDialog(Shell parent, CMTopMasterRow schema) {
		this(parent, schema, null);
	}
	
	/**
	 * Creates a new instance of this dialog
	 * @param parent The parent shell above this dialog
	 * @param schema The master schema being applied to
	 * @param basedOn Filter containing details to be edited
	 * 			null to create a new filter
	 */
	public CMTopRuleBasedFilterDialog(Shell parent, CMTopMasterRow schema, RuleBasedRowFilter basedOn) {
		super(parent, "CMTopFilter");
		this.m_schema = schema;
		this.m_basedOn = basedOn;
		if (m_basedOn != null) {
			isEditDialog = true;
		}
		// The image is created on the parent shell's display when the dialog is constructed,
		// before createDialogArea runs.
		createImages(parent);
	}
	
	/**
	 * Loads icons used on GUI
	 * @param shell The shell whose display the images are created on
	 */
	private void createImages(Shell shell) {
		try {
			URL newFilterURL = CMTopPlugin.getDefault().getBundle().getEntry("/icons/error.gif");
			// An IOException is swallowed here, which leaves m_imageError null; setInfoText then
			// shows text without an icon.
			this.m_imageError = new Image(shell.getDisplay(), newFilterURL.openStream());
		} catch (IOException e) {}
	}
	
	/**
	 * Returns the filter based on input data
	 * If cancel pressed value will equal null
	 * @return The filter based on input data
	 */
	public RuleBasedRowFilter getGeneratedFilter() {
		return m_generatedFilter;
	}
	
	/**
	 * Sets text contained at the bottom of the GUI
	 * Will also display an image if non-null is passed
	 * @param text The text to set or null...
	 * 			If null the empty string will be passed
	 * @param toDisplay The image to display, or null for no image
	 */
	private void setInfoText(String text, Image toDisplay) {
		if (text != null) {
			m_labelInfoLine.setText(text);
		}
		else {
			m_labelInfoLine.setText("");
		}
		m_labelErrorImage.setImage(toDisplay);
		//Ensure everything is visible
		m_parent.layout(true);
	}
	
	@Override
	protected Control createDialogArea(Composite parent) {
		// This parent is kept so that setInfoText can re-lay out the dialog after the message text
		// changes.
		this.m_parent = parent;
		parent.setLayout(new GridLayout(1, false));
		Composite nameComp = new Composite(parent, SWT.NONE);
		nameComp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		nameComp.setLayout(new GridLayout(2, false));
		GUIHelper.createLabel(nameComp, SWT.NONE, "Name:");
		m_textName = GUIHelper.createText(nameComp, SWT.BORDER, null);
		m_textName.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		Composite filterPart = new Composite(parent, SWT.NONE);
		filterPart.setLayout(new GridLayout(3, false));
		this.m_comboColumn = GUIHelper.createCombo(filterPart, SWT.DROP_DOWN | SWT.READ_ONLY, 
				m_schema.getColumnNames(), new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			
			public void widgetSelected(SelectionEvent e) {
				// Both selections are read before adjustOperationCombo runs. Replacing the combo
				// items clears its selection, so the previous operator has to be captured first.
				int columnIndex = m_comboColumn.getSelectionIndex();
				int operatorIndex = m_comboOperations.getSelectionIndex();
				String currentSelection = null;
				if (operatorIndex != -1) {
					currentSelection = m_comboOperations.getItem(operatorIndex);
				}
				String column = null;
				if (columnIndex != -1) {
					column = m_comboColumn.getItem(columnIndex);
				}
				// When the list was swapped, the old operator is selected again only if it exists
				// in the new list. Otherwise the operation combo is left with no selection, and
				// validation then treats it as not yet chosen.
				boolean comboItemsChanged = adjustOperationCombo(column);
				if (comboItemsChanged && (currentSelection != null)) {
					//Find the same selection in new list
					String[] vals = m_comboOperations.getItems();
					for (int i = 0; i < vals.length; i++) {
						if (vals[i].equals(currentSelection)) {
							m_comboOperations.select(i);
							break;
						}
					}
				}
				updateStatusOnGUI();
			}
		});
		GridData data = new GridData();
		data.widthHint = 100;
		m_comboColumn.setLayoutData(data);
		this.m_comboOperations = GUIHelper.createCombo(filterPart, SWT.DROP_DOWN | 
				SWT.READ_ONLY, SYMBOLS, new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
					widgetSelected(e);
			}
			
			public void widgetSelected(SelectionEvent e) {
				updateStatusOnGUI();
			}
		});
		//Setup the text field for the operand
		this.m_textOperand = GUIHelper.createText(filterPart, SWT.BORDER, null);
		m_textOperand.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {}
			public void focusLost(FocusEvent e) {
				updateStatusOnGUI();
			}
		});
		data = new GridData();
		data.widthHint = 100;
		m_textOperand.setLayoutData(data);
		//Info line
		this.m_compInfoLine = new Composite(parent, SWT.NONE);
		m_compInfoLine.setLayout(new GridLayout(2, false));
		m_labelErrorImage = new Label(m_compInfoLine, SWT.NONE);
		m_labelInfoLine = GUIHelper.createLabel(m_compInfoLine, SWT.NONE, "");
		//If editing, fill in previous values
		if (isEditDialog) {
			fillInFields(m_basedOn);
		}
		return parent;
	}
	
	//Returns true if anything happened to the contents of operations list
	/**
	 * Adjusts the operations displayed in the operations combo
	 * 	If column is of String type then the string-safe operations will be set
	 * 	otherwise a full set of operations will be set
	 * @param column The currently selected column
	 * 			If null then it is not checked for type, but a full set is used
	 * @return true if items were set on combo
	 * 			false if current items remained
	 */
	private boolean adjustOperationCombo(String column) {
		if ((column != null) && isStringColumn(column)) {
			if (!showingFullOperationsList) {
				return false;
			}
			m_comboOperations.setItems(SYMBOLS_STRINGSUPPORTED);
			showingFullOperationsList = false;
		}
		else {
			if (showingFullOperationsList) {
				return false;
			}
			m_comboOperations.setItems(SYMBOLS);
			showingFullOperationsList = true;
		}
		return true;
	}
	
	//Assumes all items are filled in
	/**
	 * Fills in text fields for when editing a filter
	 * @param filter The filter to load data from
	 * 			All fields must be in this filter, no nulls allowed
	 */
	private void fillInFields(RuleBasedRowFilter filter) {
		String name = filter.getName();
		String operation = filter.getOperation();
		String column = filter.getColumn();
		// Calling toString here requires a non-null operand, as the method comment demands.
		String operand = filter.getOperand().toString();
		//Date columns are shown in the date/time format
		if ((filter.getColDataType() == CMTopConstants.DATATYPEENUM_DATETIME_INT) && (filter.getOperand() instanceof Date)) {
			operand = CMTopConstants.DATETIME_FORMAT.format((Date) filter.getOperand());
		}
		// The combo must hold the right list for the column type before the stored operation is
		// matched below. Otherwise a string-only operation could be looked up in the wrong list
		// and left unselected.
		adjustOperationCombo(column);
		m_textName.setText(name);
		m_textOperand.setText(operand);
		String[] operations = m_comboOperations.getItems();
		for (int i = 0 ; i < operations.length; i++) {
			if (operations[i].equals(operation)) {
				m_comboOperations.select(i);
				break;
			}
		}
		String[] columns = m_comboColumn.getItems();
		for(int i=0; i < columns.length; i++) {
			if (columns[i].equals(column)) {
				m_comboColumn.select(i);
				break;
			}
		}
	}
	
	/**
	 * Returns whether or not the given column name stands for
	 * 	a column with a string data type
	 * @param col The column name
	 * @return true if the column is of String data type 
	 * 			false otherwise, or if column does not exist
	 */
	private boolean isStringColumn(String col) {
		// Only type 0 counts as a String column. Any other value, including whatever getDataType
		// returns for an unknown name, gives false and therefore the full operation list.
		if (m_schema.getDataType(col) == CMTopConstants.DATATYPEENUM_STRING_INT) {
			return true;
		}
		return false;
	}
	
	private void updateStatusOnGUI() {
		// Passing false for both checks means that while fields are still unselected, or the name
		// is empty, the info line shows no error. Those are only reported when OK is pressed.
		String errorMsg = getErrorMessage(false, false);
		// If the error icon failed to load in createImages, m_imageError is null and only the text
		// is shown.
		Image errorIcon = errorMsg == null ? null : this.m_imageError;
		setInfoText(errorMsg, errorIcon);
	}
	
	/**
	 * Gets an error message describing the current state of the dialog
	 * @param combosMustBeSelected If true a message is generated if
	 * 			combos are not selected, if false, null is returned in that case
	 * @param validateName Whether the name should be validated (not empty)
	 * @return An error message, or null if no problems
	 */
	private String getErrorMessage(boolean combosMustBeSelected, boolean validateName) {
		// A missing column is reported ahead of a missing operator, so at most one message is
		// produced per call.
		int columnComboIndex = m_comboColumn.getSelectionIndex();
		int operatorComboIndex = m_comboOperations.getSelectionIndex();
		if (columnComboIndex == -1) {
			if (combosMustBeSelected) {
				return "A column must be selected";
			}
			return null;
		}
		else if (operatorComboIndex == -1) {
			if (combosMustBeSelected) {
				return "An operator must be selected";
			}
			return null;
		}
		String result = null;
		String columnVal = m_comboColumn.getItem(m_comboColumn.getSelectionIndex());
		int colDataType = m_schema.getDataType(columnVal);
		String operator = m_comboOperations.getItem(operatorComboIndex);
		boolean operatorIsStringBased = CMTopConstants.isStringBasedOperation(operator);
		String operand = m_textOperand.getText();
		
		// A column missing from the schema is reported instead of any operand check.
		if (m_schema.containsColumnName(columnVal)) {
			// String-based operators accept any operand text. Type checks apply only to the other
			// operators.
			if (!operatorIsStringBased) {
				switch(colDataType) {
				// For a String column with a non-string operator, only the operator's
				// applicability is checked, and the operand itself is not parsed.
				case CMTopConstants.DATATYPEENUM_STRING_INT:
					if (!CMTopConstants.isOperableOnString(operator)) {
						result = new StringBuilder("The operation '").append(operator)
							.append("' cannot be applied to column '").append(columnVal)
							.append("'\nThe column is of type String").toString();
					}
					break;
				case CMTopConstants.DATATYPEENUM_LONG_INT:
					try {
						Long.parseLong(operand);
					} catch(NumberFormatException e) {
						result = new StringBuilder("Could not parse '").append(operand)
							.append("' into a Long").toString();
					}
					break;
				case CMTopConstants.DATATYPEENUM_DOUBLE_INT:
					try {
						Double.parseDouble(operand);
					} catch(NumberFormatException e) {
						result = new StringBuilder("Could not parse '").append(operand)
							.append("' into a Double").toString();
					}
					break;
				case CMTopConstants.DATATYPEENUM_DATETIME_INT:
					try {
						CMTopConstants.DATETIME_FORMAT.parse(operand);
					} catch(ParseException e) {
						result = new StringBuilder("Could not parse '").append(operand)
							.append("' into a Date,\nCorrect format is ")
							.append(CMTopConstants.DATETIME_FORMAT.toPattern())
							.toString();
					}
					break;
				// Unknown type codes get no operand check; getOperand then keeps the operand as a
				// String.
				default:
					//Unknown column type, nothing to validate
					break;
				}
			}
			//String operations are fine.
		}
		else {
			result = new StringBuilder("Column '").append(columnVal).append("' does not appear in tables").toString();
		}
		
		// The name check runs last, so an empty name replaces any other error found above.
		if (validateName && (this.m_textName.getText().equals(""))) {
			result = "A name must be provided";
		}
		return result;
	}
	
	@Override
	protected void buttonPressed(int buttonId) {
		// OK is handled here rather than through okPressed. On a validation error the dialog stays
		// open so the user can correct the input.
		if (buttonId == IDialogConstants.OK_ID) {
			String error = getErrorMessage(true, true);
			if (error != null) {
				MessageDialog.openError(this.getParentShell(), "Error", error);
			}
			else {
				try {
					//If it is an edit dialog, commit the values to the filter
					if (isEditDialog) {
						commitChangesToFilter();
					}
					else { //Generate a new filter based on values
						m_generatedFilter = generateFilter();
					}
				} catch (Exception e) {
					MessageDialog.openError(this.getParentShell(), "Error", 
							new StringBuilder("Unable to create Filter due to Exception:\n")
							.append(e.getMessage()).toString());
				}
				this.close();
			}
		}
		else {
			super.buttonPressed(buttonId);
		}
	}
	
	/**
	 * Commits changes in GUI to filter
	 * @throws NumberFormatException If it could not convert the operand
	 * @throws ParseException If the operand was not parsable
	 * 			Exception is ignored only for non-quantitative data
	 * @throws IllegalArgumentException If changes were not possible for invalidation reasons
	 */
	private void commitChangesToFilter() throws NumberFormatException, 
			ParseException, IllegalArgumentException {
		String name = m_textName.getText();
		String operator = m_comboOperations.getItem(m_comboOperations.getSelectionIndex());
		// getText on a read-only combo returns the selected item, the same value that
		// getItem(getSelectionIndex()) gives in generateFilter.
		String column = m_comboColumn.getText();
		int dataType = m_schema.getDataType(column);
		String soperand = m_textOperand.getText();
		// The operand is parsed before any setter runs. A parse failure therefore throws before
		// the edited filter is modified, leaving it unchanged.
		Object operand = getOperand(operator, soperand, dataType);
		m_basedOn.setName(name);
		m_basedOn.setColDataType(dataType);
		m_basedOn.setColumn(column);
		m_basedOn.setOperand(operand);
		m_basedOn.setOperation(operator);
	}
	
	/**
	 * Generates a new rule based filter based on the current GUI
	 * @return The new filter based on the current GUI
	 * @throws NumberFormatException If the operand could not be parsed
	 * @throws ParseException If the operand could not be parsed as a Date
	 */
	private RuleBasedRowFilter generateFilter() throws NumberFormatException, ParseException {
		String column = this.m_comboColumn.getItem(m_comboColumn.getSelectionIndex());
		String operator = this.m_comboOperations.getItem(m_comboOperations.getSelectionIndex());
		int dataType = m_schema.getDataType(column);
		String name = m_textName.getText();
		Object operand = getOperand(operator, m_textOperand.getText(), dataType);
		return new RuleBasedRowFilter(name, column, operator, operand, dataType);
	}
	
	/**
	 * Gets an operand based on the operation and the operand
	 * @param operator The operation to perform
	 * @param soperand the String representation of the RHS of the operation
	 * @param dataType The data type of column being operated on
	 * @return The parsed operand which could be 
	 * 			Long if dataType is a long type
	 * 			Double if dataType is a double type
	 * 			Date if dataType is a date type
	 * 			String if dataType is a string type or unknown
	 * 			If a string operator is applied to a quantitative this will also be String
	 * @throws NumberFormatException If it could not convert the operand
	 * @throws ParseException If the operand was not parsable
	 * 			Exception is ignored only for non-quantitative data
	 */
	private Object getOperand(String operator, String soperand, 
			int dataType) throws NumberFormatException, ParseException {
		Object result;
		// The operator is checked before the column type. A string-based operator keeps the raw
		// text even on a Long, Double or Date column, for example "12a" stays "12a".
		if (CMTopConstants.isStringBasedOperation(operator)) {
			result = soperand;
		}
		else {
			switch (dataType) {
				case CMTopConstants.DATATYPEENUM_LONG_INT:
					//throws NumberFormatException
					result = Long.valueOf(soperand);
					break;
				case CMTopConstants.DATATYPEENUM_DOUBLE_INT:
					//throws NumberFormatException
					result = Double.valueOf(soperand);
					break;
				case CMTopConstants.DATATYPEENUM_DATETIME_INT:
					//throws ParseException
					result = CMTopConstants.DATETIME_FORMAT.parse(soperand);
					break;
				default:
					result = soperand;
			}
		}
		return result;
	}
	
}
