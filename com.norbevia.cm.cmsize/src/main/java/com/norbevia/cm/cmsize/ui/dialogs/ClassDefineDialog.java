/*
 * Lets the user build a list of class names in a dialog. Add appends the typed name, Remove drops
 * the selected rows, and getClasses returns the result after the dialog closes. Each edit updates
 * both m_classes and the SWT list widget, so the two show the same names. The starting names come
 * from the constructor copy and fill the widget when createContents builds it.
 */
package com.norbevia.cm.cmsize.ui.dialogs;

import com.norbevia.cm.cmtools.core.dialogs.AbstractCMToolsDialog;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ClassDefineDialog extends AbstractCMToolsDialog
{
    /**
     * The dialog's own copy of the names; it stays empty when the one-argument constructor is
     * used.
     */
    private List<String> m_classes = new ArrayList<String>();
    private Text m_textAddClass;
    private Button m_buttonRemoveClass;
    private org.eclipse.swt.widgets.List m_listClasses;

    public ClassDefineDialog(Shell parentShell, List<String> classes)
    {
        this(parentShell);
        // Copies the caller's list, so edits made in the dialog reach the caller only through
        // getClasses.
        m_classes = new ArrayList<String>(classes);
    }

    public ClassDefineDialog(Shell parentShell)
    {
        super(parentShell);
    }

    @Override
    protected void configureShell(final Shell newShell)
    {
        super.configureShell(newShell);
        newShell.setText("Define Classes");
        newShell.setSize(250, 300);
    }

    @Override
    protected Control createContents(final Composite parent)
    {
        parent.setLayout(new GridLayout(1, false));

        final Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        comp.setLayout(new GridLayout(2, false));

        createLabel(comp, SWT.NONE, "Classes: ").setLayoutData(
                new GridData(SWT.LEFT, SWT.CENTER, true, false, 2, 1));

        Composite filterComp = new Composite(comp, SWT.NONE);
        filterComp.setLayout(new GridLayout(2, false));
        filterComp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false, 2, 1));

        m_textAddClass = createText(filterComp, SWT.BORDER, null);
        m_textAddClass.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

        createButton(filterComp, SWT.PUSH, "Add", new SelectionListener() {
            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                String className = m_textAddClass.getText();
                // A name already in the list is skipped, so pressing Add twice with "Foo" gives
                // one entry; the text field is not cleared afterwards.
                if (!m_classes.contains(className)) {
                    m_classes.add(className);
                    m_listClasses.add(className);
                }
            }
        });

        // Created after the Add button, but Add's listener reads m_listClasses only when clicked,
        // and by then createContents has set it.
        m_listClasses = createList(comp, SWT.BORDER | SWT.V_SCROLL | SWT.MULTI, m_classes);
        m_listClasses.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));

        m_buttonRemoveClass = createButton(comp, SWT.PUSH, "Remove",
                new SelectionListener() {

                    @Override
                    public void widgetDefaultSelected(SelectionEvent e)
                    {
                        widgetSelected(e);
                    }

                    @Override
                    public void widgetSelected(SelectionEvent e)
                    {
                        // Names are looked up by index and removed from m_classes before any
                        // widget rows are deleted. Deleting rows first would shift the indices,
                        // and getItem would then return the wrong names. For example, selecting
                        // rows 0 and 2 of [A, B, C] removes A and C from both lists.
                        int[] selections = m_listClasses.getSelectionIndices();
                        if (selections.length > 0) {
                            for (int i = 0; i < selections.length; ++i) {
                                m_classes.remove(m_listClasses.getItem(selections[i]));
                            }
                            m_listClasses.remove(selections);
                        }
                    }

                });

        m_buttonRemoveClass.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 2, 1));

        // The standard OK/Cancel bar is placed inside comp and spans both columns, so it sits
        // under the Remove button.
        Control buttonBar = super.createButtonBar(comp);
        buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1));

        return comp;
    }

    /**
     * Returns the live internal list, which reflects every Add and Remove click so far.
     */
    public List<String> getClasses()
    {
        return m_classes;
    }

}
