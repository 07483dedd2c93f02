/*
 * Shows the server's sessions in the shared table panel, polling with a session-state request
 * capped by a preference and optionally filtered. Completed requests hand their table to
 * updateTopTable on the UI thread. The context menu gains two session actions that read the
 * session id of the row under the table cursor through getSelectedRowsSession. That lookup goes
 * from the cursor's row to its index in the table, from the index to the viewer's CMTopRow, and
 * from the row to its "Session" entry. Preference listeners keep the history length and enabled
 * state current.
 */
package com.norbevia.cm.cmtop.ui.panels;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtop.CMTopPlugin;
import com.norbevia.cm.cmtop.core.data.CMTopConstants;
import com.norbevia.cm.cmtop.core.data.CMTopRow;
import com.norbevia.cm.cmtop.core.data.CMTopTable;
import com.norbevia.cm.cmtop.core.data.SessionStateFilter;
import com.norbevia.cm.cmtop.core.request.SessionStateRequest;
import com.norbevia.cm.cmtop.views.CMTopView;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.TableItem;

public class CMTopSessionsPanel extends CMTopPanelWithTable {
    /**
     * Column title used as the key when reading a session id from a CMTopRow.
     */
    public static final String TITLE_SESSION = "Session";

    /**
     * Constructor for CMTopSessionsPanel.
     * @param parent
     * @param parentView
     */
    public CMTopSessionsPanel(Composite parent, CMTopView parentView) {
        super(parent, parentView, "Sessions");
    }

    protected void registerListeners() {
        // Applies a changed maximum session-history length to the table at once.
        final IPropertyChangeListener historyRoll = new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getProperty().equals("CMTOP_MAX_SESSIONS_HISTORY")) {
                    setHistoryRoll(CMTopPlugin.getDefault().getPreferenceStore().getInt(
                            "CMTOP_MAX_SESSIONS_HISTORY"));
                }
            }
        };

        // Reacts only to the session-history switch, so the history turns on or off as soon as the
        // preference changes.
        final IPropertyChangeListener historyState = new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getProperty().equals("CMTOP_ENABLE_SESSION_HISTORY")) {
                    makeHistoryReflectState();
                }
            }
        };
        addPreferenceListeners(historyRoll, historyState);

    }

    @Override
    public void doPoll() {
        // The preference limits how many session rows one poll asks for.
        int maxObjects = m_prefStore.getInt("CMTOP_SESSIONSMAXOBJECTS");
        // 1 selects session state
        SessionStateRequest request = new SessionStateRequest(CMTopConstants.SUBJECTENUM_SESSIONS_INT, maxObjects);
        // A filter is added only when filtering is enabled and buildFilter returns one.
        if (getUseFilters()) {
            SessionStateFilter filter = buildFilter();
            if (filter != null) {
                request.addFilter(filter);
            }
        }
        getCommunicator().sendRequest(request, this);
    }

    protected Menu buildMenu() {
        // The two session items are appended after whatever items the parent menu already holds.
        Menu result = super.buildMenu();
        MenuItem enableLog = new MenuItem(result, SWT.NONE);
        enableLog.setText("Enable logging for this session");
        enableLog.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            public void widgetSelected(SelectionEvent e) {
                String sessionId = getSelectedRowsSession();
                if (sessionId != null) {
                    System.out.println(sessionId);
                }
            }
        });

        MenuItem terminate = new MenuItem(result, SWT.NONE);
        terminate.setText("Terminate Session");
        terminate.addSelectionListener(new SelectionListener() {
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            public void widgetSelected(SelectionEvent e) {
                String sessionId = getSelectedRowsSession();
                if (sessionId != null) {
                    System.out.println(sessionId);
                }
            }
        });

        return result;
    }

    /**
     * Returns the session id of the row under the table cursor, or null when there is no cursor
     * row or column, the row is not found, the element is not a CMTopRow, or it has no "Session"
     * entry.
     */
    private String getSelectedRowsSession() {
        String result = null;
        int col = m_cursor.getColumn();
        TableItem item = m_cursor.getRow();
        // A column of -1 means the cursor is not on any cell, so no session is looked up.
        if (item != null && col != -1) {
            int index = getIndexOfItem(item);
            if (index != -1) {
                // The table item's position is used as the viewer index, which relies on the
                // viewer listing its elements in the same order as the table's items.
                Object o = m_viewer.getElementAt(index);
                if (o instanceof CMTopRow) {
                    CMTopRow row = (CMTopRow) o;
                    Object sessionIdO = row.getEntry(CMTopSessionsPanel.TITLE_SESSION);
                    if (sessionIdO != null) {
                        String sessionId = sessionIdO.toString();
                        result = sessionId;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Finds the item by identity with a linear scan; the third item returns 2, and an item not in
     * the table returns -1.
     */
    protected int getIndexOfItem(TableItem item) {
        for (int i = 0; i < m_table.getItemCount(); i++) {
            if (item == m_table.getItem(i)) {
                return i;
            }
        }
        return -1;
    }

    public boolean shouldLog() {
        return CMTopPlugin.getDefault().getPreferenceStore().getBoolean("CMTOP_LOGSESSIONS");
    }

    public String getLogFilePrefix() {
        return "sessions"; //$NON-NLS-1$
    }

    protected String getPanelName() {
        return "Sessions";
    }

    protected boolean historyEnabled() {
        // Read from the preference store on each call, so it always matches the current setting.
        return CMTopPlugin.getDefault().getPreferenceStore().getBoolean("CMTOP_ENABLE_SESSION_HISTORY");
    }

    protected int getHistoryRoll() {
        return CMTopPlugin.getDefault().getPreferenceStore().getInt("CMTOP_MAX_SESSIONS_HISTORY");
    }

    public void notifyCompletion(CMRequest req, final CMToolsException e) {
        // Every request completed here must be a SessionStateRequest, since the cast happens
        // before the error check.
        final SessionStateRequest request = (SessionStateRequest) req;
        // Widget updates are queued on the UI thread; super.notifyCompletion runs first, before
        // the queued table update.
        getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (e == null) {
                    final CMTopTable newTable = request.getTable();
                    updateTopTable(newTable);
                }
                else {
                    m_parentView.childShowErrorMessage(getPanelName(), e.getMessage());
                }
            }
        });
        super.notifyCompletion(req, e);
    }

}
