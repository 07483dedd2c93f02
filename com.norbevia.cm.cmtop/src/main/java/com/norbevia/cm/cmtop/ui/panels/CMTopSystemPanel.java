/*
 * Shows system and JVM details in an SWT panel, filled from a SystemStateRequest sent through the
 * panel's communicator. constructGUI builds a scrolled container with two groups. The System group
 * holds caption and value labels. The JVM group holds memory labels, a memory bar graph and a
 * name/value properties table. doPoll sends the request with this panel as the callback.
 * notifyCompletion moves onto the display thread, stores the reply in m_state and redraws through
 * updateGUI, or shows the error. exportPressed and outputLogContent write m_state out, and
 * clearData resets it and every widget to blank.
 */
package com.norbevia.cm.cmtop.ui.panels;

import com.norbevia.cm.cmtools.core.exceptions.CMToolsException;
import com.norbevia.cm.cmtools.core.request.CMRequest;
import com.norbevia.cm.cmtop.CMTopPlugin;
import com.norbevia.cm.cmtop.core.data.CMSystemState;
import com.norbevia.cm.cmtop.core.io.CMSystemStateTextWriter;
import com.norbevia.cm.cmtop.core.request.SystemStateRequest;
import com.norbevia.cm.cmtop.ui.widgets.TrippleBarGraph;
import com.norbevia.cm.cmtop.views.CMTopView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * 
 *         CM Top panel showing system and JVM information.
 * 
 */
public class CMTopSystemPanel extends AbstractCMTopPanel
{

	private static final int COL_INDEX_NAME = 0;
	private static final int COL_INDEX_VALUE = 1;

	private Label label_info_CMBuild;
	private Label label_info_startTime;
	private Label label_info_curTime;
	private Label label_info_state;

	private Label label_jvm_totalMem;
	private Label label_jvm_freeMem;
	private Label label_jvm_maxMem;

	private TrippleBarGraph memoryBar;

	private Table table_jvm_properties;
	private TableViewer viewer_jvm_properties;
	private PropertiesTableRenderer renderer;

	private Group systemGroup;
	private Group jvmGroup;

	/**
	 * Groups digits with commas, so a byte count of 1048576 shows as "1,048,576"; it is only used
	 * inside updateGUI, which runs on the display thread.
	 */
	private DecimalFormat format = new DecimalFormat("#,###");

	/**
	 * Placeholder text that gives each value label a starting width, so the layout reserves room
	 * before real values arrive; it is also used to blank labels again.
	 */
	private static String BUNCH_OF_SPACES = "                          ";

	/**
	 * Last snapshot received without error; null before the first successful poll and after
	 * clearData, and both export paths check for that.
	 */
	private CMSystemState m_state;

	public CMTopSystemPanel(Composite parent, CMTopView parentView)
	{
		super(parent, parentView, "System");
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cmtop.ui.panels.AbstractCMTopPanel#constructGUI()
	 */
	protected void constructGUI()
	{
		GridData data;
	    GridLayout layout;

	    // FillLayout makes the scroller take the whole panel area.
	    setLayout(new FillLayout());

		ScrolledComposite scroller = new ScrolledComposite(this, SWT.V_SCROLL | SWT.H_SCROLL);
		Composite container = new Composite(scroller, SWT.NONE);
		layout = new GridLayout(1, false);
		container.setLayout(layout);

		// System info group

		layout = new GridLayout(2, false);
		systemGroup = createGroup(SWT.NONE, "System", layout, container);

		createLabel(SWT.NONE, "CM Build:", systemGroup);
		label_info_CMBuild = createLabel(SWT.NONE, BUNCH_OF_SPACES, systemGroup);
		createLabel(SWT.NONE, "Start Time:", systemGroup);
		label_info_startTime = createLabel(SWT.NONE, BUNCH_OF_SPACES, systemGroup);
		createLabel(SWT.NONE, "Current Time:", systemGroup);
		label_info_curTime = createLabel(SWT.NONE, BUNCH_OF_SPACES, systemGroup);
		createLabel(SWT.NONE, "State:", systemGroup);
		label_info_state = createLabel(SWT.NONE, BUNCH_OF_SPACES, systemGroup);

		// JVM group
		layout = new GridLayout(2, false);
		jvmGroup = createGroup(SWT.NONE, "JVM", layout, container);

		// The memory labels sit in their own two-column composite, so together they fill one cell
		// of jvmGroup's grid with memoryBar in the next cell.
		layout = new GridLayout(2, false);
		Composite c = new Composite(jvmGroup, SWT.NONE);
		c.setLayout(layout);

		createLabel(SWT.NONE, "Total Memory:", c);
		label_jvm_totalMem = createLabel(SWT.NONE, BUNCH_OF_SPACES, c);
		createLabel(SWT.NONE, "Free Memory:", c);
		label_jvm_freeMem = createLabel(SWT.NONE, BUNCH_OF_SPACES, c);
		createLabel(SWT.NONE, "Max Memory:", c);
		label_jvm_maxMem = createLabel(SWT.NONE, BUNCH_OF_SPACES, c);
		
		memoryBar = new TrippleBarGraph(jvmGroup, SWT.NONE);

		data = new GridData();
		data.minimumWidth = 200;
		data.widthHint = 200;
		data.minimumHeight = 50;
		data.heightHint = 50;
		memoryBar.setLayoutData(data);

		Label prop = createLabel(SWT.NONE, "Properties:", jvmGroup);
		data = new GridData();
		data.verticalAlignment = SWT.TOP;
		prop.setLayoutData(data);

		// An empty label fills the second column after "Properties:", so the table below starts on
		// a new row and can span both columns.
		createLabel(SWT.NONE, null, jvmGroup);

		data = new GridData();
		data.minimumWidth = 500;
		data.widthHint = 500;
		data.heightHint = 200;
		data.horizontalSpan = 2;

		table_jvm_properties = createTable(SWT.BORDER, true, true, jvmGroup);
		table_jvm_properties.setLayoutData(data);

		viewer_jvm_properties = new TableViewer(table_jvm_properties);

		TableColumn col = new TableColumn(table_jvm_properties, SWT.NONE);
		col.setText("Name");
		col.setWidth(250);

		col = new TableColumn(table_jvm_properties, SWT.NONE);
		col.setText("Value");
		col.setWidth(250);

		// One object serves as both content provider and label provider, so the array it builds
		// from the input is the same data it renders.
		renderer = new PropertiesTableRenderer();
		viewer_jvm_properties.setContentProvider(renderer);
		viewer_jvm_properties.setLabelProvider(renderer);

		// pack computes the preferred size, and setMinSize uses it so scrollbars appear when the
		// panel is smaller; the expand flags stretch the content when the panel is larger.
		container.pack();

		Point p = container.getSize();
		scroller.setMinSize(p);
		scroller.setContent(container);
		scroller.setExpandHorizontal(true);
		scroller.setExpandVertical(true);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cmtop.ui.panels.AbstractCMTopPanel#doPoll()
	 */
	public void doPoll()
	{
		SystemStateRequest request = new SystemStateRequest();
		// Passes this panel as the callback; the reply is handled in notifyCompletion below.
		getCommunicator().sendRequest(request, this);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cmtop.ui.panels.AbstractCMTopPanel#exportPressed()
	 */
	public void exportPressed() throws IOException
	{
		if(m_state == null)
		{
			m_parentView.childShowErrorMessage(getPanelName(), "There is nothing to save. Please refresh.");
			return;
		}

		FileDialog fd = new FileDialog(table_jvm_properties.getShell(), SWT.SAVE);
		// open returns null when the dialog is cancelled, in which case nothing is written.
		String path = fd.open();
		if(path != null)
		{
			File file = new File(path);
			// FileWriter replaces any existing file at the chosen path; an IOException goes to the
			// caller.
			FileWriter fw = new FileWriter(file);

			CMSystemStateTextWriter cmsstw = new CMSystemStateTextWriter(fw);
			cmsstw.write(m_state);
			cmsstw.flush();
			cmsstw.close();
		}
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cmtop.ui.panels.AbstractCMTopPanel#shouldLog()
	 */
	public boolean shouldLog()
	{
		// The preference is read on every call, so a change takes effect on the next log cycle.
		return CMTopPlugin.getDefault().getPreferenceStore().getBoolean("CMTOP_LOGSYSTEM");
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cmtop.ui.panels.AbstractCMTopPanel#outputLogContent(java.io.OutputStream)
	 */
	public void outputLogContent(OutputStream out) throws IOException
	{
		if(m_state == null)
		{
			return;
		}

		// The writer is flushed but not closed here.
		OutputStreamWriter osw = new OutputStreamWriter(out);
		CMSystemStateTextWriter cmsstw = new CMSystemStateTextWriter(osw);
		cmsstw.write(m_state);
		cmsstw.flush();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cmtop.ui.panels.AbstractCMTopPanel#getLogFilePrefix()
	 */
	public String getLogFilePrefix()
	{
		return "system";
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.norbevia.cm.cmtop.ui.panels.AbstractCMTopPanel#getPanelName()
	 */
	protected String getPanelName()
	{
		return "System";
	}

	public void clearData()
	{
		m_state = null;

		label_info_CMBuild.setText(BUNCH_OF_SPACES);
		label_info_curTime.setText(BUNCH_OF_SPACES);
		label_info_startTime.setText(BUNCH_OF_SPACES);
		label_info_state.setText(BUNCH_OF_SPACES);

		label_jvm_freeMem.setText(BUNCH_OF_SPACES);
		label_jvm_maxMem.setText(BUNCH_OF_SPACES);
		label_jvm_totalMem.setText(BUNCH_OF_SPACES);

		// An empty Properties makes the renderer rebuild a zero-length row array, which empties
		// the table.
		viewer_jvm_properties.setInput(new Properties());

		memoryBar.updateValues(0, 0, 0);
	}

	class Property
	{
		String name;
		String value;
	}

	/**
	 * Turns a Properties input into a cached Property array in inputChanged; getElements then
	 * returns that array whatever element it is passed.
	 */
	class PropertiesTableRenderer extends LabelProvider implements IStructuredContentProvider, ITableLabelProvider
	{
		/**
		 * Stays null until an input that is a Properties arrives; any other input keeps the
		 * previous array.
		 */
		private Property[] props;

		public Object[] getElements(Object inputElement)
		{
			return props;
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
		{
			if(newInput instanceof Properties)
			{
				Properties p = (Properties) newInput;
				Set keys = p.keySet();
				// One row per key, in whatever order the key set iterates.
				props = new Property[keys.size()];
				Iterator it = keys.iterator();
				int i = 0;
				while(it.hasNext())
				{
					props[i] = new Property();
					String name = (String) it.next();
					String value = p.getProperty(name);
					props[i].name = name;
					props[i].value = value;
					i++;
				}
			}
		}

		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}

		/**
		 * Index 0 gives the name, 1 the value, and any other index an empty string.
		 */
		public String getColumnText(Object element, int columnIndex)
		{
			Property p = (Property) element;
			switch(columnIndex)
			{
				case COL_INDEX_NAME:
					return p.name;
				case COL_INDEX_VALUE:
					return p.value;
			}
			return "";
		}
	}

	/**
	 * Touches widgets directly, so it must run on the display thread; notifyCompletion calls it
	 * through asyncExec.
	 */
	private void updateGUI(final CMSystemState state)
	{
		label_info_CMBuild.setText(state.info_buildNumber);
		label_info_curTime.setText(state.info_currentTime);
		label_info_startTime.setText(state.info_startTime);
		label_info_state.setText(state.info_state);
		// Re-packing lets the group resize to fit the new label texts.
		systemGroup.pack();

		if(state.jvmInfoPresent)
		{
			label_jvm_freeMem.setText(format.format(state.jvm_mem_free));
			label_jvm_maxMem.setText(format.format(state.jvm_mem_max));
			label_jvm_totalMem.setText(format.format(state.jvm_mem_total));
			viewer_jvm_properties.setInput(state.jvm_properties);
			// Arguments are max, total and used, where used = total - free; for example, total 512
			// and free 128 give used 384.
			memoryBar.updateValues(state.jvm_mem_max, state.jvm_mem_total, state.jvm_mem_total - state.jvm_mem_free);
			jvmGroup.pack();
		}
		else
		{
			label_jvm_freeMem.setText(BUNCH_OF_SPACES);
			label_jvm_maxMem.setText(BUNCH_OF_SPACES);
			label_jvm_totalMem.setText(BUNCH_OF_SPACES);
			viewer_jvm_properties.setInput(new Properties());
			memoryBar.updateValues(0, 0, 0);
			jvmGroup.pack();
		}
	}

	public void notifyCompletion(final CMRequest request, final CMToolsException e)
	{
		// The callback may come from a thread other than the display thread, so the state update
		// and redraw are queued with asyncExec.
		getDisplay().asyncExec(new Runnable()
		{
			public void run()
			{
				if(e == null)
				{
					// The cast relies on the request being the SystemStateRequest sent by doPoll.
					m_state = ((SystemStateRequest) request).getState();
					updateGUI(m_state);
				}
				else
				{
					m_parentView.childShowErrorMessage(getPanelName(), e.getMessage());
				}
			};
		});

		// This runs on the calling thread right away, so it can run before the queued update has
		// executed.
		super.notifyCompletion(request, e);
	}
}
