package com.norbevia.cm.cmtrace.views;

import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.dialogs.CMUserLookupDialog;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;
import com.norbevia.cm.cmtrace.CMTracePlugin;
import com.norbevia.cm.cmtrace.model.TracedUser;
import com.norbevia.cm.cmtrace.request.RecordSessionRequest;

import java.io.IOException;
import java.net.URL;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;

/**
 * A view that allows to turn tracing on for arbitrary users. Instances
 * of this class are created by the Eclipse framework.
 */
public class CMTraceView extends ViewPart implements RequestCompletionCallback {

  /** column constant for user column. */
  public static final int COL_USER = 0;

  /** column constant for soap column. */
  public static final int COL_SOAP = 1;

  /** column constant for sql column. */
  public static final int COL_SQL = 2;

  /** column names. */
  public static final String[] COL_PROPS = {
      "User", "SOAP", "SQL"
  };

  /** the viewer that renders users */
  private TableViewer m_viewer;

  /** adds a user to the list */
  private Action m_actionAddUser;

  /** removes user(s) from list */
  private Action m_actionRemoveUser;

  /** triggers an update of the information */
  private Action m_actionRefresh;

  /** submits the request to the CM */
  private Action m_actionSubmit;

  /** the table object */
  private Table m_table;

  /** the image of a checked element */
  private Image m_imageChecked;

  /** the image of a unchecked element */
  private Image m_imageUnchecked;

  /**
   * contains logic to access traced user model objects. In this case, just
   * hand out the list of users.
   */
  class TracedUserContentProvider implements IStructuredContentProvider {

    /**
     * {@inheritDoc}
     */
    public void dispose() {
      //
    }

    /**
     * {@inheritDoc}
     */
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
      //
    }

    /**
     * {@inheritDoc}
     */
    public Object[] getElements(Object inputElement) {
      // A copy of the request's list is returned on each call, so the viewer never holds the live
      // list. Edits still reach the shared TracedUser objects.
      return m_request.getTracedUsers().toArray();
    }

  }

  /**
   * Implementation that renders the datamodel to the table.
   */
  class TracedUserLabelProvider extends LabelProvider implements
      ITableLabelProvider {

    /**
     * {@inheritDoc}
     */
    public String getColumnText(Object element, int columnIndex) {
      // Text is shown only when either icon failed to load. When both icons are present, the flag
      // columns show images and no text.
      boolean showText = (m_imageChecked == null || m_imageUnchecked == null);
      if (element instanceof TracedUser) {
        TracedUser u = (TracedUser) element;
        switch (columnIndex) {
        case COL_USER:
          return u.id;
        case COL_SOAP:
          // The nested ternary reads as showText ? (flag ? "enabled" : "disabled") : null.
          return showText ? u.soapEnabled ? "enabled" : "disabled" : null;
        case COL_SQL:
          return showText ? u.sqlEnabled ? "enabled" : "disabled" : null;
        default:
          return null;
        }
      }
      return null;
    }

    /**
     * {@inheritDoc}
     */
    public Image getColumnImage(Object element, int columnIndex) {
      // Without both images no column gets an image, matching the text fallback in getColumnText.
      if (m_imageChecked == null || m_imageUnchecked == null) {
        return null;
      }

      if (element instanceof TracedUser) {
        TracedUser u = (TracedUser) element;
        switch (columnIndex) {
        case COL_USER:
          return null;
        case COL_SOAP:
          return u.soapEnabled ? m_imageChecked : m_imageUnchecked;
        case COL_SQL:
          return u.sqlEnabled ? m_imageChecked : m_imageUnchecked;
        default:
          return null;
        }
      } else {
        return null;
      }
    }
  }

  /**
   * Implementation for cell modification.
   */
  class UserCellEditor implements ICellModifier {

    /**
     * {@inheritDoc}
     */
    public boolean canModify(Object element, String property) {
      // Only the SOAP and SQL columns can be edited. The user column has a TextCellEditor but
      // never opens it.
      if (property.equals(COL_PROPS[COL_SOAP])
          || property.equals(COL_PROPS[COL_SQL])) {
        return true;
      }
      return false;
    }

    /**
     * {@inheritDoc}
     */
    public Object getValue(Object element, String property) {
      if (element instanceof TracedUser) {
        TracedUser u = (TracedUser) element;
        if (property.equals(COL_PROPS[COL_USER])) {
          return u.id;
        } else if (property.equals(COL_PROPS[COL_SOAP])) {
          // Returns an autoboxed Boolean, which is the value type CheckboxCellEditor expects.
          return u.soapEnabled;
        } else if (property.equals(COL_PROPS[COL_SQL])) {
          return u.sqlEnabled;
        }
      }
      return null;
    }

    /**
     * {@inheritDoc}
     */
    public void modify(Object element, String property, Object value) {
      // The viewer passes the TableItem here, not the model object. The TracedUser is taken from
      // the item's data.
      if (element instanceof TableItem) {
        TracedUser u = (TracedUser) ((TableItem) element).getData();
        if (property.equals(COL_PROPS[COL_SOAP])) {
          // The cast assumes the checkbox editor supplies a Boolean; a null value would throw on
          // unboxing.
          u.soapEnabled = (Boolean) value;
        } else if (property.equals(COL_PROPS[COL_SQL])) {
          u.sqlEnabled = (Boolean) value;
        } else if (property.equals(COL_PROPS[COL_USER])) {
          // the user id is not editable
        }
        // The edit changes the shared TracedUser in place. It is only sent to the server on the
        // next Submit.
        m_viewer.refresh(u);
      }
    }
  }

  /**
   * dummy implementation of SelectionAdapter. It calls the
   * widgetSelected handler in the case of a default selection event.
   */
  abstract class SelectionAdapter implements SelectionListener {

    /**
     * {@inheritDoc}
     */
    public void widgetDefaultSelected(SelectionEvent e) {
      // Default selection, such as a double-click or Enter, is handled the same way as a plain
      // selection.
      widgetSelected(e);
    }

    /**
     * Force implementing classes to use this method over widgetDefaultSelected.
     *
     * @param arg
     *          the selection event
     */
    public abstract void widgetSelected(SelectionEvent arg);

  }

  /** the single request object */
  private RecordSessionRequest m_request = new RecordSessionRequest();

  /**
   * {@inheritDoc}
   */
  public void createPartControl(Composite parent) {

    // load image resources
    try {
      // Both icons must resolve before either is created, so the label provider sees either two
      // images or none.
      URL urlC = CMTracePlugin.getDefault().getBundle()
          .getEntry("/icons/checked.gif");
      URL urlU = CMTracePlugin.getDefault().getBundle()
          .getEntry("/icons/unchecked.gif");
      if ((urlC != null) && (urlU != null)) {
        // If the second stream fails, the first image has already been assigned while the second
        // stays null, so the view falls back to text.
        m_imageChecked = new Image(parent.getDisplay(), urlC.openStream());
        m_imageUnchecked = new Image(parent.getDisplay(), urlU.openStream());
      }
    } catch (IOException e1) {
      // without icons the label provider falls back to text
    }

    parent.setLayout(new GridLayout(1, false));

    // Sash
    SashForm sash = new SashForm(parent, SWT.VERTICAL);
    sash.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

    // Table
    m_table = GUIHelper.createTable(sash, SWT.FULL_SELECTION
        | SWT.HIDE_SELECTION | SWT.MULTI | SWT.BORDER | SWT.H_SCROLL
        | SWT.V_SCROLL, true, true);
    GUIHelper.createTableColumn(m_table, SWT.NONE, COL_PROPS[COL_USER], 300);
    GUIHelper.createTableColumn(m_table, SWT.NONE, COL_PROPS[COL_SOAP]);
    GUIHelper.createTableColumn(m_table, SWT.NONE, COL_PROPS[COL_SQL]);

    // Viewer
    m_viewer = new TableViewer(m_table);
    // The column properties must be exactly the COL_PROPS strings, since the cell modifier
    // compares property names against them.
    m_viewer.setColumnProperties(COL_PROPS);
    // Editor positions must match the column indices, so the array is indexed by the COL_
    // constants.
    CellEditor[] editors = new CellEditor[COL_PROPS.length];
    editors[COL_USER] = new TextCellEditor(m_table);
    editors[COL_SOAP] = new CheckboxCellEditor(m_table);
    editors[COL_SQL] = new CheckboxCellEditor(m_table);
    m_viewer.setCellEditors(editors);
    m_viewer.setCellModifier(new UserCellEditor());
    m_viewer.setContentProvider(new TracedUserContentProvider());
    m_viewer.setLabelProvider(new TracedUserLabelProvider());

    // The content provider ignores this input and reads m_request directly. Replacing m_request
    // later therefore still takes effect on refresh.
    m_viewer.setInput(m_request);

    makeActions();
    contributeToActionBars();
  }

  /**
   * Adds actions to the toolbar.
   */
  private void contributeToActionBars() {
    IActionBars bars = getViewSite().getActionBars();
    fillLocalToolBar(bars.getToolBarManager());
  }

  /**
   * Adds actions to the toolbar.
   *
   * @param manager
   *          the toolbar manager
   */
  private void fillLocalToolBar(IToolBarManager manager) {
    manager.add(m_actionAddUser);
    manager.add(m_actionRemoveUser);
    manager.add(m_actionRefresh);
    manager.add(m_actionSubmit);
  }

  /**
   * Defines what the actions do.
   */
  private void makeActions() {
    m_actionAddUser = new Action() {
      public void run() {
        CMUserLookupDialog dlg = new CMUserLookupDialog(m_table.getShell(),
            "Add User...");
        if (dlg.open() == Window.OK) {
          String id = dlg.getCAMID();
          // Blank ids are ignored. A null id from the dialog would throw here.
          if (id.trim().length() > 0) {
            // New users start with both SOAP and SQL tracing off, so they must be toggled and
            // submitted before tracing starts.
            m_request.addTracedUser(new TracedUser(id, false, false));
            m_viewer.refresh();
          }
        }
      }
    };
    m_actionAddUser.setText("Add User");
    m_actionAddUser.setImageDescriptor(CMTracePlugin
        .getImageDescriptor("icons/addUser.gif"));

    m_actionRemoveUser = new Action() {
      public void run() {
        TableItem[] items = m_table.getSelection();
        for (int i = 0; i < items.length; i++) {
          // Selected rows are read before any removal, and the viewer is refreshed once at the
          // end.
          TracedUser u = (TracedUser) items[i].getData();
          m_request.removeTracedUser(u);
        }
        m_viewer.refresh();
      }
    };
    m_actionRemoveUser.setText("Remove User");
    m_actionRemoveUser.setToolTipText("Removes selected users");
    m_actionRemoveUser.setImageDescriptor(CMTracePlugin
        .getImageDescriptor("icons/removeUser.gif"));

    m_actionRefresh = new Action() {
      public void run() {
        // The flag must be set before sending so this request is built without a user list.
        m_request.makeNextRefresh();
        sendRequest();
      }
    };
    m_actionRefresh.setText("Refresh");
    m_actionRefresh.setToolTipText("Refresh user list from CM");
    m_actionRefresh.setImageDescriptor(CMTracePlugin
        .getImageDescriptor("icons/refresh.gif"));

    m_actionSubmit = new Action() {
      public void run() {
        sendRequest();
      }
    };
    m_actionSubmit.setText("Submit");
    m_actionSubmit.setToolTipText("Submit changes to CM");
    m_actionSubmit.setImageDescriptor(CMTracePlugin
        .getImageDescriptor("icons/submit.gif"));

  }

  /**
   * Triggers the builtin request publisher for the entire RecordSessionRequest.
   */
  private void sendRequest() {
    // The request is sent with this view as the callback, so notifyCompletion gets the outcome.
    CMCommunicator.getInstance().sendRequest(m_request, this);
  }

  /**
   * Show an error msg.
   *
   * @param msg
   *          the message
   */
  private void showMessage(String msg) {
    MessageDialog.openError(m_viewer.getControl().getShell(), "CMTrace", msg);
  }

  /**
   * {@inheritDoc}
   * <p>
   * Sets the current focus onto the main widget of this view.
   */
  public void setFocus() {
    m_viewer.getControl().setFocus();
  }

  /**
   * {@inheritDoc}
   * <p>
   * Releases the image resources of this view.
   */
  public void dispose() {
    if (m_imageChecked != null) {
      m_imageChecked.dispose();
      m_imageChecked = null;
    }
    if (m_imageUnchecked != null) {
      m_imageUnchecked.dispose();
      m_imageUnchecked = null;
    }
    super.dispose();
  }

  /**
   * Called when a request completes. In case of success, it receives the
   * RecordSessionRequest type object that encodes the current status of
   * traced users. Just refresh the viewer.<br>
   * In case an exception occurs e.g. a request could not be posted, it is simply
   * shown in a MessageBox.
   *
   * {@inheritDoc}
   */
  public void notifyCompletion(final CMRequest request,
      final CMToolsException e) {
    // The callback may run off the UI thread, so all widget and model work is moved to the display
    // thread.
    m_viewer.getControl().getDisplay().asyncExec(new Runnable() {
      @Override
      public void run() {
        if (e == null) {
          // Adopts the completed request, already filled by parse, as the current model. This cast
          // assumes the callback only ever gets a RecordSessionRequest.
          m_request = (RecordSessionRequest) request;
          m_viewer.refresh();
        } else {
          showMessage(e.getMessage());
        }
      }
    });
  }

  /**
   * {@inheritDoc}
   */
  public void notifyCompletion(CMRequest request, CMToolsException e, boolean fatal) {
    // The fatal flag is ignored, so fatal and non-fatal errors are handled the same way.
    this.notifyCompletion(request, e);
  }

}
