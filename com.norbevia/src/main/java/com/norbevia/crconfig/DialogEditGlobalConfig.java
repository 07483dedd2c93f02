/*
 * Shows each list or map page of a MappingBaseModel as a table with add and remove buttons, and
 * each parameter page as a CnfgTable, each in its own tab. Edits go into the page models. actionOK
 * validates, and only when the model is dirty does it write every page into the element from
 * getLocaleMapsElement and mark the configuration dirty. Cancel and the window's close box both
 * call cancelParamChanges before disposing. The constructor does not show the dialog.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.DataManager;
import com.norbevia.crconfig.data.DataManagerException;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.table.TableCellEditor;

import org.dom4j.Element;

/**
 * Edits the global configuration (coglocale.xml): a tab per list or map of the model (locales,
 * currencies, fonts, ...) with Add and Remove, and a tab per global parameter folder. OK checks
 * the entries and writes them into the locale document, which the next save writes to disk.
 * Also used for the fonts map alone.
 */
public class DialogEditGlobalConfig extends JDialog
{
	/**
	 * Shared with the tables, which change it; setDirtyFlag forwards the dirty state to it.
	 */
	private MappingBaseModel m_model;

	public DialogEditGlobalConfig(Frame owner, GlobalConfigModel model)
	{
		this(owner, model, CnfgResource.getMessage("Title.DialogGlobalConfig"));
	}

	public DialogEditGlobalConfig(Window owner, MappingBaseModel model, String sTitle)
	{
		// Application modal, so all other windows of the tool are blocked while it is open.
		super(owner, sTitle, ModalityType.APPLICATION_MODAL);
		m_model = model;
		JTabbedPane tabs = new JTabbedPane();
		// The tab order follows the model's arrays: list pages first, then parameter pages.
		for (int i = 0; i < model.getTabCount(); i++)
			tabs.addTab(model.m_tmPageModels[i].getCaption(), createListTab(model.m_tmPageModels[i]));
		for (int i = 0; i < model.getParamTabCount(); i++)
			tabs.addTab(model.m_tmParamPageModels[i].getCaption(), new JScrollPane(new CnfgTable(this, model.m_tmParamPageModels[i])));

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(CnfgButton.create("Label.ButtonOK", new ActionListener() {
			public void actionPerformed(ActionEvent e) { actionOK(); }
		}));
		buttons.add(CnfgButton.create("Label.ButtonCancel", new ActionListener() {
			public void actionPerformed(ActionEvent e) { actionCancel(); }
		}));
		JPanel content = new JPanel(new BorderLayout(5, 10));
		content.setBorder(new EmptyBorder(10, 10, 10, 10));
		content.add(tabs, BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		// The close box has to go through actionCancel so that parameter changes are undone; the
		// default close would skip that.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent e) { actionCancel(); }
		});
		setSize(600, 450);
		setLocationRelativeTo(owner);
	}

	private JPanel createListTab(final MappingBaseModel.emTableModel tableModel)
	{
		final JTable table = new JTable(tableModel);
		// When set, m_browser is a class with a (Container, JTextField, boolean, CnfgButton)
		// constructor, and an instance becomes the editor of the value column. If the reflective
		// lookup, the construction or the cast fails, the error is logged and the column keeps the
		// default editor.
		if (tableModel.m_browser != null)
		{
			try
			{
				TableCellEditor browser = (TableCellEditor) tableModel.m_browser.getConstructor(new Class[] { Container.class, JTextField.class, boolean.class, CnfgButton.class })
						.newInstance(new Object[] { this, new JTextField(), Boolean.TRUE, new CnfgButton("...") });
				table.getColumnModel().getColumn(tableModel.getColValue()).setCellEditor(browser);
			}
			catch (Exception e)
			{
				CnfgLog.error(e);
			}
		}
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(CnfgButton.create("Label.DialogGlobalConfig.ButtonAdd", new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// addEmpty returns the new row's index; selecting its value column lets the user
				// type into it straight away.
				int row = tableModel.addEmpty();
				table.changeSelection(row, tableModel.getColValue(), false, false);
				setDirtyFlag(true);
			}
		}));
		buttons.add(CnfgButton.create("Label.DialogGlobalConfig.ButtonRemove", new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				// Stopping a running edit first commits the typed value, so removeSelected works
				// on current data.
				if (table.getCellEditor() != null)
					table.getCellEditor().stopCellEditing();
				// The dirty flag is set only when a row was actually removed.
				if (tableModel.isSelected() && tableModel.removeSelected())
					setDirtyFlag(true);
			}
		}));
		JPanel tab = new JPanel(new BorderLayout());
		tab.add(new JScrollPane(table), BorderLayout.CENTER);
		tab.add(buttons, BorderLayout.SOUTH);
		return tab;
	}

	public void setDirtyFlag(boolean bDirty)
	{
		m_model.setDirtyFlag(bDirty);
	}

	private void actionOK()
	{
		ArrayList lErrors = new ArrayList();
		// Only these two model types are validated; any other MappingBaseModel passes with no
		// errors.
		if (m_model instanceof GlobalConfigModel)
			((GlobalConfigModel) m_model).validate(lErrors);
		else if (m_model instanceof FontsMappingModel)
			((FontsMappingModel) m_model).validate(lErrors);
		if (!lErrors.isEmpty())
		{
			// The notification is placed before the errors and the resolution after them, and the
			// whole list is shown as one message, one paragraph per entry.
			lErrors.add(0, CnfgResource.getMessage("Message.globalConfiguration.validation.error.notification"));
			lErrors.add(CnfgResource.getMessage("Message.globalConfiguration.validation.error.resolution"));
			DialogMessage.showDialog(this, lErrors, DialogMessage.DEFAULT_CAPTION, DialogMessage.ICON_WARNING, DialogMessage.OPTS_OK, 0);
			return;
		}
		// With no edits the document is left as it is and the dialog just closes.
		if (m_model.isDirty())
		{
			try
			{
				Element root = DataManager.getInstance().getLocaleMapsElement();
				for (int i = 0; i < m_model.getTabCount(); i++)
					m_model.m_tmPageModels[i].save(root);
				for (int i = 0; i < m_model.getParamTabCount(); i++)
					m_model.m_tmParamPageModels[i].save(root);
				// Marks the configuration dirty, together with the restart list that
				// getRestartServicesList returns for "CBS".
				DataManager.getInstance().setConfigDirtyFlag(true, DataManager.getInstance().getRestartServicesList("CBS"));
			}
			catch (DataManagerException e)
			{
				CnfgLog.error(e);
				// On failure the dialog stays open so the user can try again or cancel; pages
				// saved before the failing one are not rolled back here.
				DialogMessage.showDialog(this, e.getMessage(), DialogMessage.DEFAULT_CAPTION, DialogMessage.ICON_ERROR, DialogMessage.OPTS_OK, 0);
				return;
			}
		}
		dispose();
	}

	private void actionCancel()
	{
		// Reached both from Cancel and from the window's close box.
		m_model.cancelParamChanges();
		dispose();
	}
}
