/*
 * Eclipse view that shows five monitoring panels as tabs, next to a trigger-and-filter panel in a
 * horizontal sash, and drives their polling. Polling uses the SWT display timer: the Poll toggle
 * starts pollTimer, whose run polls and then re-arms itself while the toggle stays checked. A
 * change to the poll interval preference restarts the timer. Selecting a tab keeps m_currentTab
 * and the side panel's filter list in step, and refresh, export and single-tab polling all act on
 * m_currentTab. A logoff clears every panel on the UI thread, and dispose stops the timer and
 * removes both listeners registered in the constructor.
 */
package com.norbevia.cm.cmtop.views;

import com.norbevia.cm.cmtools.core.communication.CMCommunicator;
import com.norbevia.cm.cmtools.core.communication.CMLogonLogoffListener;
import com.norbevia.cm.cmtop.CMTopPlugin;
import com.norbevia.cm.cmtop.ui.filters.CMTopRowFilterList;
import com.norbevia.cm.cmtop.ui.filters.CMTopRowFilterListProvider;
import com.norbevia.cm.cmtop.ui.panels.AbstractCMTopPanel;
import com.norbevia.cm.cmtop.ui.panels.CMTopPerfReportPanel;
import com.norbevia.cm.cmtop.ui.panels.CMTopRequestsPanel;
import com.norbevia.cm.cmtop.ui.panels.CMTopSessionsPanel;
import com.norbevia.cm.cmtop.ui.panels.CMTopStackTracePanel;
import com.norbevia.cm.cmtop.ui.panels.CMTopSystemPanel;
import com.norbevia.cm.cmtop.ui.panels.TriggerAndFilterPanel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.part.ViewPart;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class CMTopView extends ViewPart implements CMLogonLogoffListener,
                                                   CMTopRowFilterListProvider
{
    public static final String ID = "CMTopView";    //$NON-NLS-1$
    
	private CTabFolder m_tabFolder; 
	
	private Clipboard clip;	

	// Actions
	private Action enablePollingAction;
	private Action refreshAction;
	private Action exportAction;
	private Action showHideTriggers;
	
	// Polling
	private int m_pollInterval = -1;
	
	// Panels in this view
	private AbstractCMTopPanel m_currentTab;
	/**
	 * Filled in tab order by createPartControl and used to clear every panel on logoff.
	 */
	private List<AbstractCMTopPanel> m_panels;
	
	private Composite m_UIParent;
	
	// Weights array for SashForm
	private SashForm split;
	/**
	 * The weights are side panel versus tabs: 1 to 5 gives the side panel one sixth of the width,
	 * and 0 to 1 hides it.
	 */
	private final static int[] TRIG_VISIBLE_RATIOS = {1, 5};
	private final static int[] TRIG_NOT_VISIBLE_RATIOS = {0, 1};
	
	// Preference store
	private IPreferenceStore m_prefStore = CMTopPlugin.getDefault().getPreferenceStore();	
	
	// Panels
	private CMTopRequestsPanel m_requestPanel;
	private CMTopSessionsPanel m_sessionPanel;
	private CMTopSystemPanel m_systemPanel;
	private CMTopPerfReportPanel m_perfPanel;
	private CMTopStackTracePanel m_stackTracePanel;
	
	/**
	 * Each run polls once and reschedules itself only while the toggle is checked, so unchecking
	 * the toggle ends the chain after the current tick.
	 */
	private final Runnable pollTimer = new Runnable()
	{
		public void run()
		{
			handlePoll();
			if ( enablePollingAction.isChecked() )
			{
				renewPollingTimer();
			}
		}
	};
	
	private IPropertyChangeListener m_propListener = new IPropertyChangeListener()
	{
		
		public void propertyChange(PropertyChangeEvent event)
		{
			// check which property changed and react accordingly
			String propName = event.getProperty();
			
			// Only the poll interval key is handled. The poll-all-tabs setting needs no listener
			// because handlePoll reads it at every poll.
			if (propName.equals("CMTOP_POLLINTERVAL"))
			{
				changePollInterval( m_prefStore.getInt("CMTOP_POLLINTERVAL") );
			}
				
		}
		
	};

	public CMTopView()
	{
		super();
		// The interval is passed to timerExec, which takes milliseconds. The two registrations
		// below are undone in dispose.
		m_pollInterval = m_prefStore.getInt("CMTOP_POLLINTERVAL");
		m_prefStore.addPropertyChangeListener(m_propListener);
		CMCommunicator.getInstance().registerLogonLogoffListener(this);
	}	

	public void createPartControl(final Composite parent)
	{
	    m_UIParent = parent;
	    m_UIParent.setLayout(new FillLayout());
	       
		split = new SashForm(m_UIParent, SWT.HORIZONTAL);
		 
		// The side panel is created first so it sits on the left, matching the first entry of each
		// weights array.
		final TriggerAndFilterPanel trigfil = new TriggerAndFilterPanel(split, SWT.BORDER, this);
		m_panels = new ArrayList<AbstractCMTopPanel>();		

		clip = new Clipboard(parent.getDisplay());

		// create tab folder
		m_tabFolder = new CTabFolder(split, SWT.TOP);
		m_tabFolder.setSimple(false);
		m_tabFolder.addSelectionListener(new SelectionListener()
		{

            public void widgetDefaultSelected(SelectionEvent e)
            {
                widgetSelected(e);
            }

            public void widgetSelected(SelectionEvent e)
            {
                // The cast relies on every tab control being an AbstractCMTopPanel, which holds
                // for each tab added below.
                CMTopView.this.m_currentTab = (AbstractCMTopPanel) CMTopView.this.m_tabFolder.getSelection().getControl();
                boolean filtersSupported = CMTopView.this.m_currentTab.supportsFilters();
                trigfil.setFiltersTableEnabled( filtersSupported );
                if (filtersSupported)
                {
                    if (CMTopView.this.m_currentTab instanceof CMTopRowFilterList)
                    {
                        trigfil.setFilterList( (CMTopRowFilterList) CMTopView.this.m_currentTab );
                    }
                }
                else
                {
                    trigfil.setFilterList(null);
                }
            }
		    
		});
		
		
		CTabItem item = new CTabItem(m_tabFolder, SWT.NONE);
		item.setText("Requests"); //$NON-NLS-1$
		
		m_requestPanel = new CMTopRequestsPanel(m_tabFolder, this);
		m_panels.add(m_requestPanel);
		item.setControl(m_requestPanel);
		
		item = new CTabItem(m_tabFolder, SWT.NONE);
		item.setText("Sessions"); //$NON-NLS-1$
	    m_sessionPanel = new CMTopSessionsPanel(m_tabFolder, this);
		m_panels.add(m_sessionPanel);
		item.setControl(m_sessionPanel);
		
		item = new CTabItem(m_tabFolder, SWT.NONE);
		item.setText("System"); //$NON-NLS-1$
		m_systemPanel = new CMTopSystemPanel(m_tabFolder, this);
		m_panels.add(m_systemPanel);
		item.setControl(m_systemPanel);
		
		item = new CTabItem(m_tabFolder, SWT.NONE);
		item.setText("Counters"); //$NON-NLS-1$
		m_perfPanel = new CMTopPerfReportPanel(m_tabFolder, this);
		m_panels.add(m_perfPanel);
		item.setControl(m_perfPanel);
		
		item = new CTabItem(m_tabFolder, SWT.NONE);
		item.setText("Stack Trace"); //$NON-NLS-1$
	    m_stackTracePanel = new CMTopStackTracePanel(m_tabFolder, this);
		m_panels.add(m_stackTracePanel);
		item.setControl(m_stackTracePanel);
		
		// Calling setSelection from code does not fire selection listeners, so the current tab and
		// the filter list are set by hand here.
		m_tabFolder.setSelection(0);
		m_currentTab = m_requestPanel;
        trigfil.setFilterList(m_requestPanel);
        // The side panel starts hidden, which matches the showHideTriggers toggle starting
        // unchecked.
        split.setWeights(TRIG_NOT_VISIBLE_RATIOS);
		
		// The actions must exist before contributeToActionBars adds them to the toolbar.
		makeActions();
		contributeToActionBars();
	}
	
	public CMTopRowFilterList getListForSubject(String subject)
	{
	    // The subjects match the tab titles, but only Requests and Sessions have filter lists; any
	    // other subject returns null. A null subject throws NullPointerException.
	    if (subject.equals("Requests"))
	    {
	        return m_requestPanel;
	    }
	    else if (subject.equals("Sessions"))
	    {
	        return m_sessionPanel;
	    }
	    else
	    {
	        return null;
	    }
	}
	
	/**
	 * The timer is restarted only while polling is on. Otherwise the new interval takes effect the
	 * next time polling is enabled.
	 */
	private void changePollInterval(int newTime)
	{
		m_pollInterval = newTime;
		if ( enablePollingAction.isChecked() ) 
		{
			stopPollingTimer();
			renewPollingTimer();
		}
	}
	
	public void postToClipboard(String text)
	{
		TextTransfer transfer;
		transfer = TextTransfer.getInstance();
		
		// Replaces the clipboard contents with the text as plain text.
		clip.setContents(new Object[] {text}, new Transfer[] {transfer});
	}

	
	private void contributeToActionBars()
	{
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());
	}

	
	private void fillLocalPullDown(IMenuManager manager)
	{

	}


	private void fillLocalToolBar(IToolBarManager manager)
	{		
		manager.add(enablePollingAction);
		manager.add(showHideTriggers);
		manager.add(refreshAction);
		manager.add(exportAction);
	}
	
	private void clearAllPanelData()
	{
		for (int i = 0; i < m_panels.size(); ++i)
		{
			AbstractCMTopPanel cur = m_panels.get(i);
			cur.clearData();
		}
	}

	private void makeActions()
	{		
		/**
		 * Enable polling action.
		 * Triggers execution of first handlePoll() and restarts timer.
		 */
		enablePollingAction = new Action("Enable Polling", Action.AS_CHECK_BOX) //$NON-NLS-1$
		{
			public void run()
			{
				// The timer is armed before the immediate poll, so the next poll comes one
				// interval after this one.
				if ( isChecked() )
				{
					renewPollingTimer();
					handlePoll();
				}
				else
				{ 
					stopPollingTimer();
				}
			}	
		};	
		enablePollingAction.setText("Poll"); //$NON-NLS-1$
		enablePollingAction.setToolTipText("Poll CM"); //$NON-NLS-1$
		ImageDescriptor pollImage = 
			AbstractUIPlugin.imageDescriptorFromPlugin("com.norbevia.cm.cmtop",
					"icons/action_test.gif"); //$NON-NLS-1$
		enablePollingAction.setImageDescriptor(pollImage);
		
		refreshAction = new Action()
		{
			public void run()
			{
				handlePoll();
			}
		};
		refreshAction.setText("Refresh"); //$NON-NLS-1$
		refreshAction.setToolTipText("Refresh"); //$NON-NLS-1$
		ImageDescriptor refreshImage = 
			AbstractUIPlugin.imageDescriptorFromPlugin("com.norbevia.cm.cmtop",
					"icons/refresh.gif"); //$NON-NLS-1$
		refreshAction.setImageDescriptor(refreshImage);		
		
		exportAction = new Action()
		{
			public void run()
			{
				handleExport();				
			}
		};
		exportAction.setText("Export"); //$NON-NLS-1$
		exportAction.setToolTipText("Export to Text File"); //$NON-NLS-1$
		ImageDescriptor exportImage = 
			AbstractUIPlugin.imageDescriptorFromPlugin("com.norbevia.cm.cmtop",
					"icons/icon_export.gif"); //$NON-NLS-1$
		exportAction.setImageDescriptor(exportImage);
	
		showHideTriggers = new Action("Show/Hide Triggers and Filters", Action.AS_CHECK_BOX)
		{
		    public void run()
		    {
		        if (isChecked())
		        {
		            split.setWeights(TRIG_VISIBLE_RATIOS);
		        }
		        else
		        {
                    split.setWeights(TRIG_NOT_VISIBLE_RATIOS);
		        }
		    }
		    
		};
		showHideTriggers.setToolTipText("Show/Hide Triggers and Filters"); //$NON-NLS-1$
		ImageDescriptor triggerImage = 
			AbstractUIPlugin.imageDescriptorFromPlugin("com.norbevia.cm.cmtop",
					"icons/filterTrigger.gif"); //$NON-NLS-1$
		showHideTriggers.setImageDescriptor(triggerImage);
	}
	
	private void handleExport()
	{
		try
		{
			// Only the visible tab is exported. An IOException shows an error dialog, and any
			// other exception propagates.
			m_currentTab.exportPressed();
		}
		catch (IOException e)
		{
			showMessage("ERROR: Unable to save the file.");
		}
	}
	
	private void handlePoll()
	{
		// The preference is read at every poll, so changing it takes effect at the next tick
		// without a restart.
		boolean bPollAllTabs = m_prefStore.getBoolean("CMTOP_POLLALLTABS");
		if(bPollAllTabs)
		{
			pollAllTabs();
		}
		else
		{
			m_currentTab.doPoll();
		}
	}
	
	private void pollAllTabs()
	{
		CTabItem[] tabs = m_tabFolder.getItems();
		for(int i =0;i<tabs.length;i++)
		{
			// Polls every tab in tab order, whichever tab is visible.
			AbstractCMTopPanel tab = (AbstractCMTopPanel)tabs[i].getControl();
			tab.doPoll();
		}
	}
	
	private void endPolling()
	{
		if ( enablePollingAction.isChecked() )
		{
			// Calling setChecked from code does not call the action's run, so the timer is stopped
			// explicitly here.
			enablePollingAction.setChecked(false);
			stopPollingTimer();
		}		
	}
	
	private void renewPollingTimer()
	{
        // Display.getCurrent() is null off the UI thread, so this must run on it. Scheduling the
        // same runnable again replaces its pending run.
        Display.getCurrent().timerExec(m_pollInterval, pollTimer);		
	}
	
	private void stopPollingTimer()
	{
        // A negative delay cancels any pending run of pollTimer.
        Display.getCurrent().timerExec(-1, pollTimer);
	}
	
	
	public void showMessage(String message)
	{
		MessageDialog.openError(m_tabFolder.getShell(), "com.norbevia.cm.cmtop", message);
	}
	
	public void childShowErrorMessage(String childName, String message)
	{
		this.childShowErrorMessage(childName, message, false);
	}
	
	public void childShowErrorMessage(String childName, String message, boolean endPolling)
	{
		if (endPolling)
		{
			endPolling();
		}
		
		// The dialog is shown only when polling is off or has just been ended, so a running poll
		// does not open a dialog at every tick.
		if (!enablePollingAction.isChecked() || endPolling)
		{
			MessageDialog.openError( m_tabFolder.getShell(), 
					"CMTop - " + childName,  
					message);
		}
	}
	

	public void setFocus()
	{
		m_tabFolder.setFocus();
	}
	
	public void dispose()
	{
		stopPollingTimer();
		m_prefStore.removePropertyChangeListener(m_propListener);
		CMCommunicator.getInstance().removeLogonLogoffListener(this);
		super.dispose();
	}
	
	/**
	 * Called by the communicator. asyncExec moves the clearing onto the UI thread that owns the
	 * panels.
	 */
	public void loggedOff()
	{
	    // You should not change the UI from inside another thread.
	    m_UIParent.getDisplay().asyncExec(
	    		new Runnable()
	    		{
	    			public void run()
	    			{
	    				clearAllPanelData();
	    			}
	    		}
	    );
	}

	public void loggedOn()
	{
		
	}

}
