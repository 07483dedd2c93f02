/*
 * Builds and drives a panel that sends size queries for a search path and shows the returned
 * objects, with per-class counts and sizes, in a sortable tree with a summary of totals. Most
 * scopes send one QuerySizeRequest to the communicator singleton and get the answer through
 * notifyCompletion. The My Folders scope at the search path "//account" runs a MyFoldersQueryJob
 * instead. Both routes end in updateUI, which replaces the row list, the totals and the sort.
 * Drill Down and Back move through search paths using a stack of earlier paths plus the last path
 * sent. The size-unit preference sets how every size string is formatted.
 */
package com.norbevia.cm.cmsize.ui.panels;

import com.norbevia.cm.cmsize.CMSizePlugin;
import com.norbevia.cm.cmsize.io.CSVQuerySizeResponseItemWriter;
import com.norbevia.cm.cmsize.io.QuerySizeResponseItemWriter;
import com.norbevia.cm.cmsize.io.XMLQuerySizeResponseItemWriter;
import com.norbevia.cm.cmsize.jobs.MyFoldersQueryJob;
import com.norbevia.cm.cmsize.model.QuerySizeInfoPiece;
import com.norbevia.cm.cmsize.model.QuerySizeResponseItem;
import com.norbevia.cm.cmsize.model.QuerySizeTreeElement;
import com.norbevia.cm.cmsize.preferences.CMSizePreferenceConstants;
import com.norbevia.cm.cmsize.request.QuerySizeRequest;
import com.norbevia.cm.cmsize.ui.QuerySizeTableSorter;
import com.norbevia.cm.cmsize.ui.dialogs.ClassDefineDialog;
import com.norbevia.cm.cmsize.ui.dialogs.YesNoWithCheckMarkDialog;
import com.norbevia.cm.cmsize.views.CMSizeView;
import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;

/**
 * Panel that both builds the widgets and receives completion callbacks for the requests it sends
 * through the communicator.
 */
public class QuerySizePanel extends AbstractCSSizePanel
        implements RequestCompletionCallback<QuerySizeRequest> {

    /**
     * Tree column indices in the order the columns are created: the three size columns exist only
     * while sizes are enabled, so indices 2 to 4 can be missing.
     */
    public static final int COL_CLASS       = 0;
    public static final int COL_COUNT       = 1;
    public static final int COL_SIZE        = 2;
    public static final int COL_DATASIZE    = 3;
    public static final int COL_METADATASIZE = 4;

    /**
     * Indices into SCOPES and SCOPE_SEARCHPATHES, which are aligned entry by entry.
     */
    public static final int SCOPE_DEFAULT = 0;
    public static final int SCOPE_MY_FOLDERS = 1;
    /**
     * Only this exact path, together with the My Folders scope, sends the query through the job
     * rather than a single request.
     */
    public static final String MY_FOLDERS_SEARCHPATH = "//account";

    /**
     * The last entry, "Other", is the only scope that makes the search path text editable.
     */
    public static final String[] SCOPES = {
        "Public Folders",
        "My Folders",
        "Other"
    };
    /**
     * Search path put into the text field for each scope; the empty entry for "Other" is never
     * written, because choosing that scope keeps whatever text is already there.
     */
    public static final String[] SCOPE_SEARCHPATHES = {
        "/content/*",
        MY_FOLDERS_SEARCHPATH,
        ""
    };
    /**
     * Profile names for the class combo; the first three map by index to CLASS_PROFILE_LISTS, and
     * the last one means the user picked the classes through the dialog.
     */
    public static final String[] CLASS_PROFILES = {
        "output",
        "model",
        "specs",
        "User Defined"
    };
    /**
     * Class lists for the first three profiles; they are filled once in the static block and are
     * only ever copied into m_classes, never handed out for editing.
     */
    public static final List<String> CLASSES_OUTPUT = new ArrayList<String>(1);
    public static final List<String> CLASSES_MODEL = new ArrayList<String>(1);
    public static final List<String> CLASSES_SPECS = new ArrayList<String>(4);
    /**
     * Has one entry fewer than CLASS_PROFILES, because the user-defined profile has no fixed list.
     */
    public static final List<String>[] CLASS_PROFILE_LISTS;

    static {
        // The lists must be filled before getArray runs, although the array only holds references,
        // so the order matters just for readability.
        CLASSES_OUTPUT.add("output");
        CLASSES_MODEL.add("model");

        CLASSES_SPECS.add("report");
        CLASSES_SPECS.add("query");
        CLASSES_SPECS.add("analysis");
        CLASSES_SPECS.add("reportVersion");

        CLASS_PROFILE_LISTS = getArray();
    }

    /**
     * The array is created as a raw List[] because Java cannot create an array of a generic type,
     * which is why the unchecked warning is suppressed.
     */
    @SuppressWarnings("unchecked")
    public static List<String>[] getArray() {
        return new List[] {
            CLASSES_OUTPUT,
            CLASSES_MODEL,
            CLASSES_SPECS
        };
    }

    /**
     * Top-level rows currently shown and exported; it is replaced, not cleared, whenever a request
     * succeeds.
     */
    private List<QuerySizeResponseItem> list;
    /**
     * Totals reported by the last successful request, kept so the summary can be reformatted when
     * the size unit changes.
     */
    private long summaryCount;
    private long summarySize;

    private TreeViewer viewer;
    private Text m_textSearchPath;
    private Text m_textMaxObjects;
    private Text m_testSkipObjects;

    private Button m_buttonEnableSize;
    private Button m_buttonRecreate;
    private TreeColumn m_columnSize;
    private TreeColumn m_columnDataSize;
    private TreeColumn m_columnMetadataSize;

    private Combo m_comboScopes;
    private Action m_actionDrillDown;
    private Action m_actionBack;

    private Combo m_comboClassProfiles;
    private Button m_buttonDrill;
    private Button m_buttonBack;

    /**
     * Query options held in fields; the checkboxes update them right away, while the number fields
     * are read into m_maxObjects and m_skipObjects only by validate.
     */
    private boolean m_includeSize;
    private boolean m_recreateData;
    /**
     * Once the user ticks the checkbox in the warning dialog, later queries from this panel skip
     * the dialog.
     */
    private boolean m_surpressWarning;

    private int m_maxObjects;
    private int m_skipObjects;

    /**
     * Working copy of the object classes sent with each query; profile changes refill it, and Edit
     * Classes replaces it with the dialog's list.
     */
    private List<String> m_classes;

    /**
     * Groups thousands and keeps at most two decimals, so 1234.567 formats as "1,234.57" and a
     * whole 5.0 as "5".
     */
    private NumberFormat m_numberFormat = new DecimalFormat("#,###.##");

    /**
     * Earlier search paths for Back; together with lastSearchPath it records the path that each
     * query is moving away from.
     */
    private Stack<String> m_searchPathHistory = new Stack<String>();
    private String lastSearchPath;

    private Text totalCountText;

    private Text totalSizeText;

    /**
     * Yellow note that only the My Folders job fills in, telling how many accounts are shown.
     */
    private Label countTotalLabel;

    private QuerySizeTableSorter sorter;

    /**
     * All widget setup happens in initializeGUI, and the fields it reads are set up in configure.
     */
    public QuerySizePanel(Composite parent, CMSizeView parentView) {
        super(parent, parentView);
    }


    /**
     * Sets the starting state that initializeGUI and the widgets read, so it has to run first; for
     * example, m_classes must exist before initializeGUI clears and fills it.
     */
    @Override
    public void configure() {
        list = new ArrayList<QuerySizeResponseItem>();
        m_classes = new ArrayList<String>();
        m_maxObjects=1;
        m_skipObjects=0;
        m_includeSize=true;
        m_recreateData=false;
    }


    /**
     * Turns a byte count into the preferred unit, with -1 standing for "no size" and shown as an
     * empty cell.
     */
    private String formatSize(long size) {
        if (size == -1L) {
            return "";
        }

        // Factor and suffix are read on every call, so a change to the unit preference shows up at
        // the next refresh with no other state to reset.
        long factor = CMSizePreferenceConstants.getPreferredSizeFactor();
        String suffix = CMSizePreferenceConstants.getPreferredSizeSuffix();
        // Worked example: with a factor of 1,048,576, a size of 1,572,864 gives 1.5 and prints
        // "1.5" plus the suffix, while a size of 1,000 gives about 0.00095, which formats as "0"
        // and is then shown as "< 1".
        double result = (double) size/factor;
        String formatted = m_numberFormat.format(result);

        // if the number is larger than zero but rounds to zero,
        // report that the size is less than 1 of the unit
        if (result > 0 && formatted.equals("0")) {
            formatted = "< 1";
        }

        formatted = formatted + " " + suffix;
        return formatted;
    }

    /**
     * Runs a query for the text in the search path field; it is reached from Send, the Enter key,
     * Drill Down and Back.
     */
    @Override
    public void handleRefresh() {

        // Bad number fields stop the query before the warning dialog or any change to the path
        // history.
        if (!validate()) {
            return;
        }

        // The dialog counts as accepted only when open returns 0, and its checkbox state is stored
        // whether or not the user goes on.
        boolean execute = m_surpressWarning;
        if (!execute) {
            YesNoWithCheckMarkDialog dialog = new YesNoWithCheckMarkDialog(getShell(), "",
                    "You are about to execute a CPU and database intensive query on Content Manager. " +
                    "Continue?", "Don't show again this session.");

            execute = dialog.open() == 0;
            m_surpressWarning = dialog.getCheckMarkState();
        }

        if (!execute) {
            return;
        }

        // The path history is updated only after the user agrees to run, so a declined query
        // leaves Back as it was.
        String searchPath = m_textSearchPath.getText();
        if ((lastSearchPath != null) && (m_searchPathHistory.isEmpty() || !lastSearchPath.equals(m_searchPathHistory.peek()))) {
            m_searchPathHistory.push(lastSearchPath);
            m_actionBack.setEnabled(true);
            m_buttonBack.setEnabled(true);
        }
        // Set before the request is even sent, so a failed query still counts as the path being
        // left on the next run.
        lastSearchPath = searchPath;

        // simple request that communicates with the API
        if (m_comboScopes.getSelectionIndex() != SCOPE_MY_FOLDERS || !MY_FOLDERS_SEARCHPATH.equals(searchPath)) {
            // After drilling down from My Folders, the scope combo still says My Folders but the
            // text differs from "//account", so that case also ends up here as a plain request.
            QuerySizeRequest req = new QuerySizeRequest(searchPath);

            Iterator<String> iClasses = m_classes.iterator();
            while (iClasses.hasNext()) {
                String c = iClasses.next();
                req.addClass(c);
            }
            req.setIncludeSize(m_includeSize);
            req.setRecreate(m_recreateData);
            req.setMaxObjects(m_maxObjects);
            req.setSkipObjects(m_skipObjects);

            CMCommunicator.getInstance().sendRequest(req, this);

        } else {
            // heirarchical request that the job communicates with multiple times via the API
            final MyFoldersQueryJob job = new MyFoldersQueryJob(m_classes, m_includeSize, m_recreateData, m_maxObjects, m_skipObjects);
            // The runnable is handed the display, so its widget work is meant for the UI thread
            // once the job has results.
            job.setUiRefreshAction(getDisplay(), new Runnable() {

                @Override
                public void run() {
                    QuerySizeRequest response = job.getQuerySizeResponse();
                    // Count is the number of rows the job returned, while totalCount is the job's
                    // own account total, as in "Displaying 20 of 150 accounts".
                    int count = response.getResponseItems().size();
                    long totalCount = job.getTotalAccounts();
                    countTotalLabel.setVisible(true);

                    if (job.wasAbleToCountAccounts()) {
                        countTotalLabel.setText(String.format("Displaying %d of %d accounts", count, totalCount));

                    } else {
                        countTotalLabel.setText("Unable to determine number of accounts.");
                    }

                    // Passes the same response and any exception to the shared update path, which
                    // shows an error instead of data when an exception is present.
                    updateUI(job.getQuerySizeResponse(), job.getException());

                }
            });

            // Returns at once; the results arrive later through the refresh runnable above.
            job.schedule();
        }
    }


    /**
     * Parses the two number fields into their fields; any int is accepted, negative values
     * included.
     */
    public boolean validate() {
        try {
            // Max Objects is stored before Skip Objects is checked, so a bad Skip entry still
            // leaves the new Max value in place.
            m_maxObjects = Integer.parseInt(m_textMaxObjects.getText());
        } catch (NumberFormatException e) {
            showErrorMessage("Invalid entry for Max Objects, must be an integer");
            return false;
        }

        try {
            m_skipObjects = Integer.parseInt(m_testSkipObjects.getText());
        } catch (NumberFormatException e) {
            showErrorMessage("Invalid entry for Skip Objects, must be an integer");
            return false;
        }

        return true;
    }


    /**
     * Builds the panel in a two-column grid: the scope row spans both columns, the middle options
     * and summary share the next row, and the button row takes one cell.
     */
    @Override
    public void initializeGUI() {

        // Starts from an empty list so the content provider has rows to read before any query has
        // run.
        list = new ArrayList<QuerySizeResponseItem>();

        // The tree below spans two columns, so the grid places it on its own row after the
        // single-cell button row.
        setLayout(new GridLayout(2, false));

        createScopeRow();
        createMiddleRowFirstCell();
        createSummaryCell();
        createButtonNavRow();

        // Create the tree viewer as a child of the composite parent
        viewer = new TreeViewer(this, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
        // The content provider reads the list field and ignores the viewer input, so this
        // placeholder input only triggers the first, empty fill.
        viewer.setContentProvider(new ViewContentProvider());
        viewer.setLabelProvider(new ViewLabelProvider());
        viewer.setInput(new Object());

        // Drill Down is allowed only when the first selected element is a top-level response item;
        // child info pieces have no search path to drill into.
        viewer.addSelectionChangedListener(new ISelectionChangedListener() {

            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                Object obj = ((IStructuredSelection)event.getSelection()).getFirstElement();
                if (obj != null && obj instanceof QuerySizeResponseItem) {
                    m_buttonDrill.setEnabled(true);
                } else {
                    m_buttonDrill.setEnabled(false);
                }

            }
        });

        // The sorter holds the current sort field and direction; sortOn and applySort keep the
        // header arrow in step with it.
        sorter = new QuerySizeTableSorter();
        viewer.setSorter(sorter);

        Tree tree = viewer.getTree();

        // The class column is created first and count second, so their indices match COL_CLASS and
        // COL_COUNT.
        createTreeColumn(tree, "", SWT.NONE, new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                sortOn(QuerySizeResponseItem.QuerySizeField.objectClass);
            }
        }).setWidth(300);

        createTreeColumn(tree, "Count", SWT.NONE, new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                sortOn(QuerySizeResponseItem.QuerySizeField.count);
            }
        });

        // Size columns are added after the fixed two, so their indices line up with COL_SIZE,
        // COL_DATASIZE and COL_METADATASIZE.
        if (m_includeSize) {
            addSizeColumn();
        }

        tree.setHeaderVisible(true);
        tree.setLinesVisible(true);
        tree.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
        // A programmatic select does not fire SWT selection listeners, so the search path text
        // already holds the default path from createScopeRow and the class list is filled by hand
        // below.
        m_comboScopes.select(SCOPE_DEFAULT);

        // Loads the "output" profile into the working class list to match the combo showing the
        // first profile.
        m_comboClassProfiles.select(0);
        m_classes.clear();
        m_classes.addAll(CLASS_PROFILE_LISTS[0]);

        // When the size-unit preference changes, the rows and totals are reformatted with the new
        // unit without querying again.
        CMSizePlugin.getDefault().getPreferenceStore().addPropertyChangeListener(
                new IPropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent event) {
                        if ("com.norbevia.cm.cmsize.sizeUnits".equals(event.getProperty())) {
                            viewer.refresh();
                            refreshSummary();
                        }
                    }
                });

        // Actions are created after the widgets because their run methods reach the viewer, the
        // search path text and the Back button.
        makeActions();
        hookContextMenu();
    }



    /**
     * Builds the read-only totals and the account note, which spans both columns of the group.
     */
    private void createSummaryCell() {

        Group summaryGroup = new Group(this, SWT.NONE);
        summaryGroup.setLayoutData(new GridData(SWT.FILL, SWT.NONE, true, false));
        summaryGroup.setLayout(new GridLayout(2, false));
        summaryGroup.setText("Summary");

        GridData textGridData = new GridData();
        textGridData.widthHint = 150;

        createLabel(summaryGroup, SWT.NONE, "Total Count:");
        totalCountText = createText(summaryGroup, SWT.BORDER, null);
        totalCountText.setEditable(false);
        totalCountText.setLayoutData(textGridData);

        createLabel(summaryGroup, SWT.NONE, "Total Size:");
        totalSizeText = createText(summaryGroup, SWT.BORDER, null);
        totalSizeText.setEditable(false);
        totalSizeText.setLayoutData(textGridData);

        countTotalLabel = createLabel(summaryGroup, SWT.NONE, "");
        countTotalLabel.setBackground(getDisplay().getSystemColor(SWT.COLOR_YELLOW));
        // Hidden until a My Folders job reports; notifyCompletion hides it again for plain
        // requests.
        countTotalLabel.setVisible(false);
        GridData data = new GridData(SWT.FILL, SWT.NONE, true, false);
        data.horizontalSpan = 2;
        countTotalLabel.setLayoutData(data);
    }



    /**
     * Builds Back, Drill Down and Send; the first two only forward to the actions that makeActions
     * creates later, which exist by the time a click arrives.
     */
    private void createButtonNavRow() {
        Composite buttonsComp = new Composite(this, SWT.NONE);
        buttonsComp.setLayout(new RowLayout());

        m_buttonBack = createButton(buttonsComp, SWT.PUSH, "Back", new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                m_actionBack.run();
            }
        });

        m_buttonDrill = createButton(buttonsComp, SWT.PUSH, "Drill Down", new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                m_actionDrillDown.run();
            }
        });
        // Stays disabled until a response item is selected in the tree.
        m_buttonDrill.setEnabled(false);

        createButton(buttonsComp, SWT.PUSH, "Send", new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                handleRefresh();
            }
        });


        // If an icon cannot be read, the IOException is swallowed and the buttons keep their text
        // labels only.
        try {
            Image backImg = new Image(getShell().getDisplay(), CMSizePlugin.getDefault().getBundle().getEntry("/icons/back.gif").openStream());
            m_buttonBack.setImage(backImg);

            Image drillImg = new Image(getShell().getDisplay(), CMSizePlugin.getDefault().getBundle().getEntry("/icons/down.gif").openStream());
            m_buttonDrill.setImage(drillImg);
        } catch (IOException e1) {
            // Don't add any images for the buttons
        }

        // Back starts disabled and is enabled by handleRefresh once the path history gets its
        // first entry.
        m_buttonBack.setEnabled(false);
    }


    /**
     * Builds the options grid of four columns: the two checkboxes, the number fields, the class
     * profile combo and Edit Classes.
     */
    private void createMiddleRowFirstCell() {
        Composite middleRow = new Composite(this, SWT.NONE);
        middleRow.setLayout(new GridLayout(4, false));

        m_buttonEnableSize = createButton(middleRow, SWT.CHECK, "Enable Size", new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                // Changing the checkbox only changes the columns and the flag for the next query;
                // the rows already shown are not queried again.
                m_includeSize = m_buttonEnableSize.getSelection();
                if (m_includeSize) {
                    addSizeColumn();

                } else if (m_columnSize != null) {
                    // The three size columns are always created and disposed together, so checking
                    // m_columnSize alone tells whether all three exist.
                    m_columnSize.dispose();
                    m_columnSize = null;

                    m_columnDataSize.dispose();
                    m_columnDataSize = null;

                    m_columnMetadataSize.dispose();
                    m_columnMetadataSize = null;

                }
            }
        });
        // Shows the starting value from configure; the checkbox's listener keeps the field in step
        // afterwards.
        m_buttonEnableSize.setSelection(m_includeSize);

        m_buttonRecreate = createButton(middleRow, SWT.CHECK, "Save Results in the Database", new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                m_recreateData = m_buttonRecreate.getSelection();
            }
        });
        m_buttonRecreate.setSelection(m_recreateData);
        // Spans three columns so the first grid row is full and the labels start on the next row.
        m_buttonRecreate.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 3, 1));

        createLabel(middleRow, SWT.NONE, "Max Objects:");
        // Both fields start with the configure values of 1 and 0 and are parsed only when a query
        // runs.
        m_textMaxObjects = createText(middleRow, SWT.BORDER, Integer.toString(m_maxObjects));
        GridData data = new GridData();
        data.widthHint = 30;
        m_textMaxObjects.setLayoutData(data);

        createLabel(middleRow, SWT.NONE, "Skip Objects:");
        m_testSkipObjects = createText(middleRow, SWT.BORDER, Integer.toString(m_skipObjects));
        m_testSkipObjects.setLayoutData(data);

        createLabel(middleRow, SWT.NONE, "Classes:");
        m_comboClassProfiles = createCombo(middleRow, SWT.READ_ONLY,
                CLASS_PROFILES, new SelectionListener() {

                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                        widgetSelected(e);
                    }

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        int sel = m_comboClassProfiles.getSelectionIndex();
                        // Choosing "User Defined" (the last entry) keeps the current classes; any
                        // other profile copies its fixed list into the working list, leaving the
                        // static list untouched.
                        if (sel != -1 && sel != CLASS_PROFILES.length-1) {
                            m_classes.clear();
                            m_classes.addAll(CLASS_PROFILE_LISTS[sel]);
                        }
                    }
                });
        m_comboClassProfiles.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false));

        Button button = createButton(middleRow, SWT.PUSH, "Edit Classes", new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                // The dialog gets the current working list, and its result is taken only when open
                // returns 0.
                ClassDefineDialog dialog = new ClassDefineDialog(viewer.getControl().getShell(),
                        m_classes);
                int returnCode = dialog.open();
                if (returnCode == 0) {
                    m_classes = dialog.getClasses();
                    // After classes are edited, the combo switches to "User Defined" so it no
                    // longer names a fixed profile that may differ from the list.
                    m_comboClassProfiles.select(CLASS_PROFILES.length-1);
                }

            }
        });
        button.setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1));
    }


    /**
     * Builds the scope row across both grid columns: label, scope combo and search path text.
     */
    private void createScopeRow() {

        Composite scopeRow = new Composite(this, SWT.NONE);

        GridData data = new GridData(SWT.FILL, SWT.NONE, true, false, 2, 1);
        scopeRow.setLayoutData(data);
        scopeRow.setLayout(new GridLayout(3, false));
        createLabel(scopeRow, SWT.NONE, "Scope:");
        m_comboScopes = createCombo(scopeRow, SWT.READ_ONLY, SCOPES,
                new SelectionListener() {

                    @Override
                    public void widgetDefaultSelected(SelectionEvent e) {
                        widgetSelected(e);
                    }

                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        int sel = m_comboScopes.getSelectionIndex();
                        // Choosing the last scope only unlocks the text and keeps its current
                        // path, so the user edits from there.
                        if (sel == SCOPES.length-1) {
                            m_textSearchPath.setEditable(true);

                        } else if (sel != -1) {
                            // A fixed scope locks the text and writes its path, so the text and
                            // the scope stay matched for the My Folders check in handleRefresh.
                            m_textSearchPath.setEditable(false);
                            m_textSearchPath.setText(SCOPE_SEARCHPATHES[sel]);
                        }
                    }
                });
        m_textSearchPath = createText(scopeRow, SWT.BORDER, SCOPE_SEARCHPATHES[0]);
        // Pressing Enter runs the query even while the text is locked, so a fixed scope can be run
        // from the keyboard.
        m_textSearchPath.addKeyListener(new KeyListener() {

            @Override
            public void keyPressed(KeyEvent e) {
            }

            @Override
            public void keyReleased(KeyEvent e) {
                if (e.keyCode == SWT.CR) {
                    handleRefresh();
                }

            }
        });
        // Locked at first to match the default scope, which is not "Other".
        m_textSearchPath.setEditable(false);
        m_textSearchPath.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
    }


    /**
     * Creates the two actions shared by the buttons and the context menu.
     */
    private void makeActions() {
        m_actionDrillDown = new Action() {
            public void run() {
                ISelection selection = viewer.getSelection();
                Object obj = ((IStructuredSelection)selection).getFirstElement();
                if (obj != null && obj instanceof QuerySizeResponseItem) {

                    QuerySizeResponseItem item = (QuerySizeResponseItem)obj;
                    String searchPath = item.getSearchPath() + "/*";
                    m_textSearchPath.setText(searchPath);

                    handleRefresh();

                }
            }
        };
        m_actionDrillDown.setText("Drill Down");
        m_actionDrillDown.setImageDescriptor(CMSizePlugin.getImageDescriptor("icons/down.gif"));


        m_actionBack = new Action() {

            @Override
            public void run() {

                // Back restores the newest earlier path and runs it again.
                if (m_searchPathHistory.peek() != null) {
                    String oldSearch = m_searchPathHistory.pop();
                    m_textSearchPath.setText(oldSearch);
                    // Back turns itself and the button off when the stack runs empty, so it cannot
                    // be pressed with nothing left to pop.
                    if (m_searchPathHistory.isEmpty()) {
                        setEnabled(false);
                        m_buttonBack.setEnabled(false);
                    }

                    // Clearing the last path stops handleRefresh from pushing the path being left,
                    // so going back does not add a forward entry to the history.
                    lastSearchPath = null;
                    handleRefresh();
                }
            }

        };
        m_actionBack.setText("Back");
        m_actionBack.setImageDescriptor(CMSizePlugin.getImageDescriptor("icons/back.gif"));
        m_actionBack.setEnabled(false);
    }


    /**
     * The menu is rebuilt each time it opens, so the Drill Down state always follows the current
     * selection.
     */
    private void hookContextMenu() {
        MenuManager menuMgr = new MenuManager("#PopupMenu");
        menuMgr.setRemoveAllWhenShown(true);
        menuMgr.addMenuListener(new IMenuListener() {
            @Override
            public void menuAboutToShow(IMenuManager manager) {
                manager.add(m_actionBack);
                manager.add(m_actionDrillDown);

                ISelection selection = viewer.getSelection();
                Object obj = ((IStructuredSelection)selection).getFirstElement();
                // Same rule as the Drill Down button: only a top-level response item can be
                // drilled into.
                if (obj != null && obj instanceof QuerySizeResponseItem) {
                    m_actionDrillDown.setEnabled(true);
                } else {
                    m_actionDrillDown.setEnabled(false);
                }
            }
        });
        Menu menu = menuMgr.createContextMenu(viewer.getControl());
        viewer.getControl().setMenu(menu);
    }



    /**
     * Adds the three size columns in order, doing nothing if they already exist, so repeated calls
     * never make duplicates.
     */
    private void addSizeColumn() {
        if (m_columnSize == null) {
            m_columnSize = createTreeColumn(viewer.getTree(), "Size (approx.)", SWT.NONE, new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                    sortOn(QuerySizeResponseItem.QuerySizeField.size);
                }
            });
            // Packing sizes each column to its header text, since no width is given.
            m_columnSize.pack();

            m_columnDataSize = createTreeColumn(viewer.getTree(), "Data Size (approx.)", SWT.NONE, new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                    sortOn(QuerySizeResponseItem.QuerySizeField.dataSize);
                }
            });
            m_columnDataSize.pack();

            m_columnMetadataSize = createTreeColumn(viewer.getTree(), "Metadata Size (approx.)", SWT.NONE, new SelectionListener() {

                @Override
                public void widgetDefaultSelected(SelectionEvent e) {
                    widgetSelected(e);
                }

                @Override
                public void widgetSelected(SelectionEvent e) {
                    sortOn(QuerySizeResponseItem.QuerySizeField.metadataSize);
                }
            });
            m_columnMetadataSize.pack();
        }
    }


    /**
     * Clicking the header of the current sort column flips the direction; clicking another header
     * sorts on that field with direction true, which applySort shows as SWT.UP.
     */
    private void sortOn(QuerySizeResponseItem.QuerySizeField field) {
        QuerySizeResponseItem.QuerySizeField sortField = sorter.getSortField();

        if (field == sortField) {
            sorter.setSorting(field, !sorter.getSortDirection());
        } else {
            sorter.setSorting(field, true);
        }
        applySort();
    }


    /**
     * Gives the tree column index for a sort field, following the column creation order.
     */
    private int fieldToColumn(QuerySizeResponseItem.QuerySizeField field) {
        switch(field) {
        case objectClass:
            return COL_CLASS;
        case count:
            return COL_COUNT;
        case size:
            return COL_SIZE;
        case dataSize:
            return COL_DATASIZE;
        case metadataSize:
            return COL_METADATASIZE;
        default:
            return COL_CLASS;
        }
    }


    /**
     * Puts the sort arrow on the header and refreshes the viewer so the sorter reorders the rows.
     */
    public void applySort() {
        Tree tree = viewer.getTree();
        // If size columns were removed while a size field was the sort field, the mapped index can
        // exceed the column count; the sort then falls back to the class column.
        int column = fieldToColumn(sorter.getSortField());
        if (column >= tree.getColumnCount()) {
            sorter.setSorting(QuerySizeResponseItem.QuerySizeField.objectClass, true);
            column = COL_CLASS;
        }
        tree.setSortColumn(tree.getColumn(column));
        tree.setSortDirection(sorter.getSortDirection() ? SWT.UP : SWT.DOWN);

        viewer.refresh();
    }


    /**
     * Top-level elements come from the list field and not from the viewer input, and tree nesting
     * comes from QuerySizeTreeElement; any other object is a leaf without a parent.
     */
    class ViewContentProvider implements IStructuredContentProvider, ITreeContentProvider {
        public void inputChanged(Viewer v, Object oldInput, Object newInput) {
        }
        public void dispose() {
        }
        /**
         * Reads the field on every call, so rows follow whatever list updateUI last stored.
         */
        public Object[] getElements(Object parent) {
            return list.toArray();
        }
        public Object getParent(Object child) {
            if (child instanceof QuerySizeTreeElement) {
                return ((QuerySizeTreeElement)child).getParent();
            }
            return null;
        }
        public Object [] getChildren(Object parent) {
            if (parent instanceof QuerySizeTreeElement) {
                return ((QuerySizeTreeElement)parent).getChildren();
            }
            return new Object[0];
        }
        public boolean hasChildren(Object parent) {
            if (parent instanceof QuerySizeTreeElement) {
                return ((QuerySizeTreeElement)parent).hasChildren();
            }
            return false;
        }
    }



    /**
     * Gives the text for each cell; rows that are neither response items nor info pieces get null
     * in every column.
     */
    class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }
        public String getColumnText(Object element, int columnIndex) {
            if (element instanceof QuerySizeResponseItem) {
                return getQuerySizeResponseItemText((QuerySizeResponseItem)element, columnIndex);
            } else if (element instanceof QuerySizeInfoPiece) {
                return getQuerySizeInfoPieceText((QuerySizeInfoPiece)element, columnIndex);
            }
            return null;
        }


        /**
         * Data and metadata sizes appear only for "output" pieces. For other classes, the
         * COL_DATASIZE case falls through into COL_METADATASIZE, whose test also fails, so both
         * cells end as null.
         */
        private String getQuerySizeInfoPieceText(QuerySizeInfoPiece info, int columnIndex) {
            switch (columnIndex) {
            case COL_CLASS:
                return info.objectClass;
            case COL_COUNT:
                return m_numberFormat.format(info.count);
            case COL_SIZE:
                return formatSize(info.size);
            case COL_DATASIZE:
                if (info.objectClass.equals("output")) {
                    return formatSize(info.dataSize);
                }
            case COL_METADATASIZE:
                if (info.objectClass.equals("output")) {
                    return formatSize(info.metadataSize);
                }
            }

            // Reached for a hidden size column or a non-output piece, leaving the cell blank.
            return null;
        }


        /**
         * Same layout as for info pieces, but using the item's summary values and its
         * "defaultName" property as the label.
         */
        private String getQuerySizeResponseItemText(QuerySizeResponseItem item, int columnIndex) {
            switch (columnIndex) {
            case COL_CLASS:
                return item.getProperty("defaultName");
            case COL_COUNT:
                return m_numberFormat.format(item.getCountSummary());
            case COL_SIZE:
                return formatSize(item.getSize());
            // Uses the same fall-through as above: without an "output" piece both the data and
            // metadata cells end as null.
            case COL_DATASIZE:
                if (item.hasInfoPieceWithObjectClass("output")) {
                    return formatSize(item.getDataSizeSummary());
                }
            case COL_METADATASIZE:
                if (item.hasInfoPieceWithObjectClass("output")) {
                    return formatSize(item.getMetadataSizeSummary());
                }
            }

            return null;
        }


    }





    /**
     * Uses the viewer's shell, so it can only be called once initializeGUI has created the viewer.
     */
    public void showErrorMessage(String msg) {
        MessageDialog.openError(viewer.getControl().getShell(),
                "QuerySize", msg);
    }


    /**
     * Completion callback for plain requests; it can arrive off the UI thread, so all widget work
     * is sent to the display with asyncExec.
     */
    @Override
    public void notifyCompletion(final QuerySizeRequest request, final CMToolsException e) {

        getDisplay().asyncExec(new Runnable() {

            @Override
            public void run() {
                // Plain requests have no account count, so any note left by an earlier My Folders
                // run is hidden.
                countTotalLabel.setVisible(false);
                updateUI(request, e);
            }
        });

    }


    /**
     * Shared end point for plain requests and the My Folders job: on success it swaps in the new
     * rows and totals, and on error it only shows the message and keeps the old data.
     */
    private void updateUI(QuerySizeRequest request, CMToolsException e) {
        if (e == null) {
            list = request.getResponseItems();
            summaryCount = request.getTotalCount();
            summarySize = request.getTotalSize();

            // Setting the input makes the viewer fetch the elements again from the new list.
            viewer.setInput(list);
            refreshSummary();
            // Runs after the new input so the stored sort field is applied again, with the
            // class-column fallback if size columns are gone.
            applySort();

        } else {
            showErrorMessage(e.getMessage());
        }
    }


    /**
     * Count is shown as plain digits, while the size goes through formatSize and so follows the
     * unit preference.
     */
    private void refreshSummary() {
        totalCountText.setText(String.valueOf(summaryCount));
        totalSizeText.setText(formatSize(summarySize));
    }


    /**
     * Fatal and non-fatal failures both reach updateUI, which shows the error.
     */
    @Override
    public void notifyCompletion(QuerySizeRequest request, CMToolsException e,
            boolean fatal) {
        // handled the same way as the non-fatal notification
        notifyCompletion(request, e);
    }


    /**
     * Exports the current top-level rows in list order, not the viewer's sorted order, to a file
     * the user picks.
     */
    @Override
    public void handleExportToFile() {
        FileDialog fd = new FileDialog(getShell(), SWT.SAVE);
        fd.setFilterExtensions(new String[] { "*.csv", "*.xml" });
        String path = fd.open();
        if (path != null) {
            File file = new File(path);

            QuerySizeResponseItemWriter writer = null;
            try {
                // A path ending in ".xml" selects the XML writer; any other name, with no
                // extension included, is written as CSV.
                if (path.endsWith(".xml")) {
                    writer = new XMLQuerySizeResponseItemWriter(file);
                } else {
                    writer = new CSVQuerySizeResponseItemWriter(file);
                }

                // Calls run in the order document start, one write per item, document end; an
                // IOException at any step stops the export and shows the message.
                writer.writeDocStart();

                Iterator<QuerySizeResponseItem> iItems = list.iterator();
                while (iItems.hasNext()) {
                    QuerySizeResponseItem item = iItems.next();

                    writer.write(item);
                }

                writer.writeDocEnd();

            } catch (IOException e) {
                showErrorMessage("An error occured while saving the file.\n" + e.getMessage());

            } finally {
                // The writer is closed whether or not writing failed; it is null only if its
                // constructor threw, and errors while closing are ignored.
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException e) {
                        // ignored
                    }
                }
            }
        }

    }
}
