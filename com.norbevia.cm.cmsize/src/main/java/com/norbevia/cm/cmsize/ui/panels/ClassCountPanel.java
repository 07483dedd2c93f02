/*
 * Shows how many objects of each class exist under a chosen search path, in a sortable two-column
 * table. handleRefresh shows an optional warning dialog, then sends a QuerySizeRequest for all
 * classes to CMCommunicator with this panel as the callback. notifyCompletion later merges the
 * response items with InfoPieceCountCollapser, feeds the result to the TableViewer and fills the
 * total-count field. The content provider keeps the last list given to the viewer, and
 * handleExportToFile writes that list as comma-separated text.
 */
package com.norbevia.cm.cmsize.ui.panels;

import com.norbevia.cm.cmsize.io.DelimitedInfoPieceWriter;
import com.norbevia.cm.cmsize.model.QuerySizeInfoPiece;
import com.norbevia.cm.cmsize.request.QuerySizeRequest;
import com.norbevia.cm.cmsize.ui.dialogs.YesNoWithCheckMarkDialog;
import com.norbevia.cm.cmsize.util.InfoPieceCountCollapser;
import com.norbevia.cm.cmsize.views.CMSizeView;
import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;

public class ClassCountPanel extends AbstractCSSizePanel implements
        RequestCompletionCallback<QuerySizeRequest>
{
    /**
     * Holds whatever List was last passed to setInput and gives its elements to the viewer; input
     * that is not a List is ignored and the previous list is kept.
     */
    class ViewContentProvider implements IStructuredContentProvider
    {
        List<QuerySizeInfoPiece> content;

        @Override
        public void inputChanged(Viewer v, Object oldInput, Object newInput)
        {
            if (newInput instanceof List<?>) {
                content = (List<QuerySizeInfoPiece>) newInput;
            }
        }

        @Override
        public void dispose()
        {
        }

        @Override
        public Object[] getElements(Object parent)
        {
            // Before any list input arrives, the table shows no rows.
            if (content != null) {
                return content.toArray();
            }
            else {
                return new Object[0];
            }
        }

    }

    class ViewLabelProvider extends LabelProvider implements ITableLabelProvider
    {

        @Override
        public String getColumnText(Object obj, int index)
        {
            if (obj instanceof QuerySizeInfoPiece) {
                QuerySizeInfoPiece info = (QuerySizeInfoPiece) obj;
                switch (index) {
                    case COL_CLASS:
                        return info.objectClass;
                    case COL_COUNT:
                        return Long.toString(info.count);
                    case COL_SIZE:
                        // A size of -1 is shown as an empty cell rather than a number.
                        if (info.size == -1l) {
                            return "";
                        }
                        else {
                            return Long.toString(info.size);
                        }
                }
            }
            // Objects of other types and unknown column indices render as empty text.
            return "";
        }

        @Override
        public Image getColumnImage(Object obj, int index)
        {
            return null;
        }

    }

    /**
     * Sorts by one column at a time. col and ascending persist between clicks, so clicking the
     * same header again reverses the direction.
     */
    class ClassCountSorter extends ViewerSorter
    {
        int col = 0;
        boolean ascending = true;

        /**
         * For example, when the table is sorted by Class ascending, clicking Count sorts by Count
         * ascending; clicking Count again sorts descending.
         */
        public void click(int newCol)
        {
            if (col == newCol) {
                // click on same colum so toggle ascending
                ascending = !ascending;
            }
            else {
                col = newCol;
                ascending = true;
            }

            // set up the column to sort by and show the sort indicator
            m_table.setSortColumn(m_table.getColumn(newCol));
            m_table.setSortDirection(ascending ? SWT.UP : SWT.DOWN);

            // now refresh the viewer
            m_viewer.refresh();
        }

        @Override
        public int compare(Viewer viewer, Object e1, Object e2)
        {
            QuerySizeInfoPiece info1 = (QuerySizeInfoPiece) e1;
            QuerySizeInfoPiece info2 = (QuerySizeInfoPiece) e2;

            int result = 0;
            switch (col) {
                case ClassCountPanel.COL_CLASS:
                    // The comparison ignores case, so "folder" and "Folder" compare equal.
                    result = info1.objectClass.compareToIgnoreCase(info2.objectClass);
                    break;
                case ClassCountPanel.COL_COUNT:
                    // An explicit three-way comparison of the long counts avoids the overflow that
                    // subtracting and casting to int could cause.
                    result = info1.count < info2.count ? -1 : info1.count == info2.count ? 0 : 1;
                    break;
            }

            // Descending order negates the ascending result; any other column index compares all
            // rows as equal.
            return ascending == true ? result : result * -1;
        }
    }

    public static final String[] SCOPES = new String[]{"Root", "Public Folders",
            "My Folders", "Other"};
    public static final String[] SCOPE_SEARCHPATHES = new String[]{"/", "/content/*", "//account", ""};

    public static final int COL_CLASS = 0;
    public static final int COL_COUNT = 1;
    public static final int COL_SIZE = 2;

    private Table m_table;
    private TableViewer m_viewer;
    private Text m_textSearchPath;
    private Combo m_comboScopes;
    private ClassCountSorter m_sorter;
    private Text m_textTotalClassCount;
    private ViewContentProvider tableContent;

    /**
     * Set from the warning dialog's checkbox; while true, handleRefresh skips the warning. It
     * lasts only as long as this panel does.
     */
    private boolean surpressWarning = false;

    public ClassCountPanel(Composite parent, CMSizeView parentView)
    {
        super(parent, parentView);
    }

    @Override
    public void configure()
    {
        // Created here rather than in initializeGUI because the column listeners and setSorter
        // there need it, and configure runs first.
        m_sorter = new ClassCountSorter();
    }

    @Override
    public void handleRefresh()
    {
        // The checkbox state is saved whether the user answers Yes or No, so ticking it and
        // answering No still suppresses the next prompt.
        boolean execute = surpressWarning;
        if (!execute) {
            YesNoWithCheckMarkDialog dialog = new YesNoWithCheckMarkDialog(getShell(), "",
                    "You are about to execute a CPU and database intensive query on Content Manager. Continue?",
                    "Don't show again this session.");

            execute = dialog.open() == Dialog.OK;
            surpressWarning = dialog.getCheckMarkState();
        }

        if (execute) {
            QuerySizeRequest req = new QuerySizeRequest(
                    m_textSearchPath.getText());
            // Requests every class, sorted by count, under the path in the text field; the reply
            // arrives later through notifyCompletion.
            req.addClass("*");
            req.setSortBy("count");

            CMCommunicator.getInstance().sendRequest(req, this);
        }
    }

    @Override
    public void initializeGUI()
    {
        this.setLayout(new GridLayout(3, false));

        createLabel(this, SWT.NONE, "Scope:");
        m_comboScopes = createCombo(this, SWT.READ_ONLY, SCOPES,
                new SelectionListener() {

                    @Override
                    public void widgetDefaultSelected(SelectionEvent e)
                    {
                        widgetSelected(e);
                    }

                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        int sel = m_comboScopes.getSelectionIndex();
                        // Choosing the last scope unlocks the field and keeps its current text for
                        // editing. Any other scope locks the field and writes its fixed path. An
                        // index of -1 (no selection) changes nothing.
                        if (sel == SCOPES.length - 1) {
                            m_textSearchPath.setEditable(true);
                        }
                        else if (sel != -1) {
                            m_textSearchPath.setEditable(false);
                            m_textSearchPath.setText(SCOPE_SEARCHPATHES[sel]);
                        }
                    }
                });

        m_textSearchPath = createText(this, SWT.BORDER, "/");
        m_textSearchPath.addKeyListener(new KeyListener() {

            @Override
            public void keyPressed(KeyEvent e)
            {
            }

            @Override
            public void keyReleased(KeyEvent e)
            {
                // Key code 13 is Enter, so pressing Enter in the path field starts a refresh,
                // including the warning dialog.
                if (e.keyCode == 13) {
                    handleRefresh();
                }
            }
        });
        // The field starts locked, matching the "/" path of the first scope, which is selected at
        // the end of initializeGUI.
        m_textSearchPath.setEditable(false);
        m_textSearchPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        createLabel(this, SWT.NONE, "Total Objects Under Scope:");
        m_textTotalClassCount = createText(this, SWT.BORDER, null);
        m_textTotalClassCount.setEditable(false);
        m_textTotalClassCount.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false));

        m_table = createTable(SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL, true, true, this);
        TableColumn col = createTableColumn(m_table, "Class", SWT.NORMAL, new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                m_sorter.click(COL_CLASS);
            }
        });
        col.setWidth(150);

        col = createTableColumn(m_table, "Count", SWT.NORMAL, new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                m_sorter.click(COL_COUNT);
            }
        });
        col.setWidth(150);

        m_table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));

        m_viewer = new TableViewer(m_table);
        tableContent = new ViewContentProvider();
        m_viewer.setContentProvider(tableContent);
        m_viewer.setLabelProvider(new ViewLabelProvider());
        // An empty starting input means getContent returns an empty list rather than null before
        // the first query.
        m_viewer.setInput(Collections.emptyList());
        m_viewer.setSorter(m_sorter);

        m_comboScopes.select(0);
    }

    private List<QuerySizeInfoPiece> getContent()
    {
        return tableContent.content;
    }

    private void setTotalClassCount(int total)
    {
        m_textTotalClassCount.setText(Integer.toString(total));
    }

    public void showErrorMessage(String msg)
    {
        MessageDialog.openError(m_viewer.getControl().getShell(), "Class Count", msg);
    }

    @Override
    public void notifyCompletion(QuerySizeRequest request, CMToolsException e)
    {

        // The callback may arrive on a non-UI thread, and SWT widgets may only be touched on the
        // display thread, so the update is queued with asyncExec.
        getDisplay().asyncExec(new Runnable() {

            @Override
            public void run()
            {
                if (e == null) {
                    // An empty response clears the table but leaves the total field showing its
                    // previous value.
                    if (request.getResponseItems().size() > 0) {
                        try {
                            // Any exception raised while merging or displaying the items is shown
                            // in an error dialog instead of being passed to the caller.
                            List<QuerySizeInfoPiece> infoPieces = InfoPieceCountCollapser
                                    .mergeInfoPieceCountsFromQueryResponseItems(request.getResponseItems());
                            m_viewer.setInput(infoPieces);
                            setTotalClassCount(determineTotalObjects(infoPieces));
                        }
                        catch (Exception e) {
                            showErrorMessage("Error while parsing response from Content Manager:\n"
                                    + e.getMessage());
                        }
                    }
                    else {
                        m_viewer.setInput(Collections.emptyList());
                    }
                }
                else {
                    showErrorMessage(e.getMessage());
                }
            }
        });

    }

    /**
     * Sums count over the merged pieces; for example, counts 12 and 30 give 42, which is shown as
     * Total Objects Under Scope.
     */
    private int determineTotalObjects(List<QuerySizeInfoPiece> querySizeInfoPieces)
    {
        int total = 0;
        for (int i = 0; i < querySizeInfoPieces.size(); i++) {
            QuerySizeInfoPiece piece = querySizeInfoPieces.get(i);
            total += piece.count;
        }
        return total;
    }

    @Override
    public void notifyCompletion(QuerySizeRequest request, CMToolsException e, boolean fatal)
    {
        // The fatal flag is not used, so both forms of the callback take the same path.
        notifyCompletion(request, e);
    }

    @Override
    public void handleExportToFile()
    {
        FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
        // The save dialog's filter is set to the single pattern ".csv"; the chosen path is used as
        // returned.
        fd.setFilterExtensions(new String[]{".csv"});
        String path = fd.open();
        // A null path means the user cancelled, so nothing is written.
        if (path != null) {
            File file = new File(path);
            try {
                // Writes the list held by the content provider in its merged order, not in the
                // table's current sort order, because the sorter orders only the displayed copy.
                // An IOException is reported in an error dialog.
                DelimitedInfoPieceWriter writer = new DelimitedInfoPieceWriter(file, ",");
                writer.write(getContent());
                writer.close();
            } catch (IOException e) {
                showErrorMessage("An error occured while saving the file.");
            }
        }
    }

}
