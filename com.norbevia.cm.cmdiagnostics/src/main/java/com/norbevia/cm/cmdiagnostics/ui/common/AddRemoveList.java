/*
 * A composite with a text field, an add button, a search button and a two-column table, in which
 * the user builds a list of strings. Text is added on Enter, by the add button, or from a
 * SearchBehaviour's result, and a click on a row's delete cell removes that row. Adds and removals
 * go through addItem and removeItem, which notify the optional Listener; setItems and clear bypass
 * it. With uniqueEntries set, exact duplicates are rejected with an error dialog. setEditable
 * switches the input, the add button, the delete icons and the delete clicks together.
 */
package com.norbevia.cm.cmdiagnostics.ui.common;

import com.norbevia.cm.cmdiagnostics.CMDiagnosticsPlugin;

import java.util.ArrayList;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class AddRemoveList extends Composite {
    
    /**
     * Column indexes used by the label provider and the delete listener; COLUMN_DELETE must match
     * the second column created in configureTable.
     */
    public static final int COLUMN_TEXT = 0;
    public static final int COLUMN_DELETE = 1;

    private class AddRemoveListLabelProvider extends LabelProvider implements
	    ITableLabelProvider {

	/**
	 * The delete icon shows only while the list is editable, which is why setEditable refreshes
	 * the viewer.
	 */
	public Image getColumnImage(Object element, int columnIndex) {
	    if (editable && columnIndex == COLUMN_DELETE) {
		return imageRegistry.get("DELETE");
	    }
	    return null;
	}

	public String getColumnText(Object element, int columnIndex) {
	    if (columnIndex == COLUMN_TEXT)
		return element.toString();
	    return null;
	}

    }
    
    /**
     * Called after a row is added or removed through addItem or removeItem, but not by setItems or
     * clear.
     */
    public interface Listener {
	public void itemAdded(String item);
	public void itemRemoved(String item);
    }

    public interface SearchBehaviour {
	public String search();
    }

    private ImageRegistry imageRegistry;
    private Text inputText;
    private TableViewer table;
    private Button addButton;
    private Button searchButton;
    private boolean uniqueEntries;
    private boolean editable;
    private SearchBehaviour searchBehaviour;
    private MouseAdapter deleteListener;
    private Listener listener;

    /**
     * The image registry is fetched before constructGUI because the buttons take their ADD and
     * SEARCH images from it.
     */
    public AddRemoveList(Composite parent, boolean uniqueEntries, Listener listener) {
	super(parent, SWT.NONE);
	this.imageRegistry = CMDiagnosticsPlugin.getDefault().getImageRegistry();
	constructGUI();
	this.uniqueEntries = uniqueEntries;
	this.listener = listener;
    }

    private void constructGUI() {
	setLayout(new GridLayout(3, false));

	inputText = new Text(this, SWT.BORDER);
	inputText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	inputText.addKeyListener(new KeyAdapter() {
	    public void keyPressed(KeyEvent e) {
		if (e.character == SWT.CR) {
		    addItem(inputText.getText());
		}

	    }
	});

	addButton = new Button(this, SWT.FLAT);
	addButton.setImage(imageRegistry.get("ADD"));
	addButton.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent e) {
		addItem(inputText.getText());
	    }

	});

	searchButton = new Button(this, SWT.FLAT);
	searchButton.setImage(imageRegistry.get("SEARCH"));
	searchButton.addSelectionListener(new SelectionAdapter() {
	    public void widgetSelected(SelectionEvent e) {
		if (searchBehaviour != null) {
		    String item = searchBehaviour.search();
		    if (item != null)
			addItem(item);
		}
	    }

	});
	// Search stays off until enableSearch supplies a behaviour.
	searchButton.setEnabled(false);

	configureTable();

	GridData data = new GridData(GridData.FILL_BOTH);
	data.horizontalSpan = 3;
	table.getTable().setLayoutData(data);

    }

    @Override
    public boolean setFocus() {
	return inputText.setFocus();
    }

    /**
     * The button follows the editable flag as it stands at this call; setEditable does not change
     * the button afterwards.
     */
    public void enableSearch(SearchBehaviour behaviour) {
	searchButton.setEnabled(editable);
	this.searchBehaviour = behaviour;
    }

    public void disableSearch() {
	searchButton.setEnabled(false);
	this.searchBehaviour = null;
    }

    public void setEditable(boolean editable) {
	this.editable = editable;

	addButton.setEnabled(editable);
	inputText.setEditable(editable);

	// Removing the listener first stops it from being registered twice when setEditable(true) is
	// called repeatedly.
	table.getTable().removeMouseListener(deleteListener);
	if (editable)
	    table.getTable().addMouseListener(deleteListener);

	table.refresh();
    }

    private void configureTable() {
	table = new TableViewer(this, SWT.FULL_SELECTION | SWT.BORDER);
	table.setLabelProvider(new AddRemoveListLabelProvider());
	table.setColumnProperties(new String[] { "text", "delete" });

	TableColumn textColumn = new TableColumn(table.getTable(), SWT.SINGLE);
	textColumn.setAlignment(SWT.LEFT);
	TableColumn deleteColumn = new TableColumn(table.getTable(), SWT.RIGHT);
	deleteColumn.setWidth(22);

	// The text column takes all the width left beside the delete column
	table.getTable().addControlListener(new ControlAdapter() {
	    @Override
	    public void controlResized(ControlEvent e) {
		// 22 matches the delete column width; for example, a 300-pixel client area gives the text
		// column 278.
		textColumn.setWidth(table.getTable().getClientArea().width - 22);
	    }

	});

	// Removes an item when a click both starts and ends on its delete cell
	deleteListener = new MouseAdapter() {

	    int downCellIndex;
	    TableItem downItem;

	    @Override
	    public void mouseDown(MouseEvent e) {
		// Records where the press happened so mouseUp can require the same row and cell; -1 marks
		// a point outside any cell.
		TableItem item = table.getTable().getItem(new Point(e.x, e.y));
		ViewerCell cell = table.getCell(new Point(e.x, e.y));
		downItem = item;
		downCellIndex = cell == null ? -1 : cell.getColumnIndex();
	    }

	    @Override
	    public void mouseUp(MouseEvent e) {
		TableItem item = table.getTable().getItem(new Point(e.x, e.y));
		ViewerCell cell = table.getCell(new Point(e.x, e.y));
		int cellIndex = cell == null ? -1 : cell.getColumnIndex();

		// Both row and column must match the press, so dragging from one row's delete cell and
		// releasing on another row removes nothing.
		if (item != null && item == downItem
			&& cellIndex == COLUMN_DELETE && cellIndex == downCellIndex) {
		    // The item's data is the element the viewer added; addItem and setItems only add
		    // strings, so the cast holds.
		    removeItem((String) item.getData());
		}

	    }
	};

	table.getTable().addMouseListener(deleteListener);

    }

    public void clear() {
	table.getTable().removeAll();
    }

    public ArrayList<String> getItems() {
	TableItem[] items = table.getTable().getItems();
	ArrayList<String> result = new ArrayList<String>(items.length);
	for (TableItem item : items) {
	    result.add((String) item.getData());
	}
	return result;
    }

    /**
     * Replaces the contents without notifying the listener and without the duplicate check.
     */
    public void setItems(ArrayList<String> items) {
	clear();
	table.add(items.toArray());
    }

    protected void removeItem(String item) {
	table.remove(item);
	if (listener != null)
	    listener.itemRemoved(item);
    }

    protected void addItem(String text) {
	// Blank or whitespace-only text is ignored, and the input field is left as it is.
	if (text.trim().equals(""))
	    return;

	if (uniqueEntries) {
	    for (TableItem item : table.getTable().getItems()) {
		// The comparison is exact and case-sensitive, and the text is added untrimmed, so " a" and
		// "a" count as different entries.
		if (item.getData().equals(text)) {
		    MessageDialog.openError(getShell(), "Duplicate entry",
			    "The value '" + text
				    + "' is already present, duplicates "
				    + "are not allowed.");
		    return; // Don't add a duplicate.
		}
	    }
	}
	// The field is cleared only on a successful add, so a rejected duplicate stays in it for the
	// user to edit.
	inputText.setText("");
	table.add(text);
	if (listener != null)
	    listener.itemAdded(text);
	
    }

}
