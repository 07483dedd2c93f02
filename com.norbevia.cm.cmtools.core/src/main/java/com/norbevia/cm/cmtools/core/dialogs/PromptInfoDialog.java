/*
 * Builds a logon dialog from a PromptInfo. Each DisplayObject's type string picks a widget, which
 * is stored in a map keyed by that object. All widget kinds sit behind one abstract adapter, so
 * okPressed can read each one as either a single value or, for multi-select lists, several values.
 * On OK, every widget is validated first; only if all pass are the values turned into FormFieldVar
 * name/value pairs, in the PromptInfo's order, before the dialog closes. Callers read the result
 * through getFormFieldVars once the dialog has closed.
 */
package com.norbevia.cm.cmtools.core.dialogs;

import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;
import com.norbevia.cm.cmtools.core.request.authentication.DisplayObject;
import com.norbevia.cm.cmtools.core.request.authentication.FormFieldVar;
import com.norbevia.cm.cmtools.core.request.authentication.PromptInfo;
import com.norbevia.cm.cmtools.core.request.authentication.PromptOption;
import com.norbevia.cm.cmtools.core.status.StatusFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PromptInfoDialog extends AbstractCMToolsDialog {

	private PromptInfo promptInfo;
	/**
	 * Stays null if the dialog is cancelled or OK never passes validation.
	 */
	private List<FormFieldVar> formFieldVars;

	private class TextDisplayObjectWidget extends DisplayObjectWidget {

		private Text text;

		public TextDisplayObjectWidget(Text text) {
			this.text = text;
		}

		public String getValue() {
			return text.getText();
		}

		public void setFocus() {
			text.setFocus();
		}
	}

	/**
	 * Pairs an entry field with a confirmation field. The submitted value is the first field's
	 * text, and the pair is valid only when both texts are exactly equal, case included.
	 */
	private class VerifyTextDisplayObjectWidget extends DisplayObjectWidget {

		private Text text;
		private Text secondText;
		private DisplayObject object;

		public VerifyTextDisplayObjectWidget(DisplayObject object, Text text,
				Text secondText) {
			this.object = object;
			this.text = text;
			this.secondText = secondText;
		}

		public String getValue() {
			return text.getText();
		}

		public void setFocus() {

			text.setFocus();
		}

		public boolean isValid() {
			return text.getText().equals(secondText.getText());
		}

		public String getErrorMessage() {
			if (!isValid()) {
				return "Fields for " + object.getCaption() + " must match.";
			}
			return null;
		}
	}

	private class ComboDisplayObjectWidget extends DisplayObjectWidget {

		private Combo combo;
		private DisplayObject object;

		public ComboDisplayObjectWidget(Combo combo, DisplayObject object) {
			this.combo = combo;
			this.object = object;
		}

		/**
		 * Maps the shown label back to its option id: with options (id a, label One) and (id b,
		 * label Two), choosing Two returns b. No selection, or a label that matches no option,
		 * yields null, and if two options share a label the first one's id wins.
		 */
		@Override
		public String getValue() {
			int index = combo.getSelectionIndex();
			if (index == -1) {
				return null;
			}
			String selected = combo.getItem(index);
			List<PromptOption> options = object.getPromptOptions();
			for (PromptOption option : options) {
				if (option.getValue().equals(selected)) {
					return option.getId();
				}
			}
			return null;
		}

		@Override
		void setFocus() {
			combo.setFocus();
		}
	}

	private class MultiSelectDisplayObjectWidget extends DisplayObjectWidget {

		private DisplayObject object;
		private org.eclipse.swt.widgets.List list;

		MultiSelectDisplayObjectWidget(DisplayObject object,
				org.eclipse.swt.widgets.List list) {
			this.object = object;
			this.list = list;
		}

		@Override
		String getValue() {
			return null;
		}

		@Override
		void setFocus() {
			list.setFocus();
		}

		@Override
		boolean isMulti() {
			return true;
		}

		/**
		 * Returns one id per selected label, in selection order. The inner loop does not stop at a
		 * match, so with duplicate labels the last option's id wins, and a label that matches no
		 * option becomes an empty string rather than null.
		 */
		@Override
		String[] getValues() {
			String[] selected = list.getSelection();
			String[] selectedIds = new String[selected.length];
			List<PromptOption> options = object.getPromptOptions();
			for (int i = 0; i < selected.length; ++i) {
				for (PromptOption option : options) {
					if (selected[i].equals(option.getValue())) {
						selectedIds[i] = option.getId();
					}
				}
				if (selectedIds[i] == null) {
					selectedIds[i] = "";
				}
			}
			return selectedIds;
		}
	}

	/**
	 * Holds a fixed value with no input control behind it, so hidden objects and read-only display
	 * fields still submit their value.
	 */
	private class SimpleDisplayObjectWidget extends DisplayObjectWidget {
		private String value;

		public SimpleDisplayObjectWidget(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		public void setFocus() { /* nothing */
		}
	}

	/**
	 * Common reading interface that okPressed and validate use for every widget kind. The defaults
	 * make a widget single-valued and always valid, so subclasses override isMulti, getValues,
	 * isValid or getErrorMessage only when they need to.
	 */
	private abstract class DisplayObjectWidget {
		abstract String getValue();

		abstract void setFocus();

		boolean isValid() {
			return true;
		}

		String getErrorMessage() {
			return null;
		}

		boolean isMulti() {
			return false;
		}

		String[] getValues() {
			return new String[] { getValue() };
		}
	}

	private ImageRegistry imageRegistry;

	/**
	 * Only objects whose type was recognised get an entry, and okPressed uses a missing entry to
	 * skip an object.
	 */
	private Map<DisplayObject, DisplayObjectWidget> displayObjectWidgets;

	public PromptInfoDialog(Shell parent, PromptInfo prompt) {
		super(parent, "Logon");
		promptInfo = prompt;
		displayObjectWidgets = new HashMap<DisplayObject, DisplayObjectWidget>();
		// A NullPointerException while fetching the plugin's image registry leaves imageRegistry
		// null, and configureShell then sets no icon.
		try {
			imageRegistry = CMToolsCorePlugin.getDefault().getImageRegistry();
		} catch (NullPointerException e) {
			imageRegistry = null;
		}
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		GridLayout areaLayout = new GridLayout(2, false);
		parent.setLayout(areaLayout);

		GridData layoutData = new GridData(
				GridData.HORIZONTAL_ALIGN_FILL|GridData.VERTICAL_ALIGN_FILL);
		layoutData.grabExcessHorizontalSpace=true;
		layoutData.grabExcessVerticalSpace=true;
		parent.setLayoutData(layoutData);

		// The prompt caption spans both columns of the two-column grid.
		Label caption = createLabel(parent, SWT.NONE, promptInfo.getCaption());
		GridData data = new GridData();
		data.horizontalSpan = 2;
		caption.setLayoutData(data);

		boolean haveSetFocus = false;
		List<DisplayObject> displayObjects = promptInfo.getDisplayObjects();
		for (DisplayObject displayObject : displayObjects) {
			DisplayObjectWidget widget = createDisplayObject(parent,
					displayObject);
			if (widget == null) {
				continue;
			}
			// Focus goes to the first created widget whose type is neither hidden nor display, so
			// the first real input is ready for typing.
			if (!haveSetFocus && isFocusableType(displayObject.getType())) {
				widget.setFocus();
				haveSetFocus = true;
			}

		}

		return super.createDialogArea(parent);
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		if (imageRegistry != null) {
			newShell.setImage(imageRegistry.get("LOGON"));
		}
	}

	private boolean isFocusableType(String type) {
		if ("hidden".equals(type) || "display".equals(type)) {
			return false;
		}
		return true;
	}

	private DisplayObjectWidget createDisplayObject(Composite parent,
			DisplayObject displayObject) {
		String type = displayObject.getType();
		DisplayObjectWidget widget = null;
		// Hidden objects get no control but still submit their preset value.
		if ("hidden".equals(type)) {
			widget = new SimpleDisplayObjectWidget(displayObject.getValue());
		} else if ("text".equals(type)) {

			widget = createText(parent, displayObject);
		} else if ("textnoecho".equals(type)) {

			widget = createTextNoEcho(parent, displayObject);
		} else if ("singleselect".equals(type)) {

			widget = createSingleSelect(parent, displayObject);
		} else if ("display".equals(type)) {

			widget = createDisplay(parent, displayObject);
		} else if ("verifytextnoecho".equals(type)) {
			widget = createVerifyTextNoEcho(parent, displayObject);
		} else if ("multiselect".equals(type)) {
			widget = createMultiSelect(parent, displayObject);
		} else {

			// An unknown type shows an error and yields null, so the object is left out of the map
			// and is neither shown, validated nor submitted.
			StatusFactory.showBlockingErrorStatus("com.norbevia.cm.cmtools.core",
					"Error",
					"Unknown displayObject type: '" + type
							+ "'. Ignoring it.");
		}

		if (widget != null) {
			displayObjectWidgets.put(displayObject, widget);
		}

		return widget;
	}

	private DisplayObjectWidget createMultiSelect(Composite parent,
			DisplayObject displayObject) {
		List<PromptOption> options = displayObject.getPromptOptions();
		List<String> contents = new ArrayList<String>(options.size());
		List<Integer> defaults = new ArrayList<Integer>();
		for (int i = 0; i < options.size(); ++i) {
			PromptOption option = options.get(i);
			contents.add(option.getValue());
			if (option.isDefault()) {
				defaults.add(i);
			}
		}

		org.eclipse.swt.widgets.List list = createList(parent,
				SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL, contents);
		// Every option flagged as default is preselected, so several can start selected.
		if (defaults.size() > 0) {
			int[] defaultIndexes = new int[defaults.size()];
			for (int i = 0; i < defaults.size(); ++i) {
				defaultIndexes[i] = defaults.get(i);
			}
			list.select(defaultIndexes);
		}

		return new MultiSelectDisplayObjectWidget(displayObject, list);
	}

	private DisplayObjectWidget createVerifyTextNoEcho(Composite parent,
			DisplayObject displayObject) {
		Text text = createLabelledText(parent, SWT.NONE,
				displayObject.getCaption(), null, true);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		Text secondText = createLabelledText(parent, SWT.NONE, "Verify "
				+ displayObject.getCaption(), null, true);
		secondText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		return new VerifyTextDisplayObjectWidget(displayObject, text,
				secondText);
	}

	/**
	 * The value is shown read-only, and the returned widget carries the original value instead of
	 * reading the control.
	 */
	private DisplayObjectWidget createDisplay(Composite parent,
			DisplayObject displayObject) {
		Text text = createLabeledText(parent, displayObject.getCaption(),
				displayObject.getValue());
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		text.setEditable(false);

		return new SimpleDisplayObjectWidget(displayObject.getValue());
	}

	private DisplayObjectWidget createTextNoEcho(Composite parent,
			DisplayObject displayObject) {
		Text text = createLabelledText(parent, SWT.NONE,
				displayObject.getCaption(), null, true);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return new TextDisplayObjectWidget(text);
	}

	private DisplayObjectWidget createSingleSelect(Composite parent,
			DisplayObject displayObject) {
		createLabel(parent, SWT.NONE, displayObject.getCaption());

		List<PromptOption> options = displayObject.getPromptOptions();
		List<String> contents = new ArrayList<String>(options.size());
		// If several options are marked default, the last one wins. With none marked, -1 is passed
		// to select, which SWT ignores as out of range, so the combo starts with nothing selected.
		int selection = -1;
		for (int i = 0; i < options.size(); ++i) {
			PromptOption option = options.get(i);
			contents.add(option.getValue());
			if (option.isDefault()) {
				selection = i;
			}
		}

		Combo combo = createCombo(parent, SWT.READ_ONLY | SWT.BORDER,
				contents);
		combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		combo.select(selection);
		return new ComboDisplayObjectWidget(combo, displayObject);
	}

	private DisplayObjectWidget createText(Composite parent,
			DisplayObject displayObject) {
		Text text = createLabeledText(parent, displayObject.getCaption(), null);
		text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		return new TextDisplayObjectWidget(text);
	}

	@Override
	protected void okPressed() {

		// A failed check returns before super.okPressed, so the dialog stays open and
		// formFieldVars is not rebuilt.
		if (!validate()) {
			return;
		}
		List<DisplayObject> displayObjects = promptInfo.getDisplayObjects();
		// Rebuilt on each successful OK, in PromptInfo order; a single-select with nothing chosen
		// adds a pair whose value is null.
		formFieldVars = new ArrayList<FormFieldVar>(displayObjects.size());
		for (DisplayObject object : displayObjects) {
			DisplayObjectWidget retriever = displayObjectWidgets.get(object);
			// objects of unknown type have no widget and are ignored
			if (retriever == null) {
				continue;
			}
			// Adds one pair per selected item under the same name, so choosing two items gives two
			// FormFieldVars and choosing none gives none.
			if (retriever.isMulti()) {
				for (String value : retriever.getValues()) {
					formFieldVars.add(new FormFieldVar(object.getName(), value));
				}
			} else {
				formFieldVars.add(new FormFieldVar(object.getName(), retriever
						.getValue()));
			}
		}
		super.okPressed();
	}

	/**
	 * Checks widgets in the HashMap's iteration order, which is unrelated to the dialog's layout,
	 * and reports only the first failure found.
	 */
	private boolean validate() {
		for (DisplayObjectWidget widget : displayObjectWidgets.values()) {
			if (widget.isValid()) {
				continue;
			}
			StatusFactory.showBlockingErrorStatus(
					"com.norbevia.cm.cmtools.core", "Error",
					widget.getErrorMessage());
			return false;
		}
		return true;
	}

	public List<FormFieldVar> getFormFieldVars() {
		return formFieldVars;
	}

	protected void cancelPressed() {
		super.cancelPressed();
	}
}
