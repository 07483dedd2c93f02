/*
 * A JLabel whose minimum and preferred size is a fixed width by one pixel less than
 * CRConfigFrame.controlHeight, optionally wired to a keyboard shortcut. Every constructor funnels
 * into Initialize, which, for a non-null shortcut character, links the label to a component and
 * routes the key by that component's class name: text and password fields get a focus accelerator,
 * and anything else gets a window-wide Alt binding handled by actionPerformed.
 */
package com.norbevia.crconfig;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * This is the class used to display a fixed-size label on the screens,
 * optionally with a mnemonic that moves the focus to the associated component.
 * 
 */
class CnfgLabel extends JLabel implements ActionListener 
{		
	/**
	 * Fixed size set by Initialize and returned for both minimum and preferred size.
	 */
	private Dimension d;
	
	public CnfgLabel(int iWidth, String szLabel, char shortcutKey, Component xcComponent)
	{
		super(szLabel);
		// -1 means do nothing
		Initialize(iWidth, shortcutKey, -1, xcComponent);
	}
	
	public CnfgLabel(int iWidth, String szLabel, char shortcutKey, int shortcutKeyIndex, Component xcComponent)
	{
		super(szLabel);
		Initialize(iWidth, shortcutKey, shortcutKeyIndex, xcComponent);
	}
	
	public CnfgLabel(int iWidth, String szLabel, Component xcComponent)
	{
		super(szLabel);
		// Passing '\0' skips all mnemonic and label-for wiring.
		Initialize(iWidth, '\0', -1, xcComponent);
	}

	/*
	 * Special handling for combo boxes (triggers a selector popup)
	 */
	public void actionPerformed(ActionEvent e)
	{
		Component xcComp = getLabelFor();
		String componentName = xcComp.getClass().getName();
		// Matching the class-name suffix means only components whose class name ends in JComboBox
		// get the popup.
		if (componentName != null && componentName.endsWith("JComboBox")) {
			JComboBox comboBox = ((JComboBox)xcComp);
			comboBox.grabFocus();
			comboBox.showPopup();
		}
	}
	
	public Dimension getMinimumSize()
	{
		return d;
	}
	
	public Dimension getPreferredSize()
	{
		return d;
	}

	public void Initialize(int iWidth, char outShortcutKey, int shortcutKeyIndex, Component xcComponent)
	{
		// For example, a controlHeight of 24 gives a label height of 23.
		d = new Dimension(iWidth, CRConfigFrame.controlHeight-1);
		
	    String scString = new String("" + outShortcutKey).toLowerCase();
		// An uppercase key such as 'S' becomes 's'.
		char shortcutKey = scString.charAt(0);

		if (shortcutKey != '\0') {
			setLabelFor(xcComponent);
			setDisplayedMnemonic(shortcutKey);
			// This runs after setDisplayedMnemonic, so the given index replaces the underline
			// position that call chose.
			setDisplayedMnemonicIndex(shortcutKeyIndex);
			String componentName = xcComponent.getClass().getName();
			if (componentName != null) {
				if (componentName.endsWith("JTextField")) {
					JTextField field = (JTextField)xcComponent;
					field.setFocusAccelerator(shortcutKey);
				}
				else if (componentName.endsWith("JPasswordField")) {
					JPasswordField field = (JPasswordField)xcComponent;
					field.setFocusAccelerator(shortcutKey);
				}
				else {
					// handled by actionPerformed
					registerKeyboardAction(this, KeyStroke.getKeyStroke(shortcutKey, ActionEvent.ALT_MASK), JComponent.WHEN_IN_FOCUSED_WINDOW);
				}
			}
		}

	}

}
