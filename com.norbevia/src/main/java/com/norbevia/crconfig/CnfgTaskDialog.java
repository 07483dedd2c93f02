/*
 * Runs a modal progress dialog for one configuration action: it lists the action's tasks with a
 * status icon for each, keeps a collapsible text area for their output, and offers Cancel/Close,
 * Continue and Details buttons. A caller sets the engine and cancellability, calls initialize to
 * build the task labels, then begin to start the log-watching threads and show the dialog. Status
 * callbacks (updateTaskStatus, lastTaskDisabled, setEnginePaused, end) then restyle labels and
 * buttons. The current action's status decides what Cancel, Escape and the window close box do.
 * For start, stop and restart actions a UDP socket is opened on a feedback port and handed to a
 * log thread.
 */
package com.norbevia.crconfig;

import com.norbevia.crconfig.data.CnfgActionEngine;
import com.norbevia.i18n.ui.I18NTextArea;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.math.BigInteger;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class CnfgTaskDialog extends JDialog implements CnfgActionClient {
    /**
     * Index 0 holds the caption and mnemonic shown while the details panel is hidden; index 1
     * holds those shown while it is visible.
     */
    private static String[] m_detailsCaption = new String[2];
    private static char[] m_detailsAccel = new char[2];
    private static int[] m_detailsAccelIndex = new int[2];

    /**
     * Size used for the task list and details scroll panes; initialize lowers the task pane's
     * height when there are fewer than five tasks.
     */
    private static final int PREFERRED_WIDTH = 290;
    private static final int PREFERRED_HEIGHT = 144;

    private com.norbevia.crconfig.data.CnfgActionEngine m_engine;
    private CnfgTaskFeedback m_feedback;
    private com.norbevia.crconfig.data.ICnfgAction m_currentAction;
    private CnfgTaskLabel m_currentTask;
    /**
     * One CnfgTaskLabel per task, in the order initialize received them; findTaskLabel and the
     * scroll listener depend on that order.
     */
    private List m_taskList = new ArrayList();
    private JLabel m_icon;
    private JPanel m_detailsPanel;
    private I18NTextArea m_detailsView;
    private JPanel m_taskPanel;
    private JScrollPane m_scrollTaskPane;
    private CnfgButton m_closeButton;
    private CnfgButton m_continueButton;
    private CnfgButton m_detailsButton;
    /**
     * Log-watching threads started by begin; stopViewLogs interrupts and joins them and sets the
     * fields back to null.
     */
    private CnfgCheckLogsThread m_viewThread;
    private CnfgCheckLogsFromTomcat m_viewTomcat;
    private JLabel m_messageLabel;

    private Font m_normalFont = CRConfigFrame.getAdminFont();
    private Font m_boldFont = CRConfigFrame.getAdminBoldFont();

    /**
     * m_cancellable picks the button labels in end and lets Terminate cancel a running action;
     * m_bIsCancelled makes end hide the dialog at once; m_isLastTaskRunning blocks cancelling
     * after lastTaskDisabled.
     */
    private boolean m_cancellable;
    private boolean m_bIsCancelled;
    private boolean m_isLastTaskRunning;

    private JPanel upperPanel;

    // Feedback related..
    private int DEFAULT_FEEDBACK_PORT = 9363;
    /**
     * Socket opened by grabUDPPort and passed to CnfgCheckLogsThread; it stays null when no port
     * could be bound.
     */
    private DatagramSocket m_ds;
    private boolean m_bFoundFeedBackPort = false;
    /**
     * Holds the port actually bound; it goes back to DEFAULT_FEEDBACK_PORT if the new port cannot
     * be saved to the configuration.
     */
    protected int m_port = DEFAULT_FEEDBACK_PORT;

    // Set the number of failed tasks..
    private int m_numFailedTasks = 0;

    /**
     * Tasks still to run; set through setTasksLeft and used to work out how far down the task list
     * to scroll.
     */
    private int m_tasksLeft = 0;

    private boolean m_engineIsPaused = false;
    private boolean m_scrollDetailsNeeded = false;
    private boolean m_updatedCurrentTask = false;

    static {
        // Each getLastAccelerator and getLastAcceleratorIndex call directly follows the getMessage
        // it belongs to, so keep these three lines together when adding captions.
        m_detailsCaption[0] = com.norbevia.crconfig.CnfgResource.getMessage("Label.ButtonDetails");
        m_detailsAccel[0] = com.norbevia.crconfig.CnfgResource.getLastAccelerator();
        m_detailsAccelIndex[0] = com.norbevia.crconfig.CnfgResource.getLastAcceleratorIndex();

        m_detailsCaption[1] = com.norbevia.crconfig.CnfgResource.getMessage("Label.ButtonDetailsHide");
        m_detailsAccel[1] = com.norbevia.crconfig.CnfgResource.getLastAccelerator();
        m_detailsAccelIndex[1] = com.norbevia.crconfig.CnfgResource.getLastAcceleratorIndex();
    }

    /**
     * firePropertyChange notifies only when the value actually changes, so the listener in
     * dialogInit runs once per false-to-true or true-to-false transition.
     */
    public void setEnginePaused(boolean value) {
        boolean old = m_engineIsPaused;
        m_engineIsPaused = value;
        firePropertyChange("enginePaused", old, value);
    }

    /**
     * The listener resets the field to false without going through this setter, so every later
     * call with true fires again.
     */
    public void setScrollDetailsNeeded(boolean value) {
        boolean old = m_scrollDetailsNeeded;
        m_scrollDetailsNeeded = value;
        firePropertyChange("scrollDetailsNeeded", old, value);
    }

    /**
     * Like scrollDetailsNeeded, the listener clears the field directly, so each call with true
     * triggers one scroll of the task list.
     */
    public void setUpdatedCurrentTask(boolean value) {
        boolean old = m_updatedCurrentTask;
        m_updatedCurrentTask = value;
        firePropertyChange("updatedCurrentTask", old, value);

    }

    /**
     * The true argument makes the dialog modal, so show() blocks the calling thread until the
     * dialog is hidden.
     */
    public CnfgTaskDialog(Frame parent) {
        super(parent, com.norbevia.crconfig.CnfgResource.getMessage("Application.title"), true);

    }

    public void setEngine(com.norbevia.crconfig.data.CnfgActionEngine engine) {
        m_engine = engine;

    }

    /**
     * JDialog's constructor calls this method before this class's field initializers run. Fields
     * assigned here must stay without initializers, or their initializer values would overwrite
     * what is set here; m_taskList is still null at this point and is only used later by the
     * listeners.
     */
    protected void dialogInit() {
        super.dialogInit();
        setResizable(true);

        getContentPane().setLayout(new BorderLayout());
        // react to changes of the bound property "enginePaused",
        // this property relates to the field of the same name.
        addPropertyChangeListener("enginePaused",  new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                Boolean newValue = (Boolean)e.getNewValue();

                // Pausing shows Continue and the details, then pauses the engine; clearing the
                // property restores the progress icon. The field stays true after a pause until
                // setEnginePaused(false) is called, so a second pause request fires no event.
                if (newValue.booleanValue()) {
                    pauseToCloseOrContinue();
                    m_engine.pause();
                }
                else {
                    continueRunning();
                    m_engineIsPaused=false;
                }
            }
        });

        addPropertyChangeListener("scrollDetailsNeeded",  new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                Boolean newValue = (Boolean)e.getNewValue();
                // Only scrolls when the text area is showing; its parent is the viewport, whose
                // parent is the scroll pane, and setting the bar to its maximum shows the newest
                // output.
                if (newValue.booleanValue() && m_detailsView.isVisible()) {
                    m_detailsView.updateUI();
                    Component c = (Component)m_detailsView.getParent();
                    JScrollPane scrollPane = ((JScrollPane) c.getParent());
                    JScrollBar sb = scrollPane.getVerticalScrollBar();
                    int sbMax = sb.getMaximum();
                    if (sbMax>0) {
                        sb.setValue(sbMax);
                    }
                    scrollPane.repaint();
                }
                m_scrollDetailsNeeded=false;
            }
        });


        addPropertyChangeListener("updatedCurrentTask",  new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                int listSize = m_taskList.size();
                // Index is the number of tasks already handled; scrolling starts once five are
                // behind. Example: 10 labels, 4 left, scrollbar maximum 300 gives index 6 and
                // value 300/10*6 = 180. The integer division happens before the multiply.
                int index = listSize - m_tasksLeft;
                if (index >= 5) {
                    JScrollBar js = m_scrollTaskPane.getVerticalScrollBar();
                    js.setValue(js.getMaximum()/listSize*index);
                    m_scrollTaskPane.getParent().repaint();
                }
                m_updatedCurrentTask=false;
            }
        });


        upperPanel = new JPanel();
        upperPanel.setLayout(new GridBagLayout());
        upperPanel.setBorder(new EmptyBorder(0, 0, 0, 0));

        // Fixed 68x68 slot so that swapping the progress, failure and information icons does not
        // change the layout.
        m_icon = new JLabel() {
            public Dimension getPreferredSize() {
                return new Dimension(68, 68);
            }
        };
        m_icon.setBorder(new EmptyBorder(10, 10, 10, 10));
        upperPanel.add(m_icon, new GridBagConstraints(0, 0, 1, 2, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets(10, 10, 10, 10), 0, 0));

        m_messageLabel = new JLabel(com.norbevia.crconfig.CnfgResource.getMessage("Label.DialogSave.message"));
        m_messageLabel.setBorder(new EmptyBorder(10, 0, 10, 10));
        upperPanel.add(m_messageLabel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(10, 0, 0, 10), 0, 0));

        m_taskPanel = new JPanel(new GridBagLayout());
        m_taskPanel.setBorder(new EmptyBorder(0, 0, 0, 0));

        m_scrollTaskPane = new JScrollPane(m_taskPanel);
        m_scrollTaskPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        m_scrollTaskPane.setViewportBorder(new EmptyBorder(0, 0, 0, 0));
        m_scrollTaskPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        m_scrollTaskPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        m_scrollTaskPane.setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));
        upperPanel.add(m_scrollTaskPane, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(0, 10, 10, 10), 0, 0));

        // The same button serves as Cancel while running and as Close, Continue or Exit after end
        // relabels it; it always goes through Terminate.
        m_closeButton = new CnfgButton(com.norbevia.crconfig.CnfgResource.getMessage("Label.ButtonCancel.NoAccelerator"));
        m_closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Terminate();
            }
        });

        m_continueButton = new CnfgButton(com.norbevia.crconfig.CnfgResource.getMessage("Label.ButtonContinue"));
        m_continueButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // wake up the paused engine.
                m_continueButton.setEnabled(false);
                m_engine.continueRunning();
            }
        });
        m_continueButton.setVisible(false);

        m_detailsButton = new CnfgButton(m_detailsCaption[0], m_detailsAccel[0]);
        m_detailsButton.setDisplayedMnemonicIndex(m_detailsAccelIndex[0]);
        m_detailsButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Toggles the details panel and swaps caption and mnemonic between index 0 and 1,
                // repacking so the dialog grows or shrinks to fit.
                if (m_detailsPanel.isVisible()) {
                    m_detailsPanel.setVisible(false);
                    m_detailsButton.setText(m_detailsCaption[0]);
                    m_detailsButton.setMnemonic(m_detailsAccel[0]);
                    m_detailsButton.setDisplayedMnemonicIndex(m_detailsAccelIndex[0]);
                    packIt();
                    nudgeDialog(-1);
                }
                else {
                    m_detailsPanel.setVisible(true);
                    m_detailsButton.setText(m_detailsCaption[1]);
                    m_detailsButton.setMnemonic(m_detailsAccel[1]);
                    m_detailsButton.setDisplayedMnemonicIndex(m_detailsAccelIndex[1]);
                    packIt();
                    nudgeDialog(1);
                }
            }
        });

        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
        buttonPanel.add(m_continueButton);
        buttonPanel.add(m_closeButton);
        buttonPanel.add(m_detailsButton);
        buttonPanel.setBorder(new EmptyBorder(0, 0, 0, 0));

        upperPanel.add(buttonPanel, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.SOUTHEAST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 10, 5), 0, 0));

        m_detailsPanel = new JPanel(new BorderLayout());
        m_detailsPanel.setVisible(false);
        m_detailsView = new I18NTextArea(8, 0, CnfgResource.getLocale());
        m_detailsView.setLineWrap(true);
        m_detailsView.setWrapStyleWord(true);
        m_detailsView.setEditable(false);
        JScrollPane detailsScrollPane = new JScrollPane(m_detailsView);
        m_detailsPanel.add(detailsScrollPane, BorderLayout.CENTER);
        m_detailsPanel.setBorder(new EmptyBorder(0, 10, 10, 10));

        // Set out content pane.
        getContentPane().add(upperPanel, BorderLayout.NORTH);
        getContentPane().add(m_detailsPanel, BorderLayout.CENTER);

        // Setup key board actions.
        ((JComponent)(getContentPane())).registerKeyboardAction(new CancelListener(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Set to do nothing on close, we'll deal with this ourselves.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        // With DO_NOTHING_ON_CLOSE the close box does nothing by itself; Terminate decides whether
        // to cancel, hide or exit.
        addWindowListener(
            new WindowAdapter() {
                public void windowClosing(WindowEvent e) { Terminate(); }
            }
        );

        // Sizes the dialog once here; show() packs again after initialize has added the task
        // labels.
        packIt();
    }

    /**
     * One-shot listener: the first text inserted into the details area enables the Details button,
     * and the listener then unregisters itself.
     */
    private class DetailsViewListener implements DocumentListener {

        public void insertUpdate(DocumentEvent e) {
          if (!m_detailsButton.isEnabled()) {
            m_detailsButton.setEnabled(true);
          }
          m_detailsView.getDocument().removeDocumentListener(this);
        }

        public void removeUpdate(DocumentEvent e) {}
        public void changedUpdate(DocumentEvent e) {}
    }

    /**
     * Each run returns Details to its collapsed, disabled state. A fresh one-shot listener
     * re-enables it when output arrives.
     */
    private void reset() {
        m_detailsButton.setEnabled(false);
        m_detailsPanel.setVisible(false);
        m_detailsButton.setText(m_detailsCaption[0]);
        m_detailsButton.setMnemonic(m_detailsAccel[0]);
        m_detailsButton.setDisplayedMnemonicIndex(m_detailsAccelIndex[0]);
        packIt();
        nudgeDialog(-1);
        // Added last, after initialize has cleared the text, so only output from the new run
        // enables Details.
        m_detailsView.getDocument().addDocumentListener(new DetailsViewListener());
    }

    private void packIt() {
        CnfgUtils.pack(this);
    }

    /**
     * Acts on the current action's status. When the dialog is cancellable, has no action, or the
     * action completed, a running action is cancelled and the details are shown while the dialog
     * stays open; otherwise it stops the log threads and hides the dialog. When none of those
     * hold, it either ignores the request or exits the process on failure.
     */
    private void Terminate() {

        m_continueButton.setVisible(false);

        if (m_cancellable || null == m_currentAction || m_currentAction.getStatus() == CnfgActionEngine.TASK_STATUS_COMPLETED) {

            // While a task is still running, the dialog stays open so the cancellation output can
            // be read; end later hides it because cancel() set m_bIsCancelled.
            if (m_currentAction != null && m_currentAction.getStatus() == CnfgActionEngine.TASK_STATUS_CURRENT) {
                // Ignores repeated requests after cancelling has begun, and any request once
                // lastTaskDisabled has been called.
                if (m_bIsCancelled || m_isLastTaskRunning) return;
                m_closeButton.setEnabled(false);
                m_engine.cancel();
                if (!m_detailsPanel.isVisible()) {
                    m_detailsPanel.setVisible(true);
                    m_detailsButton.setText(m_detailsCaption[1]);
                    m_detailsButton.setMnemonic(m_detailsAccel[1]);
                    m_detailsButton.setDisplayedMnemonicIndex(m_detailsAccelIndex[1]);
                    packIt();
                    nudgeDialog(1);
                }
                return;
            }

            // Close the dialog.
            stopViewLogs();
            // Cancels the engine even when the action finished, then hides the modal dialog, which
            // returns control to the caller of show().
            m_engine.cancel();
            setVisible(false);
        }
        else {
            // A non-cancellable action that has not reached a final status ignores the request;
            // statuses numbered at or below TASK_STATUS_CURRENT count as not final here.
            if (m_currentAction.getStatus() <= CnfgActionEngine.TASK_STATUS_CURRENT) {
                return;
            }
            if (m_currentAction.getStatus() == CnfgActionEngine.TASK_STATUS_FAILED) {
                // Matches the Exit label that end gives the close button when a non-cancellable
                // action failed.
                System.exit(1);
            }
        }
    }

    /**
     * Nothing is shown when initialize added no tasks; otherwise it packs, centres over the parent
     * and blocks until the dialog is hidden.
     */
    public void show() {
        if (m_taskList.size() > 0) {
            CnfgUtils.pack(this);
            setLocationRelativeTo(getParent());
            super.show();
        }
    }

    /**
     * Callers pass +1 after expanding the details and -1 after collapsing them, so the two moves
     * cancel out.
     */
    private void nudgeDialog(int y) {
        // Nudge the dialog on these UNIX platforms under Java 1.3.
        if(CnfgPlatform.isJava13VM() && (CnfgPlatform.isHPUXPlatform() || CnfgPlatform.isSolarisPlatform())) {
            Point p = getLocation();
            p.translate(0, y);
            setLocation(p);
        }
    }

    /**
     * Enforces a minimum width of 450: a computed width of 320 becomes 450, while 600 stays 600.
     */
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        d.width = (d.width < 450) ? 450 : d.width;
        return d;
    }

    /**
     * Resets the close button to a plain Cancel label, enabled only when cancellable, and shows
     * the progress icon before the dialog appears.
     */
    public void begin() {
        if (CnfgLog.isDebugEnabled()) CnfgLog.debug("CnfgTaskDialog::begin()");
        m_closeButton.setText(com.norbevia.crconfig.CnfgResource.getMessage("Label.ButtonCancel.NoAccelerator"));
        m_closeButton.setMnemonic(0);
        m_closeButton.setEnabled(m_cancellable);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        m_icon.setIcon((Icon)CnfgTaskLabel.getIconMap().get("progress.gif"));

        String sActionName = (m_currentAction != null ? m_currentAction.getName(): "");
        // The Tomcat log thread runs only for start and restart; both threads receive the same
        // feedback object that getFeedback keeps up to date.
        if (sActionName.equalsIgnoreCase("start") || sActionName.equalsIgnoreCase("restart")) {
            // Start up the thread that checks the logs from Tomcat.
            m_viewTomcat = new CnfgCheckLogsFromTomcat(getFeedback(), sActionName);
            m_viewTomcat.start();
            if (CnfgLog.isDebugEnabled()) CnfgLog.debug("Calling m_viewTomcat start..");
        }
        if (m_bFoundFeedBackPort && sActionName.equalsIgnoreCase("start") || sActionName.equalsIgnoreCase("stop") || sActionName.equalsIgnoreCase("restart")) {
            m_viewThread = new CnfgCheckLogsThread(getFeedback(), sActionName, m_ds);
            m_viewThread.start();
            if (CnfgLog.isDebugEnabled()) CnfgLog.debug("Calling m_viewThread start..");

        }
        // These must be reset before show(), because show() blocks until the dialog is hidden.
        m_bIsCancelled = false;
        m_numFailedTasks = 0;
        show();
    }

    /**
     * Each thread is interrupted and then joined, so the method returns only after the thread
     * ends; a second call does nothing because the fields are cleared.
     */
    public void stopViewLogs() {
        if (CnfgLog.isDebugEnabled()) CnfgLog.debug("CnfgTaskDialog::stopViewLogs()");
        if (m_viewTomcat!=null) {
            m_viewTomcat.interrupt();
            try {
                m_viewTomcat.join();
            } catch (InterruptedException e) {
                if (CnfgLog.isDebugEnabled()) CnfgLog.debug(e);
            }
            m_viewTomcat=null;
        }
        if (m_viewThread!=null) {
            m_viewThread.interrupt();
            try {
                m_viewThread.join();
            } catch (InterruptedException e) {
                if (CnfgLog.isDebugEnabled()) CnfgLog.debug(e);
            }
            m_viewThread=null;
        }
    }

    /**
     * Called when the action is over; it clears the last-task flag first so Terminate works again.
     */
    public void end() {
        if (CnfgLog.isDebugEnabled()) CnfgLog.debug("CnfgTaskDialog::end()");
        m_isLastTaskRunning=false;
        // A cancelled run hides the dialog straight away and stops the log threads without showing
        // the final status.
        if (m_bIsCancelled) {
            m_bIsCancelled = false;
            setVisible(false);
            stopViewLogs();
            return;
        }
        int actionStatus = m_currentAction.getStatus();
        if (CnfgActionEngine.TASK_STATUS_FAILED == actionStatus) {
            m_icon.setIcon((Icon)CnfgTaskLabel.getIconMap().get("dialog.failed"));
         }
        else {
            m_icon.setIcon((Icon)CnfgTaskLabel.getIconMap().get("dialog.information"));
        }
        // A non-cancellable action offers Exit on failure (Terminate then exits with status 1) or
        // Continue on success; a cancellable one just offers Close.
        if (!m_cancellable) {
            if (CnfgActionEngine.TASK_STATUS_FAILED == actionStatus) {
                m_closeButton.setText(com.norbevia.crconfig.CnfgResource.getMessage("Label.ButtonExit"));
                m_closeButton.setMnemonic(com.norbevia.crconfig.CnfgResource.getLastAccelerator());
                m_closeButton.setDisplayedMnemonicIndex(com.norbevia.crconfig.CnfgResource.getLastAcceleratorIndex());
            }
            else {
                m_closeButton.setText(com.norbevia.crconfig.CnfgResource.getMessage("Label.ButtonContinue"));
                m_closeButton.setMnemonic(com.norbevia.crconfig.CnfgResource.getLastAccelerator());
                m_closeButton.setDisplayedMnemonicIndex(com.norbevia.crconfig.CnfgResource.getLastAcceleratorIndex());
            }
        }
        else {
            m_closeButton.setText(com.norbevia.crconfig.CnfgResource.getMessage("Label.ButtonClose"));
            m_closeButton.setMnemonic(com.norbevia.crconfig.CnfgResource.getLastAccelerator());
            m_closeButton.setDisplayedMnemonicIndex(com.norbevia.crconfig.CnfgResource.getLastAcceleratorIndex());
        }

        m_closeButton.setEnabled(true);

        // The close box now hides the dialog as well as calling Terminate.
        setDefaultCloseOperation(HIDE_ON_CLOSE);
    }

    /**
     * Linear search comparing each label's task with equals; returns the first match, or null for
     * a null task or no match.
     */
    private CnfgTaskLabel findTaskLabel (ICnfgTask task) {
        if (null !=task) {
            for (int i = 0; i < m_taskList.size(); i++) {
                CnfgTaskLabel tl = (CnfgTaskLabel)m_taskList.get(i);
                if (task.equals(tl.m_task)) {
                    return tl;
                }
            }
        }

        return null;
    }

    /**
     * Unknown tasks are ignored. Each status sets an icon and a font, and m_currentTask follows
     * the label shown in bold.
     */
    public void updateTaskStatus(ICnfgTask task, int status) {

        if(CnfgLog.isDebugEnabled()) CnfgLog.debug("CnfgTaskDialog::updateTaskStatus(), status is " + status);
        CnfgTaskLabel tl = findTaskLabel(task);
        if (null != tl) {
            if (CnfgActionEngine.TASK_STATUS_FAILED == status) {
                // Counts every failure report, including repeated ones for the same task; begin
                // resets the count.
                m_numFailedTasks++;
                tl.setFont(m_normalFont);
                if (tl.m_task.isMandatory()) {
                    tl.setIcon((Icon)CnfgTaskLabel.getIconMap().get("symbol_error.gif"));
                }
                else {
                    tl.setIcon((Icon)CnfgTaskLabel.getIconMap().get("symbol_warning.gif"));
                }
                // Clears m_currentTask only if this label was it, so a late report for another
                // task does not drop the current one.
                if (m_currentTask == tl) {
                    m_currentTask = null;
                }
            }
            else if (CnfgActionEngine.TASK_STATUS_COMPLETED == status) {
                tl.setIcon((Icon)CnfgTaskLabel.getIconMap().get("symbol_success.gif"));
                tl.setFont(m_normalFont);
                if (m_currentTask == tl) {
                    m_currentTask = null;
                }
            }
            else if (CnfgActionEngine.TASK_STATUS_CURRENT == status) {
                tl.setIcon((Icon)CnfgTaskLabel.getIconMap().get("current.gif"));
                tl.setFont(m_boldFont);
                // Fires the scroll listener, which relies on m_tasksLeft rather than
                // m_currentTask.
                setUpdatedCurrentTask(true);
                m_currentTask = tl;
            }
            else if (CnfgActionEngine.TASK_STATUS_CANCELLED == status) {
                // A cancelled task stays bold and remains the current label.
                tl.setIcon((Icon)CnfgTaskLabel.getIconMap().get("cancelled.gif"));
                tl.setFont(m_boldFont);
                m_currentTask = tl;
            }
            else {
                tl.setIcon((Icon)CnfgTaskLabel.getIconMap().get("none.gif"));
                tl.setFont(m_normalFont);
                if (m_currentTask == tl) {
                    m_currentTask = null;
                }
            }
        }
    }

    void updateFonts() {
        m_normalFont = CRConfigFrame.getAdminFont();
        m_boldFont = CRConfigFrame.getAdminBoldFont();
        setFont(m_normalFont);
        m_messageLabel.setFont(m_normalFont);
        m_detailsView.setFont(m_normalFont);
        m_closeButton.setFont(m_normalFont);
        m_detailsButton.setFont(m_normalFont);
    }

    /**
     * Rebuilds the task list from scratch and always returns true. A null action leaves
     * m_currentAction as an earlier call set it, and a null task array leaves the list empty so
     * show() displays nothing.
     */
    public boolean initialize(com.norbevia.crconfig.data.ICnfgAction action, ICnfgTask[] tasks) {

        if(CnfgLog.isDebugEnabled()) CnfgLog.debug("CnfgTaskDialog::initialize()");

        m_taskList.clear();
        m_taskPanel.removeAll();
        // Cleared before reset() installs its listener, so clearing does not enable Details.
        m_detailsView.setText(null);
        // before the tasks start: what they report enables Details
        reset();
        m_detailsPanel.setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));

        if (null != action) {
            m_currentAction = action;

            if (null != tasks) {
                // Example: 3 tasks give a 94-pixel task pane, while 5 or more keep 144 and rely on
                // the scrollbar.
                if (tasks.length < 5) {
                    m_scrollTaskPane.setPreferredSize(new Dimension(PREFERRED_WIDTH, 94));
                } else {
                    m_scrollTaskPane.setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));
                }

                // Each label goes in its own GridBagLayout row i, with 5 pixels of space above it.
                for (int i = 0; i < tasks.length; i++) {
                    CnfgTaskLabel tl = new CnfgTaskLabel(tasks[i]);
                    m_taskList.add(tl);
                    m_tasksLeft++;
                    m_taskPanel.add(tl, new GridBagConstraints(0, i, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
                }
                validate();
            }

            // Only the following actions use a feedback port.
            String sActionName = m_currentAction.getName();
            if (sActionName.equalsIgnoreCase("start") ||
                sActionName.equalsIgnoreCase("stop") ||
                sActionName.equalsIgnoreCase("restart")) {
                grabUDPPort(sActionName);
            }
        }

        return true;
    }

    /**
     * One feedback object is created lazily and reused; each call refreshes it with the current
     * label, the task list, the details area and this dialog, so call it after updating the task
     * status.
     */
    public ICnfgFeedback getFeedback() {
        if (null == m_feedback) {
            m_feedback = new CnfgTaskFeedback();
        }

        // The cast works because m_taskList is always created as an ArrayList.
        m_feedback.setValues(m_currentTask, (ArrayList)m_taskList, m_detailsView, this);

        return m_feedback;
    }

    public void setCancellable(boolean cancellable) {
        m_cancellable = cancellable;
    }

    /**
     * Once the last task runs, Cancel is disabled and Terminate refuses to cancel until end clears
     * the flag.
     */
    public void lastTaskDisabled() {
        m_closeButton.setEnabled(false);
        m_isLastTaskRunning=true;
    }

    /**
     * Shows the neutral icon and an enabled Continue button, and opens the details if they are
     * hidden so the output can be read, scrolled to its end.
     */
    public void pauseToCloseOrContinue() {
        m_icon.setIcon((Icon)CnfgTaskLabel.getIconMap().get("none64.gif"));
        m_continueButton.setVisible(true);
        m_continueButton.setEnabled(true);
        // if details panel isn't visible - display it and update the details button
        if (!m_detailsPanel.isVisible()) {
            m_detailsPanel.setVisible(true);
            m_detailsButton.setText(m_detailsCaption[1]);
            m_detailsButton.setMnemonic(m_detailsAccel[1]);
            m_detailsButton.setDisplayedMnemonicIndex(m_detailsAccelIndex[1]);
            packIt();
            nudgeDialog(1);
            setScrollDetailsNeeded(true);
        }
    }

    /**
     * Sets the count the scroll listener subtracts from the list size.
     */
    public void setTasksLeft(int tasksLeftInList) {
        m_tasksLeft = tasksLeftInList;
    }

    public void continueRunning() {
        m_icon.setIcon((Icon)CnfgTaskLabel.getIconMap().get("progress.gif"));
    }

    /**
     * Only records the request; end reads the flag and hides the dialog instead of showing the
     * final status.
     */
    public void cancel() {
        m_bIsCancelled = true;
    }

    /**
     * Binds a UDP socket for feedback. Stop and restart try the configured feedbackPort once;
     * start searches up to 20 ports above logServerPort and saves a newly found port back to the
     * configuration. Either missing parameter ends the search with no socket.
     */
    private void grabUDPPort(String sOperation) {
        if(CnfgLog.isDebugEnabled()) CnfgLog.debug("CheckLogsThread::grabUDPPort("+sOperation+")");
        m_bFoundFeedBackPort = false;
        // The value of the feedbackPort parameter is a java.math.BigInteger.
        com.norbevia.crconfig.data.Parameter feedbackPortParm = com.norbevia.crconfig.data.DataManager.getInstance().findParm("feedbackPort");
        if (feedbackPortParm == null) {
            if(CnfgLog.isDebugEnabled()) CnfgLog.debug("CheckLogsThread::grabUDPPort() - couldn't find feedbackPortParm. Quit looking for a port.");
            return;
        }
        // The parameter value is read as a BigInteger and narrowed to int.
        int iOriginalPort = ((BigInteger)feedbackPortParm.getValue()).intValue();
        if(CnfgLog.isDebugEnabled()) CnfgLog.debug("CheckLogsThread::grabUDPPort() - Data model's feebackPort is "+iOriginalPort);

        int iNewPort;
        if (sOperation.equalsIgnoreCase("stop") || sOperation.equalsIgnoreCase("restart")) {
            // Try to grab the original port only once for 'stop' and 'restart' actions.
            iNewPort = iOriginalPort;
            try {
                // On success m_port and the found flag are set together; on SocketException both
                // stay as they were and the failure is only logged.
                m_ds = new DatagramSocket(iNewPort);
                m_port = iNewPort;
                m_bFoundFeedBackPort = true;
            }
            catch (SocketException e2) {
                if(CnfgLog.isDebugEnabled()) CnfgLog.debug("CheckLogsThread::grabUDPPort() - Port " + iNewPort + " not available, e is "+e2.getMessage());
            }
        }
        else if (sOperation.equalsIgnoreCase("start")) {
            // Look for a free port after the log server port, wrapping to the start of
            // the range when the log server port is 65535. Give up after 20 attempts.
            // A port different from the original one is saved to the configuration.
            com.norbevia.crconfig.data.Parameter logServerPortParm = com.norbevia.crconfig.data.DataManager.getInstance().findParm("logServerPort");
            if (logServerPortParm == null) {
                if(CnfgLog.isDebugEnabled()) CnfgLog.debug("CheckLogsThread::grabUDPPort() - couldn't find logServerPortParm. Quit looking for a port.");
                return;
            }
            int ilogServerPort = ((BigInteger)logServerPortParm.getValue()).intValue();
            if(CnfgLog.isDebugEnabled()) CnfgLog.debug("CheckLogsThread::grabUDPPort() - Data model's logServerPort is "+ilogServerPort);
            int iTicks = 0;
            // Example: logServerPort 8080 tries 8081 through 8100; 65535 restarts at 0 and tries 1
            // through 20. The loop stops at the first port that binds.
            iNewPort = ilogServerPort==65535?0:ilogServerPort;
            while (!m_bFoundFeedBackPort && iTicks!=20) {
                iNewPort++;
                iTicks++;
                try {
                    m_ds = new DatagramSocket(iNewPort);
                    m_port = iNewPort;
                    m_bFoundFeedBackPort = true;
                }
                catch (SocketException e2) {
                    if(CnfgLog.isDebugEnabled()) CnfgLog.debug("CheckLogsThread::grapUDPPort() - Attempt # "+iTicks+", Port " + iNewPort + " not available, e is "+e2.getMessage());
                }
            }
            // Only a port that differs from the configured one is saved; reusing the original
            // needs no write.
            if (m_bFoundFeedBackPort && iOriginalPort!=iNewPort) {
                if(CnfgLog.isDebugEnabled()) CnfgLog.debug("CheckLogsThread::grabUDPPort() - new port (" + iNewPort + ") is different than the original port (" + iOriginalPort + "). Need to serialize to disk.");
                try {
                    // The dirty flag is read before saving and restored afterwards, so recording
                    // the port does not change whether the configuration counts as modified.
                    boolean bWasDirty = com.norbevia.crconfig.data.DataManager.getInstance().isConfigDirty();
                    com.norbevia.crconfig.data.DataManager.getInstance().saveFeedBackPort(iNewPort);
                    org.dom4j.Element e = org.dom4j.DocumentHelper.createElement("value");
                    e.setText(Integer.toString(iNewPort));
                    feedbackPortParm.setValue(e);
                    com.norbevia.crconfig.data.DataManager.getInstance().setConfigDirtyFlag(bWasDirty);
                }
                catch (com.norbevia.crconfig.data.DataManagerException dme) {
                    if(CnfgLog.isDebugEnabled()) CnfgLog.debug("DataManager::createCMUpgradeTask() - Unable to serialize the feedback port, e is "+dme.getMessage());
                    // If saving fails, the socket is closed and the state reset, so a port the
                    // configuration does not record is never used.
                    if (m_ds != null) {
                        if(CnfgLog.isDebugEnabled()) CnfgLog.debug("CheckLogsThread.m_ds.close() - freeing up the socket.");
                        m_ds.close();
                        m_ds = null;
                    }
                    m_port = DEFAULT_FEEDBACK_PORT;
                    m_bFoundFeedBackPort = false;
                }
            }
        }

        if (!m_bFoundFeedBackPort) {
            if(CnfgLog.isDebugEnabled()) CnfgLog.debug("CheckLogsThread::grabUDPPort() - Was unable to find a free port.");
        }
        else {
            if(CnfgLog.isDebugEnabled()) CnfgLog.debug("CheckLogsThread::grabUDPPort() - Found a free port : "+m_port);
        }
    }

    /**
     * Bound to Escape in dialogInit; it calls Terminate only while the current action is running
     * and the close button is enabled.
     */
    private class CancelListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The keyboard action is registered on the content pane, so events from other sources
            // are ignored.
            if (e.getSource() == (JComponent)getContentPane()) {
                if (m_currentAction != null && m_currentAction.getStatus() == CnfgActionEngine.TASK_STATUS_CURRENT && m_closeButton.isEnabled()) {
                    Terminate();
                }
            }
        }
    }

    /**
     * Failures reported through updateTaskStatus since the last begin().
     */
    public int getNumberOfFailedTasks() {
        return m_numFailedTasks;
    }
}
