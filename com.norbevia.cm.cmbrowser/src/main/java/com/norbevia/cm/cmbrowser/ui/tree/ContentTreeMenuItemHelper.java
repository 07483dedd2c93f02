/*
 * Fills the tree's context menu for the current selection and carries out its actions. buildMenu
 * disposes the old entries, then adds Export, Run and Import when every selected object class
 * belongs to the matching CMConstants set, followed by a dev-mode block of add, copy search path,
 * copy, paste and delete, or outside dev mode by copy search path for a single selection. Each
 * action opens a wizard, writes to the clipboard or calls the controller when clicked. A static
 * helper fetches an item's missing properties through CMCommunicator before running a callback.
 */
package com.norbevia.cm.cmbrowser.ui.tree;

import com.norbevia.cm.cmbrowser.CMBrowserPlugin;
import com.norbevia.cm.cmbrowser.constants.CMBrowserConstants;
import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;
import com.norbevia.cm.cmbrowser.parsing.CMBrowserParsingUtil;
import com.norbevia.cm.cmbrowser.parsing.EmptyQueryResultException;
import com.norbevia.cm.cmbrowser.ui.wizard.ExportWizard;
import com.norbevia.cm.cmbrowser.ui.wizard.ImportArchiveWizard;
import com.norbevia.cm.cmbrowser.ui.wizard.RunArchiveWizard;
import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;
import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.config.CMToolsConfiguration;
import com.norbevia.cm.cmtools.core.constants.CMConstants;
import com.norbevia.cm.cmtools.core.dnd.CMObjectReference;
import com.norbevia.cm.cmtools.core.dnd.CMObjectReferenceTransfer;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.QueryRequest;

import java.util.Set;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * Helper class that encapsulates much of the logic behind the ContentTree menu
 */
public class ContentTreeMenuItemHelper {

	public static final String EXPORT_MENU_TEXT = "Export...";
	public static final String IMPORT_MENU_TEXT = "Import...";
	public static final String RUN_MENU_TEXT = "Run...";

	public static final String ADD_MENU_TEXT = "Add...";
	public static final String DELETE_MENU_TEXT = "Delete";
	public static final String COPY_MENU_TEXT = "Copy";
	public static final String COPY_SEARCH_PATH_MENU_TEXT = "Copy Search Path to Clipboard";

	/**
	 * The menu belongs to ContentTree; a new helper is created for each Show event and only fills
	 * it.
	 */
	private Menu menu;
	private ContentTree tree;
	private ContentTreeController controller;
	private ImageRegistry imageRegistry;

	public ContentTreeMenuItemHelper(ContentTree tree,
			ContentTreeController controller, Menu menu) {
		this.menu = menu;
		this.tree = tree;
		this.controller = controller;
		// Most entry icons come from this plugin's image registry; the Delete icon comes from the
		// core plugin's registry.
		imageRegistry = CMBrowserPlugin.getDefault().getImageRegistry();
	}

	/**
	 * Helper method which populates the context menu with appropriate menu
	 * items
	 * 
	 * @param selectedItems
	 * @param selectedObjectClasses
	 * @param isDevMode
	 */
	public void buildMenu(Set<CMBrowserTreeItem> selectedItems,
			Set<String> selectedObjectClasses, boolean isDevMode) {
		// remove the old menu items
		for (MenuItem menuItem : menu.getItems()) {
			// Every old entry is disposed so each Show starts from an empty menu.
			menuItem.dispose();
		}
		
		// Encryption is not required only if every selected class is in the non-encryption set;
		// for classes {A, B} where only A is in that set, encryptionReqd is true.
		boolean encryptionReqd = !CMConstants.NON_ENCRYPTION_REQ_CLASSES_SET
				.containsAll(selectedObjectClasses);

		// A single item and a single class differ: several items of one class pass
		// singleObjectClass but not singleItemSelected.
		boolean singleItemSelected = (selectedItems.size() == 1);
		boolean singleObjectClass = (selectedObjectClasses.size() == 1);

		if (CMConstants.EXPORTABLE_CLASSES_SET
				.containsAll(selectedObjectClasses)) {
			addExportMenuItem(selectedItems, encryptionReqd);
		}

		// Run needs all items to share one runnable class, but addRunMenuItem uses only the set's
		// first item in iteration order.
		if (CMConstants.RUNNABLE_CLASSES_SET
				.containsAll(selectedObjectClasses) && singleObjectClass) {
			addRunMenuItem(selectedItems);
		}
		
		if (CMConstants.IMPORTABLE_CLASSES_SET
				.containsAll(selectedObjectClasses) && singleItemSelected) {
			CMBrowserTreeItem importableItem = selectedItems.iterator().next();
			// Import is offered only for a single importable item that already has children.
			if (importableItem.hasChildren()) {
				addImportMenuItem(selectedItems);
			}
		}

		// A separator is added only when earlier entries exist, so the menu never begins with one.
		if (CMToolsConfiguration.getConfig().isDevModeEnabled()) {
			if (menu.getItemCount() > 0) {
				new MenuItem(menu, SWT.SEPARATOR);
			}
			buildDevMenu();
		} else {
			// Outside dev mode the only further entry is copy search path, and only for a single
			// selected item.
			if (singleItemSelected) {
				addCopySearchPathItem();
			}
		}
	}

	/**
	 * Helper method to display an Import menu item for importable items
	 * 
	 * @param treeItemSet
	 *            set of selected tree items
	 */
	public void addImportMenuItem(final Set<CMBrowserTreeItem> treeItemSet) {
		MenuItem importItem = new MenuItem(menu, SWT.NONE);
		importItem.setImage(imageRegistry.get("import"));
		importItem.setText(IMPORT_MENU_TEXT);
		// The item is captured when the menu is built and handed to the wizard on click.
		final CMBrowserTreeItem treeItem = treeItemSet.iterator().next();
		importItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				ImportArchiveWizard wizard = new ImportArchiveWizard(treeItem,
						controller);
				wizard.setTreeItem(treeItem);
				WizardDialog dialog = new WizardDialog(tree.getParent()
						.getShell(), wizard);
				// create builds the dialog's controls before open shows it.
				dialog.create();
				dialog.open();
			}
		});
	}

	/**
	 * Invokes an async request to get missing properties of the given treeItem
	 * 
	 * @param item
	 * @param asyncInvoker
	 */
	public static void performAsyncRequest(final CMBrowserTreeItem item,
			final AsyncInvoker asyncInvoker) {

		// When all properties are present the invoker runs at once on the calling thread;
		// otherwise it runs later from the request callback.
		if (item.hasAllProperties()) { // all properties available
			asyncInvoker.invoke(item);
		} else { // need async request to get properties
			// Queries the item's path for all properties.
			QueryRequest req = new QueryRequest(item.getQueryPath(),
					CMBrowserConstants.ALL_PROPS, "defaultName");
			CMCommunicator.getInstance().sendRequest(req,
					new RequestCompletionCallback<QueryRequest>() {

						@Override
						public void notifyCompletion(QueryRequest request,
								CMToolsException e) {
							// On a request error nothing happens: the invoker is not called and
							// the flag is left unchanged.
							if (e == null) {
								try {
									// parse result and update item
									CMBrowserParsingUtil.addProperties(item,
											request.getResponseDocument());

									// The invoker runs only if parsing succeeds; an
									// EmptyQueryResultException prints its stack trace and skips
									// it.
									asyncInvoker.invoke(item);
								} catch (EmptyQueryResultException ee) {
									ee.printStackTrace();
								}
								// The flag is set even after an empty result, so the next call
								// invokes at once without another query.
								item.setHasAllProperties(true);
							}
						}

						@Override
						public void notifyCompletion(QueryRequest request,
								CMToolsException e, boolean fatal) {
							// The fatal flag is ignored and handled like any other completion.
							notifyCompletion(request, e);
						}
					});
		}
	}

	/**
	 * Helper method to display an export menu item
	 * 
	 * @param treeItemSet
	 *            set of selected tree items
	 */
	public void addExportMenuItem(final Set<CMBrowserTreeItem> treeItemSet,
			final boolean isEncryptionReq) {
		// add an export menu item
		MenuItem exportItem = new MenuItem(menu, SWT.NONE);
		exportItem.setText(EXPORT_MENU_TEXT);
		exportItem.setImage(imageRegistry.get("export"));
		exportItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				// The whole selected set goes to the export wizard, with the encryption flag
				// computed from all selected classes.
				ExportWizard wizard = new ExportWizard(treeItemSet, controller);
				wizard.setFileEncryptionMandatory(isEncryptionReq);
				WizardDialog dialog = new WizardDialog(tree.getParent()
						.getShell(), wizard);
				dialog.create();
				dialog.open();
			}

		});
	}

	/**
	 * Helper method to display a run menu item
	 * 
	 * @param treeItemSet
	 *            set of selected tree items
	 */
	public void addRunMenuItem(final Set<CMBrowserTreeItem> treeItemSet) {
		// add a run menu item
		MenuItem runItem = new MenuItem(menu, SWT.NONE);
		runItem.setText(RUN_MENU_TEXT);
		runItem.setImage(imageRegistry.get("run"));
		final CMBrowserTreeItem treeItem = treeItemSet.iterator().next();
		runItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {

				RunArchiveWizard wizard = new RunArchiveWizard(treeItem,
						controller);
				wizard.setTreeItem(treeItem);
				WizardDialog dialog = new WizardDialog(tree.getParent()
						.getShell(), wizard);
				dialog.create();
				dialog.open();
			}

		});
	}

	/**
	 * Separators group the entries into add, clipboard and delete sections.
	 */
	public void buildDevMenu() {
		addAddMenuItem();
		addSeparator();
		addCopySearchPathItem();
		addCopyMenuItem();
		addPasteMenuItem();
		addSeparator();
		addDeleteMenuItem();
	}

	private void addSeparator() {
		new MenuItem(menu, SWT.SEPARATOR);
	}

	private void addDeleteMenuItem() {
		MenuItem deleteMenuItem = new MenuItem(menu, SWT.NONE);
		deleteMenuItem.setText(DELETE_MENU_TEXT);
		Image deleteImage = CMToolsCorePlugin.getDefault().getImageRegistry()
				.get("DELETE");
		deleteMenuItem.setImage(deleteImage);
		deleteMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				controller.delete(tree.getSelectedTreeItems());
			}
		});

	}

	private void addPasteMenuItem() {
		Display display = tree.getDisplay();
		// The clipboard is read when the menu is built, so Paste appears only if a
		// CMObjectReference is on it at that moment, and that reference is the one later pasted.
		Clipboard clipboard = new Clipboard(display);
		final CMObjectReference reference = (CMObjectReference) clipboard
				.getContents(CMObjectReferenceTransfer.getInstance());
		// Each Clipboard is disposed right after use.
		clipboard.dispose();

		// Make the menu visible only if user had previously copied an object
		if (reference != null) {
			MenuItem pasteMenuItem = new MenuItem(menu, SWT.NONE);
			pasteMenuItem.setText("Paste");
			pasteMenuItem.setImage(imageRegistry.get("paste"));

			pasteMenuItem.addSelectionListener(new SelectionAdapter() {
				public void widgetSelected(SelectionEvent e) {
					// Pastes by asking the controller to copy the referenced object to the first
					// selected item.
					controller.copy(tree.getFirstSelectedTreeItem(), reference);
				}
			});
		}
	}

	private void addCopyMenuItem() {
		MenuItem copyMenuItem = new MenuItem(menu, SWT.NONE);
		copyMenuItem.setText(COPY_MENU_TEXT);
		copyMenuItem.setImage(imageRegistry.get("copy"));
		copyMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				CMBrowserTreeItem item = tree.getFirstSelectedTreeItem();
				CMObjectReference reference = new CMObjectReference(item
						.getSearchPath(), item.getObjectClass());
				Display display = tree.getDisplay();
				Clipboard clipboard = new Clipboard(display);
				TextTransfer textTransfer = TextTransfer.getInstance();
				CMObjectReferenceTransfer treeTransfer = CMObjectReferenceTransfer
						.getInstance();
				// Two formats are stored: the search path as plain text and the reference itself,
				// which the next Show finds so that Paste is offered.
				clipboard.setContents(new Object[] { reference.getSearchPath(),
						reference }, new Transfer[] { textTransfer,
						treeTransfer });
				clipboard.dispose();
			}
		});
	}

	private void addAddMenuItem() {
		MenuItem addMenuItem = new MenuItem(menu, SWT.NONE);
		addMenuItem.setText(ADD_MENU_TEXT);
		addMenuItem.setImage(imageRegistry.get("add"));
		addMenuItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				controller.addAt(tree.getFirstSelectedTreeItem());
			}
		});
	}

	public void addCopySearchPathItem() {
		// Add copy search path item
		MenuItem copyItem = new MenuItem(menu, SWT.NONE);
		copyItem.setText(COPY_SEARCH_PATH_MENU_TEXT);
		copyItem.setImage(imageRegistry.get("copy"));
		copyItem.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				TextTransfer textTransfer = TextTransfer.getInstance();
				Display display = tree.getDisplay();
				Clipboard clipboard = new Clipboard(display);
				// Only the first selected item's search path is copied.
				String searchPath = tree.getFirstSelectedTreeItem()
						.getSearchPath();
				clipboard.setContents(new Object[] { searchPath },
						new Transfer[] { textTransfer });
				clipboard.dispose();
			}
		});
	}

	/**
	 * Interface to be implemented when an action needs to be invoked
	 * asynchronously
	 */
	public interface AsyncInvoker {
		/**
		 * Called with the item once its properties are available.
		 */
		public void invoke(CMBrowserTreeItem item);
	}

}
