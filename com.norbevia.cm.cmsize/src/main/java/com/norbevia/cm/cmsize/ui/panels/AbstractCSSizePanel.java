/*
 * Base composite for the size-view panels. Its constructor calls configure and then initializeGUI,
 * so each subclass builds its widgets during construction. It also supplies small factory helpers
 * that create SWT tables, columns, buttons, labels, text fields and combos, with optional text,
 * items and listeners. Subclasses also implement the refresh and export-to-file handlers.
 */
package com.norbevia.cm.cmsize.ui.panels;

import com.norbevia.cm.cmsize.views.CMSizeView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

public abstract class AbstractCSSizePanel extends Composite
{

    protected Composite m_compositeparent;
    protected CMSizeView m_viewParent;

    /**
     * configure and initializeGUI run inside this super constructor, before the subclass's own
     * field initializers. A subclass field assigned in them keeps its value only if it has no
     * initializer; otherwise the initializer overwrites it afterwards.
     */
    AbstractCSSizePanel(Composite parent, CMSizeView parentView)
    {
        super(parent, SWT.NONE);
        m_compositeparent = parent;
        configure();
        initializeGUI();
    }

    /**
     * Runs before initializeGUI, for state that the widget build needs.
     */
    public abstract void configure();

    public abstract void initializeGUI();

    public abstract void handleRefresh();

    public abstract void handleExportToFile();

    protected Table createTable(int style, boolean linesVisible, boolean headersVisible,
                                Composite parent)
    {
        Table result;

        result = new Table(parent, style);
        result.setHeaderVisible(headersVisible);
        result.setLinesVisible(linesVisible);

        return result;
    }

    /**
     * The column is packed to fit its header text, so a caller can still set a fixed width
     * afterwards. Columns can be dragged to reorder them, and a null listener leaves the column
     * without click handling.
     */
    protected TableColumn createTableColumn(Table table, String name, int style,
                                            SelectionListener listener)
    {
        TableColumn tc = new TableColumn(table, style);
        tc.setText(name);
        tc.pack();
        tc.setMoveable(true);
        if (listener != null) {
            tc.addSelectionListener(listener);
        }
        return tc;
    }

    protected TreeColumn createTreeColumn(Tree tree, String name, int style,
                                          SelectionListener listener)
    {
        TreeColumn result;

        result = new TreeColumn(tree, style);
        result.setText(name);
        if (listener != null) {
            result.addSelectionListener(listener);
        }
        result.pack();

        return result;
    }

    protected Button createButton(Composite parent, int style, String text,
                                  SelectionListener listener)
    {
        Button result;

        result = new Button(parent, style);

        // A null text or listener is skipped rather than passed to SWT; the same pattern applies
        // in the label and text helpers below.
        if (text != null) {
            result.setText(text);
        }

        if (listener != null) {
            result.addSelectionListener(listener);
        }

        return result;
    }

    protected Label createLabel(Composite parent, int style, String text)
    {
        Label result;

        result = new Label(parent, style);

        if (text != null) {
            result.setText(text);
        }

        return result;
    }

    protected Text createText(Composite parent, int style, String text)
    {
        Text result;

        result = new Text(parent, style);

        if (text != null) {
            result.setText(text);
        }

        return result;
    }

    protected Combo createCombo(Composite parent, int style, String[] items,
                                SelectionListener listener)
    {
        Combo result;

        result = new Combo(parent, style);

        // A null items array leaves the combo empty.
        if (items != null) {
            result.setItems(items);
        }

        if (listener != null) {
            result.addSelectionListener(listener);
        }

        return result;
    }
}
