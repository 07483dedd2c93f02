/*
 * Shows an error message, with an optional scrolling list of details, and records which button the
 * user pressed as an exit value. The caller reads it through getExitValue after the modal dialog
 * closes. Every button is built by button, which writes that button's fixed value and disposes.
 */
package com.norbevia.crconfig;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Shown when the running Java cannot use the configuration's crypto: the message, the details
 * and a choice. The exit value is 0 to regenerate the crypto keys (only offered when the keys do
 * not match), 1 to exit, 2 to continue.
 */
public class DialogJavaValidation extends JDialog
{
	/**
	 * Starts at 1, so closing the window without pressing a button gives the exit answer.
	 */
	private int m_exitValue = 1;

	public DialogJavaValidation(Frame owner, String sMessage, ArrayList lErrors, boolean bCryptoKeysMismatch)
	{
		super(owner, DialogMessage.DEFAULT_CAPTION, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(new EmptyBorder(10, 10, 10, 10));
		content.add(new JLabel(DialogMessage.ICON_ERROR), BorderLayout.WEST);
		JTextArea message = new JTextArea(sMessage, 6, 50);
		message.setEditable(false);
		message.setLineWrap(true);
		message.setWrapStyleWord(true);
		message.setOpaque(false);
		JPanel texts = new JPanel(new BorderLayout(5, 5));
		texts.add(message, BorderLayout.NORTH);
		// Details appear only for a non-empty list, with each entry's text on its own line.
		if (lErrors != null && !lErrors.isEmpty())
		{
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < lErrors.size(); i++)
				sb.append(lErrors.get(i)).append("\n");
			JTextArea details = new JTextArea(sb.toString(), 6, 50);
			details.setEditable(false);
			texts.add(new JScrollPane(details), BorderLayout.CENTER);
		}
		content.add(texts, BorderLayout.CENTER);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		// Without a key mismatch, the value 0 can never be returned.
		if (bCryptoKeysMismatch)
			buttons.add(button("Label.ButtonRegenerate", 0));
		buttons.add(button("Label.ButtonExit", 1));
		buttons.add(button("Label.ButtonContinue", 2));
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * exitValue is final so the listener can capture it; each button keeps its own value.
	 */
	private CnfgButton button(String sKey, final int exitValue)
	{
		return CnfgButton.create(sKey, new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				m_exitValue = exitValue;
				dispose();
			}
		});
	}

	public int getExitValue()
	{
		return m_exitValue;
	}
}
