/*
 * Shows the plugin's request templates as a two-level tree, with one root per namespace and its
 * template names as sorted children, and opens a template in the request editor when it is
 * double-clicked. Before a template opens, its URL is resolved to a local file; URLs whose scheme
 * is not a file scheme are first copied into a temporary file. The view registers with the plugin
 * as a listener when it is constructed and removes itself on dispose. After that, template changes
 * rebuild the tree and selection notifications highlight the matching child. Both tree updates are
 * posted to the display thread with asyncExec, and the requests and currentTemplateID fields carry
 * the data into those runnables.
 */
package com.norbevia.cm.cmtester.views;

import com.norbevia.cm.cmtester.CMTesterPlugin;
import com.norbevia.cm.cmtester.RequestTemplateChangeListener;
import com.norbevia.cm.cmtester.data.IRequestSelection;
import com.norbevia.cm.cmtester.data.TemplateTreeItem;
import com.norbevia.cm.cmtester.editors.RequestEditor;
import com.norbevia.cm.cmtester.editors.RequestEditorInput;
import com.norbevia.cm.cmtester.request.CMTesterRequest;
import com.norbevia.cm.cmtools.core.CMToolsCorePlugin;
import com.norbevia.cm.cmtools.ui.tree.TreeItem;
import com.norbevia.cm.cmtools.ui.tree.TreeItemTree;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;

/**
 * <h3>Template View</h3>
 * 
 * <p>
 * A TreeView of Request Templates, with one branch per request namespace.
 * </p>
 * 
 */
public class TemplateView extends ViewPart implements
		RequestTemplateChangeListener, IRequestSelection {
	public static final String VIEW_ID = "com.norbevia.cm.cmtester.views.TemplateView"; //$NON-NLS-1$

	private TreeItemTree tree;
	/**
	 * Namespace mapped to (template name mapped to URL), replaced from the plugin on every
	 * mapRequests call.
	 */
	private Map<String, Map<String, URL>> requestsMap;
	private Action actionSaveRequestTemplatesToDir;
	private Action actionRefreshTemplates;

	/**
	 * Roots from the latest refresh; the posted runnable reads this field, so a refresh that runs
	 * before an earlier runnable executes makes that runnable show the newer roots.
	 */
	private List<TreeItem> requests;

	/**
	 * Id from the latest selectRequest call; the runnable reads the field rather than the
	 * parameter, so queued runnables all match the most recent id.
	 */
	private String currentTemplateID;

	/**
	 * Builds one root per namespace, in the map's keySet iteration order; children are not kept
	 * here but are given their parent namespace item when constructed.
	 */
	private List<TreeItem> mapRequests() {
		this.requestsMap = CMTesterPlugin.getDefault().getRequestsMap();

		Set<String> reqNamespaces = this.requestsMap.keySet();
		List<TreeItem> requests = new ArrayList<TreeItem>(reqNamespaces.size());

		for (String curNS : reqNamespaces) {
			TemplateTreeItem namespaceItem = new TemplateTreeItem(curNS);

			Map<String, URL> reqsMap = this.requestsMap.get(curNS);

			Set<String> names = reqsMap.keySet();
			String[] reqNames = names.toArray(new String[names.size()]);
			// Sorts by String natural order, so names "b", "A", "a" become "A", "a", "b"
			// (uppercase sorts before lowercase).
			Arrays.sort(reqNames);

			for (String name : reqNames) {
				new TemplateTreeItem(name, namespaceItem,
						reqsMap.get(name));
			}
			requests.add(namespaceItem);
		}

		return requests;
	}

	/**
	 * The constructor.
	 */
	public TemplateView() {
		// Paired with the two removals in dispose, so the plugin stops calling back into a
		// disposed view.
		CMTesterPlugin.getDefault().registerRequestTemplateChangeListener(this);
		CMTesterPlugin.getDefault().registerRequestSelectionListener(this);
	}

	@Override
	public void dispose() {
		super.dispose();
		CMTesterPlugin.getDefault().removeRequestTemplateChangeListener(this);
		CMTesterPlugin.getDefault().removeRequestSelectionListener(this);
	}

	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * the view.
	 * 
	 * @param parent
	 */
	public void createPartControl(Composite parent) {

		GridData gridData = new GridData(GridData.FILL_BOTH
				| GridData.VERTICAL_ALIGN_FILL | GridData.HORIZONTAL_ALIGN_FILL
				| GridData.GRAB_HORIZONTAL);

		tree = new TreeItemTree(parent, SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL
				| SWT.BORDER, null);

		// Makes the tree's selection visible to the workbench site and the parts listening to it.
		this.getSite().setSelectionProvider(tree);

		tree.getTreeViewer().getTree().setLayoutData(gridData);

		// request template tree listener. On double-clicking the double click
		// handler
		// initializes the main view with the selected request template.
		tree.getTreeViewer().addDoubleClickListener(new IDoubleClickListener() {

			public void doubleClick(DoubleClickEvent event) {

				// The tree is SWT.SINGLE, so the first selection is the clicked item; the cast
				// relies on every item being a TemplateTreeItem, as mapRequests builds them.
				TemplateTreeItem template = (TemplateTreeItem) tree
						.getFirstSelection();
				// Namespace roots carry no template, so a double-click only expands them one
				// level.
				if (template.isRoot()) {
					tree.getTreeViewer().expandToLevel(template, 1);
					return;
				}

				File fileToOpen = null;
				URI uri = null;
				try {
					// With a null scheme the whole URL string is quoted and then reparsed, so
					// illegal characters are escaped (for example "file:/a b.xml" becomes
					// "file:/a%20b.xml") while the scheme is kept.
					uri = new URI(null, template.getURL().toString(), null);
				} catch (URISyntaxException e) {
					MessageDialog.openError(getSite().getShell(),
							"Template View", e.getLocalizedMessage()); //$NON-NLS-1$
				}
				if(uri != null) {
					// Any scheme containing "file" is opened in place; other schemes, such as a
					// jar: URL, are copied into a temporary file first.
					if (uri.getScheme().contains("file")) { //$NON-NLS-1$
						fileToOpen = new File(uri);
					} else {
						fileToOpen = openDefaultTemplate(template.getParent().getText(), template.getText(), template.getURL());					
					}
				}
				// fileToOpen is null after a URI parse failure or a failed copy, so those cases
				// also end in this generic error dialog.
				if (fileToOpen != null && fileToOpen.exists()) {
					URI fileURI = null;
					fileURI = fileToOpen.toURI();
					IFileStore fileStore = EFS.getLocalFileSystem().getStore(
							fileURI);
					IWorkbenchPage page = PlatformUI.getWorkbench()
							.getActiveWorkbenchWindow().getActivePage();

					// Build the request from the content of the template file
					CMTesterRequest request = new CMTesterRequest();
					// The editor opens even when reading fails, with an empty or partial request
					// content.
					String content = getContent(fileToOpen);
					request.setContent(content);

					// Create an editor input with the templateTreeItemID
					RequestEditorInput editorInput = new RequestEditorInput(fileStore, request,
							template.getTemplateItemID()); 
					try {
						RequestEditor editor = (RequestEditor) IDE
								.openEditor(
										page,
										editorInput,
										"com.norbevia.cm.cmtester.editors.RequestEditor"); //$NON-NLS-1$
						// The editor also gets a new "Response" temporary file and an empty
						// request for its response side.
						editor.openResponse(CMTesterPlugin.getDefault()
								.createTempFile("Response"), //$NON-NLS-1$
								new CMTesterRequest());
					} catch (PartInitException e) {
						MessageDialog.openError(getSite().getShell(),
								"Template View", //$NON-NLS-1$
								"Could not initialize the editor\n" + e.getLocalizedMessage()); //$NON-NLS-1$
					}
				} else {
					MessageDialog.openError(getSite().getShell(),
							"Template View", //$NON-NLS-1$
							"Could not open the template"); //$NON-NLS-1$
				}
			}
		});

		makeActions();
		contributeToActionBars();

		refreshRequestTemplates();
	}
	/**
	 * Reads the whole file in 1024-char chunks through FileReader, using the platform default
	 * charset. Returns "" if the file cannot be opened, or whatever was read before an
	 * IOException; each error is also reported in a dialog.
	 */
	private String getContent(File templateFile) {		
		StringBuffer content = new StringBuffer(100);
		BufferedReader reader;
		try {
			reader = new BufferedReader(new FileReader(templateFile));
		} catch(FileNotFoundException e) {
			MessageDialog.openError(getSite().getShell(),
					"Template View", "Could not open template file\n" + e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
			return ""; //$NON-NLS-1$			
		}

		char[] buf = new char[1024];
		int numRead = 0;
		try {
			while((numRead = reader.read(buf)) != -1){
			    String readData = String.valueOf(buf, 0, numRead);
			    content.append(readData);
			    buf = new char[1024];
			}			
			reader.close();
		} catch(IOException e) {
			MessageDialog.openError(getSite().getShell(),
					"Template View", "Could not read template file\n" + e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return content.toString();
	}
	
	/**
	 * Opens the default template from the given url.
	 * 
	 * @param namespace
	 *            the namespace of the template
	 * @param template
	 *            the template to open
	 * @param reqURL
	 *            the url to open the template with
	 * @return the file containing the template, null on error
	 */
	public File openDefaultTemplate(final String namespace, final String template,
			final URL reqURL) {

		// The temporary file is named after the template, and deleteOnExit removes it when the JVM
		// exits.
		File templateFile = CMTesterPlugin.getDefault().createTempFile(
				template);
		if (templateFile == null) {
			MessageDialog.openError(getSite().getShell(),
					"Template View", "Could not create a temporary file"); //$NON-NLS-1$ //$NON-NLS-2$
			return null;
		}

		// for auto-cleanup
		templateFile.deleteOnExit();

		FileOutputStream writer = null;

		InputStream in = null;
		try {
			writer = new FileOutputStream(templateFile);
		} catch (IOException openException) {
			MessageDialog.openError(getSite().getShell(),
					"Template View", //$NON-NLS-1$
					"Could not open file: " + namespace + ":" + template + "\n" + openException.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			return null;
		}
		// Copies raw bytes in 8192-byte chunks, with no charset conversion between the URL stream
		// and the file.
		try {
			in = reqURL.openStream();
			byte[] buffer = new byte[8192];
			int read;

			// write the file to disk
			while ((read = in.read(buffer)) != -1) {
				writer.write(buffer, 0, read);
			}

		} catch (IOException e) {
			MessageDialog.openError(getSite().getShell(),
					"Template View", //$NON-NLS-1$
					"Unable to load template: " + namespace + ":" + template + "\n" + e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		} finally {
			// close the streams
			try {
				if (in != null) {
					in.close();
				}
				writer.close();
			} catch (Exception closeException) {
				MessageDialog.openError(getSite().getShell(),
						"Template View", //$NON-NLS-1$
						"An error occured when the files were closed\n" + closeException.getLocalizedMessage()); //$NON-NLS-1$
			}
		}

		return templateFile;
	}

	private void makeActions() {

		// getDescriptor returns null for an unregistered key, and the action is then left without
		// an image.
		ImageRegistry registry = CMToolsCorePlugin.getDefault().getImageRegistry();
		ImageDescriptor SaveImage = registry.getDescriptor("SAVE"); //$NON-NLS-1$
		ImageDescriptor RefreshImage = registry.getDescriptor("REFRESH"); //$NON-NLS-1$

		// save request templates action
		this.actionSaveRequestTemplatesToDir = new Action() {
			public void run() {
				DirectoryDialog dirDialog = new DirectoryDialog(getSite()
						.getShell(), SWT.SAVE);

				// open returns null when the user cancels, and nothing is copied then.
				String dir = dirDialog.open();
				if (dir != null) {
					try {
						CMTesterPlugin.getDefault().copyTemplatesToDir(
								new File(dir));
					} catch (IOException e) {
						MessageDialog.openError(
								getSite().getShell(),
								"Template View", //$NON-NLS-1$
								"Unable to save templates to new folder: " + dir + "\n" + e.getLocalizedMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
		};

		this.actionSaveRequestTemplatesToDir.setImageDescriptor(SaveImage);
		this.actionSaveRequestTemplatesToDir
				.setText("Save Default Request Templates to Dir..."); //$NON-NLS-1$

		// refresh request templates action
		this.actionRefreshTemplates = new Action() {
			// Does not touch the tree itself; the plugin's refresh leads back to
			// requestTemplateChanged, which rebuilds it.
			public void run() {

				// let the plugin update RequestsMap which in turn will update
				// the tree through the requestTemplateChanged() callback
				CMTesterPlugin.getDefault().refreshRequestTemplates();
			}
		};

		this.actionRefreshTemplates.setImageDescriptor(RefreshImage);
		this.actionRefreshTemplates.setText("Refresh Templates"); //$NON-NLS-1$
	}

	/**
	 * Must run after makeActions, because it adds the action fields that method creates.
	 */
	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
		fillLocalPullDown(bars.getMenuManager());
	}

	/**
	 * Only the save action goes in the view's pull-down menu.
	 */
	private void fillLocalPullDown(IMenuManager manager) {
		manager.add(this.actionSaveRequestTemplatesToDir);
	}

	/**
	 * Only the refresh action goes on the view's toolbar.
	 */
	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(this.actionRefreshTemplates);
	}

	public void setFocus() {
	}

	/**
	 * The tree model is built on the calling thread, and only the widget update is posted to the
	 * display thread, so callers need not be on the UI thread.
	 */
	private void refreshRequestTemplates() {
		// rebuild the tree structure
		requests = mapRequests();

		// this runs in the UI thread
		getSite().getShell().getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				// show the new tree in the eclipse tree browser
				tree.setItems(requests);
				// Collapses every namespace after setItems, so each refresh leaves the tree fully
				// collapsed.
				tree.getTreeViewer().collapseAll();
			}
		});

	}

	/**
	 * For notification when the content of the template has been changed.
	 */
	@Override
	public void requestTemplateChanged() {
		// Shares one rebuild path with createPartControl.
		refreshRequestTemplates();

	}

	/**
	 * Selects the template with the given id in the tree.
	 */
	@Override
	public void selectRequest(final String id) {
		currentTemplateID = id;
		getSite().getShell().getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				// Clears the old selection first, so an id with no match leaves nothing selected.
				tree.getTreeViewer().getTree().deselectAll();

				// Ids without a "t" are not searched.
				if (!currentTemplateID.contains("t")) { //$NON-NLS-1$
					// Not a request template id
					return;
				}

				// Searches only two levels, the namespace roots and their direct children, and
				// selects the first child whose template item ID matches.
				for (org.eclipse.swt.widgets.TreeItem root : tree
						.getTreeViewer().getTree().getItems()) {
					if (root.getItemCount() <= 0) {
						// No children
						continue;
					}
					for (org.eclipse.swt.widgets.TreeItem item : root
							.getItems()) {
						// Find the tree item with matching TemplateItemID
						if (item.getData() instanceof TemplateTreeItem && 
							currentTemplateID.equals(((TemplateTreeItem) item.getData()).getTemplateItemID())) {
							tree.getTreeViewer().getTree().setSelection(item);
							return;
						}
					}
				}
			}
		});
	}
}
