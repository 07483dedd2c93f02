/*
 * Lets the user pick a font family, a style and a size from three single-selection lists. It first
 * registers the TrueType files of a given folder so that they appear among the families. The
 * constructor preselects the current family, style label and size. showDialog shows the dialog
 * modally and, on OK, builds m_selectedFont from the selections, scaling the size through the
 * frame's getTrueFontSize. OK and Cancel only hide the dialog, so the same instance can be shown
 * again; getFontSize returns the listed, unscaled size string.
 */
package com.norbevia.crconfig;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;

/**
 * Chooses the font of the tool (View, Font). The TrueType fonts shipped in the installation's
 * fonts folder are made available beside the system's fonts.
 */
public class DialogFontChooser extends JDialog
{
	/**
	 * Sizes are strings so they match the list entries; a current size missing from this list
	 * leaves the size list with nothing selected.
	 */
	private static final String[] SIZES = { "8", "9", "10", "11", "12", "14", "16", "18", "20", "24" };

	private JList m_names;
	private JList m_styles;
	private JList m_sizes;
	/**
	 * Indexes 0, 1 and 2 are plain, bold and italic; showDialog maps the selected index back to a
	 * Font style.
	 */
	private String[] m_styleLabels;
	/**
	 * Reset by showDialog and set only by OK; Cancel and the close box leave it false.
	 */
	private boolean m_bOK;
	private Font m_selectedFont;
	private String m_sFontSize;

	public DialogFontChooser(Frame owner, String sFontDir, String sFamily, String sStyle, int size)
	{
		super(owner, CnfgResource.getMessage("Title.DialogFontChooser"), true);
		// Fonts are registered before the family list is read, so the shipped fonts appear in it.
		registerFonts(sFontDir);
		m_styleLabels = new String[] { CnfgResource.getMessage("Label.DialogFontChooser.FontPlain"),
			CnfgResource.getMessage("Label.DialogFontChooser.FontBold"),
			CnfgResource.getMessage("Label.DialogFontChooser.FontItalic") };
		m_names = new JList(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
		m_styles = new JList(m_styleLabels);
		m_sizes = new JList(SIZES);
		m_names.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_styles.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		m_sizes.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

		JPanel lists = new JPanel(new GridLayout(1, 3, 5, 0));
		lists.add(titled("Label.DialogFontChooser.Name", m_names));
		lists.add(titled("Label.DialogFontChooser.Style", m_styles));
		lists.add(titled("Label.DialogFontChooser.Size", m_sizes));

		CnfgButton ok = new CnfgButton(CnfgResource.getMessage("Label.ButtonOK"), CnfgResource.getLastAccelerator());
		CnfgButton cancel = new CnfgButton(CnfgResource.getMessage("Label.ButtonCancel"), CnfgResource.getLastAccelerator());
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				m_bOK = true;
				setVisible(false);
			}
		});
		cancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				setVisible(false);
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		buttons.add(cancel);
		// Enter presses OK.
		getRootPane().setDefaultButton(ok);

		JPanel content = new JPanel(new BorderLayout(5, 5));
		content.setBorder(new EmptyBorder(10, 10, 10, 10));
		content.add(lists, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setSize(480, 300);

		setFontName(sFamily);
		setFontStyle(sStyle);
		// Kept as text so that a size missing from SIZES still carries into showDialog: with size
		// 13 nothing is selected, and OK keeps "13".
		m_sFontSize = Integer.toString(size);
		m_sizes.setSelectedValue(m_sFontSize, true);
	}

	private JPanel titled(String sKey, JList list)
	{
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new JLabel(CnfgResource.getMessage(sKey)), BorderLayout.NORTH);
		panel.add(new JScrollPane(list), BorderLayout.CENTER);
		return panel;
	}

	/**
	 * Makes the TrueType fonts of a folder available to the tool.
	 */
	private static void registerFonts(String sFontDir)
	{
		File[] files = new File(sFontDir).listFiles();
		// listFiles returns null for a missing folder or for a path that is not a folder; the null
		// check turns that case into a no-op.
		for (int i = 0; files != null && i < files.length; i++)
		{
			// Only the extension is checked, ignoring case, so "A.TTF" counts.
			if (!files[i].getName().toLowerCase().endsWith(".ttf"))
				continue;
			try
			{
				GraphicsEnvironment.getLocalGraphicsEnvironment().registerFont(Font.createFont(Font.TRUETYPE_FONT, files[i]));
			}
			catch (Exception e)
			{
				// A file that cannot be read as a font is logged and skipped; the remaining files
				// are still registered.
				CnfgLog.error(e);
			}
		}
	}

	/**
	 * @return the installed font of that face or family name (size 1), or null
	 */
	public static Font getFont(String sName)
	{
		Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		for (int i = 0; i < fonts.length; i++)
		{
			// Matches either the face name or the family, ignoring case; the first match in
			// getAllFonts order wins.
			if (fonts[i].getFontName().equalsIgnoreCase(sName) || fonts[i].getFamily().equalsIgnoreCase(sName))
				return fonts[i];
		}
		return null;
	}

	/**
	 * Shows the chooser.
	 * @return true if the user chose a font
	 */
	public boolean showDialog()
	{
		m_bOK = false;
		setLocationRelativeTo(getOwner());
		setVisible(true);
		// Pressing OK with no family selected is treated like cancelling.
		if (!m_bOK || m_names.getSelectedValue() == null)
			return false;
		int style = Font.PLAIN;
		// Index -1 (no style selected) falls through to plain.
		if (m_styles.getSelectedIndex() == 1)
			style = Font.BOLD;
		else if (m_styles.getSelectedIndex() == 2)
			style = Font.ITALIC;
		if (m_sizes.getSelectedValue() != null)
			m_sFontSize = (String) m_sizes.getSelectedValue();
		// Example: with "12" selected, the font is built at getTrueFontSize(12), while getFontSize
		// still returns "12".
		int trueSize = CRConfigFrame.getInstance().getTrueFontSize(Integer.parseInt(m_sFontSize));
		m_selectedFont = new Font((String) m_names.getSelectedValue(), style, trueSize);
		return true;
	}

	public Font getSelectedFont()
	{
		return m_selectedFont;
	}

	public String getFontSize()
	{
		return m_sFontSize;
	}

	public void setFontName(String sName)
	{
		Font font = getFont(sName);
		// A face name is turned into its family, which is what the list holds; an unknown name is
		// tried as given and selects nothing if it is absent.
		m_names.setSelectedValue((font != null) ? font.getFamily() : sName, true);
	}

	public void setFontStyle(String sStyleLabel)
	{
		// Matches the localized label text, not a Font constant; a string that is not one of
		// m_styleLabels selects nothing.
		m_styles.setSelectedValue(sStyleLabel, true);
	}
}
