/*
 * Shows the server's current requests in the shared table panel. Each poll sends a session-state
 * request for the requests subject, capped by a preference and optionally filtered. On completion
 * the returned table is passed to updateTopTable on the UI thread. Two preference listeners keep
 * the table history's size and enabled state in step with the user's settings.
 */
package com.norbevia.cm.cmtop.ui.panels;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtop.CMTopPlugin;
import com.norbevia.cm.cmtop.core.data.CMTopConstants;
import com.norbevia.cm.cmtop.core.data.CMTopTable;
import com.norbevia.cm.cmtop.core.data.SessionStateFilter;
import com.norbevia.cm.cmtop.core.request.SessionStateRequest;
import com.norbevia.cm.cmtop.views.CMTopView;

import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Composite;

public class CMTopRequestsPanel extends CMTopPanelWithTable {

    /**
     * Constructor for CMTopRequestsPanel.
     * @param parent
     * @param parentView
     */
    public CMTopRequestsPanel(Composite parent, CMTopView parentView) {
        super(parent, parentView, "Requests");
    }

    protected void constructGUI() {
        super.constructGUI();
    }

    protected void registerListeners() {
        // Pushes a new history length to the table as soon as the maximum-history preference
        // changes, without waiting for the next poll.
        final IPropertyChangeListener historyRoll = new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getProperty().equals("CMTOP_MAX_REQUESTS_HISTORY")) {
                    setHistoryRoll(CMTopPlugin.getDefault().getPreferenceStore().getInt(
                            "CMTOP_MAX_REQUESTS_HISTORY"));
                }
            }
        };
        // Turning request history on or off in the preferences is applied at once through
        // makeHistoryReflectState.
        final IPropertyChangeListener historyState = new IPropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent event) {
                if (event.getProperty().equals("CMTOP_ENABLE_REQUESTS_HISTORY")) {
                    makeHistoryReflectState();
                }
            }
        };
        addPreferenceListeners(historyRoll, historyState);
    }

    @Override
    public void doPoll() {
        // The preference caps how many request rows the server returns in one poll.
        int maxObjects = m_prefStore.getInt("CMTOP_REQUESTSMAXOBJECTS");
        // 0 selects request state
        SessionStateRequest request = new SessionStateRequest(CMTopConstants.SUBJECTENUM_REQUESTS_INT, maxObjects);
        // A filter is attached only when filtering is switched on and buildFilter yields one;
        // otherwise the request goes out unfiltered.
        if (getUseFilters()) {
            SessionStateFilter filter = buildFilter();
            if (filter != null) {
                request.addFilter(filter);
            }
        }
        getCommunicator().sendRequest(request, this);
    }

    public boolean shouldLog() {
        return CMTopPlugin.getDefault().getPreferenceStore().getBoolean("CMTOP_LOGREQUESTS");
    }

    public String getLogFilePrefix() {
        return "requests"; //$NON-NLS-1$
    }

    protected String getPanelName() {
        return "Requests";
    }

    protected boolean historyEnabled() {
        // Read from the preference store on each call, so the result reflects the current setting
        // rather than a cached one.
        return CMTopPlugin.getDefault().getPreferenceStore().getBoolean("CMTOP_ENABLE_REQUESTS_HISTORY");
    }

    protected int getHistoryRoll() {
        return CMTopPlugin.getDefault().getPreferenceStore().getInt("CMTOP_MAX_REQUESTS_HISTORY");
    }

    public void notifyCompletion(CMRequest req, final CMToolsException e) {
        // Every request completed here must be a SessionStateRequest, since the cast happens
        // before the error check.
        final SessionStateRequest request = (SessionStateRequest) req;
        // The table is updated through asyncExec because completion may arrive off the UI thread;
        // super.notifyCompletion runs before that queued update.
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
