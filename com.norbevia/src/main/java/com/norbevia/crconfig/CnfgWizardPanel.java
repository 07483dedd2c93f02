/*
 * Shows one wizard page at a time. On each refresh it rebuilds the content grid and creates one
 * control per parameter, storing that control in the parameter data so the page can read the
 * values back. Back and Next ask the wizard for the neighbouring page and pass it to the owning
 * dialog or frame to show; Next moves on only when the page accepts its values. Finish writes the
 * values into the configuration, collects the tasks of the page actions once per page, and runs
 * them in a task dialog before closing. The instance and type combo boxes share their indexes with
 * the lists behind them.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.ArrayParameter;
import com.norbevia.crconfig.data.BooleanParameter;
import com.norbevia.crconfig.data.CnfgAction;
import com.norbevia.crconfig.data.CnfgActionEngine;
import com.norbevia.crconfig.data.CnfgActionOld;
import com.norbevia.crconfig.data.Constants;
import com.norbevia.crconfig.data.CredentialParameter;
import com.norbevia.crconfig.data.DataManager;
import com.norbevia.crconfig.data.Option;
import com.norbevia.crconfig.data.Parameter;
import com.norbevia.crconfig.data.PathParameter;
import com.norbevia.crconfig.data.SystemPasswordParameter;
import com.norbevia.crconfig.data.WizardPageData;
import com.norbevia.crconfig.data.WizardParameterData;
import com.norbevia.crconfig.data.WizardTemplatedParameterData;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * The panel of a wizard window: the overview of the current page, its parameters and the Back,
 * Next, Finish and Cancel buttons. Entry pages of templated parameters also show the instance to
 * work on and the name and type of a new one. Finish writes the wizard's values into the
 * configuration and runs the actions of the pages shown (the war wizard builds its archives so);
 * a wizard without actions in wizard mode (the wizard started alone) saves the configuration.
 */
public class CnfgWizardPanel extends JPanel implements ActionListener, ItemListener
{
	protected CnfgButton m_buttonNext;
	protected CnfgButton m_buttonBack;
	protected CnfgButton m_buttonCancel;
	protected CnfgButton m_buttonFinish;
	/**
	 * Holds one row panel per overview text and parameter, followed by a filler; refresh empties
	 * it before building a page.
	 */
	protected JPanel m_contentPanel;
	/**
	 * The dialog the panel is shown in; null when it is shown in a wizard frame.
	 */
	protected JDialog m_parentDialog;
	/**
	 * Set only by the frame constructor, just as m_parentDialog is set only by the dialog
	 * constructor, so at most one of the two is non-null.
	 */
	protected CnfgWizardFrame m_parentFrame;

	private CnfgWizard m_wizard;
	private CnfgWizardPage m_page;
	/**
	 * These three stay null until an entry page with a templated parameter has been shown;
	 * getNewName, getNewType and getSelectedInstance check for that.
	 */
	private CnfgField m_newName;
	private CnfgComboBox m_newType;
	private CnfgComboBox m_instances;
	/**
	 * Options behind m_newType in item order, so a selected index maps straight to an option.
	 */
	private ArrayList m_lTypes = new ArrayList();
	/**
	 * Existing instances followed by new ones, matching the item order of m_instances.
	 */
	private ArrayList m_lInstancePages = new ArrayList();

	public CnfgWizardPanel(CnfgWizardFrame parent, CnfgWizard cw)
	{
		m_parentFrame = parent;
		init(cw);
	}

	public CnfgWizardPanel(CnfgWizardDialog parent, CnfgWizard cw)
	{
		m_parentDialog = parent;
		init(cw);
	}

	private void init(CnfgWizard cw)
	{
		m_wizard = cw;
		setLayout(new BorderLayout());
		// the size of a wizard frame: a wizard dialog is packed before its first page is shown
		setPreferredSize(new Dimension(500, 510));
		m_contentPanel = new JPanel(new GridBagLayout());
		m_contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		add(new JScrollPane(m_contentPanel), BorderLayout.CENTER);

		// actionPerformed tells these buttons apart by comparing the event source with these
		// fields, so each must stay the instance added to the button bar.
		m_buttonBack = button("Label.ButtonBack");
		m_buttonNext = button("Label.ButtonNext");
		m_buttonFinish = button("Label.ButtonFinish");
		m_buttonCancel = button("Label.ButtonCancel");
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		buttons.add(m_buttonBack);
		buttons.add(m_buttonNext);
		buttons.add(m_buttonFinish);
		buttons.add(m_buttonCancel);
		add(buttons, BorderLayout.SOUTH);
	}

	private CnfgButton button(String sKey)
	{
		return CnfgButton.create(sKey, this);
	}

	public CnfgWizard getWizard()
	{
		return m_wizard;
	}

	public void setButtonFont(Font font)
	{
		m_buttonNext.setFont(font);
		m_buttonBack.setFont(font);
		m_buttonCancel.setFont(font);
		m_buttonFinish.setFont(font);
	}

	private Container getParentWindow()
	{
		// Editors and dialogs created by this panel are parented to this window.
		return (m_parentDialog != null) ? (Container) m_parentDialog : (Container) m_parentFrame;
	}

	private WizardPageData getPageData()
	{
		// Templated pages keep their data in a separate object from plain pages.
		return m_page.isTemplatedPage() ? m_page.getWizardTPageData() : m_page.getWizardPageData();
	}

	// ======================================================================
	// Page
	// ======================================================================

	/**
	 * Shows a page.
	 */
	public void refresh(CnfgWizardPage wp)
	{
		m_page = wp;
		// Clears the controls of the previous page before building this one.
		m_contentPanel.removeAll();
		WizardPageData data = getPageData();
		int row = 0;
		ArrayList overView = data.getOverViewList();
		for (int i = 0; overView != null && i < overView.size(); i++)
		{
			String[] text = (String[]) overView.get(i);
			// Each overview entry is a pair of kind and text. Entries without text are skipped,
			// and an entry of title kind is shown in bold.
			if (text[1] == null)
				continue;
			JTextArea area = new JTextArea(text[1]);
			area.setEditable(false);
			area.setOpaque(false);
			area.setLineWrap(true);
			area.setWrapStyleWord(true);
			if (Constants.WIZARD_TITLE.equals(text[0]))
				area.setFont(CRConfigFrame.getAdminBoldFont());
			addRow(row++, null, area);
		}

		ArrayList params = data.getWizardParamList();
		// Entry and summary pages start at the first parameter; other pages start where their part
		// of the list begins.
		int begin = wp.isEntryPage() || wp.isSummaryPage() ? 0 : wp.getParamBeginIndex();
		int max = (wp.isEntryPage() || wp.isSummaryPage() || wp.isActionPage()) ? params.size() : data.getMaxNumOfParam();
		// When the page gives no positive limit, the default applies. For example, begin 10 with
		// max 5 shows indices 10 to 14 when they exist.
		if (max <= 0)
			max = CnfgWizard.MAX_PARAM_PER_PAGE;
		for (int i = begin; i < params.size() && i < begin + max; i++)
		{
			WizardParameterData wparam = (WizardParameterData) params.get(i);
			// Action parameters appear only on action pages.
			if (wparam.isActionParam() && !wp.isActionPage())
				continue;
			Parameter p = wparam.getParam();
			if (wp.isSummaryPage())
			{
				// The summary shows values read-only, with encrypted values replaced by the
				// placeholder label.
				addRow(row++, p.getLabel(), new JLabel(p.isEncrypted() ? Parameter.cnfgPasswordLabel : p.getDisplayValue()));
				continue;
			}
			JComponent comp = createComponent(wparam);
			// A check box shows its own label, so the row gets none.
			addRow(row++, (comp instanceof JCheckBox) ? null : p.getLabel(), comp);
		}
		// An entry page gets the instance controls. Other templated pages, apart from summary and
		// action pages, get one editor per nested templated parameter.
		if (wp.isEntryPage() && wp.getWizardTParam() != null)
			row = addInstanceControls(row, wp.getWizardTParam());
		else if (wp.isTemplatedPage() && !wp.isSummaryPage() && !wp.isActionPage())
			row = addTemplatedParams(row, data.getWizardTParamList());

		// The filler has weight 1.0 in both directions, so it takes the spare space and keeps the
		// rows at the top.
		GridBagConstraints c = new GridBagConstraints(0, row, 2, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0);
		m_contentPanel.add(new JPanel(), c);

		// Back is enabled only after the first page; Next and Finish are never enabled together.
		m_buttonBack.setEnabled(m_wizard.getCurrentPageIndex() > 0);
		boolean bFinish = isFinishPage();
		m_buttonNext.setEnabled(!bFinish);
		m_buttonFinish.setEnabled(bFinish);
		m_contentPanel.revalidate();
		m_contentPanel.repaint();
	}

	/**
	 * Adds a row of its own, so a page can hide a row by the parent of its control.
	 */
	private void addRow(int row, String sLabel, JComponent comp)
	{
		// A label, when given, sits left of the control, and the control fills the rest of the
		// row.
		JPanel panel = new JPanel(new BorderLayout(10, 0));
		if (sLabel != null)
			panel.add(new JLabel(sLabel), BorderLayout.WEST);
		panel.add(comp, BorderLayout.CENTER);
		// Each row spans both columns with no vertical weight, leaving the filler to take the
		// height.
		m_contentPanel.add(panel, new GridBagConstraints(0, row, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 2, 0), 0, 0));
	}

	/**
	 * Creates the control of a parameter (kept in the parameter data, where the page reads the
	 * value back) and returns what is put on the page.
	 */
	private JComponent createComponent(WizardParameterData wparam)
	{
		Parameter p = wparam.getParam();
		String sStyle = wparam.getStyle();
		Object value = p.getValue();
		// A null value becomes an empty string: a check box then starts unchecked and a radio
		// group starts on its first choice.
		String sValue = (value != null) ? value.toString() : "";
		Container parent = getParentWindow();
		// A check box is checked only when the value is "true", ignoring case.
		if (Constants.WIZARD_CHECKBOX.equals(sStyle) || p instanceof BooleanParameter)
		{
			JCheckBox box = new JCheckBox(p.getLabel(), "true".equalsIgnoreCase(sValue));
			box.addItemListener(this);
			wparam.setComponent(box);
			return box;
		}
		if (Constants.WIZARD_RADIOBUTTON.equals(sStyle) && p.getValues() != null)
		{
			ButtonGroup group = new ButtonGroup();
			JPanel panel = new JPanel(new GridBagLayout());
			int i = 0;
			for (Iterator it = p.getValues().keySet().iterator(); it.hasNext(); i++)
			{
				String sKey = it.next().toString();
				JRadioButton radio = new JRadioButton(CnfgUIDocResource.getMessage(p.getValues().get(sKey).toString(), p.getMsgBase()));
				radio.setActionCommand(sKey);
				// With value "" the first radio is selected; a value matching a key selects that
				// key; any other value selects nothing.
				radio.setSelected(sKey.equals(sValue) || (i == 0 && sValue.length() == 0));
				radio.addActionListener(this);
				group.add(radio);
				panel.add(radio, new GridBagConstraints(0, i, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			}
			// The group is stored for reading the choice, while the panel is what gets placed on
			// the page.
			wparam.setComponent(group);
			return panel;
		}
		if (p.getValues() != null)
		{
			CnfgComboBox box = new CnfgComboBox();
			int selected = -1;
			int i = 0;
			// Items are translated labels in key order. If no key equals the value, selected stays
			// -1 and the box starts with nothing selected.
			for (Iterator it = p.getValues().keySet().iterator(); it.hasNext(); i++)
			{
				String sKey = it.next().toString();
				box.addItem(CnfgUIDocResource.getMessage(p.getValues().get(sKey).toString(), p.getMsgBase()));
				if (sKey.equals(sValue))
					selected = i;
			}
			box.setSelectedIndex(selected);
			box.addItemListener(this);
			wparam.setComponent(box);
			return box;
		}
		EditorDialog editor = null;
		// Credential and system password editors start with the placeholder text, never the value;
		// the path editor starts with the value and the array editor empty.
		if (p instanceof CredentialParameter)
			editor = new EditorCredential(parent, new JTextField(Parameter.cnfgPasswordLabel), false, new CnfgButton("..."), p);
		else if (p instanceof SystemPasswordParameter)
			editor = new EditorSystemPassword(parent, new JTextField(Parameter.cnfgPasswordLabel), false, new CnfgButton("..."), p);
		else if (p instanceof ArrayParameter)
			editor = new EditorArrayParameter(parent, new JTextField(), false, new CnfgButton("..."), (ArrayParameter) p);
		else if (p instanceof PathParameter)
			editor = new EditorPathParameter(parent, new JTextField(sValue), true, new CnfgButton("..."), (PathParameter) p);
		if (editor != null)
		{
			wparam.setComponent(editor);
			return editor.getEditorComponent();
		}
		// Any parameter without choices or an editor type gets a plain text field.
		CnfgField field = new CnfgField(sValue);
		wparam.setComponent(field);
		return field;
	}

	/**
	 * The instance to work on, and the name and type of a new one, on an entry page.
	 */
	private int addInstanceControls(int row, WizardTemplatedParameterData wtp)
	{
		// Copying keeps the addAll below from changing the wizard's own instance list.
		m_lInstancePages = new ArrayList(wtp.getInstancesList());
		m_lInstancePages.addAll(wtp.getNewInstancesList());
		m_instances = new CnfgComboBox();
		for (int i = 0; i < m_lInstancePages.size(); i++)
			m_instances.addItem(((WizardPageData) m_lInstancePages.get(i)).getInstLabel());
		addRow(row++, CnfgResource.getMessage("Label.DialogWizard.CurrentSetting"), m_instances);

		m_newName = new CnfgField("");
		addRow(row++, CnfgResource.getMessage("Label.DialogWizard.Name"), m_newName);
		m_newType = new CnfgComboBox();
		// m_lTypes is replaced together with the items, keeping getNewType's index mapping valid.
		m_lTypes = wtp.getTemplatedParameter().getAvailableOptions(true);
		for (int i = 0; i < m_lTypes.size(); i++)
			m_newType.addItem(((Option) m_lTypes.get(i)).getLabel());
		addRow(row++, CnfgResource.getMessage("Label.DialogWizard.Type"), m_newType);
		return row;
	}

	/**
	 * The templated parameters of an instance, each edited in a wizard of its own.
	 */
	private int addTemplatedParams(int row, ArrayList lTParams)
	{
		for (int i = 0; lTParams != null && i < lTParams.size(); i++)
		{
			WizardTemplatedParameterData wtp = (WizardTemplatedParameterData) lTParams.get(i);
			// Each nested templated parameter gets an editor that opens a wizard of its own.
			WizardEditorTemplatedParam editor = new WizardEditorTemplatedParam(getParentWindow(), new JTextField(), false, new CnfgButton("..."), wtp);
			addRow(row++, wtp.getTemplatedParameter().getLabel(), editor.getEditorComponent());
		}
		return row;
	}

	public String getNewName()
	{
		// Returns the name trimmed, or null if no entry page has been shown.
		return (m_newName != null) ? m_newName.getText().trim() : null;
	}

	public String getNewType()
	{
		int index = (m_newType != null) ? m_newType.getSelectedIndex() : -1;
		// Maps the selected item to its option's name; with nothing selected, index -1 gives null.
		return (index >= 0) ? ((Option) m_lTypes.get(index)).getName() : null;
	}

	private WizardPageData getSelectedInstance()
	{
		int index = (m_instances != null) ? m_instances.getSelectedIndex() : -1;
		return (index >= 0) ? (WizardPageData) m_lInstancePages.get(index) : null;
	}

	/**
	 * These three return the same selection; the caller's operation decides whether it is edited,
	 * deleted or switched from.
	 */
	public WizardPageData getEditPage() { return getSelectedInstance(); }
	public WizardPageData getDeletedPage() { return getSelectedInstance(); }
	public WizardPageData getSwitchFromPage() { return getSelectedInstance(); }

	/**
	 * @return true on the last page of the wizard
	 */
	public boolean isFinishPage()
	{
		// A templated page is never the finish page. Otherwise the last page qualifies only when
		// no parameters remain after its part.
		if (m_page == null || m_page.isTemplatedPage())
			return false;
		return m_wizard.isCurrentPageLast() && !getPageData().hasMoreParams(m_page.getParamBeginIndex());
	}

	// ======================================================================
	// Buttons
	// ======================================================================

	public void actionPerformed(ActionEvent e)
	{
		Object source = e.getSource();
		if (source == m_buttonNext)
			actionNext();
		else if (source == m_buttonBack)
			actionBack();
		else if (source == m_buttonFinish)
			finish();
		else if (source == m_buttonCancel)
			actionCancel();
	}

	/**
	 * Item changes are ignored here; values are read back through setWizardValues when Next or
	 * Finish is pressed.
	 */
	public void itemStateChanged(ItemEvent e)
	{
	}

	private void show(CnfgWizardPage page)
	{
		// The owning dialog or frame shows the page; a panel with neither refreshes itself.
		if (m_parentDialog instanceof CnfgWizardDialog)
			((CnfgWizardDialog) m_parentDialog).refresh(page);
		else if (m_parentFrame != null)
			m_parentFrame.refresh(page);
		else
			refresh(page);
	}

	public void actionNext()
	{
		// If the page rejects its values, it stays shown.
		if (!m_page.setWizardValues())
			return;
		CnfgWizardPage next = m_wizard.generateNextWizardPage(this);
		// Without a next page, the current page is built again.
		if (next != null)
			show(next);
		else
			refresh(m_wizard.getCurrentWizardPage());
	}

	public void actionBack()
	{
		// On the first page there is no previous page and nothing happens.
		CnfgWizardPage previous = m_wizard.getPreviousWizardPage();
		if (previous != null)
			show(previous);
	}

	public void actionCancel()
	{
		Object[] objMsgs = { new StringBuffer(CnfgResource.getMessage("Message.wizard.exit.notification")).append("\n").toString(),
			CnfgResource.getMessage("Message.wizard.exit.resolution") };
		// Only a return of 0 from the dialog closes the wizard, without finishing.
		if (DialogMessage.showDialog(objMsgs, m_wizard.getWizardLabel(), DialogMessage.ICON_WARNING, DialogMessage.OPTS_YESNO, 1) == 0)
			terminate(false);
	}

	/**
	 * Writes the wizard's values into the configuration and runs what the wizard ends with.
	 */
	public void finish()
	{
		// With no page shown there is nothing to validate, and the values are written directly.
		if (m_page != null && !m_page.setWizardValues())
			return;
		// Values reach the configuration before any task is gathered or run, so a failed task
		// leaves them written.
		m_wizard.setConfigValues();
		ICnfgTask[] tasks = getActionTasks();
		// A standalone wizard with no actions saves the configuration instead.
		if (tasks.length == 0 && m_wizard.isWizardMode())
			tasks = DataManager.getInstance().getSaveTasks();
		// If any task fails, the wizard stays open.
		if (tasks.length > 0 && !runTasks(tasks))
			return;
		if (CRConfigFrame.getInstance().isVisible())
			DataManager.getInstance().newConfig();
		terminate(true);
	}

	/**
	 * @return the tasks of the actions of the pages shown, given the wizard's parameters
	 */
	private ICnfgTask[] getActionTasks()
	{
		ArrayList params = new ArrayList();
		m_wizard.getUpdatedParamList(params);
		ArrayList lPages = new ArrayList();
		ArrayList lTasks = new ArrayList();
		for (int i = 0; i < m_wizard.getWizardPages().size(); i++)
		{
			CnfgWizardPage page = (CnfgWizardPage) m_wizard.getWizardPages().get(i);
			// a page shown in parts appears once for each part
			if (page.isTemplatedPage() || lPages.contains(page.getWizardPageData()))
				continue;
			// Page data is recorded so a page shown in several parts adds its actions only once.
			lPages.add(page.getWizardPageData());
			ArrayList lActions = page.getWizardPageData().getActions();
			for (int j = 0; j < lActions.size(); j++)
				lTasks.addAll(Arrays.asList(((CnfgActionOld) lActions.get(j)).getTasks(params, new CnfgTestInitializationFeedback())));
		}
		return (ICnfgTask[]) lTasks.toArray(new ICnfgTask[lTasks.size()]);
	}

	/**
	 * Runs tasks in a wizard task dialog.
	 * @return true if they all succeeded
	 */
	private boolean runTasks(final ICnfgTask[] tasks)
	{
		// The task dialog is parented to whichever window holds this panel.
		CnfgWizardDialog taskDialog = (m_parentFrame != null) ? new CnfgWizardDialog(m_parentFrame, m_wizard) : new CnfgWizardDialog(m_parentDialog, m_wizard, true);
		CnfgWizardTaskPanel taskPanel = new CnfgWizardTaskPanel(taskDialog, m_wizard);
		taskPanel.setWizardContainer(null, null);
		taskPanel.setLast(true);
		CnfgActionEngine engine = new CnfgActionEngine();
		taskPanel.setEngine(engine);
		// Wraps the fixed task array in an action; the engine's result becomes runTasks' result.
		return engine.run(new CnfgAction() {
			public ICnfgTask[] getTasks()
			{
				return tasks;
			}
		}, taskPanel);
	}

	/**
	 * Closes the wizard (in wizard mode, the tool).
	 */
	public void terminate(boolean bFinish)
	{
		// A wizard dialog closes through its own terminate, another dialog is disposed, and a
		// frame terminates; with no parent nothing happens.
		if (m_parentDialog instanceof CnfgWizardDialog)
			((CnfgWizardDialog) m_parentDialog).terminate(bFinish);
		else if (m_parentDialog != null)
			m_parentDialog.dispose();
		else if (m_parentFrame != null)
			m_parentFrame.terminate();
	}

	// ======================================================================
	// Action client members, used by CnfgWizardTaskPanel
	// ======================================================================

	public void lastTaskDisabled()
	{
		// Once the last task is disabled, the wizard can no longer be cancelled.
		m_buttonCancel.setEnabled(false);
	}

	public void setTasksLeft(int tasksLeft)
	{
	}

	/**
	 * A wizard cannot stop between tasks; the tasks go on.
	 */
	public void setEnginePaused(boolean paused)
	{
	}
}
