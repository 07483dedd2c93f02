/*
 * Lets the user edit, in place, the Properties of HTTP headers it is given. Five common headers
 * get one text field each, and any other header is listed in a multi-line area as one "name:
 * value" line. The fields are filled from the map when the contents are created. On OK the map is
 * cleared and rebuilt from the fields, so the caller sees the edits through the same object, while
 * Cancel leaves the map untouched. A blank field drops its header.
 */
package com.norbevia.cm.cmtester.ui.dialogs;

import com.norbevia.cm.cmtools.core.dialogs.AbstractCMToolsDialog;
import com.norbevia.cm.cmtools.ui.helpers.GUIHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class HttpHeaderDialog extends AbstractCMToolsDialog
{
    public static final String HEADER_ACCEPT            = "Accept";
    public static final String HEADER_ACCEPT_LANGUAGE   = "Accept-Language";
    public static final String HEADER_CACHE_CONTROL     = "Cache-Control";
    public static final String HEADER_CONNECTION        = "Connection";
    public static final String HEADER_USER_AGENT        = "User-Agent";
    
    /**
     * These headers have a field of their own, and reflectHeaders leaves them out of the
     * user-defined area. Names are matched case-sensitively, so "accept" counts as a user-defined
     * header.
     */
    public static final List<String> COVERED_HEADERS = new ArrayList<String>();
    static
    {
        COVERED_HEADERS.add(HEADER_ACCEPT);
        COVERED_HEADERS.add(HEADER_ACCEPT_LANGUAGE);
        COVERED_HEADERS.add(HEADER_CACHE_CONTROL);
        COVERED_HEADERS.add(HEADER_CONNECTION);
        COVERED_HEADERS.add(HEADER_USER_AGENT);
    }


    
    private Text m_textAccept;
    private Text m_textAcceptLanguage;
    private Text m_textCacheControl;
    private Text m_textConnection;
    private Text m_textUserAgent;
    private Text m_textUserEntered;
    /**
     * This is the caller's map, not a copy; commitHeaders rewrites it directly.
     */
    private Properties m_headers;
    
    public HttpHeaderDialog(Shell parent, String title, Properties workingHeaders)
    {
        super(parent,title);
        m_headers = workingHeaders;
    }

    protected void configureShell(Shell newShell)
    {
        super.configureShell(newShell);
        // A fixed 400x400 pixel size, applied after the base class setup.
        newShell.setSize(400,400);
        
    }

    protected void createButtonsForButtonBar(Composite parent)
    {
        // Neither button is made the default button; OK takes the initial keyboard focus.
        createButton(parent, IDialogConstants.OK_ID, "OK", false).forceFocus();
        createButton(parent, IDialogConstants.CANCEL_ID, "Cancel", false);        
    }

    protected Control createContents(Composite parent){
        
        // The grid has two columns. The intro label and the button bar span both columns, and the
        // user-defined text grabs the spare width and height.
        parent.setLayout(new GridLayout(2,false));
        
        GUIHelper.createLabel(parent, SWT.NONE, "Leave field blank for default")
            .setLayoutData(new GridData(SWT.LEFT, SWT.CENTER, false, false, 2,1));
            
        m_textAccept = createLabeledText(parent, HEADER_ACCEPT, null);
        m_textAccept.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        m_textAcceptLanguage = createLabeledText(parent, HEADER_ACCEPT_LANGUAGE, null);
        m_textAcceptLanguage.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        m_textCacheControl = createLabeledText(parent, HEADER_CACHE_CONTROL, null);
        m_textCacheControl.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        m_textConnection = createLabeledText(parent, HEADER_CONNECTION, null);
        m_textConnection.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        m_textUserAgent = createLabeledText(parent, HEADER_USER_AGENT, null);
        m_textUserAgent.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        GUIHelper.createLabel(parent, SWT.NONE, "User Defined:\n(<name>: <value>)")
        .setLayoutData(new GridData(SWT.LEFT, SWT.TOP, false, false));
        m_textUserEntered = GUIHelper.createText(parent, SWT.MULTI | SWT.BORDER, null);
        m_textUserEntered.setLayoutData(new GridData(SWT.FILL,SWT.FILL, true, true));
        
        Control buttonBar = super.createButtonBar(parent);
        buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false,2,1));
        
        // This runs last because it writes into the text widgets created above.
        reflectHeaders();
        
        return parent;
        
    } 
    
    private void reflectHeaders()
    {
        String value;
        
        //check for predefined headers, if found, set them in the ui
        value = m_headers.getProperty(HEADER_ACCEPT);
        if(value!=null) m_textAccept.setText(value);
        
        value = m_headers.getProperty(HEADER_ACCEPT_LANGUAGE);
        if(value!=null) m_textAcceptLanguage.setText(value);

        value = m_headers.getProperty(HEADER_CACHE_CONTROL);
        if(value!=null) m_textCacheControl.setText(value);
        
        value = m_headers.getProperty(HEADER_CONNECTION);
        if(value!=null) m_textConnection.setText(value);
        
        value = m_headers.getProperty(HEADER_USER_AGENT);
        if(value!=null) m_textUserAgent.setText(value);
        
        
        //reflect personal headers
        StringBuffer buf = new StringBuffer();
        // Iteration follows the hash table's order, not the order the headers were added in, so
        // the lines can appear in any order.
        Iterator<Object> iHeaders = m_headers.keySet().iterator();
        while(iHeaders.hasNext())
        {
            String curHeader = (String)iHeaders.next();
            if(!COVERED_HEADERS.contains(curHeader))
            {
                buf.append(curHeader).append(": ").append(m_headers.getProperty(curHeader)).append("\n");
            }
        }
        
        m_textUserEntered.setText(buf.toString());
        
    }
    
    private void commitHeaders()
    {
        // Clearing first is what removes headers whose field was blanked or whose line was
        // deleted. It also drops any entry that neither a field nor a line reproduces.
        m_headers.clear(); //clear all existing headers
        String value;
        
        value = m_textAccept.getText();
        if(value!=null && value.length()>0) m_headers.setProperty(HEADER_ACCEPT,value);

        value = m_textAcceptLanguage.getText();
        if(value!=null && value.length()>0) m_headers.setProperty(HEADER_ACCEPT_LANGUAGE,value);

        value = m_textCacheControl.getText();
        if(value!=null && value.length()>0) m_headers.setProperty(HEADER_CACHE_CONTROL,value);
        
        value = m_textConnection.getText();
        if(value!=null && value.length()>0) m_headers.setProperty(HEADER_CONNECTION,value);
        
        value = m_textUserAgent.getText();
        if(value!=null && value.length()>0) m_headers.setProperty(HEADER_USER_AGENT, value);

        //commit personal headers
        String userEntered = m_textUserEntered.getText();
        // Splitting on \n, \r and \f handles both LF and CRLF text and skips blank lines, since
        // StringTokenizer returns no empty tokens.
        StringTokenizer t = new StringTokenizer(userEntered, "\n\r\f", false);
        while(t.hasMoreTokens())
        {
            String token = t.nextToken();
            // Only the first ": " splits a line, so "X-Trace: a: b" gives the name "X-Trace" and
            // the value "a: b", while "X-Trace:a", with no space, is dropped. Nothing is trimmed.
            // These lines are applied after the fields, so a line naming a covered header
            // overrides that header's field.
            int i = token.indexOf(": ");
            if(i!=-1)
            {
                String name = token.substring(0,i);
                String val = token.substring(i+2);
                m_headers.setProperty(name, val);
            }
        }
    }
    
    protected void okPressed()
    {
        // The widgets are read before super.okPressed closes the dialog, because after that the
        // text widgets are disposed and can no longer be read.
        commitHeaders();
        super.okPressed();
    }
}
