/*
 * An Eclipse view that shows content-manager objects as a tree which loads lazily, querying a
 * node's children the first time it is expanded. It also sends add, delete and copy requests on
 * behalf of the tree widget it controls. Requests go through the shared CMCommunicator and
 * complete off the display thread, so each callback posts its UI work through runInGUIThread
 * before touching the tree. Full rebuilds and rename refreshes run as CopyTreeFromCMJob jobs that
 * build a fresh copy of a subtree; that copy is swapped into the tree and re-expanded.
 * createPartControl must create the tree first, because setInitialContent and the registered
 * listeners use it, and dispose removes both registrations.
 */
package com.norbevia.cm.cmbrowser.views;

import com.norbevia.cm.cmbrowser.CMBrowserPlugin;
import com.norbevia.cm.cmbrowser.ObjectClassCache;
import com.norbevia.cm.cmbrowser.constants.CMBrowserConstants;
import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItem;
import com.norbevia.cm.cmbrowser.data.CMBrowserTreeItemNameChangeListener;
import com.norbevia.cm.cmbrowser.jobs.CopyTreeFromCMJob;
import com.norbevia.cm.cmbrowser.parsing.CMBrowserParsingUtil;
import com.norbevia.cm.cmbrowser.request.CMBrowserQueryRequest;
import com.norbevia.cm.cmbrowser.ui.dialogs.CMTreeFilterDialog;
import com.norbevia.cm.cmbrowser.ui.dialogs.ObjectClassAndNameDialog;
import com.norbevia.cm.cmbrowser.ui.tree.ContentTree;
import com.norbevia.cm.cmbrowser.ui.tree.ContentTreeController;
import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionAdaptor;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.config.CMToolsConfiguration;
import com.norbevia.cm.cmtools.core.config.CMToolsConfigurationChangeListener;
import com.norbevia.cm.cmtools.core.dnd.CMObjectReference;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.jobs.JobFinishedListener;
import com.norbevia.cm.cmtools.core.request.CopyRequest;
import com.norbevia.cm.cmtools.core.request.DeleteRequest;
import com.norbevia.cm.cmtools.core.request.QueryRequest;
import com.norbevia.cm.cmtools.core.request.SimpleSingleObjectAddRequest;
import com.norbevia.cm.cmtools.core.status.StatusFactory;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;

/**
 * Serves as the ContentTree's controller: the tree reports adds, deletes, copies and expansions
 * back through the ContentTreeController methods. As a configuration listener it follows the dev
 * mode setting to switch tree editing on or off.
 */
public class ContentTreeView extends ViewPart implements ContentTreeController, CMToolsConfigurationChangeListener {

	public static final String VIEW_ID = "com.norbevia.cm.cmbrowser.views.ContentTreeView"; //$NON-NLS-1$

	/**
	 * Both fields are read from the plugin singleton when the view is constructed, before
	 * createPartControl runs.
	 */
	private IPreferenceStore prefs = CMBrowserPlugin.getDefault().getPreferenceStore();
	private ObjectClassCache objectClassCache = CMBrowserPlugin.getDefault().getObjectClassCache();
	private Action filterTreeAction;

	private ContentTree tree;
	private Action refreshFullTreeAction;
	/**
	 * The same instance must be handed to removeListener in dispose, so it is kept rather than
	 * created inline.
	 */
	private CMBrowserTreeItemNameChangeListener nameChangeListener; // need to keep a reference to this

	@Override
	public void createPartControl(Composite parent) {
		tree = new ContentTree(parent, this);
		// The tree widget's selection is published to the workbench site, so other parts see what
		// is selected here.
		getSite().setSelectionProvider(tree);

		makeActions();
		contributeToActionBars();
		// The root's children arrive asynchronously, so the tree starts empty and fills in once
		// the first query completes.
		setInitialContent();
		registerListeners();
	}

	private void registerListeners() {
		// listener on the dev mode setting
		CMToolsConfiguration.getConfig().registerListener(this, new String[] { "com.norbevia.cm.cmtools.devmode" }); //$NON-NLS-1$
		// When an item is renamed, its whole subtree is copied again from the server, and the copy
		// replaces the old node under the same parent.
		nameChangeListener = new CMBrowserTreeItemNameChangeListener() {

			@Override
			public void nameChanged(final CMBrowserTreeItem item) {
				final CopyTreeFromCMJob refreshJob = new CopyTreeFromCMJob(item, new JobFinishedListener<CopyTreeFromCMJob>() {

					@Override
					public void jobErrored(final CopyTreeFromCMJob job) {
						runInGUIThread(new Runnable() {

							@Override
							public void run() {
								showError("CMBrowser", "Error occurred while refreshing node '" + job.getOriginal().getSearchPath() + "':\n" + job.getException().getMessage());
							}
						});
					}

					@Override
					public void jobCompletedSuccessfully(final CopyTreeFromCMJob job) {
						runInGUIThread(new Runnable() {

							@Override
							public void run() {
								CMBrowserTreeItem original = job.getOriginal();
								CMBrowserTreeItem parent = original.getParent();
								// The stale node is removed before the copy is added, so the
								// parent never holds both at once; the parent is then redrawn and
								// re-expanded, and the selection is restored.
								parent.removeChild(original);
								parent.addChild(job.getCopy());
								tree.refresh(parent);
								expandTree(parent);
								tree.reselectCurrentSelection();
							}
						});
					}

					@Override
					public void jobCancelled(final CopyTreeFromCMJob job) {
						// nothing
					}
				});

				refreshJob.schedule();
			}
		};

		CMBrowserPlugin.getDefault().getNameChangeHandler().addListener(nameChangeListener);
	}

	private void setInitialContent() {
		CMBrowserTreeItem root = new CMBrowserTreeItem("", ""); //$NON-NLS-1$ //$NON-NLS-2$
		root.setExpanded(true);
		// The completion runs through asyncExec, so build on this root always happens after
		// setInput below, even if the request finishes at once. No explicit expand is requested
		// because the root is already flagged expanded.
		getChildren(root, false);
		tree.setInput(root);
	}

	@Override
	public void setFocus() {
		tree.setFocus();
	}

	@Override
	public void dispose() {
		// Removing the listeners stops rename events from scheduling jobs, and dev mode changes
		// from reaching this view, that would touch a disposed tree.
		CMBrowserPlugin.getDefault().getNameChangeHandler().removeListener(nameChangeListener);
		// Unregistration uses the same setting key as registerListeners, so dev mode changes stop
		// reaching this disposed view.
		CMToolsConfiguration.getConfig().unregisterListener(this, new String[] { "com.norbevia.cm.cmtools.devmode" }); //$NON-NLS-1$
		super.dispose();
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalToolBar(bars.getToolBarManager());
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(filterTreeAction);
		manager.add(refreshFullTreeAction);
	}

	private void makeActions() {
		// Rebuild discards nothing locally until the copy job succeeds; handleRefreshFullTree only
		// swaps in the new root on success.
		refreshFullTreeAction = new Action() {

			@Override
			public void run() {
				handleRefreshFullTree();
			}
		};

		refreshFullTreeAction.setImageDescriptor(CMBrowserPlugin.getImageDescriptor("icons/refreshFullTree.png")); //$NON-NLS-1$
		refreshFullTreeAction.setText("Rebuild"); //$NON-NLS-1$
		refreshFullTreeAction.setToolTipText("Rebuilds the entire browse tree"); //$NON-NLS-1$

		// A check-box action, so each click flips isChecked before run. Checked plus OK gives a
		// root at the dialog's path. Checked plus Cancel, or unchecking, gives the unfiltered
		// empty-path root; in the Cancel case handleRefreshFullTree then unchecks the box again.
		filterTreeAction = new Action("Filter tree", IAction.AS_CHECK_BOX) { //$NON-NLS-1$

			@Override
			public void run() {
				CMBrowserTreeItem root = null;
				if (filterTreeAction.isChecked()) {
					// create dialog to ask for a search path
					CMTreeFilterDialog dialog = new CMTreeFilterDialog(getSite().getShell(), "Filter tree"); //$NON-NLS-1$
					if (dialog.open() == Window.OK) {
						root = new CMBrowserTreeItem("", dialog.getSearchPath()); //$NON-NLS-1$
					} else {
						root = new CMBrowserTreeItem("", ""); //$NON-NLS-1$ //$NON-NLS-2$
					}
				} else {
					root = new CMBrowserTreeItem("", ""); //$NON-NLS-1$ //$NON-NLS-2$
				}
				// The new root must be the tree input before handleRefreshFullTree runs, because
				// the job copies whatever getRoot() returns.
				tree.setInput(root);
				root.setExpanded(true);
				handleRefreshFullTree();
			}
		};
		filterTreeAction.setImageDescriptor(CMBrowserPlugin.getImageDescriptor("icons/filter_ps.gif")); //$NON-NLS-1$
		filterTreeAction.setText("Filter tree"); //$NON-NLS-1$
		filterTreeAction.setToolTipText("Filters the item shown on the tree"); //$NON-NLS-1$
	}

	private boolean getQueryPolicies() {
		// The user preference that decides whether queries also return policies; it is read again
		// for every children query.
		return prefs.getBoolean("com.norbevia.cm.cmbrowser.preferences.includePoliciesInQueries"); //$NON-NLS-1$
	}

	private void getChildren(final CMBrowserTreeItem parent, final boolean expand) {
		final String searchPath = parent.getQueryPath();

		parent.clearChildren();
		QueryRequest getChildren = new CMBrowserQueryRequest(searchPath + "/*", CMBrowserConstants.MINIMAL_PROPS, getQueryPolicies()); //$NON-NLS-1$
		// An empty query path means the tree root, which has no search path worth naming in the
		// progress caption.
		if (searchPath.equals("")) { //$NON-NLS-1$
			getChildren.setCaption("Retrieving top level objects"); //$NON-NLS-1$
		} else {
			getChildren.setCaption("Retrieving children for " + parent.getSearchPath()); //$NON-NLS-1$
		}
		CMCommunicator.getInstance().sendRequest(getChildren, new RequestCompletionCallback<QueryRequest>() {

			@Override
			public void notifyCompletion(final QueryRequest request, final CMToolsException e) {
				runInGUIThread(new Runnable() {

					@Override
					public void run() {
						if (e != null) {
							showError("CMBrowser", e.getMessage()); //$NON-NLS-1$
						} else {
							build(parent, request.getResponseDocument(), expand);
						}
					}
				});
			}

			@Override
			public void notifyCompletion(final QueryRequest request, final CMToolsException e, final boolean fatal) {
				// The fatal flag is ignored; every failure is handled the same way, as an error
				// dialog.
				notifyCompletion(request, e);
			}
		});
	}

	/**
	 * The node is marked queried and refreshed even when parsing fails, so expanding it again will
	 * not retry the query; only refreshChildren or a rebuild queries it again.
	 */
	private void build(final CMBrowserTreeItem parent, Document childrenDoc, final boolean expand) {
		try {
			CMBrowserParsingUtil.addChildrenTo(parent, childrenDoc);
		} catch (CMToolsException e) {
			showError("Error", "Error occured while parsing the children query.\n" + e.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
		}
		parent.setHasBeenQueried(true);
		tree.refresh(parent);
		if (expand) {
			tree.expand(parent);
		}
	}

	private void showError(String title, String message) {
		StatusFactory.showBlockingErrorStatus("com.norbevia.cm.cmbrowser", title, message); //$NON-NLS-1$
	}

	private void runInGUIThread(Runnable r) {
		// SWT widgets may only be touched on the display thread. asyncExec queues the runnable
		// there and returns at once, so request and job callbacks never block on the UI.
		getSite().getShell().getDisplay().asyncExec(r);
	}

	private void handleAdd(final CMBrowserTreeItem parent) {
		// sanity check -- can't add to null
		if (parent == null) {
			return;
		}

		// The dialog offers the object classes known to the cache, and the user may enter a class
		// that is not in it.
		ObjectClassAndNameDialog dialog = new ObjectClassAndNameDialog(getSite().getShell(), objectClassCache.getObjectClasses(), "Add..."); //$NON-NLS-1$
		if (dialog.open() != Window.OK) {
			return;
		} else {
			final String objectClass = dialog.getObjectClass();
			final String name = dialog.getName();
			final String parentSearchPath = parent.getQueryPath();

			// Now make the call
			SimpleSingleObjectAddRequest addRequest = new SimpleSingleObjectAddRequest(parentSearchPath, objectClass, name);
			addRequest.setCaption("Adding '" + name + "' under " + parent.getSearchPath()); //$NON-NLS-1$ //$NON-NLS-2$
			CMCommunicator.getInstance().sendRequest(addRequest, new RequestCompletionCallback<SimpleSingleObjectAddRequest>() {

				@Override
				public void notifyCompletion(SimpleSingleObjectAddRequest request, final CMToolsException e) {
					if (e != null) {
						runInGUIThread(new Runnable() {

							@Override
							public void run() {
								showError("CMBrowser", e.getMessage()); //$NON-NLS-1$
							}
						});
					} else {
						// After a successful add, the class used is recorded on the callback
						// thread so that later add dialogs offer it. The contains check keeps
						// duplicates out of the cache.
						if (!objectClassCache.contains(objectClass)) {
							objectClassCache.add(objectClass);
						}
						runInGUIThread(new Runnable() {

							@Override
							public void run() {
								// Re-queries the parent and expands it, so the new object becomes
								// visible.
								refreshChildren(parent);
							}
						});
					}
				}

				@Override
				public void notifyCompletion(SimpleSingleObjectAddRequest request, final CMToolsException e, boolean fatal) {
					notifyCompletion(request, e);
				}
			});
		}
	}

	private void handleDelete(List<CMBrowserTreeItem> toDelete) {
		if (toDelete.isEmpty()) {
			return;
		}

		if (!promptConfirmDelete(toDelete)) {
			return; // canceled
		}
		// Computed before the request is sent, while the deleted items are still linked to their
		// parents.
		final List<CMBrowserTreeItem> rootsToBeRefreshed = computeCommonRoots(toDelete);
		List<CMObjectReference> deleteRefs = new ArrayList<>();
		for (CMBrowserTreeItem treeItem : toDelete) {
			deleteRefs.add(new CMObjectReference(treeItem.getQueryPath(), treeItem.getObjectClass()));
		}
		DeleteRequest deleteRequest = new DeleteRequest(deleteRefs, true, true);
		deleteRequest.setCaption("Deleting objects..."); //$NON-NLS-1$
		CMCommunicator.getInstance().sendRequest(deleteRequest, new RequestCompletionCallback<DeleteRequest>() {

			@Override
			public void notifyCompletion(DeleteRequest request, final CMToolsException e) {
				if (e != null) {
					runInGUIThread(new Runnable() {

						@Override
						public void run() {
							showError("CMBrowser", e.getMessage()); //$NON-NLS-1$
						}
					});
				} else {
					runInGUIThread(new Runnable() {

						@Override
						public void run() {
							// Selection is cleared first because selected items may be among those
							// just deleted.
							tree.clearSelection();
							for (CMBrowserTreeItem deleteRoot : rootsToBeRefreshed) {
								refreshChildren(deleteRoot);
							}
						}
					});
				}
			}

			@Override
			public void notifyCompletion(DeleteRequest request, final CMToolsException e, boolean fatal) {
				notifyCompletion(request, e);
			}
		});
	}

	private boolean promptConfirmDelete(List<CMBrowserTreeItem> toDelete) {
		String deleteMessage = null;
		// A single item is named by its search path; several are described only by their count,
		// such as "these 3 items".
		if (toDelete.size() == 1) {
			deleteMessage = "Are you sure you want to delete " + toDelete.get(0).getSearchPath() + "?"; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			deleteMessage = "Are you sure you want to delete these " + toDelete.size() + " items?"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		MessageBox confirmDelete = new MessageBox(getSite().getShell(), SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		confirmDelete.setText("Confirm Delete"); //$NON-NLS-1$
		confirmDelete.setMessage(deleteMessage);
		if (confirmDelete.open() == SWT.YES) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reduces the parents of the deleted items to a set in which no entry equals, or is an
	 * ancestor of, another, so each affected subtree is re-queried once. Example: deleting /a/b/x
	 * and /a/y gives parents /a/b and /a; /a/b is added first, then /a removes it as its
	 * descendant and is added, leaving [/a]. Items at root level have no parent and are skipped.
	 */
	private List<CMBrowserTreeItem> computeCommonRoots(List<CMBrowserTreeItem> toDelete) {
		List<CMBrowserTreeItem> commonRoots = new ArrayList<>();
		for (CMBrowserTreeItem item : toDelete) {
			// check the parent
			CMBrowserTreeItem parent = item.getParent();
			// if parent is null, then we are at the root level
			// can't refresh this
			if (parent == null) {
				continue;
			}
			// if the list doesn't have anything in it, add it
			if (commonRoots.isEmpty()) {
				commonRoots.add(parent);
			} else {
				boolean shouldAdd = true;
				// Walks backwards so that removing an entry does not shift the entries still to be
				// checked. It stops early once the parent is known to be covered.
				for (int index = commonRoots.size() - 1; index >= 0 && shouldAdd; index--) {
					CMBrowserTreeItem root = commonRoots.get(index);
					if (parent.isAncestorOf(root)) {
						commonRoots.remove(index);
					} else if (root.isAncestorOf(parent) || root.equals(parent)) {
						shouldAdd = false;
					}
				}

				if (shouldAdd) {
					commonRoots.add(parent);
				}
			}
		}
		return commonRoots;
	}

	/**
	 * The old child nodes are removed from the viewer before the model list is cleared, so the
	 * widget does not keep rows for items it no longer has. The node is then re-queried and
	 * expanded.
	 */
	private void refreshChildren(CMBrowserTreeItem item) {
		if (item.hasChildren()) {
			tree.remove(item.getChildren());
			item.clearChildren();
		}
		getChildren(item, true);
	}

	private String getSelectedSearchPath() {
		String selectedSearchPath = null;
		CMBrowserTreeItem selected = getSelectedTreeItem();
		if (selected != null) {
			selectedSearchPath = selected.getSearchPath();
		}

		return selectedSearchPath;
	}

	private void handleRefreshFullTree() {
		// A checked filter with a blank root path (for example after cancelling the filter dialog)
		// is not a real filter, so the check box is cleared to match.
		if (filterTreeAction.isChecked() && getRoot().getSearchPath().trim().length() == 0) {
			filterTreeAction.setChecked(false);
		}

		CopyTreeFromCMJob job = new CopyTreeFromCMJob(getRoot(), new JobFinishedListener<CopyTreeFromCMJob>() {

			@Override
			public void jobErrored(final CopyTreeFromCMJob job) {
				runInGUIThread(new Runnable() {

					@Override
					public void run() {
						showError("CMBrowser", "Error occurred while refreshing the tree:\n" + job.getException().getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				});
			}

			@Override
			public void jobCompletedSuccessfully(final CopyTreeFromCMJob job) {
				runInGUIThread(new Runnable() {

					@Override
					public void run() {
						CMBrowserTreeItem newRoot = job.getCopy();
						// The selected path is captured before clearSelection and setInput discard
						// the selection. After re-expansion, it is looked up by path in the new
						// tree, because the old node objects are gone.
						final String selectedSearchPath = getSelectedSearchPath();
						tree.clearSelection();
						tree.setInput(newRoot);
						// Expansion follows the isExpanded flags on the new root's nodes.
						expandTree(newRoot);
						selectNodeWithSearchPath(selectedSearchPath);
					}
				});
			}

			@Override
			public void jobCancelled(final CopyTreeFromCMJob job) {
				// nothing
			}
		});
		job.schedule();
	}

	/**
	 * Returns the currently selected tree item, or null if no items are currently selected
	 *
	 * @return the first selected tree item, or null
	 */
	private CMBrowserTreeItem getSelectedTreeItem() {
		return tree.getFirstSelectedTreeItem();
	}

	/**
	 * Selects the node with specified searchPath.
	 *
	 * @param searchPath The search path of the node to be selected. If null, nothing is selected.
	 */
	private void selectNodeWithSearchPath(String searchPath) {
		CMBrowserTreeItem root = getRoot();
		if (searchPath != null) {
			CMBrowserTreeItem newSelectedNode = root.findNodeWithSearchPath(searchPath);
			if (newSelectedNode != null) {
				tree.select(newSelectedNode);
			}
		}
	}

	private CMBrowserTreeItem getRoot() {
		return tree.getRoot();
	}

	/**
	 * Recursive function that descends through the expanded children of the item node and expands the deepest ones,
	 * triggering new queries (through expansion events) for nodes that have not been queried yet.
	 *
	 * @param item The tree item to be expanded.
	 */
	private void expandTree(CMBrowserTreeItem item) {
		boolean expandedChild = false;
		List<CMBrowserTreeItem> children = item.getChildrenAsList();
		for (int i = 0; i < children.size(); i++) {
			CMBrowserTreeItem child = children.get(i);
			if (child.isExpanded()) {
				expandedChild = true;
				expandTree(child);
			}
		}
		// Only nodes with no expanded child are expanded in the widget. For example, if root has
		// expanded child A and none of A's children is expanded, only A is expanded and root is
		// skipped; expanding A fires the expansion event that queries it if needed.
		if (!expandedChild) {
			tree.expand(item);
		}
	}

	@Override
	public void addAt(CMBrowserTreeItem parent) {
		handleAdd(parent);
	}

	@Override
	public void delete(List<CMBrowserTreeItem> toDelete) {
		handleDelete(toDelete);
	}

	@Override
	public void copy(final CMBrowserTreeItem selectedTreeItem, final CMObjectReference reference) {
		CopyRequest copy = new CopyRequest();
		// The selected item's query path becomes the copy target.
		copy.setTargetPath(selectedTreeItem.getQueryPath());
		copy.addObjectToBeCopied(reference);
		CMCommunicator.getInstance().sendRequest(copy, new RequestCompletionAdaptor<CopyRequest>() {

			@Override
			public void requestSuccessful(CopyRequest request) {
				runInGUIThread(new Runnable() {

					@Override
					public void run() {
						// The target is found again by path from the request rather than through
						// the captured item, because the tree may have been rebuilt meanwhile. If
						// no node matches, nothing is refreshed.
						CMBrowserTreeItem target = tree.getRoot().findNodeWithSearchPath(request.getTargetPath());
						if (target != null) {
							refreshChildren(target);
						}
					}
				});
			}

			@Override
			public void requestFailure(CopyRequest request, final CMToolsException exception) {
				runInGUIThread(new Runnable() {

					@Override
					public void run() {
						showError("CMBrowser", "Error during copy:\n" + exception.getMessage()); //$NON-NLS-1$ //$NON-NLS-2$
					}
				});
			}

		});
	}

	@Override
	public void expanded(CMBrowserTreeItem item) {
		// Lazy loading: only the first expansion queries the server. Later expansions reuse the
		// children loaded then, until the node is refreshed.
		if (!item.hasBeenQueried()) {
			getChildren(item, true);
		}
	}

	@Override
	public void refreshTree() {
		handleRefreshFullTree();
	}

	@Override
	public void selected(CMBrowserTreeItem item) {
		// nothing
	}

	@Override
	public void settingChanged(String setting, Object newValue) {
		if (setting.equals("com.norbevia.cm.cmtools.devmode")) { //$NON-NLS-1$
			// The value for this setting is cast directly to Boolean, and that value becomes the
			// tree's editable state.
			boolean editable = (Boolean) newValue;
			tree.setEditable(editable);
		}
	}

}
