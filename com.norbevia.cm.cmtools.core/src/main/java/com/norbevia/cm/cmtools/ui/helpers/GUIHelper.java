/*
 * Static shortcuts that create SWT labels, buttons, combos, lists, tables, table columns and text
 * fields in one call. Each method creates the widget on the given parent with the given style and
 * then sets whatever optional text, items or selection listener was passed. A null text, item
 * array or listener is skipped, so the widget keeps its SWT default. The class has no state and
 * cannot be instantiated.
 */
package com.norbevia.cm.cmtools.ui.helpers;

import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

/**
 * Creates the SWT widgets of the tools' panels in one line each. Null texts, items and listeners
 * are left out.
 */
public class GUIHelper {

	private GUIHelper() {
	}

	public static Label createLabel(Composite parent, int style, String text) {
		Label label = new Label(parent, style);
		if (text != null) {
			label.setText(text);
		}
		return label;
	}

	public static Button createButton(Composite parent, int style, String text, SelectionListener listener) {
		Button button = new Button(parent, style);
		if (text != null) {
			button.setText(text);
		}
		if (listener != null) {
			button.addSelectionListener(listener);
		}
		return button;
	}

	public static Combo createCombo(Composite parent, int style, String[] items, SelectionListener listener) {
		Combo combo = new Combo(parent, style);
		if (items != null) {
			combo.setItems(items);
		}
		if (listener != null) {
			combo.addSelectionListener(listener);
		}
		return combo;
	}

	/**
	 * Returns the SWT List widget, not java.util.List, as the import shows.
	 */
	public static List createList(Composite parent, int style, String[] items, SelectionListener listener) {
		List list = new List(parent, style);
		if (items != null) {
			list.setItems(items);
		}
		if (listener != null) {
			list.addSelectionListener(listener);
		}
		return list;
	}

	/**
	 * Both flags are always applied; no columns are created here.
	 */
	public static Table createTable(Composite parent, int style, boolean headerVisible, boolean linesVisible) {
		Table table = new Table(parent, style);
		table.setHeaderVisible(headerVisible);
		table.setLinesVisible(linesVisible);
		return table;
	}

	/**
	 * The column is as wide as its header.
	 */
	public static TableColumn createTableColumn(Table table, int style, String text) {
		TableColumn column = new TableColumn(table, style);
		column.setText(text);
		// pack after setText sizes the column to fit its header text.
		column.pack();
		return column;
	}

	/**
	 * Uses a fixed width in pixels instead of packing, so the header text may be cut off.
	 */
	public static TableColumn createTableColumn(Table table, int style, String text, int width) {
		TableColumn column = new TableColumn(table, style);
		column.setText(text);
		column.setWidth(width);
		return column;
	}

	public static Text createText(Composite parent, int style, String text) {
		Text widget = new Text(parent, style);
		if (text != null) {
			widget.setText(text);
		}
		return widget;
	}
}
