/*
 * Keeps a table of sent requests, with the most recently used first, and shows the selected
 * entry's request and response side by side. requestSent adds an entry unless the lock box is
 * ticked, then adjustRequestItemsList trims the list to the "cmtester.maxhistory" preference,
 * which a store listener keeps current. The content provider reads m_requestItems, so every add or
 * remove updates both that list and the viewer. Selecting rows enables Remove and Resend and calls
 * reflect to fill the text areas. m_requestItems, created in configure, must exist before
 * constructGUI sets the viewer input.
 */
package com.norbevia.cm.cmtester.ui.panels;

import com.norbevia.cm.cmtester.CMTesterPlugin;
import com.norbevia.cm.cmtester.data.RequestHistoryItem;
import com.norbevia.cm.cmtester.request.CMTesterRequest;
import com.norbevia.cm.cmtester.views.CMTesterView;
import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;
import com.norbevia.cm.cmtools.util.TextWidgetSearcher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class HistoryPanel extends AbstractCMTesterPanel {
	
	/**
	 * One object serves as both content and label provider for the single-caption table.
	 */
	private class RequestHistoryTableRenderer extends LabelProvider implements IStructuredContentProvider, ITableLabelProvider {
		public Object[] getElements(Object inputElement) {
			// Returns a snapshot of the shared list each time the viewer asks, so direct viewer
			// add and remove calls elsewhere must match changes to the list.
			return m_requestItems.toArray();
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			// Every column index gets the entry's caption.
			return ((RequestHistoryItem)element).caption;
		}	
	}
	
	private class RequestHistoryTableSorter extends ViewerSorter {

		public RequestHistoryTableSorter() {
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.ViewerSorter#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
		 */
		public int compare(Viewer viewer, Object o1, Object o2) {
			// Orders by lastUsed descending: with values 200 and 100, compare returns -1, so the
			// row for 200 is shown first; equal values return 0.
			RequestHistoryItem rhi1 = (RequestHistoryItem)o1;
			RequestHistoryItem rhi2 = (RequestHistoryItem)o2;
			// note inversed first time, results in most recently used on top.
			if (rhi1.lastUsed > rhi2.lastUsed) {
				return -1;
			} else if (rhi1.lastUsed < rhi2.lastUsed) {
				return 1;
			} else {
				return 0;
			}	
		}
	}
	
	public HistoryPanel(Composite parent, CMTesterView parentView) {
		super(parent, parentView);
		
		IPreferenceStore store = CMTesterPlugin.getDefault().getPreferenceStore();
		// Maximum entry count; zero or a negative value turns trimming off (see
		// adjustRequestItemsList).
		m_history = store.getInt("cmtester.maxhistory");
		final IPropertyChangeListener maxHistoryListener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				if (event.getProperty().equals("cmtester.maxhistory")) {
					// The new value is cast to Integer, and the list is trimmed at once, so
					// lowering the limit shrinks the table immediately.
					m_history = ((Integer)event.getNewValue()).intValue();
					adjustRequestItemsList();
				}
			}
		};
		store.addPropertyChangeListener(maxHistoryListener);
		// The store outlives the panel, so the listener goes with the panel's widgets.
		addDisposeListener(new DisposeListener() {
			public void widgetDisposed(DisposeEvent e) {
				store.removePropertyChangeListener(maxHistoryListener);
			}
		});
	}
	
	protected void constructGUI() {
		this.setLayout(new GridLayout(1, true));
		
		Composite optionsComp = new Composite(this, SWT.NONE);
		optionsComp.setLayout(new GridLayout(2, true));
		// Toggling this box re-renders the current selection as body only or as full envelope.
		m_buttonShowBody = GUIHelper.createButton(optionsComp, SWT.CHECK, "Show only SOAP Body", new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			public void widgetSelected(SelectionEvent e) {
				reflect();
			}
		});
		// Body-only view is the default.
		m_buttonShowBody.setSelection(true);
		
		// No listener: requestSent reads this box on each send.
		m_buttonLockList = GUIHelper.createButton(optionsComp, SWT.CHECK, "Lock Past Request List", null);
		
		SashForm sash = new SashForm(this, SWT.HORIZONTAL);
		sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		Composite oldRequestsComp = new Composite(sash, SWT.NONE);
		oldRequestsComp.setLayout(new GridLayout(1, true));
		
		GUIHelper.createLabel(oldRequestsComp, SWT.NONE, "Past Requests:");
		m_viewerHistory = new TableViewer(oldRequestsComp);
		RequestHistoryTableRenderer renderer = new RequestHistoryTableRenderer();
		m_viewerHistory.getTable().setLayoutData(new GridData(GridData.FILL_BOTH));
		m_viewerHistory.setContentProvider(renderer);
		m_viewerHistory.setLabelProvider(renderer);
		// The input object is ignored by the content provider, which always reads m_requestItems.
		m_viewerHistory.setInput(this);
		m_viewerHistory.setSorter(new RequestHistoryTableSorter());
		m_viewerHistory.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// The buttons are created further down this method; this listener only fires on
				// later selections, by which time they exist.
				if (getSelectedRequestItem() == null) {
					m_buttonSendAgain.setEnabled(false);
					m_buttonRemove.setEnabled(false);
				} else {
					m_buttonSendAgain.setEnabled(true);
					m_buttonRemove.setEnabled(true);
				}
				reflect();
			}
		});
		
		// Shows a per-row tooltip on hover and clears it when the pointer leaves the table.
		Listener tooltipListener = new Listener() {
			public void handleEvent(Event event) {
				Table historyTable = m_viewerHistory.getTable();
				switch (event.type) {
			    case SWT.MouseExit: {
			    	historyTable.setToolTipText("");
			    	break;
			    }
			    case SWT.MouseHover: {
			    	// getItem returns null over empty space below the rows, and then the tooltip
			    	// is cleared.
			    	TableItem item = historyTable.getItem(new Point(event.x, event.y));
			    	if (item != null) {
			    		RequestHistoryItem historyItem = (RequestHistoryItem)item.getData();
			    		historyTable.setToolTipText(historyItem.tooltip);
			    	} else {
			    		historyTable.setToolTipText("");
			    	}
					break;
			    }
		      }
			}
		};
		
		m_viewerHistory.getTable().addListener (SWT.MouseHover, tooltipListener);
		m_viewerHistory.getTable().addListener (SWT.MouseExit, tooltipListener);
		
		
		m_buttonRemove = GUIHelper.createButton(oldRequestsComp, SWT.PUSH, "Remove", new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			public void widgetSelected(SelectionEvent e) {
				removeSelectedRequestItems();
			}
		});
		m_buttonRemove.setEnabled(false);
		m_buttonRemove.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		m_buttonSendAgain = GUIHelper.createButton(oldRequestsComp, SWT.PUSH, "Resend", new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
				widgetSelected(e);
			}
			public void widgetSelected(SelectionEvent e) {
				RequestHistoryItem item = getSelectedRequestItem();
				if (item != null) {
					// The stored request is copied, then its content is replaced by the text area,
					// so edits are sent without altering the history entry.
					CMTesterRequest copyRequest = new CMTesterRequest(item.request);
					copyRequest.setContent(m_textRequest.getText());
					// A ticked Show Body box means the text holds only the body, so the copy is
					// flagged as not a full envelope; unticked means it is.
					copyRequest.setIsFullEnvelope(!m_buttonShowBody.getSelection());
					CMCommunicator.getInstance().sendRequest(copyRequest, m_parentView);
				}
			}
		});
		m_buttonSendAgain.setEnabled(false);
		m_buttonSendAgain.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		Composite left = new Composite(sash, SWT.NONE);
		left.setLayout(new GridLayout(1, true));
		
		GUIHelper.createLabel(left, SWT.NONE, "Request:");
		m_textRequest = GUIHelper.createText(left, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL, null);
		m_textRequest.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		new TextWidgetSearcher(m_textRequest);
		
		Composite right = new Composite(sash, SWT.NONE);
		right.setLayout(new GridLayout(1, true));
		
		GUIHelper.createLabel(right, SWT.NONE, "Response:");
		m_textResponse = GUIHelper.createText(right, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL, null);
		m_textResponse.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		new TextWidgetSearcher(m_textResponse);
		
		// Three weights for the sash's three children in creation order: history list, request,
		// response. The list gets 1/7 of the width and each text area 3/7.
		sash.setWeights(new int[] {1, 3, 3});
	}
	
	public void requestSent(CMTesterRequest lastRequest) {
		// While locked, sent requests are not recorded at all.
		if (!m_buttonLockList.getSelection()) {
			RequestHistoryItem item = new RequestHistoryItem(lastRequest);
			// New entries go to the front of the list; the viewer places the row by the sorter,
			// not by list position.
			m_requestItems.add(0, item);
			m_viewerHistory.add(item);
			adjustRequestItemsList();
		}
	}
	
	/**
	 * Drops the oldest entries while the list is longer than the configured maximum.
	 */
	public void adjustRequestItemsList() {
		// Example: limit 10 and 12 entries, so the loop removes the entries at index 11 then 10.
		// Since new entries enter at index 0, the tail holds the earliest added.
		if ((m_history > 0) && (m_requestItems.size() > m_history)) {
			Object cur;
			while (m_requestItems.size() > m_history) {
				cur = m_requestItems.get(m_requestItems.size()-1);
				m_viewerHistory.remove(cur);
				m_requestItems.remove(cur);
			}
		}
	}

	/**
	 * Only the first selected element is returned, so with several rows selected, reflect and
	 * Resend use the first; null when nothing is selected.
	 */
	private RequestHistoryItem getSelectedRequestItem() {
		RequestHistoryItem result = null;
		StructuredSelection sel = (StructuredSelection)m_viewerHistory.getSelection();
		if (!sel.isEmpty()) result = (RequestHistoryItem)sel.getFirstElement();
		return result;
	}
	
	/**
	 * Collects every selected element, keeping selection order; an empty list when nothing is
	 * selected.
	 */
	private List<RequestHistoryItem> getSelectedRequestItems() {
		List<RequestHistoryItem> result = new ArrayList<RequestHistoryItem>();
		StructuredSelection sel = (StructuredSelection)m_viewerHistory.getSelection();
		if (!sel.isEmpty()) {
			Iterator<RequestHistoryItem> it = sel.iterator();
			while (it.hasNext()) result.add(it.next());
		}
		return result;
	}
	
	private void removeSelectedRequestItems() {
		List<RequestHistoryItem> selectedItems = getSelectedRequestItems();
		if (!selectedItems.isEmpty()) {
			// Viewer and list are updated together so the next getElements call matches what is
			// shown.
			m_viewerHistory.remove(selectedItems.toArray());
			m_requestItems.removeAll(selectedItems);
		}
	}
	
	/**
	 * Shows the request and response of the selected history entry.
	 */
	private void reflect() {
		String requestText = null;
		String responseText = null;
		
		RequestHistoryItem item = getSelectedRequestItem();
		if (item != null) {
			// Body mode: a request sent as a full envelope shows its stored requestBody when
			// present, else its raw content. A body-only request shows its content as is.
			if (m_buttonShowBody.getSelection()) {
				if (item.request.isFullEnvelope()) {
					if (item.requestBody != null) {
						requestText = item.requestBody;
					} else {
						requestText = item.request.getContent();
					}
				} else {
					requestText = item.request.getContent();
				}
				responseText = item.request.getResponseBody();
			} else {
				// Full mode shows the stored SOAP request and the response document serialized as
				// XML.
				requestText = item.request.getHistorySOAPRequest();
				responseText = item.request.getResponseSoapDocument().asXML();
			}
		}
		// Null text becomes empty, so both areas clear when nothing is selected.
		m_textRequest.setText((requestText != null) ? requestText : "");
		m_textResponse.setText((responseText != null) ? responseText : "");
	}
	
	public void loadRequest() {
		// not implemented.
	}
	
	public void saveRequest() {
		// Saves the text area's current contents, including any edits, not the stored request.
		m_parentView.doSave(m_textRequest.getText());
	}
	
	public void saveResponse() {
		m_parentView.doSave(m_textResponse.getText());
	}
	
	protected void configure() {
		// Starts each panel with an empty history.
		m_requestItems = new ArrayList<RequestHistoryItem>();
	}
	
	public void configureActions() {
		// Loading is disabled here since loadRequest does nothing.
		m_parentView.getLoadRequestAction().setEnabled(false);
		m_parentView.getSaveRequestAction().setEnabled(true);
		m_parentView.getSaveResponseAction().setEnabled(true);
	}
	
	/**
	 * Entries in insertion order, newest at index 0; the table shows them re-sorted by lastUsed.
	 */
	private List<RequestHistoryItem> m_requestItems;
	private TableViewer m_viewerHistory;
	private Text m_textRequest;
	private Text m_textResponse;
	private Button m_buttonShowBody;
	private Button m_buttonLockList;
	private Button m_buttonSendAgain;
	private Button m_buttonRemove;
	/**
	 * Maximum entries kept; zero or below means no limit.
	 */
	private int m_history;
}
