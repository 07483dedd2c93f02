/*
 * Searches the CM for user accounts and lets the user pick one; the chosen account's search path
 * is what getCAMID returns. searchPressed turns the typed text into a query path and sends a
 * QueryRequest through CMCommunicator, with this dialog as the callback. notifyCompletion parses
 * the SOAP reply into Account objects and posts either the list update or an error message to the
 * UI thread. Selecting a list row sets camId and makes OK the default button, while focusing the
 * search field makes Search the default again. OK closes the dialog only once camId is set.
 */
package com.norbevia.cm.cmtools.core.dialogs;

import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.communication.RequestCompletionCallback;
import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtools.core.request.QueryRequest;
import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CMUserLookupDialog extends AbstractCMToolsDialog implements RequestCompletionCallback {

    /**
     * Takes either a CAMID(...) expression or a namespace and a user separated by a slash or
     * backslash.
     */
    protected Text camIdText;
    protected String camId;
    /**
     * Results of the last query, in the same order as the rows of accountsList, so a list index
     * maps straight to an account.
     */
    protected List<Account> accounts;
    protected org.eclipse.swt.widgets.List accountsList;
    protected Text bothText;
    protected Button search;
    /**
     * The shell's default button when the button bar was built, kept so it can be made the default
     * again after a result is chosen.
     */
    protected Button ok;
    protected Control buttons;
    protected Composite top;

    /**
     * Holds the three properties requested in queryUser; a property stays null when the response
     * item has no value element for it.
     */
    public class Account
    {
        public String userName;
        public String defaultName;
        public String searchPath;

        public String toString()
        {
            return userName + " " + defaultName + " " + searchPath;
        }

        public String toFormattedString()
        {
            // Drops the first six characters and the last one of the search path; for "CAMID(abc)"
            // this leaves "abc".
            return defaultName + ", " + searchPath.substring(6,searchPath.length() -1);
        }
    }

    public CMUserLookupDialog(Shell parent, String title) {
        super(parent, title);
        setShellStyle(getShellStyle());
    }

    @Override
    protected Control createContents(Composite parent) {
        parent.setLayout(new GridLayout(1, false));

        top = new Composite(parent, SWT.NONE);
        top.setLayout(new GridLayout(1, false));
        top.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        // The button bar has to be built before the search row. createButtons stores the shell's
        // current default button in ok, and createSearch then makes Search the default, so
        // swapping the two calls would put Search in ok.
        createButtons(parent);

        createSearch(top);

        return parent;
    }

    private void createSearch(Composite top) {

        GUIHelper.createLabel(top, SWT.NONE, "Search (Namespace/User):");

        Composite searchComp= new Composite(top, SWT.NONE);
        searchComp.setLayout(new GridLayout(2, false));
        searchComp.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true));

        camIdText = GUIHelper.createText(searchComp, SWT.BORDER, null);
        camIdText.setLayoutData(new GridData(GridData.FILL, SWT.CENTER, true, false));
        camIdText.addFocusListener(new FocusListener(){

            public void focusGained(FocusEvent event) {
                focusSearch();
            }
            public void focusLost(FocusEvent event) {
            }
        });

        GridData data = new GridData(SWT.RIGHT, SWT.CENTER, false, false);
        search = GUIHelper.createButton(searchComp, SWT.PUSH, "Search", new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e) {
                searchPressed();
            }
        });
        search.setLayoutData(data);
        // Pressing Return while typing runs Search rather than OK.
        top.getShell().setDefaultButton(search);

        data = new GridData(GridData.FILL_BOTH);
        data.widthHint=150;
        // Starts empty; handleResults fills in the rows.
        accountsList = GUIHelper.createList(top, SWT.BORDER | SWT.V_SCROLL, null, new SelectionAdapter(){

            @Override
            public void widgetSelected(SelectionEvent e) {
                accountSelected();
            }
        });

        accountsList.setLayoutData(data);
    }

    private void createButtons(Composite parent) {

        buttons = createButtonBar(parent);
        buttons.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false));

        ok = getShell().getDefaultButton();
    }

    protected void accountSelectedInList(Account account) {
        if(account != null){
            camId = account.searchPath;
        }
    }

    @Override
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setSize(350, 250);
        Point p = shell.getParent().getLocation();
        Point s = shell.getParent().getSize();
        Point t = shell.getSize();

        // Centres the shell on its parent; for example, a parent at (100, 100) sized 800×600 puts
        // this 350×250 shell at (325, 275).
        shell.setLocation(p.x + (s.x / 2) - (t.x / 2), p.y + (s.y / 2) - (t.y / 2));
    }

    protected void searchPressed() {
        String path = camIdText.getText();

        if ( path != null) {
            // Pattern.matches needs the whole input to match, so only text of the form CAMID,
            // optional spaces, then one parenthesised group with no ) inside, such as CAMID("x"),
            // is sent unchanged.
            String patt = "CAMID *\\([^)]+\\)";
            // if its not already camid("")
            if(!Pattern.matches(patt, path)){

                Boolean found = true;
                // A backslash is looked for first, so "a\b/c" splits at the backslash into
                // namespace "a" and user "b/c". Text with neither separator, including empty text,
                // gets the format error.
                int n = path.indexOf('\\');
                if(n == -1){
                    n = path.indexOf('/');
                    if(n == -1){
                        found = false;
                    }
                }
                if(found){
                    // if format is namespace/user
                    String ns = path.substring(0,n);
                    String usr = path.substring(n+1);
                    path = buildUserLookupPath(ns, usr);
                    queryUser(path);
                }else{
                    MessageDialog.openError(getShell(), "Error", "Invalid format. Use either CAMID(\"username\") or Namespace/User.");
                }
            }else{
                queryUser(path);
            }
        } else {
            MessageDialog.openError(getShell(), "Error", "No input");
        }

    }

    @Override
    protected void okPressed(){
        // OK does nothing until an account has been chosen; close is called directly rather than
        // super.okPressed.
        if ( camId != null){
            close();
        }
    }

    public String getCAMID() {
        return camId;
    }

    private void queryUser(String path) {
        // send request
        QueryRequest qr = new QueryRequest(path, new String[]{"userName", "defaultName", "searchPath"}, "defaultName");
        CMCommunicator.getInstance().sendRequest(qr, this);
    }

    private String buildUserLookupPath(String namespace, String userName) {
        return String.format("CAMID('%1$s')//*[contains(@defaultName, '%2$s') or contains(@userName, '%2$s')]", namespace, userName);
    }

    @Override
    public void notifyCompletion(CMRequest request, CMToolsException e) {
        if (e != null) {
            // The shell is checked here and again inside the runnable, because the dialog can
            // close between the request finishing and the UI thread running the runnable.
            final Shell errShell = this.getShell();
            final String msg = e.getMessage();
            if (errShell == null || errShell.isDisposed())
                return;
            errShell.getDisplay().asyncExec(new Runnable() {
                public void run() {
                    if (!errShell.isDisposed())
                        MessageDialog.openError(errShell, "Error", msg);
                }
            });
            return;
        }
        List<Account> accounts = new ArrayList<Account>();

        Document response = ((QueryRequest)request).getResponseDocument();
        // Each step matches on local-name, so namespace prefixes in the SOAP envelope do not
        // affect which nodes are selected.
        List<Node> items = response.selectNodes("/*[local-name()='Envelope']/*[local-name()='Body']/*[local-name()='queryResponse']/*[local-name()='queryResult']/*[local-name()='item']");
        Iterator<Node> itemsIt = items.iterator();

        while (itemsIt.hasNext()){

            Element accountEle = (Element)itemsIt.next();

            Account account = new Account();

            List<Element> props = accountEle.elements();
            Iterator<Element> propsIt = props.iterator();
            while (propsIt.hasNext()){

                Element propEle = propsIt.next();
                Element propValueEle = propEle.element("value");
                if (propValueEle != null) {
                    String propName = propEle.getName();
                    if (propName.equals("userName")) {
                        account.userName = propValueEle.getText();
                    } else if (propName.equals("defaultName")) {
                        account.defaultName = propValueEle.getText();
                    } else if (propName.equals("searchPath")) {
                        account.searchPath = propValueEle.getText();
                    }
                }
            }
            accounts.add(account);

        }

        // The whole list is swapped in, and the row strings are built from that same list, so list
        // indexes and accounts stay aligned.
        this.accounts = accounts;
        final String[] forList = new String[accounts.size()];

        for(int i = 0; i < forList.length; i++)
            forList[i] = accounts.get(i).toFormattedString();

        final Shell shell = this.getShell();
        if (shell == null || shell.isDisposed())
            return;
        shell.getDisplay().asyncExec(new Runnable() {
            public void run() {
                if (shell.isDisposed())
                    return;
                // An empty result leaves the earlier list rows and camId as they were.
                if (forList.length == 0)
                    MessageDialog.openInformation(shell, "CMTrace", "Search returned no results");
                else{
                    handleResults(forList);
                }
            }
        });
    }

    @Override
    public void notifyCompletion(CMRequest request, CMToolsException exception, boolean result) {
        /* TODO: Do we need to handle the result information? */
        this.notifyCompletion(request, exception);
    }

    private void handleResults(String[] forList) {
        accountsList.setItems(forList);
        // forList is non-empty here, so index 0 exists; the first account is chosen automatically,
        // so OK works without a click.
        accountsList.select(0);
        accountSelectedInList(accounts.get(0));
        top.getShell().setDefaultButton(ok);
    }

    private void accountSelected() {
        int index = accountsList.getSelectionIndex();
        // The list selection index is used directly on accounts, relying on both having been
        // filled from the same query result.
        Account selected = accounts.get(index);
        accountSelectedInList(selected);
        top.getShell().setDefaultButton(ok);
    }

    private void focusSearch() {
        top.getShell().setDefaultButton(search);
    }

}
