/*
 * Shows a modal warning made of three resource texts, with a continue button and a cancel button,
 * and keeps the answer in m_sRetValue for getRetValue. Both constructors hand over to init, which
 * builds the layout and then shows the dialog. Because the dialog is modal, the constructor
 * returns only after the user answers or closes the window, so the caller reads getRetValue right
 * after construction.
 */
package com.norbevia.crconfig;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Warns that the content store will be upgraded when the content manager starts with this
 * configuration (the prompt named "CMUpgrade" of the CM upgrade task). The answer is "0" to go on,
 * "1" to cancel the action.
 */
public class DialogCMUpgrade extends JDialog
{
	/**
	 * Starts at "1", so pressing cancel or closing the window both leave the cancel answer; only
	 * the continue button sets "0".
	 */
	private String m_sRetValue = "1";

	public DialogCMUpgrade(Dialog owner, String promptSpec)
	{
		super(owner, CnfgResource.getMessage("Title.DialogCMUpgrade"), true);
		init(owner);
	}

	public DialogCMUpgrade(Frame owner, String promptSpec)
	{
		super(owner, CnfgResource.getMessage("Title.DialogCMUpgrade"), true);
		init(owner);
	}

	private void init(Window owner)
	{
		JTextArea text = new JTextArea(new StringBuffer(CnfgResource.getMessage("Label.DialogCMUpgrade.text1")).append("\n\n")
				.append(CnfgResource.getMessage("Label.DialogCMUpgrade.text2")).append("\n\n")
				.append(CnfgResource.getMessage("Label.DialogCMUpgrade.Warning")).toString(), 8, 50);
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setOpaque(false);
		CnfgButton ok = new CnfgButton(CnfgResource.getMessage("Label.ButtonContinue"), CnfgResource.getLastAccelerator());
		CnfgButton cancel = new CnfgButton(CnfgResource.getMessage("Label.ButtonCancel"), CnfgResource.getLastAccelerator());
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				m_sRetValue = "0";
				dispose();
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { dispose(); }
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(new EmptyBorder(10, 10, 10, 10));
		content.add(new JLabel(DialogMessage.ICON_WARNING), BorderLayout.WEST);
		content.add(text, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
		setLocationRelativeTo(owner);
		// Showing a modal dialog blocks here, so this has to stay the last step; the layout and
		// both listeners must be ready before the user can answer.
		setVisible(true);
	}

	/**
	 * @return "0" to go on with the action, "1" to cancel it
	 */
	public String getRetValue()
	{
		return m_sRetValue;
	}
}
