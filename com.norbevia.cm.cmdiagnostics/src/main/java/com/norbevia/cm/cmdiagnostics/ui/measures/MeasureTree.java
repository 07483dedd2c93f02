/*
 * Shows one or more Measure objects in a JFace TreeViewer as read-only trees of labelled nodes,
 * and reports the viewer's selection to its own listeners as a selection of Measure objects. Input
 * given through setSelection or clear goes to the viewer. The viewer's ContentProvider then builds
 * a fresh TreeItem tree for each Measure through convertToTree and the describe methods. Only a
 * root node holds its Measure, and every other node reaches it by walking up its parents.
 * translateSelection relies on this to map any selected node, heading or leaf, back to a Measure.
 * Viewer selection events arrive at selectionChanged and are re-sent to the listeners registered
 * here, with this object as their source.
 */
package com.norbevia.cm.cmdiagnostics.ui.measures;

import com.norbevia.cm.cmdiagnostics.CMDiagnosticsPlugin;
import com.norbevia.cm.cmdiagnostics.model.Counter;
import com.norbevia.cm.cmdiagnostics.model.Measure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class MeasureTree implements ISelectionProvider,
                                    ISelectionChangedListener
{

    /**
     * Stuct for all the various elements that make up the Measures Tree
     * or that hang underneath it.
     */
    private class TreeItem
    {
        boolean isRoot;
        TreeItem parent;
        ArrayList<TreeItem> children;
        Image image;
        String name;
        Measure represents; //Only populated in root tree items.
        /**
         * Adds itself to the parent's children list, so the parent must have been built as a
         * non-leaf or that list is null. A leaf keeps children null, which hasChildren reports as
         * having no children.
         */
        TreeItem(TreeItem parent, String label, boolean isLeaf) 
        { 
        	this.parent = parent;
        	this.name = label; 
            if ( parent == null ) {
                this.isRoot = true;
            } else {
                parent.children.add(this);
            }
            if (!isLeaf)
                children = new ArrayList<TreeItem>();
        }

        /**
         * Recurses up the parent chain until it reaches a node with represents set, which only
         * convertToTree does, on the root. For example, a counter leaf goes leaf, then "Counters",
         * then root, and returns the root's Measure.
         */
        Measure getMeasure()
        {
            if ( represents == null )
                return parent.getMeasure();
            else
                return represents;
        }
    }
    
    class TreeLabelProvider extends LabelProvider 
    {
        public String getText(Object obj) 
        {
            return ((TreeItem)obj).name;
        }
        /**
         * Nodes given no image of their own fall back to the registry's "DOT" image. This covers
         * every leaf and the per-kind filter subheadings, which addFilters creates without an
         * image.
         */
        public Image getImage(Object obj)
        {
            TreeItem ti = (TreeItem)obj;
            if ( ti.image != null ) 
                return ti.image;
            else 
                return imageRegistry.get("DOT");
        }
    }
    
    class ContentProvider implements ITreeContentProvider 
    {
        public Object[] getChildren(Object parentElement) 
        {
            TreeItem ti = (TreeItem)parentElement;
            return ti.children.toArray();
        }
        
	    public Object getParent(Object element) 
	    {
	        return ((TreeItem)element).parent;
	    }
	    public boolean hasChildren(Object element) 
	    {
	        TreeItem ti = (TreeItem)element;
	        return ti.children != null && !ti.children.isEmpty();
	    }
	    
	    /**
	     * Accepts null, a List whose elements are cast to Measure, or a single Measure, and
	     * returns an empty array for any other input. Trees are rebuilt from the Measure on every
	     * call rather than kept between calls.
	     */
	    public Object[] getElements(Object inputElement) 
	    {
	        if (inputElement == null) 
	            return new Object[]{};
	        if (inputElement instanceof List)
	        {
		        List<Measure> elements = (List<Measure>) inputElement;
		        Object[] objects = new TreeItem[elements.size()];
		        for (int i=0; i<elements.size();i++)
		            objects[i] = convertToTree(elements.get(i));
		        return objects;
	        }
	        if (inputElement instanceof Measure)
	        {
	            return new Object[]{convertToTree((Measure)inputElement)};
	        }
	        return new Object[]{};
	    }
	    public void dispose() {}
	    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}

    }

    /**
     * Fetched while the object is being initialised, so the plugin's default instance must already
     * exist when a MeasureTree is constructed.
     */
    private ImageRegistry imageRegistry = CMDiagnosticsPlugin.getDefault().getImageRegistry();
    private TreeViewer tree;
    private ArrayList<ISelectionChangedListener> listeners;
    private Image measureIcon;
    
    public MeasureTree(Composite parent)
    {
        setMeasureIcon(imageRegistry.get("MEASURES"));
        tree = new TreeViewer(parent);                     
        tree.setContentProvider(new ContentProvider());
        tree.setLabelProvider(new TreeLabelProvider());
        tree.addSelectionChangedListener(this);
        listeners = new ArrayList<ISelectionChangedListener>();
    }
    
    public ISelection getSelection() 
    {
        return translateSelection(tree.getSelection());
    }
    
    /**
     * An empty selection is returned unchanged. Otherwise each selected TreeItem becomes its
     * Measure, and duplicates are kept: selecting "Counters" and a counter leaf under it yields
     * [m, m].
     */
    private ISelection translateSelection(ISelection selection)
    {
        if ( selection.isEmpty() )
            return selection;
        List<Measure> measures = new ArrayList<Measure>();
        IStructuredSelection structuredSelection = (IStructuredSelection)selection;
        Iterator iterator = structuredSelection.iterator();
        while(iterator.hasNext())
            measures.add(((TreeItem)iterator.next()).getMeasure());
        return new StructuredSelection(measures);
    }

    public void addSelectionChangedListener(ISelectionChangedListener listener) 
    {
        listeners.add(listener);
    }
     
    public void removeSelectionChangedListener(ISelectionChangedListener listener) 
    {
        listeners.remove(listener);
    }
    
    /**
     * Only the first element is used, and only when it is a Measure; it becomes the viewer's
     * input, not its selection. A non-empty selection of anything else leaves the viewer
     * untouched, and an empty one clears the tree.
     */
    public void setSelection(ISelection selection) 
    {
        if (!selection.isEmpty())
        {
            Object obj = ((IStructuredSelection)selection).getFirstElement();
            if ( obj instanceof Measure )
                tree.setInput(obj);
        }
        else
        {
            clear();
        }
    }
    
    public void clear()
    {
        tree.setInput(null);
    }
    
    
    /**
     * The constructor registered this object with the viewer, so every viewer selection change
     * passes through here before reaching this object's listeners.
     */
    public void selectionChanged(SelectionChangedEvent event) 
    {
        SelectionChangedEvent ours = new SelectionChangedEvent(this, translateSelection(event.getSelection()));
        fireSelectionChanged(ours);
    }
    
    private void fireSelectionChanged(SelectionChangedEvent event)
    {
        for (ISelectionChangedListener listener : listeners)
            listener.selectionChanged(event);
    }

    /**
     * Returns the Measure behind the first selected node, or null when nothing is selected,
     * without building a selection object.
     */
    public Measure getFirstSelectedMeasure()
    {
    	IStructuredSelection selected = (IStructuredSelection)tree.getSelection();  
    	if (!selected.isEmpty())
    	{
    	    TreeItem selection = (TreeItem)selected.getFirstElement();
    	    return selection.getMeasure();
    	}    
    	return null;    	
    }

    public TreeViewer getTree()
    {
        return tree;
    }

    /**
     * The order of these calls fixes the order of the root's children: Counters, History, Filter,
     * Grouping, Log. Counters and History always appear; the other three appear only when the
     * measure reports them.
     */
    private TreeItem convertToTree(Measure measure)
    {
        TreeItem root = new TreeItem(null,measure.getName(),false);
        root.image = getMeasureIcon();
        root.represents = measure;
        describeCounters(measure, root);
        describeHistory(measure, root);
        describeFilters(measure, root);
        describeGrouping(measure, root);
        describeLogging(measure, root); 
        return root;
    }
    
    private void describeCounters(Measure measure, TreeItem root)
    {
        TreeItem counters = new TreeItem(root, "Counters",false);
        counters.image = imageRegistry.get("COUNTERS");
        for (Counter counter : measure.getCounters())
            new TreeItem(counters,counter.getName(),true);
    }

    private void describeHistory(Measure measure, TreeItem root)
    {
        TreeItem history = new TreeItem(root,"History",false);
        history.image = imageRegistry.get("HISTORY");
        // Both History leaves are always present, even when the interval values are zero.
        new TreeItem(history,measure.getNumberOfIntervals()+" intervals",true);
        new TreeItem(history,describeIntervalLength(measure) + " interval length",true);        
    }
   
    private void describeFilters(Measure measure, TreeItem root)
    {
        if (measure.hasFilters())
        {
        	TreeItem filter = new TreeItem(root,"Filter",false);
            filter.image = imageRegistry.get("FILTER");
            addFilters(filter,"User",measure.getUserFilters());
            addFilters(filter,"Component",measure.getComponentFilters());
            addFilters(filter,"Request",measure.getRequestFilters());
            addFilters(filter,"Command",measure.getCommandFilters());
        }
    }

    private void describeLogging(Measure measure, TreeItem root)
    {
        if (measure.getEnableLogging())
        {
        	TreeItem log = new TreeItem(root,"Log",false);
            log.image = imageRegistry.get("LOG");
            new TreeItem(log,"Log file: "+measure.getLogFile(),true);
            new TreeItem(log,"Format: "+measure.getLogFormat(),true);
            // Days per file appears only when rotation is on. The maximum count appears only when
            // rotation and limiting are both on.
            if (measure.getRotateLogFiles())
            {
                new TreeItem(log,measure.getDaysPerLogFile() + " days per log file",true);
                if (measure.getLimitLogFiles())
                    new TreeItem(log,measure.getMaxLogFiles() + " log files maximum",true);
            }
        }
    }
    private void describeGrouping(Measure measure, TreeItem root)
    {
        if (measure.hasGrouping())
        {
        	TreeItem grouping = new TreeItem(root,"Grouping",false);
            grouping.image = imageRegistry.get("GROUP");
            // getGroupyByUser is the accessor name as it stands; each enabled grouping kind adds
            // one leaf.
            if (measure.getGroupyByUser())
                new TreeItem(grouping,"User",true);
            if (measure.getGroupByComponent())
                new TreeItem(grouping,"Component",true);
            if (measure.getGroupByRequest())
                new TreeItem(grouping,"Request",true);
            if (measure.getGroupByCommand())
                new TreeItem(grouping,"Command",true);
        }
    }
    
    /**
     * Picks the largest unit in which the value is at least 1, and the unit word stays singular.
     * For example, 90000 ms is at least 60000, so it becomes 90000/60000.0 = "1.5 minute". A value
     * of 500 ms falls through to "500.0 millisecond", because the long is widened to a double.
     */
    private String describeIntervalLength(Measure measure)
    {
        long ms = measure.getIntervalLength();
        if (ms >= 60*60*1000)
            return Double.toString(ms/(60.0*60.0*1000.0))+" hour";
        if (ms >= 60*1000)
            return Double.toString(ms/(60.0*1000.0))+" minute";
        if (ms >= 1000)
            return Double.toString(ms/(1000.0))+" second";
        return Double.toString(ms)+" millisecond";        
    }
    

    /**
     * A filter kind with no values gets no subheading, so the "Filter" node can lack some kinds
     * entirely.
     */
    private void addFilters(TreeItem parent, String name, List<String> list)
    {
        if (!list.isEmpty())
        {
        	TreeItem filter = new TreeItem(parent,name,false);
            for (String value: list)
                new TreeItem(filter,value,true);
        }        
    }

	public void setMeasureIcon (Image icon) 
	{
		measureIcon = icon;
	}

	public Image getMeasureIcon() 
	{
		return measureIcon;
	}
   
    
}
