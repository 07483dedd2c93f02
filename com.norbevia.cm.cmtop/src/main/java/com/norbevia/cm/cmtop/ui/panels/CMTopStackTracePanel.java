/*
 * Shows the server's thread stack traces as a two-level tree: each thread at the top, with its
 * stack frames beneath it. A poll sends a StackTraceRequest. On completion the request's traces
 * are stored in m_traces and set as the viewer input on the UI thread. The content provider reads
 * m_traces directly, so that array is the state shared between the viewer, clearing, export and
 * logging. Plain-text output for both export and logging goes through renderStackTraces, while XML
 * export uses the last completed request.
 */
package com.norbevia.cm.cmtop.ui.panels;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;
import com.norbevia.cm.cmtop.CMTopPlugin;
import com.norbevia.cm.cmtop.core.data.ThreadStackTrace;
import com.norbevia.cm.cmtop.core.data.ThreadStackTraceElement;
import com.norbevia.cm.cmtop.core.io.PlainTextStackTraceWriter;
import com.norbevia.cm.cmtop.core.request.StackTraceRequest;
import com.norbevia.cm.cmtop.views.CMTopView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Tree;

/**
 * Panel showing the thread stack traces of the server as a tree.
 */
public class CMTopStackTracePanel extends AbstractCMTopPanel {

    /**
     * Turns the traces into a tree: ThreadStackTrace objects are the roots and have their frames
     * as children, and frames are leaves that point back to their thread.
     */
    class ViewContentProvider implements IStructuredContentProvider, ITreeContentProvider {

        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        }

        public void dispose() {
        }

        /**
         * The viewer input is ignored and the current m_traces field is returned, so roots always
         * come from that field.
         */
        public Object[] getElements(Object parent) {
            return m_traces;
        }

        public Object getParent(Object child) {
            if (child instanceof ThreadStackTraceElement) {
                return ((ThreadStackTraceElement) child).getParent();
            }
            return null;
        }

        /**
         * Any element other than a thread trace, including a frame, gets an empty child array.
         */
        public Object[] getChildren(Object parent) {
            if (parent instanceof ThreadStackTrace) {
                return ((ThreadStackTrace) parent).getThreadStackTraceElements();
            }
            return new Object[0];
        }

        /**
         * A thread with zero frames is shown without an expand arrow.
         */
        public boolean hasChildren(Object parent) {
            if (parent instanceof ThreadStackTrace) {
                if (((ThreadStackTrace) parent).getThreadStackTraceElements().length > 0) {
                    return true;
                }
                return false;
            }
            return false;
        }
    }

    class ViewLabelProvider extends LabelProvider {
        public String getText(Object element) {
            if (element instanceof ThreadStackTrace) {
                return ((ThreadStackTrace) element).getName();
            }
            else if (element instanceof ThreadStackTraceElement) {
                return ((ThreadStackTraceElement) element).getContent();
            }
            return "";
        }
    }

    /**
     * Starts as an empty array rather than null, so the viewer and plain-text rendering have
     * something to work with before the first poll.
     */
    private ThreadStackTrace[] m_traces = new ThreadStackTrace[0];
    private StackTraceRequest m_lastRequest;
    private TreeViewer m_viewer;

    public CMTopStackTracePanel(Composite parent, CMTopView parentView) {
        super(parent, parentView, "StackTrace");
    }

    public void clearData() {
        // Resetting to an empty array and reapplying it as input empties the tree, while
        // m_lastRequest is kept for XML export.
        m_traces = new ThreadStackTrace[0];
        m_viewer.setInput(m_traces);
    }

    protected void constructGUI() {
        setLayout(new GridLayout(1, false));
        GUIHelper.createLabel(this, SWT.NONE,
                "Server must be running Java 1.5 or higher, User must be administrator");

        // SWT.MULTI allows several threads or frames to be selected at once.
        m_viewer = new TreeViewer(this, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        m_viewer.setContentProvider(new ViewContentProvider());
        m_viewer.setLabelProvider(new ViewLabelProvider());
        Tree tree = m_viewer.getTree();
        tree.setLinesVisible(true);
        tree.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));
    }

    public void doPoll() {
        getCommunicator().sendRequest(new StackTraceRequest(), this);
    }

    public void exportPressed() throws IOException {
        FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
        fd.setFilterExtensions(new String[] { "*.txt", "*.xml" }); //$NON-NLS-1$ //$NON-NLS-2$
        String path = fd.open();
        if (path != null) {
            File file = new File(path);
            // The file is created or truncated as soon as the writer opens, so choosing XML before
            // any trace has arrived leaves an empty file.
            FileWriter fWriter = new FileWriter(file);
            // Only a file name ending in ".xml" gets the raw XML from the last request; any other
            // name gets the plain-text tree.
            if (path.endsWith(".xml")) { //$NON-NLS-1$
                if (m_lastRequest != null) {
                    fWriter.write(m_lastRequest.getTracesAsXML());
                }
            }
            else {
                renderStackTraces(fWriter);
            }
            fWriter.close();
        }
    }

    /**
     * Writes whatever m_traces holds, which after clearData is an empty array.
     */
    public void renderStackTraces(Writer writer) throws IOException {
        PlainTextStackTraceWriter ptstWriter = new PlainTextStackTraceWriter(writer);
        ptstWriter.write(m_traces);
    }

    public void outputLogContent(OutputStream out) throws IOException {
        // Log output uses the same plain-text format as a text export.
        renderStackTraces(new OutputStreamWriter(out));
    }

    public boolean shouldLog() {
        return CMTopPlugin.getDefault().getPreferenceStore().getBoolean("CMTOP_LOGSTACKTRACE");
    }

    public String getLogFilePrefix() {
        return "stacktrace";
    }

    protected String getPanelName() {
        return "StackTrace";
    }

    public void notifyCompletion(CMRequest req, final CMToolsException e) {
        // Every request completed here must be a StackTraceRequest, since the cast happens before
        // the error check.
        final StackTraceRequest request = (StackTraceRequest) req;
        // The tree update is queued on the UI thread, and super.notifyCompletion runs before it
        // executes.
        getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (e == null) {
                    // Storing the request keeps its XML available for export after the tree has
                    // been cleared.
                    m_lastRequest = request;
                    m_traces = m_lastRequest.getStackTraces();
                    m_viewer.setInput(m_traces);
                }
                else {
                    m_parentView.childShowErrorMessage(getPanelName(), e.getMessage());
                }
            }
        });
        super.notifyCompletion(req, e);
    }

}
