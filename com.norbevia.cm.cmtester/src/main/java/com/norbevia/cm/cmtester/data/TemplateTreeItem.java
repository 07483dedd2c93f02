package com.norbevia.cm.cmtester.data;

import com.norbevia.cm.cmtools.ui.tree.TreeItem;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the template tree: a root per request namespace with a leaf per template.
 */
public class TemplateTreeItem implements TreeItem {

	/**
	 * The template name for a leaf, the namespace for a root.
	 */
	private String text;
	private TemplateTreeItem parent;
	private URL url;
	private List<TemplateTreeItem> children = new ArrayList<TemplateTreeItem>();

	/**
	 * A root for the templates of a namespace.
	 */
	public TemplateTreeItem(String namespace) {
		this.text = namespace;
	}

	/**
	 * A template, which adds itself to its namespace's root.
	 */
	public TemplateTreeItem(String name, TemplateTreeItem parent, URL url) {
		this.text = name;
		this.parent = parent;
		this.url = url;
		// Building a leaf is enough to attach it. Each construction adds another child, even with
		// the same name.
		parent.children.add(this);
	}

	public String getText() {
		return text;
	}

	public TreeItem getParent() {
		return parent;
	}

	public TreeItem[] getChildren() {
		// Returns a new array on each call, so changing it leaves the children untouched.
		return children.toArray(new TreeItem[children.size()]);
	}

	public boolean hasChildren() {
		return !children.isEmpty();
	}

	public String getImageId() {
		return null;
	}

	public URL getURL() {
		return url;
	}

	public boolean isRoot() {
		return parent == null;
	}

	/**
	 * @return "t:" followed by the namespace and name, which stays the same when the tree is read
	 *         again
	 */
	public String getTemplateItemID() {
		// A root "cm" gives "t:cm", and a template "query" under it gives "t:cm/query".
		return isRoot() ? "t:" + text : "t:" + parent.getText() + "/" + text;
	}
}
