/*
 * Prompts for several values at once. Each label in values gets a text field prefilled from the
 * matching defaults entry. On OK the typed texts are copied into an array in the same order before
 * the dialog closes. getEnteredValues returns null if the dialog closed without OK being pressed.
 */
package com.norbevia.cm.cmtester.ui.dialogs;

import com.norbevia.cm.cmtools.core.dialogs.AbstractCMToolsDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class MultiPromptDialog extends AbstractCMToolsDialog
{
	private Text[] texts;
	private String[] values;
	private String[] defaults;
	private String[] enteredValues;
	
	public MultiPromptDialog(Shell parent, String[] values, String[] defaults) 
	{
		super(parent, "Enter Values...");
		
		// Equal lengths keep values[i] and defaults[i] paired; a null array throws
		// NullPointerException here.
		if(values.length!=defaults.length)
			throw new IllegalArgumentException("The length of the values and defaults arrays must be the same");
		
		this.values = values;
		this.defaults = defaults;
		
		texts = new Text[values.length];
		
		//make dialog resizable
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}
	
    protected Control createContents(Composite parent)
    {
    	parent.setLayout(new GridLayout(2,false));
    	
		for(int i=0;i<values.length;i++)
		{
        	texts[i] = createLabeledText(parent, values[i], defaults[i]);
        	GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
        	data.widthHint =150;
        	texts[i].setLayoutData(data);
        }
        
        Control buttonBar = super.createButtonBar(parent);
        buttonBar.setLayoutData(new GridData(SWT.RIGHT, SWT.BOTTOM, true, false,2,1));
        
        return parent;
        
    } 
    
    @Override
    protected void okPressed() 
    {
    	fillEnteredValues();
    	super.okPressed();
    }
    
    /**
     * Copies the texts while the widgets still exist; enteredValues[i] answers the prompt
     * values[i].
     */
    private void fillEnteredValues()
    {
    	enteredValues = new String[texts.length];
    	for(int i=0;i<texts.length;i++)
    	{
    		enteredValues[i] = texts[i].getText();
    	}
    }
    
    public String[] getEnteredValues()
    {
    	return enteredValues;
    }

}
