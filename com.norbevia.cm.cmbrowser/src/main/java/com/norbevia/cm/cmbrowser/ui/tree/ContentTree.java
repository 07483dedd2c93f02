/*
 * Wraps a JFace TreeViewer in a composite that fills its parent and shows CMBrowserTreeItem nodes,
 * reporting user actions to a ContentTreeController. Expansion, collapse, selection, double click
 * and the F5 and Delete keys update the item's expanded flag where relevant and then call the
 * matching controller method. One context menu is attached to the tree and emptied and refilled by
 * ContentTreeMenuItemHelper each time it is shown, so its entries follow the current selection.
 * Callers drive the view through setInput, expand, refresh, update, remove and select, and the
 * ISelectionProvider methods delegate to the inner viewer.
 */
package com.norbevia.cm.cmbrowser.ui.tree;

import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;
import com.norbevia.cm.cmtools.core.config.CMToolsConfiguration;
import com.norbevia.cm.cmtools.core.status.StatusFactory;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.ITreeViewerListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeExpansionEvent;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;

/**
 * Listeners registered through the ISelectionProvider methods go straight onto the inner viewer,
 * so they receive the viewer's own selection events.
 */
public class ContentTree extends Composite implements
		ISelectionProvider {

	private TreeViewer treeViewer;
	/**
	 * Built once in configureTree and kept so that setEditable can attach the same menu again
	 * after detaching it.
	 */
	private Menu treeMenu;

	private ContentTreeContentProvider treeContent;
	/**
	 * Last input passed to setInput; getRoot returns it without asking the content provider.
	 */
	private CMBrowserTreeItem root;
	private ContentTreeController controller;

	public ContentTree(Composite parent, ContentTreeController controller) {
		super(parent, SWT.NONE);
		this.controller = controller;

		// FillLayout makes the viewer's tree, the only child, take the whole area of this
		// composite.
		this.setLayout(new FillLayout());

		// The controller field is assigned before this call because the listeners and the menu
		// built here read it when they fire.
		configureTree();
	}

	private void configureTree() {
		// SWT.MULTI allows several selected items, which getSelectedTreeItems, the Delete key and
		// the menu's item and class sets depend on.
		treeViewer = new TreeViewer(this, SWT.V_SCROLL | SWT.H_SCROLL
				| SWT.MULTI);
		treeContent = new ContentTreeContentProvider();
		treeViewer.setContentProvider(treeContent);
		ILabelProvider lp = new ContentTreeLabelProvider();
		// Workbench decorators are layered over the name and icon that ContentTreeLabelProvider
		// supplies.
		ILabelDecorator decorator = PlatformUI.getWorkbench()
				.getDecoratorManager().getLabelDecorator();
		treeViewer.setLabelProvider(new DecoratingLabelProvider(lp, decorator));
		// A plain ViewerSorter orders siblings by their label text.
		treeViewer.setSorter(new ViewerSorter());

		// add expansion listener
		treeViewer.addTreeListener(new ITreeViewerListener() {

			public void treeCollapsed(TreeExpansionEvent event) {
				CMBrowserTreeItem collapsed = (CMBrowserTreeItem) event
						.getElement();
				// Keeps the model's expanded flag in step with the widget; a collapse is not
				// reported to the controller.
				collapsed.setExpanded(false);
			}

			public void treeExpanded(TreeExpansionEvent event) {
				CMBrowserTreeItem expanded = (CMBrowserTreeItem) event.getElement();
				expanded.setExpanded(true);
				// The flag is set before the controller is told, so the controller sees the item
				// already marked expanded.
				controller.expanded(expanded);
			}

		});

		// add the selection listener
		treeViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// Passes the first selected item, or null when the selection becomes empty, for
				// example after clearSelection.
				controller.selected(getFirstSelectedTreeItem());
			}
		});

		// add the double click listener
		treeViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				CMBrowserTreeItem selected = getFirstSelectedTreeItem();
				// A double click marks the item expanded and notifies the controller the same way
				// a tree expansion does, but it does not expand the widget itself; it then brings
				// the properties table view forward.
				selected.setExpanded(true);
				controller.expanded(selected);
				// Switch to property table view
				try {
					PlatformUI.getWorkbench().getActiveWorkbenchWindow()
							.getActivePage()
							.showView("com.norbevia.cm.cmbrowser.views.PropertiesTableView");
				} catch (PartInitException e1) {
					// If the view cannot be opened, a blocking error dialog shows the exception
					// message.
					StatusFactory
							.showBlockingErrorStatus(
									"com.norbevia.cm.cmbrowser",
									"Error",
									"Error occured when a tree item was double clicked.\n"
											+ e1.getMessage());
				}
			}
		});

		// Adding key listener
		treeViewer.getControl().addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
				// F5 refreshes in any mode, while Delete passes every selected item to the
				// controller only when dev mode is on.
				if (e.keyCode == SWT.F5) {
					controller.refreshTree();
				} else if (e.keyCode == SWT.DEL) {
					if (CMToolsConfiguration.getConfig().isDevModeEnabled()) {
						controller.delete(getSelectedTreeItems());
					}

				}
			}

			public void keyReleased(KeyEvent e) {
				// Nothing to do here
			}
		});

		// configureTreeMenu already attaches the menu, so it stays attached outside dev mode as
		// well; setEditable(true) sets the same menu again, and only setEditable(false) removes
		// it.
		treeMenu = configureTreeMenu();
		if(CMToolsConfiguration.getConfig().isDevModeEnabled()){
			setEditable(true);
		}
	}

	/**
	 * Builds the menu. We use a single menu for the entire tree. The show
	 * listener modifies menu items based on the current selection
	 * 
	 * @return the tree's context menu
	 */
	private Menu configureTreeMenu() {
		// The menu's parent is the tree control, which SWT requires for a control's pop-up menu.
		Menu menu = new Menu(treeViewer.getControl());
		treeViewer.getTree().setMenu(menu);

		// SWT.Show fires just before the menu appears, so rebuilding here makes the entries match
		// the selection at that moment.
		menu.addListener(SWT.Show, new Listener() {

			public void handleEvent(Event event) {
				Tree tree = treeViewer.getTree();
				Menu menu = tree.getMenu();
				// Reads the widget's selection; each TreeItem's data holds the CMBrowserTreeItem
				// the viewer mapped to it.
				TreeItem[] treeItems = tree.getSelection();

				// Compute the set of tree items and object classes that are
				// part of our current selection, used later on to build the
				// menu
				Set<CMBrowserTreeItem> treeItemSet = new HashSet<CMBrowserTreeItem>();
				// Sets remove duplicates: three selected items of two object classes give a set of
				// three items and a set of two classes, and the helper tests these sizes.
				Set<String> objClasses = new HashSet<String>();
				for (TreeItem treeItem : treeItems) {
					CMBrowserTreeItem browserTreeItem = (CMBrowserTreeItem) treeItem
							.getData();
					treeItemSet.add(browserTreeItem);
					objClasses.add(browserTreeItem.getObjectClass());
				}
				// Pass in the menu so that the helper can populate with items
				ContentTreeMenuItemHelper itemHelper = new ContentTreeMenuItemHelper(
						ContentTree.this, controller, menu);
				// Dev mode is read again on every show, so a configuration change affects the next
				// time the menu opens.
				itemHelper.buildMenu(treeItemSet, objClasses, CMToolsConfiguration.getConfig().isDevModeEnabled());
			}
		});

		return menu;
	}

	public CMBrowserTreeItem getFirstSelectedTreeItem() {
		CMBrowserTreeItem item = null;
		// The cast relies on a TreeViewer reporting its selection as an ITreeSelection.
		ITreeSelection selection = (ITreeSelection) treeViewer.getSelection();
		if (!selection.isEmpty()) {
			// With several items selected, only the first element of the selection is returned.
			item = (CMBrowserTreeItem) selection.getFirstElement();
		}

		return item;
	}

	/**
	 * Retrieves a list of selected tree items
	 * 
	 * @return A list of the selected tree items
	 */
	public List<CMBrowserTreeItem> getSelectedTreeItems() {
		List<CMBrowserTreeItem> selected = new ArrayList<CMBrowserTreeItem>();
		// Reads the SWT widget selection directly rather than the viewer's selection, keeping the
		// widget's order.
		TreeItem[] treeItems = treeViewer.getTree().getSelection();
		for (TreeItem item : treeItems) {
			selected.add((CMBrowserTreeItem) item.getData());
		}
		return selected;
	}

	public void setInput(CMBrowserTreeItem root) {
		this.root = root;
		treeViewer.setInput(root);
	}

	public void expand(CMBrowserTreeItem item) {
		// Expands a single level, making only the direct children of item visible.
		this.treeViewer.expandToLevel(item, 1);
	}

	public void refresh(CMBrowserTreeItem item) {
		this.treeViewer.refresh(item);
	}

	public void reselectCurrentSelection() {
		// Narrows a multi-selection to its first item; with nothing selected, select(null) clears
		// the selection.
		select(this.getFirstSelectedTreeItem());
	}

	public void update(CMBrowserTreeItem item) {
		// Null properties asks the viewer for a full label and image update of the item.
		this.treeViewer.update(item, null);
	}

	public void remove(CMBrowserTreeItem... items) {
		this.treeViewer.remove(items);
	}

	public void select(CMBrowserTreeItem item) {
		Object o = null;
		if (item == null) {
			// A null item becomes an empty TreeSelection, which clears the selection.
			o = new TreeSelection();
		} else {
			o = new StructuredSelection(item);
		}
		this.treeViewer.setSelection((ISelection) o);
	}

	public void clearSelection() {
		select(null);
	}

	public CMBrowserTreeItem getRoot() {
		return this.root;
	}

	/**
	 * Only attaches or detaches the menu; its entries need no rebuild because the Show listener
	 * refills them.
	 */
	public void setEditable(boolean editable) {
		if (editable) {
			treeViewer.getTree().setMenu(treeMenu);
		} else {
			treeViewer.getTree().setMenu(null);
		}
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		this.treeViewer.addSelectionChangedListener(listener);

	}

	public void removeSelectionChangedListener(
			ISelectionChangedListener listener) {
		this.treeViewer.removeSelectionChangedListener(listener);
	}

	public void setSelection(ISelection selection) {
		this.treeViewer.setSelection(selection);
	}

	public ISelection getSelection() {
		return this.treeViewer.getSelection();
	}

}
