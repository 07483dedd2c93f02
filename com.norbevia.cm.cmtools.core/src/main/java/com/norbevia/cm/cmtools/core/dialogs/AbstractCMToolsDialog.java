package com.norbevia.cm.cmtools.core.dialogs;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Base dialog with SWT widget factory helpers. A title, when given, is applied to the shell in
 * configureShell.
 */
public class AbstractCMToolsDialog extends Dialog {

	/**
	 * Null leaves the shell title as the JFace Dialog sets it.
	 */
	String title = null;

	/**
	 * @param parentShell
	 */
	public AbstractCMToolsDialog(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * @param parentShell
	 * @param title
	 *            The shell title / <code>null</code> to ignore.
	 */
	public AbstractCMToolsDialog(Shell parentShell, String title) {
		super(parentShell);
		this.title = title;
	}

	/**
	 * Creates an SWT <code>Label</code> followed by a <code>Text</code> as
	 * children of <code>parent</code>
	 * 
	 * @param parent
	 *            The <code>Control</code> to create the <code>Label</code> and
	 *            <code>Text</code> as children of.
	 * @param limit
	 *            The limit for <code>Text</code> elements / 0 to ignore.
	 * @param label
	 *            The label
	 * @param tip
	 *            Tool tip text / <code>null</code> to ignore.
	 * @return The newly created <code>Text</code>
	 */
	protected Text createLabelledText(Composite parent, int limit,
			String label, String tip) {
		return createLabelledText(parent, limit, label, tip, false);
	}

	/**
	 * Creates an SWT <code>Label</code> followed by a <code>Text</code> as
	 * children of <code>parent</code>
	 * 
	 * @param parent
	 *            The <code>Control</code> to create the <code>Label</code> and
	 *            <code>Text</code> as children of.
	 * @param limit
	 *            The limit for <code>Text</code> elements / 0 to ignore.
	 * @param label
	 *            The label
	 * @param tip
	 *            Tool tip text / <code>null</code> to ignore.
	 * @param ispassword
	 *            Whether the <code>Text</code> hides its input.
	 * @return The newly created <code>Text</code>
	 */
	protected Text createLabelledText(Composite parent, int limit,
			String label, String tip, boolean ispassword) {
		// The Label is created before the Text so that, in a multi-column GridLayout, it takes the
		// cell to the left of its field.
		Label l = new Label(parent, SWT.LEFT);
		l.setText(label);

		int textStyle = SWT.BORDER;
		if (ispassword) {
			// Style bits are combined with OR. BORDER | PASSWORD gives a bordered field that masks
			// typed characters.
			textStyle |= SWT.PASSWORD;
		}

		Text text = createText(parent, textStyle, limit, tip);
		// The field fills and grabs horizontal space, so it stretches with the dialog while the
		// label keeps its natural width.
		text.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true,
				false));

		return text;
	}

	/**
	 * Creates a <code>Label</code> and <code>Text</code> for given
	 * <code>parent</code>
	 * 
	 * @param parent
	 *            The <code>Control</code> to create the
	 *            <code>Label & Text</code> as a child of.
	 * @param labelText
	 *            The label to be added to the page / control.
	 * @param textText
	 *            The text to be added to the <code>Text</code> element
	 * @return The newly created <code>Text</code>
	 */
	protected Text createLabeledText(Composite parent, String labelText,
			String textText) {
		// The label and the text are added as consecutive children. The parent's layout decides
		// where they go.
		createLabel(parent, SWT.NONE, labelText);
		return createText(parent, SWT.BORDER, textText);
	}

	/**
	 * Creates a <code>Button</code> for given <code>parent</code>
	 * 
	 * @param parent
	 *            The <code>Control</code> to create the <code>Button</code> as
	 *            a child of.
	 * @param style
	 *            The style of the <code>Button</code>
	 * @param label
	 *            The text of the <code>Button</code>
	 * @param listener
	 *            An <code>SelectionListener</code> for the Button /
	 *            <code>null</code> to ignore.
	 * @return The newly created <code>Button</code>
	 */
	protected Button createButton(Composite parent, int style, String label,
			SelectionListener listener) {
		// Delegates with a null tooltip, so no tooltip is set.
		return createButton(parent, style, label, null, listener);
	}

	/**
	 * Creates a <code>Button</code> for given <code>parent</code>
	 * 
	 * @param parent
	 *            The <code>Control</code> to create the <code>Button</code> as
	 *            a child of.
	 * @param style
	 *            The style of the <code>Button</code>
	 * @param label
	 *            The text of the <code>Button</code>
	 * @param tooltip
	 *            The tool tip text for the <code>Button</code> /
	 *            <code>null</code> to ignore.
	 * @param listener
	 *            An <code>SelectionListener</code> for the Button /
	 *            <code>null</code> to ignore.
	 * @return The newly created <code>Button</code>
	 */
	protected Button createButton(Composite parent, int style, String label,
			String tooltip, SelectionListener listener) {
		Button toReturn = new Button(parent, style);

		toReturn.setText(label);

		// A null tooltip skips the call, leaving the button without one.
		if (tooltip != null) {
			toReturn.setToolTipText(tooltip);
		}

		if (listener != null) {
			// Attach the listener
			toReturn.addSelectionListener(listener);
		}
		return toReturn;
	}

	/**
	 * Creates a <code>Text</code> for given <code>parent</code>
	 * 
	 * @param parent
	 *            The <code>Control</code> to create the <code>Text</code>
	 *            as a child of.
	 * @param style
	 *            The style of the <code>Text</code> element
	 * @param text
	 *            Text for the <code>Text</code> element
	 * @return The newly created <code>Text</code>
	 */
	protected Text createText(Composite parent, int style, String text) {
		Text result = new Text(parent, style);
		// A null text leaves the widget empty.
		if (text != null) {
			result.setText(text);
		}
		return result;
	}

	/**
	 * Creates a Text with an optional length limit and tooltip. The content is not set here.
	 */
	protected Text createText(Composite parent, int style, int limit,
			String tooltip) {
		Text toReturn = new Text(parent, style);

		// A limit of zero or less skips setTextLimit, keeping the widget's default limit.
		if (limit > 0) {
			toReturn.setTextLimit(limit);
		}

		if (tooltip != null) {
			toReturn.setToolTipText(tooltip);
		}

		return toReturn;
	}

	/**
	 * List here is the SWT widget; the item list is the fully qualified java.util.List. A null
	 * items list leaves the widget empty.
	 */
	protected List createList(Composite parent, int style, java.util.List<String> items) {
		List result = new List(parent, style);
		if (items != null) {
			// setItems takes a String[], so the items are copied into an array of matching size.
			String[] itemsArray = new String[items.size()];
			items.toArray(itemsArray);
			result.setItems(itemsArray);
		}
		return result;
	}

	/**
	 * Creates a <code>Label</code> for given <code>parent</code>
	 * 
	 * @param parent
	 *            The <code>Control</code> to create the <code>Label</code>
	 *            as a child of.
	 * @param style
	 *            The style of the <code>Label</code> element
	 * @param text
	 *            Text for the <code>Label</code> element
	 * @return The newly created <code>Label</code>
	 */
	protected Label createLabel(Composite parent, int style, String text) {
		Label result = new Label(parent, style);
		if (text != null) {
			result.setText(text);
		}
		return result;
	}

	/**
	 * Unlike createList, this has no null check, so contents must be non-null.
	 */
	protected Combo createCombo(Composite parent, int style,
			java.util.List<String> contents) {
		Combo result = new Combo(parent, style);

		String[] items = new String[contents.size()];
		contents.toArray(items);
		result.setItems(items);
		return result;
	}

	/**
	 * Runs when the shell is created, before the contents. A null title leaves the default text.
	 */
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		if (title != null) {
			newShell.setText(title);
		}
	}
}
