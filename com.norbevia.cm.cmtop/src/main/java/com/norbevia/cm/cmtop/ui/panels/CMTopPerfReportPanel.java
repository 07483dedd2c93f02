/*
 * Shows performance counter reports from the server in an embedded browser, after turning each XML
 * report into HTML with a transform the user picks. A poll saves the filter text to the
 * preferences and sends a report request. When it completes, notifyCompletion stores the request
 * and its XML on the UI thread and calls applyTransform to render it. Changing the transform
 * re-renders that stored report without asking the server again. A separate Configure button sends
 * a configuration request whose success changes nothing on screen. Export and log output reuse the
 * last stored HTML or XML.
 */
package com.norbevia.cm.cmtop.ui.panels;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;
import com.norbevia.cm.cmtop.CMTopPlugin;
import com.norbevia.cm.cmtop.core.request.PerfConfigRequest;
import com.norbevia.cm.cmtop.core.request.PerfReportRequest;
import com.norbevia.cm.cmtop.resources.ResourceLoader;
import com.norbevia.cm.cmtop.views.CMTopView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/**
 * <p>
 * Panel to show CMTop Performance Counters
 */
public class CMTopPerfReportPanel extends AbstractCMTopPanel {

    /**
     * Sends default selection (for example Enter in a text field) to the same handler as a normal
     * selection, so each listener only has to implement widgetSelected.
     */
    abstract class SelectionAdapter implements SelectionListener {
        public void widgetDefaultSelected(SelectionEvent e) {
            widgetSelected(e);
        }

        public abstract void widgetSelected(SelectionEvent e);
    }

    /**
     * The order must match the INDEX_ constants, because the combo's selection index is stored
     * directly as selectedTransform and switched on in applyTransform.
     */
    private static final String[] TRANSFORM_NAMES =
            new String[] { "Compact", "Compact (Totals Only)", "Compact (Period Only)", "Tables" };

    private static final int INDEX_COMPACT = 0;
    private static final int INDEX_COMPACT_TOTAL = 1;
    private static final int INDEX_COMPACT_PERIOD = 2;
    private static final int INDEX_TABLES = 3;

    private Browser browser;
    private Combo transformCombo;
    private Text filterText;
    /**
     * Holds the HTML made from the last report by the current transform; export writes it for any
     * path not ending in ".xml".
     */
    private String htmlContent;
    /**
     * Raw XML of the last completed report, kept for XML export and as the log fallback when the
     * plain-text transform cannot be applied.
     */
    private String xmlContent;
    /**
     * Kept between polls, so each new report is rendered with the transform the user last chose.
     */
    private int selectedTransform = INDEX_COMPACT;
    /**
     * Stays null until the first report request completes; while null, applyTransform shows
     * nothing.
     */
    private PerfReportRequest lastRequest = null;

    public CMTopPerfReportPanel(Composite parent, CMTopView parentView) {
        super(parent, parentView, "Counters");
    }

    @Override
    protected void constructGUI() {
        // The config row is created before the browser so it sits above it, and the browser then
        // takes the remaining space through its grab flags.
        configureLayout();
        createConfigPart();
        createBrowserPart();

    }

    /**
     * Set the layout for the main component of this view.
     */
    private void configureLayout() {
        GridLayout layout = new GridLayout(1, true);
        setLayout(layout);
    }

    /**
     * Create the configure part of the view.
     */
    private void createConfigPart() {
        Composite enableCom = new Composite(this, SWT.NONE);
        // The five-column grid places controls in creation order and wraps to a new row, so the
        // order of the three create calls below decides where each control ends up.
        enableCom.setLayout(new GridLayout(5, false));
        createFilterEnablePart(enableCom);
        createTransformSelector(enableCom);
        createFilterConfigPart(enableCom);
    }

    /**
     * Create the browser part of the view
     */
    private void createBrowserPart() {
        browser = new Browser(this, SWT.BORDER);
        GridData data = new GridData(GridData.FILL, GridData.FILL, true, true);
        browser.setLayoutData(data);
    }

    /**
     * Create the enable part of the view.
     * @param enableCom
     */
    private void createFilterEnablePart(Composite enableCom) {
        createLabel(SWT.NONE, "Enable: ", enableCom);
        final Text enableText = new Text(enableCom, SWT.BORDER);
        enableText.setToolTipText("to enable all input 'com.norbevia.cm'"); //$NON-NLS-1$
        GridData data = new GridData();
        data.widthHint = 200;
        enableText.setLayoutData(data);
        Button config = new Button(enableCom, SWT.PUSH);
        config.setText("Configure");
        // The enable text goes to the server as a PerfConfigRequest; notifyCompletion ignores it
        // on success and only shows its error.
        config.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                String enable = enableText.getText();
                if (enable != null) {
                    PerfConfigRequest request = new PerfConfigRequest(enable);
                    getCommunicator().sendRequest(request, CMTopPerfReportPanel.this);
                }
            }
        });
    }

    private void createTransformSelector(Composite enableCom) {
        createLabel(SWT.NONE, "Transform:", enableCom);
        transformCombo =
                GUIHelper.createCombo(enableCom, SWT.READ_ONLY, TRANSFORM_NAMES, new SelectionAdapter() {
                    public void widgetSelected(SelectionEvent e) {
                        // If nothing is selected the index is -1, which falls to the default
                        // branch of applyTransform and renders with the compact transform.
                        selectedTransform = transformCombo.getSelectionIndex();
                        try {
                            applyTransform();
                        }
                        catch (CMToolsException ee) {
                            // The error goes to the parent view because a selection listener has
                            // no caller to rethrow to.
                            m_parentView.childShowErrorMessage(getPanelName(), ee.getMessage());
                        }
                    }
                });
        // Makes the visible choice match the starting value of selectedTransform, which is
        // compact.
        transformCombo.select(selectedTransform);
    }

    /**
     * Create the filter configuration part for the view.
     * @param enableCom
     */
    private void createFilterConfigPart(Composite enableCom) {
        createLabel(SWT.NONE, "Filter:", enableCom);
        filterText = new Text(enableCom, SWT.BORDER);
        filterText.setToolTipText("to enable all input 'com.norbevia.cm'"); //$NON-NLS-1$
        GridData data = new GridData();
        data.widthHint = 200;
        filterText.setLayoutData(data);
        // Restores the filter that doPoll last saved, so it survives reopening the view.
        String filter = m_prefStore.getString("CMTOP_PERFFILTER");
        filterText.setText(filter);
    }

    @Override
    public void doPoll() {
        String filter = filterText.getText();
        // The filter is saved on every poll, before the request is sent, so the value restored
        // later is the one last used.
        m_prefStore.setValue("CMTOP_PERFFILTER", filter);
        getCommunicator().sendRequest(new PerfReportRequest(false, filter), this);
    }

    public void applyTransform() throws CMToolsException {
        InputStream transformStream;
        // Picks the stylesheet stream for the chosen index; any index outside 0 to 3 uses the
        // compact transform.
        switch (selectedTransform) {
            case INDEX_COMPACT:
                transformStream = ResourceLoader.getCompactTransformInputStream();
                break;
            case INDEX_COMPACT_TOTAL:
                transformStream = ResourceLoader.getCompactTotalTransformInputStream();
                break;
            case INDEX_COMPACT_PERIOD:
                transformStream = ResourceLoader.getCompactPeriodTransformInputStream();
                break;
            case INDEX_TABLES:
                transformStream = ResourceLoader.getPerfReportInputStream();
                break;
            default:
                transformStream = ResourceLoader.getCompactTransformInputStream();
                break;
        }

        try {
            // Before any report has arrived there is nothing to transform, and the browser is left
            // as it is.
            if (lastRequest != null) {
                htmlContent = lastRequest.applyTransform(transformStream);
                browser.setText(htmlContent);
            }
        }
        catch (TransformerConfigurationException e) {
            // A configuration error means the stylesheet itself could not be loaded; any other
            // TransformerException means it failed while running on the report XML.
            throw new CMToolsException("Unable to load transform, it appears to have errors.");
        }
        catch (TransformerException e) {
            throw new CMToolsException("Unable to execute tranform.");
        }
    }

    @Override
    public void exportPressed() throws IOException {
        FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
        fd.setFilterExtensions(new String[] { "*.html", "*.xml" }); //$NON-NLS-1$ //$NON-NLS-2$
        String path = fd.open();
        if (path != null) {
            File file = new File(path);
            PrintStream out = new PrintStream(new FileOutputStream(file));
            // The chosen file name alone decides the content: a name ending in ".xml" gets the raw
            // report, and any other name gets the rendered HTML.
            if (path.endsWith(".xml")) { //$NON-NLS-1$
                out.print(xmlContent);
            }
            else {
                out.print(htmlContent);
            }
            out.close();
        }
    }

    @Override
    public void clearData() {
        // Only the browser is cleared; lastRequest, htmlContent and xmlContent are kept, so export
        // and a later transform change still use the last report.
        browser.setText("");
    }

    @Override
    public void outputLogContent(OutputStream out) throws IOException {
        PrintStream printStream = new PrintStream(out);
        try {
            // The log gets a plain-text rendering of the last report; if there is no report yet or
            // the transform fails, the raw XML is written instead.
            printStream.print(lastRequest.applyTransform(ResourceLoader
                    .getPlainTextTransformInputStream()));
        }
        catch (Exception e) {
            printStream.print(xmlContent);
        }
    }

    @Override
    public boolean shouldLog() {
        return CMTopPlugin.getDefault().getPreferenceStore().getBoolean("CMTOP_LOGCOUNTERS");
    }

    @Override
    public String getLogFilePrefix() {
        return "counters"; //$NON-NLS-1$
    }

    @Override
    protected String getPanelName() {
        return "Counters";
    }

    @Override
    public void notifyCompletion(CMRequest request, final CMToolsException e) {
        // The completion may arrive off the UI thread, so widget updates are queued with
        // asyncExec, and super.notifyCompletion runs before that queued code executes.
        getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (e == null) {
                    // Only report requests replace the stored report, so a successful configure
                    // request leaves the display untouched.
                    if (!(request instanceof PerfConfigRequest) && request instanceof PerfReportRequest) {

                        lastRequest = (PerfReportRequest) request;
                        xmlContent = lastRequest.getXMLResponse();
                        try {
                            applyTransform();
                        }
                        catch (CMToolsException ex) {
                            m_parentView.childShowErrorMessage(getPanelName(), ex.getMessage());
                        }
                    }
                }
                else {
                    // Errors from either request type are shown under this panel's name.
                    m_parentView.childShowErrorMessage("Counters", e.getMessage());
                }
            }
        });
        super.notifyCompletion(request, e);
    }

}
