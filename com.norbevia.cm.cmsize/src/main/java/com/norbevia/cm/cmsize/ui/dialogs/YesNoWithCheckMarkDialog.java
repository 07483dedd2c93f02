/*
 * Asks a yes/no question with a checkbox under it. It reports the answer through the dialog's
 * return code (OK for Yes, Cancel for No) and the checkbox state through getCheckMarkState. Each
 * click copies the checkbox value into the checked field, so the state can still be read after
 * open returns and the widgets are gone.
 */
package com.norbevia.cm.cmsize.ui.dialogs;

import com.norbevia.cm.cmtools.core.dialogs.AbstractCMToolsDialog;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class YesNoWithCheckMarkDialog extends AbstractCMToolsDialog
{
    private String message;
    private String checkMarkText;
    private boolean checked = false;

    private Button checkButton;

    public YesNoWithCheckMarkDialog(Shell parent, String title, String msg, String checkMarkText)
    {
        super(parent, title);
        // The trailing newline gives the label an extra empty line below the message text.
        message = msg + '\n';
        this.checkMarkText = checkMarkText;
    }

    @Override
    protected void createButtonsForButtonBar(Composite parent)
    {
        createButton(parent, IDialogConstants.OK_ID, "  Yes  ", false);
        // No is the default button, so pressing Enter answers No.
        createButton(parent, IDialogConstants.CANCEL_ID, "  No  ", true);
    }

    public boolean getCheckMarkState()
    {
        return this.checked;
    }

    @Override
    protected Control createContents(Composite parent)
    {

        parent.setLayout(new GridLayout(1, false));

        final Composite comp = new Composite(parent, SWT.NONE);
        comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        comp.setLayout(new GridLayout(1, false));

        createLabel(comp, SWT.NONE, message);

        checkButton = createButton(comp, SWT.CHECK, this.checkMarkText, new SelectionListener() {

            @Override
            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }

            @Override
            public void widgetSelected(SelectionEvent e)
            {
                YesNoWithCheckMarkDialog.this.checked = checkButton.getSelection();
            }

        });
        // Puts the stored state onto the newly created checkbox; on first display it is unchecked.
        checkButton.setSelection(this.checked);

        Control buttonBar = super.createButtonBar(comp);
        buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
        return parent;
    }

}
