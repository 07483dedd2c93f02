/*
 * Lists completed requests in a table, newest first, for reuse and inspection. createPartControl
 * registers the view with the plugin for request completions and request selection, and dispose
 * removes both registrations. Completions may arrive on any thread, so rows are inserted through
 * the display's asyncExec. A double-click writes the request (with any envelope stripped) and its
 * response to temporary files and opens them in a RequestEditor. A pop-up menu renames a row in
 * place or deletes selected rows, and selectRequest highlights the row whose history id matches.
 */
package com.norbevia.cm.cmtester.views;

import com.norbevia.cm.cmtester.CMTesterPlugin;
import com.norbevia.cm.cmtester.data.IRequestSelection;
import com.norbevia.cm.cmtester.data.RequestHistoryItem;
import com.norbevia.cm.cmtester.editors.RequestEditor;
import com.norbevia.cm.cmtester.editors.RequestEditorInput;
import com.norbevia.cm.cmtester.request.CMTesterRequest;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.filesystem.IFileStore;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.part.ViewPart;

public class HistoryView extends ViewPart implements RequestCompletionCallback, IRequestSelection
{

	public static final String VIEW_ID = "com.norbevia.cm.cmtester.views.HistoryView";
	
	/**
	 * Content provider's backing list, created empty in createPartControl; getElements returns an
	 * array copy of it.
	 */
	private List<RequestHistoryItem> requestItems;
	private TableViewer historyViewer;
	/**
	 * Written by selectRequest before its runnable is queued, then read by that runnable on the UI
	 * thread.
	 */
	private String currentHistoryID;
	
	@Override
	public void dispose() {
		// Unregistering stops the plugin from calling back into this disposed view.
		super.dispose();
		CMTesterPlugin.getDefault().removeRequestCompletionListener(this);
		CMTesterPlugin.getDefault().removeRequestSelectionListener(this);
	}
	
	/**
	 * One object serves as both content and label provider: every column shows the item's caption,
	 * with no image.
	 */
	private class RequestHistoryTableRenderer extends LabelProvider implements IStructuredContentProvider,ITableLabelProvider{

		public Object[] getElements(Object inputElement) {
			return requestItems.toArray();
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput){
		}

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			return ((RequestHistoryItem)element).getCaption();
		}
		
	}
	
	/**
	 * This is a callback that will allow us to create the viewer and initialize
	 * it.
	 */
	public void createPartControl(Composite parent)
	{
		// Create the Table viewer
		this.historyViewer = new TableViewer(parent);
		// Publishes the table's selection to the workbench site, so other parts can react to the
		// history selection.
		getSite().setSelectionProvider(historyViewer);
		this.requestItems = new LinkedList<RequestHistoryItem>();
		RequestHistoryTableRenderer renderer = new RequestHistoryTableRenderer();
		this.historyViewer.setContentProvider(renderer);
		this.historyViewer.setLabelProvider(renderer);
		this.historyViewer.addDoubleClickListener(new IDoubleClickListener(){
			public void doubleClick(DoubleClickEvent arg0) {
				handleDoubleClick();
			}});
		
		//These two variables are used the enable editing in place
		final TableEditor editor = new TableEditor(this.historyViewer.getTable());
		editor.horizontalAlignment = SWT.LEFT;
		editor.grabHorizontal = true;
		
		//This FocusListener disposes of the editor when the user clicks something else
		//so that the tree will return to normal
		editor.minimumWidth = 100;
		// Disposing the Text when it loses focus ends the edit. No commit step is needed, because
		// the modify listener has already stored each change.
		FocusListener focusListener = new FocusListener()
			{
				public void focusGained(FocusEvent e){
					
				}
				public void focusLost(FocusEvent e){
						editor.getEditor().dispose();
				}
			};
		
		//Creates an menu item for the history panel
		Menu menu = new Menu(getSite().getShell(), SWT.POP_UP);
		
			//Adds a Rename option to the given TableItem, when 
			// selected uses the focus listener to dispose of the editor if clicked elsewhere
			//changes the name based on what user types into the Text 
			MenuItem editItem = new MenuItem(menu, SWT.PUSH);
			editItem.setText("Rename");		
			editItem.addSelectionListener(new SelectionAdapter()
			{
				
				public void widgetSelected (SelectionEvent e)
				{
					// Any earlier editor is disposed first so two Text widgets never overlap the
					// table.
					Control oldEditor = editor.getEditor();
			         if (oldEditor != null) oldEditor.dispose();
			         TableItem item = historyViewer.getTable().getItem(historyViewer.getTable().getSelectionIndex());
			         if (item == null)return;
			         
			         Text newEditor = new Text(historyViewer.getTable(), SWT.NONE);
			         newEditor.addKeyListener(new KeyListener(){
			        	 public void keyPressed (KeyEvent e){
			        		 // Pressing Enter ends the edit by disposing the Text, just as losing
			        		 // focus does.
			        		 if (e.character == SWT.CR){
									editor.getEditor().dispose();
			        		 }
			        	 }
			        	 public void keyReleased(KeyEvent e){}
			         });
	
			         newEditor.addFocusListener(focusListener);
			         // Starts from the row's current text. selectAll below makes the first
			         // keystroke replace it.
			         newEditor.setText(item.getText(0));
			         newEditor.addModifyListener(new ModifyListener() {
			         // Each change is written both to the table row and to the selected
			         // RequestHistoryItem's caption, so the name survives a viewer refresh.
			         public void modifyText(ModifyEvent me) {
				           Text text = (Text)editor.getEditor();
				           editor.getItem().setText(0, text.getText());
				           
				          	//Grab the item of the History View that triggered the renaming
						    IStructuredSelection temp = (IStructuredSelection) historyViewer.getSelection();
						    RequestHistoryItem item = (RequestHistoryItem) temp.getFirstElement();
						    item.setCaption(text.getText());
				           
				          }
				        });
			         
			         newEditor.selectAll();
			         newEditor.setFocus();
			         // Overlays column 0 of the row. grabHorizontal stretches it to the column
			         // width, with at least 100 pixels.
			         editor.setEditor(newEditor, item, 0);
				}
			});
			
			//Adds a deletion option to the given TableItem, when selected removes 
			//the selected items from the table
			MenuItem deleteItem = new MenuItem(menu, SWT.PUSH);
			deleteItem.setText("Delete");
			deleteItem.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected (SelectionEvent arg0)
				{
					// Removes the selected rows from the table widget by index.
					historyViewer.getTable().remove(historyViewer.getTable().getSelectionIndices());
				}
			});
		
		
		//Listens for a right click, then when detected sets popup Menu to visible.
		historyViewer.getTable().addListener (SWT.MenuDetect, new Listener () {
			public void handleEvent (Event e) {
		
			menu.setVisible (true);
			}
		});
		
		
		// Registration comes last so callbacks never run before historyViewer exists.
		CMTesterPlugin.getDefault().registerRequestCompletionListener(this);
		CMTesterPlugin.getDefault().registerRequestSelectionListener(this);
	}

	/**
	 * Fields default to "" so the temp files are still written when nothing usable is selected.
	 */
	private void handleDoubleClick(){
		ISelection selection = this.historyViewer.getSelection();
		String requestText = "";
		String responseText = "";
		String name ="";
		if (! selection.isEmpty()){
			IStructuredSelection structuredSelection = (IStructuredSelection)selection;
			Object obj = structuredSelection.getFirstElement();
			CMTesterRequest request = null;
			RequestHistoryItem item = null;
			if (obj instanceof RequestHistoryItem){
				item = (RequestHistoryItem)obj;
				request = item.getRequest();
				requestText = request.getContent();
				
				//parse the request to get the xml minus the enveloped
				if (request.isFullEnvelope()){
					SAXReader saxr = new SAXReader();
					Document fullRequestDoc = null;
					try {
						fullRequestDoc = saxr.read(new StringReader(requestText));
						//get the CM method 
						Element cmMethodEle = (Element) fullRequestDoc.selectSingleNode("/*[local-name()='Envelope']/*[local-name()='Body']/*");
						requestText = cmMethodEle.asXML();
					} catch (DocumentException e) {
						//the envelope could not be parsed; keep the full request text
					}
				}
				responseText = request.getResponseBody();
				name = item.getCaption();
			}
			
			// The temp file is named prefix, underscore, caption; for example "Request_" plus the
			// row's caption.
			File fileToOpen = createTempFile(requestText, "Request", name);
			//open the file and write the text to it
			if(fileToOpen != null){
			
				// The request editor opens first, then the response file is handed to it through
				// openResponse.
				RequestEditor ed = openRequestEditor(fileToOpen, request, item.getHistoryID());
				fileToOpen = createTempFile(responseText, "Response", name);
				ed.openResponse(fileToOpen, request);
			}
			
		}
	}
	
	/**
	 * Writes the text in the platform's default charset. If writing fails, an error box is shown
	 * but the File is still returned, so callers' null checks only catch a null from the plugin.
	 */
	private File createTempFile(String requestText, String prefix, String name)
	{
		File fileToOpen = CMTesterPlugin.getDefault().createTempFile(prefix + "_" + name);
		try {
			FileOutputStream writer = new FileOutputStream(fileToOpen);
			writer.write(requestText.getBytes());
			writer.flush();
			writer.close();
		}
		catch (FileNotFoundException e) {
			MessageDialog.openError(getSite().getShell(), "History View", "File does not exist");
		}
		catch (IOException e) {
			MessageDialog.openError(getSite().getShell(), "History View", "Could not open file for: "
					+ prefix + "_" + name);
		}
		
		return fileToOpen;
	}
	
	private RequestEditor openRequestEditor(File fileToOpen, CMTesterRequest request, String id)
	{
		if (fileToOpen != null){
			//get a uri to the file
			URI fileURI = null;
			try{
				// The three-argument URI constructor quotes illegal characters, so a path "/tmp/a
				// b" becomes "file:/tmp/a%20b".
				fileURI = new URI("file", fileToOpen.getPath(), null);
			}
			catch (URISyntaxException e) {
				MessageDialog.openError(getSite().getShell(), "History View", "File URI is invalid");
				return null;
			}
		
			IFileStore fileStore = EFS.getLocalFileSystem().getStore(fileURI);
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			// The editor input carries the request and its history id along with the file, so the
			// editor can tie back to this row.
			RequestEditorInput editorInput = new RequestEditorInput(fileStore, request, id);
			try{
				return  (RequestEditor)IDE.openEditor(page, editorInput,"com.norbevia.cm.cmtester.editors.RequestEditor");
			}
			catch (PartInitException e) {
				MessageDialog.openError(getSite().getShell(),"History View", "Could not initialize the editor");
			}
		}
		return null;
	}
	
	public void setFocus()
	{
	}

	public void notifyCompletion(CMRequest request, CMToolsException e) {
		// fatal is passed as true exactly when e is null; the three-argument form below uses
		// neither e nor fatal.
		this.notifyCompletion(request, e, e == null);
	}

	@Override
	public void notifyCompletion(final CMRequest request, CMToolsException e, boolean fatal) {
		// The callback may arrive off the UI thread, so the insert is queued on the display. Index
		// 0 puts the newest request at the top, and the cast requires a CMTesterRequest.
		getSite().getShell().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				historyViewer.insert(new RequestHistoryItem((CMTesterRequest)request), 0);
			}});

	}

	@Override
	public void selectRequest(String id) {
		this.currentHistoryID = id;
		getSite().getShell().getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				// Clears the old highlight first, so an id that is skipped or not found leaves no
				// row selected.
				historyViewer.getTable().deselectAll();
				// only support the history id for now
				if (!currentHistoryID.contains("h")) {
					return;
				}
				
				// Linear scan over the rows, stopping at the first row whose history id equals id.
				for (int i = 0; i < historyViewer.getTable().getItemCount(); i++) {
					if (historyViewer.getElementAt(i) instanceof RequestHistoryItem) {
						RequestHistoryItem item = (RequestHistoryItem)historyViewer.getElementAt(i);
						if (id.equals(item.getHistoryID())) {
							historyViewer.getTable().setSelection(i);
							return;
						}
					}
				}
			}});
		
	}

}
