/*
 * Builds a read-only text report and shows it in a modal dialog. The report has a system section
 * with the Java version, vendor and home, the local host name and address, and the installation
 * path, followed by the installed components copied line by line from a text file. Each labelled
 * line goes through line(), which looks up the label by resource key. A failure in the host lookup
 * or the file read appends an error line in place of the missing part, so the dialog still opens.
 * The OK button, which is also the default button, disposes the dialog.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.DataManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;

import com.norbevia.cclcfgapi.CCLConfigurationFactory;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

/**
 * Developer information (Ctrl+F3): the Java in use, the host and the installation, and the
 * installed components (../cmplst.txt).
 */
public class DialogProperties extends JDialog
{
	public DialogProperties(Frame owner)
	{
		super(owner, CnfgResource.getMessage("Label.DialogProperties.FrameTitle"), true);
		StringBuffer sb = new StringBuffer();
		sb.append(CnfgResource.getMessage("Label.DialogProperties.SystemPanelTitle")).append("\n");
		line(sb, "Label.DialogProperties.JavaVersion", DataManager.getCurrentJavaVersion());
		line(sb, "Label.DialogProperties.JavaVendor", DataManager.getCurrentJavaVendor());
		line(sb, "Label.DialogProperties.JavaInstallPath", DataManager.getCurrentJavaHome());
		// One try covers both host lines: if getLocalHost throws, neither the name nor the address
		// is written, and a single error line takes their place.
		try
		{
			InetAddress host = InetAddress.getLocalHost();
			line(sb, "Label.DialogProperties.LocalHostName", host.getHostName());
			line(sb, "Label.DialogProperties.LocalHostIP", host.getHostAddress());
		}
		catch (Exception e)
		{
			sb.append(CnfgResource.getMessage("Label.DialogProperties.HostError")).append("\n");
		}
		line(sb, "Label.DialogProperties.NorbeviaInstallPath", DataManager.getPathToInstallDir());
		sb.append("\n").append(CnfgResource.getMessage("Label.DialogProperties.InstalledComponentsTitle")).append("\n");
		try
		{
			// The relative path is resolved by the configuration factory before the file is
			// opened, and the file is read as UTF-8.
			File cmplst = new File(CCLConfigurationFactory.getInstance().resolveEffectivePath("../cmplst.txt"));
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(cmplst), "UTF-8"));
			try
			{
				for (String sLine = reader.readLine(); sLine != null; sLine = reader.readLine())
					sb.append(sLine).append("\n");
			}
			finally
			{
				// Closing in finally releases the file even when a read fails. Lines read before a
				// failure stay in the report, followed by the load error line from the outer
				// catch.
				reader.close();
			}
		}
		catch (Exception e)
		{
			sb.append(CnfgResource.getMessage("Label.DialogProperties.LoadError")).append("\n");
		}

		JTextArea text = new JTextArea(sb.toString(), 18, 60);
		text.setEditable(false);
		CnfgButton ok = new CnfgButton(CnfgResource.getMessage("Label.ButtonOK"), CnfgResource.getLastAccelerator());
		ok.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) { dispose(); }
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		// Making OK the default button lets Enter close the dialog.
		getRootPane().setDefaultButton(ok);
		JPanel content = new JPanel(new BorderLayout(5, 10));
		content.setBorder(new EmptyBorder(10, 10, 10, 10));
		content.add(new JScrollPane(text), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * Appends one report line: the localized label for the key, a space, the value and a newline.
	 */
	private static void line(StringBuffer sb, String sKey, String sValue)
	{
		sb.append(CnfgResource.getMessage(sKey)).append(" ").append(sValue).append("\n");
	}
}
