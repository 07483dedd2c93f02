package com.norbevia.crconfig;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * The tool's modal message box. The message is a String, an array or a collection of paragraphs;
 * the buttons are one of the OPTS_* sets and showDialog returns the index of the button pressed
 * (closing the window counts as the last button). A wait dialog has no buttons and stays until
 * Terminate is called.
 */
public class DialogMessage extends JDialog
{
	/**
	 * The message-box icons come from the look and feel installed when this class loads.
	 */
	public static final Icon ICON_ERROR = UIManager.getIcon("OptionPane.errorIcon");
	public static final Icon ICON_WARNING = UIManager.getIcon("OptionPane.warningIcon");
	public static final Icon ICON_INFORMATION = UIManager.getIcon("OptionPane.informationIcon");
	public static final Icon ICON_ACTION_RUNNING = CnfgImageLoader.loadIcon("progress.gif");

	public static final Object[] OPTS_OK = { "Label.ButtonOK" };
	public static final Object[] OPTS_OKCANCEL = { "Label.ButtonOK", "Label.ButtonCancel" };
	public static final Object[] OPTS_YESNO = { "Label.ButtonYes", "Label.ButtonNo" };
	public static final Object[] OPTS_YESNOCANCEL = { "Label.ButtonYes", "Label.ButtonNo", "Label.ButtonCancel" };
	public static final Object[] OPTS_EXITCONTINUE = { "Label.ButtonExit", "Label.ButtonContinue" };
	/**
	 * The message needs no answer: a single OK.
	 */
	public static final Object[] OPTS_NOARGS = OPTS_OK;

	public static final String DEFAULT_CAPTION = CnfgResource.getMessage("Application.title");

	private static Font s_font;

	/**
	 * Stays -1 only for a wait dialog, which has no buttons to set it.
	 */
	private int m_exitValue = -1;
	private boolean m_bTerminated;

	private DialogMessage(Window owner, Object msg, String caption, Icon icon, Object[] opts, int def)
	{
		super(owner, caption, Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(new EmptyBorder(10, 10, 10, 10));
		if (icon != null)
		{
			JLabel iconLabel = new JLabel(icon);
			iconLabel.setVerticalAlignment(JLabel.TOP);
			content.add(iconLabel, BorderLayout.WEST);
		}
		JPanel text = new JPanel();
		text.setLayout(new BoxLayout(text, BoxLayout.Y_AXIS));
		addParagraphs(text, msg);
		content.add(text, BorderLayout.CENTER);

		if (opts != null && opts.length > 0)
		{
			// Closing the window returns the last index. For example, closing an OPTS_YESNOCANCEL
			// box gives 2, the same as Cancel.
			final int iClose = opts.length - 1;
			m_exitValue = iClose;
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
			CnfgButton defaultButton = null;
			for (int i = 0; i < opts.length; i++)
			{
				final int index = i;
				CnfgButton b = CnfgButton.create(opts[i].toString(), new ActionListener() {
					public void actionPerformed(ActionEvent e)
					{
						m_exitValue = index;
						dispose();
					}
				});
				// With no font set through updateFont, buttons keep their own font.
				if (s_font != null)
					b.setFont(s_font);
				buttons.add(b);
				// A def outside 0..opts.length-1 leaves the dialog without a default button.
				if (i == def)
					defaultButton = b;
			}
			content.add(buttons, BorderLayout.SOUTH);
			if (defaultButton != null)
				getRootPane().setDefaultButton(defaultButton);
		}
		else
		{
			// A wait dialog ignores the window's close box, so only Terminate can close it.
			setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		}
		setContentPane(content);
		// Pack before centering so setLocationRelativeTo uses the final size, which follows from
		// the 40-column text areas.
		pack();
		setResizable(false);
		setLocationRelativeTo(owner);
	}

	private static void addParagraphs(JPanel panel, Object msg)
	{
		// Arrays and collections are flattened recursively, one text area per leaf. Null leaves
		// are skipped.
		if (msg instanceof Object[])
		{
			Object[] paragraphs = (Object[]) msg;
			for (int i = 0; i < paragraphs.length; i++)
				addParagraphs(panel, paragraphs[i]);
		}
		else if (msg instanceof Collection)
		{
			for (Iterator it = ((Collection) msg).iterator(); it.hasNext(); )
				addParagraphs(panel, it.next());
		}
		else if (msg != null)
		{
			JTextArea area = new JTextArea(msg.toString().trim());
			area.setEditable(false);
			area.setOpaque(false);
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			// 40 columns fixes the wrap width and so the packed width of the dialog.
			area.setColumns(40);
			area.setFont(s_font != null ? s_font : UIManager.getFont("Label.font"));
			area.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.add(area);
		}
	}

	/**
	 * @return the window of a component; with none, the tool's frame while it shows
	 */
	static Window getOwner(Component owner)
	{
		// With no component and the frame not showing, the dialog gets no owner.
		if (owner == null)
			return CRConfigFrame.getInstance().isShowing() ? CRConfigFrame.getInstance() : null;
		return (owner instanceof Window) ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
	}

	/**
	 * Lays out a dialog of the tool: the component above a row of OK, the default button, which
	 * runs the listener, and Cancel, which closes the dialog.
	 */
	static void setContent(final JDialog dlg, Component center, ActionListener okListener)
	{
		CnfgButton ok = CnfgButton.create("Label.ButtonOK", okListener);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(CnfgButton.create("Label.ButtonCancel", new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				dlg.dispose();
			}
		}));
		dlg.getRootPane().setDefaultButton(ok);
		JPanel content = new JPanel(new BorderLayout(5, 10));
		content.setBorder(new EmptyBorder(10, 10, 10, 10));
		content.add(center, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		dlg.setContentPane(content);
	}

	public static int showDialog(Object msg, String caption, Icon icon, Object[] opts, int def)
	{
		return showDialog(null, msg, caption, icon, opts, def);
	}

	public static int showDialog(Component owner, Object msg, String caption, Icon icon, Object[] opts, int def)
	{
		DialogMessage dlg = new DialogMessage(getOwner(owner), msg, caption, icon, opts, def);
		// The dialog is modal, so this returns only after the dialog is disposed.
		dlg.setVisible(true);
		return dlg.getExitValue();
	}

	/**
	 * A dialog with no buttons for a wait; setVisible(true) blocks until Terminate is called.
	 */
	public static DialogMessage getWaitDialog(Object[] msg, String caption, Icon icon)
	{
		return new DialogMessage(getOwner(null), msg, caption, icon, null, 0);
	}

	public void setVisible(boolean bVisible)
	{
		// The lock pairs with Terminate. If Terminate ran before showing, this returns at once
		// instead of blocking on a dialog that nothing would close.
		synchronized (this)
		{
			if (bVisible && m_bTerminated)
				return;
		}
		super.setVisible(bVisible);
	}

	/**
	 * Closes the dialog, from any thread, even before it is shown.
	 */
	public void Terminate()
	{
		synchronized (this)
		{
			m_bTerminated = true;
		}
		// The queued dispose also covers a Terminate that lands between the flag check and
		// super.setVisible, and it closes the window on the event thread.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				dispose();
			}
		});
	}

	public int getExitValue()
	{
		return m_exitValue;
	}

	/**
	 * The font of the messages and buttons of the dialogs shown from now on.
	 */
	public static void updateFont(Font font)
	{
		// Dialogs already built keep their fonts.
		s_font = font;
	}
}
