/*
 * Shows measures and templates in a two-branch JFace tree and exposes that tree's selection
 * through ISelectionProvider. Two fixed root containers hold references to this object's measure
 * and template lists. setMeasures and setTemplates therefore refill those lists in place and
 * refresh, rather than building new nodes. Template is a subtype of Measure, because its list is
 * stored as ArrayList<? extends Measure>, so each place that checks both types tests Template
 * first.
 */
package com.norbevia.cm.cmdiagnostics.ui.measures;

import com.norbevia.cm.cmdiagnostics.CMDiagnosticsPlugin;
import com.norbevia.cm.cmdiagnostics.model.Measure;
import com.norbevia.cm.cmdiagnostics.model.Template;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

public class MeasureAndTemplateTree implements ISelectionProvider {

	public static enum Branch { Measures, Templates, None };
	
	/**
	 * A root node: its caption and image feed the label provider, and its live list supplies its
	 * children.
	 */
	private class TreeContainer {
		String caption;
		Image image;
		ArrayList<? extends Measure> measures;
		
		TreeContainer(String caption, Image image, ArrayList<? extends Measure> measures) {
			this.caption = caption;
			this.image = image;
			this.measures = measures;
		}
	}
	
	class ContentProvider implements ITreeContentProvider {
		public Object[] getChildren(Object parentElement) {
			if (parentElement instanceof TreeContainer) {
				return ((TreeContainer)parentElement).measures.toArray();
			}
			return new Object[0];
		}

		/**
		 * Template must be tested first because every Template is also a Measure; swapping the
		 * checks would report Measures as the parent of templates.
		 */
		public Object getParent(Object element) {
			if (element instanceof Template)
				return templatesContainer;
			if (element instanceof Measure)
				return measuresContainer;
			return null;
		}

		/**
		 * An empty list makes hasChildren false, so that root shows no expand arrow.
		 */
		public boolean hasChildren(Object element) {
			if (element instanceof TreeContainer) {
				TreeContainer container = (TreeContainer)element;
				return !container.measures.isEmpty();
			}
			return false;
		}

		/**
		 * The input is ignored; both roots are always returned, even when their lists are empty.
		 */
		public Object[] getElements(Object inputElement) {
			return new Object[] { measuresContainer, templatesContainer };
		}

		public void dispose() {/* Do nothing */}

		public void inputChanged(Viewer viewer, Object oldInput,
				Object newInput) {/* Do nothing */}
	}
	
	class TreeLabelProvider extends LabelProvider {
		@Override
		public String getText(Object obj) {
			if (obj instanceof TreeContainer)
				return ((TreeContainer)obj).caption;
			if (obj instanceof Measure)
				return ((Measure)obj).getName();
			return null;
		}
		
		@Override
		public Image getImage(Object obj) {
			if (obj instanceof TreeContainer)
				return ((TreeContainer)obj).image;
			// Template comes before Measure here for the same subtype reason, so templates get the
			// TEMPLATE image.
			if (obj instanceof Template)
				return imageRegistry.get("TEMPLATE");
			if (obj instanceof Measure)
				return imageRegistry.get("MEASURES");
			return null;
		}
	}
	
	private ImageRegistry imageRegistry = CMDiagnosticsPlugin.getDefault().getImageRegistry();
	
	private TreeViewer tree;
	private TreeContainer measuresContainer;
	private TreeContainer templatesContainer;
	private ArrayList<Measure> measures;
	private ArrayList<Template> templates;
	
	public MeasureAndTemplateTree(Composite parent, int treeStyle) {
		tree = new TreeViewer(parent, treeStyle);
		tree.setContentProvider(new ContentProvider());
		tree.setLabelProvider(new TreeLabelProvider());
		
		measures = new ArrayList<Measure>();
		templates = new ArrayList<Template>();
		
		measuresContainer = new TreeContainer(
				"Measures",
				imageRegistry.get("MEASURES"),
				measures);
		templatesContainer = new TreeContainer(
				"Templates",
				imageRegistry.get("TEMPLATE"),
				templates);
		
		// Any non-null input makes the viewer ask the content provider for the two roots.
		tree.setInput(this);
	}
	
	/**
	 * Only the first selected element counts: a root is matched by identity, and a template is
	 * checked before a measure; an empty selection gives None.
	 */
	public Branch whichBranchSelected() {
		Object obj;
		ISelection selection = getSelection();
		if (!selection.isEmpty()) {
			// The first selected element is either a container or a measure/template
			obj = ((IStructuredSelection)selection).getFirstElement();
			if (obj instanceof TreeContainer) {
				if (obj == measuresContainer)
					return Branch.Measures;
				if (obj == templatesContainer)
					return Branch.Templates;
			} else {
				if (obj instanceof Template) {
					return Branch.Templates;
				} else 	if (obj instanceof Measure) {
						return Branch.Measures;
				}
			}
		}
		return Branch.None;
	}
	
	/**
	 * The existing list is refilled because measuresContainer holds a reference to it, so
	 * assigning a new list would leave the tree showing the old contents.
	 */
	public void setMeasures(Collection<Measure> measures) {
		this.measures.clear();
		this.measures.addAll(measures);
		tree.refresh();
		tree.expandAll();
	}
	
	/**
	 * This is refilled in place for the same reason, since templatesContainer holds this list.
	 */
	public void setTemplates(Collection<Template> templates) {
		this.templates.clear();
		this.templates.addAll(templates);
		tree.refresh();
		tree.expandAll();
	}
	
	public TreeViewer getTreeViewer() {
		return tree;
	}

	public ISelection getSelection() {
		return tree.getSelection();
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		tree.addSelectionChangedListener(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		tree.removeSelectionChangedListener(listener);
	}

	public void setSelection(ISelection selection) {
		tree.setSelection(selection);
	}
	
	/**
	 * A null input empties the tree, but the stored lists keep their contents.
	 */
	public void clear() {
		tree.setInput(null);
	}
	
	/**
	 * This returns the first selected element only when it is a Measure, templates included; a
	 * root or an empty selection gives null.
	 */
	public Measure getFirstSelection() {
		IStructuredSelection selected = (IStructuredSelection)tree.getSelection();
		if (!selected.isEmpty()) {
			Object obj = selected.getFirstElement();
			if (obj instanceof Measure)
				return (Measure) obj;
		}
		return null;
	}
}
