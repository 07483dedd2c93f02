/*
 * Node of an in-memory tree identified by search path, caching its properties, policies, object
 * class and load flags. addChild and removeChild keep the parent link in step with the children
 * list. Equality depends on search path alone, and isAncestorOf relies on this.
 * findNodeWithSearchPath descends only into subtrees whose path prefixes the target. getQueryPath
 * prefers a storeID property over the search path.
 */
package com.norbevia.cm.cmbrowser.data;

import com.norbevia.cm.cmtools.core.data.CMProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class CMBrowserTreeItem
{
	private String name;
	private CMBrowserTreeItem parent;
	private ArrayList<CMBrowserTreeItem> children;
	private String searchPath = null;
	private boolean hasChildren = false;
	private Policies policies;
	private boolean expanded = false;
	private String objectClass;
	private boolean hasBeenQueried = false;
	private boolean hasAllProperties = false;
	/**
	 * Keyed by property name, so adding a property with an existing name replaces the old one.
	 */
	private HashMap<String, CMProperty> properties = new HashMap<String, CMProperty>();
	
	public  CMBrowserTreeItem(String name, String searchPath)
	{
		setName(name);
		setSearchPath(searchPath);
		children = new ArrayList<CMBrowserTreeItem>();
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public void setObjectClass(String objectClass)
	{
		this.objectClass = objectClass;
	}

	public String getObjectClass()
	{
		return objectClass;
	}
	
	public void setParent(CMBrowserTreeItem parent)
	{
		this.parent = parent;
	}
	
	public CMBrowserTreeItem getParent()
	{
		return parent;
	}
	
	/**
	 * Sets the child's parent to this node but does not detach it from a previous parent's list.
	 */
	public void addChild(CMBrowserTreeItem child)
	{
		children.add(child);
		child.setParent(this);
	}
	
	public void removeChild(CMBrowserTreeItem child)
	{
		children.remove(child);
		child.setParent(null);
	}
	
	/**
	 * Takes index 0 each time because removeChild shrinks the list; going through removeChild also
	 * clears every child's parent link.
	 */
	public void clearChildren()
	{
		while (!children.isEmpty())
			removeChild(children.get(0));
	}
	
	public CMBrowserTreeItem[] getChildren()
	{
		return children.toArray(new CMBrowserTreeItem[children.size()]);
	}
	
	/**
	 * A read-only view that reflects later changes to the children but rejects edits, unlike the
	 * array copy from getChildren.
	 */
	public List<CMBrowserTreeItem> getChildrenAsList()
	{
		return Collections.unmodifiableList(children);
	}
	
	public CMBrowserTreeItem getChildWithName(String name)
	{
		for (Iterator iterator = children.iterator(); iterator.hasNext();)
		{
			CMBrowserTreeItem child = (CMBrowserTreeItem) iterator.next();
			if (child.getName().equals(name))
				return child;
		}
		
		return null;
	}
	
	/**
	 * @return true if this instance hasChildren was set to true, or 
	 * if there is at least one object in the list of children.
	 */
	public boolean hasChildren()
	{
		// The flag can report children even while the list is empty; either the flag or a
		// non-empty list is enough for true.
		if (!hasChildren && children.isEmpty())
			return false;
		return true;
	}
	
	public String getSearchPath()
	{
		return searchPath;
	}
	
	public void setSearchPath(String searchPath)
	{
		this.searchPath = searchPath;
	}
	
	public String getQueryPath()
	{
		// Example: a storeID property with value abc yields storeID("abc"); without one the plain
		// search path is returned.
		CMProperty prop = properties.get("storeID");
		if (prop != null)
			return "storeID(\"" + prop.getValue() + "\")";
		return searchPath;
	}
	
	public void setHasChildren(boolean hasChildren)
	{
		this.hasChildren = hasChildren;
	}
	
	public void setHasBeenQueried(boolean queried)
	{
		hasBeenQueried = queried;
	}
	
	public boolean hasBeenQueried()
	{
		return hasBeenQueried;
	}
	
	public void addProperty(CMProperty property)
	{
		properties.put(property.getName(), property);
	}
	
	public List<CMProperty> getProperties()
	{
		// Returns a new list, so callers may change it freely; its order follows the HashMap and
		// is not fixed.
		ArrayList<CMProperty> result = new ArrayList<CMProperty>();;
		result.addAll(properties.values());
		return result;
	}
	
	public List<CMProperty> getProperties(String[] names)
	{
		// Names with no stored property are skipped, so the result can be shorter than names but
		// keeps their order.
		ArrayList<CMProperty> props = new ArrayList<CMProperty>(names.length);
		for (int i=0; i<names.length; i++)
		{
			CMProperty prop = getProperty(names[i]);
			if (prop != null)
				props.add(prop);
		}
		return props;
	}
	
	public CMProperty getProperty(String propertyName)
	{
		return properties.get(propertyName);
	}
	
	public boolean hasAllProperties()
	{
		return hasAllProperties;
	}
	
	public void setHasAllProperties(boolean hasAllProperties)
	{
		this.hasAllProperties = hasAllProperties;
	}
	
	public boolean isExpanded()
	{
		return expanded;
	}
	
	public void setExpanded(boolean expanded)
	{
		this.expanded = expanded;
	}
	
	public boolean isAncestorOf(CMBrowserTreeItem other)
	{
		// Starts from other's parent and walks up until the root, returning false there; each step
		// compares by search path through equals.
		CMBrowserTreeItem walker = other;
		do
		{
			walker = walker.getParent();
			if (walker == null)
				return false;
		}
		while (!walker.equals(this));
		return true;
	}
	
	public CMBrowserTreeItem findNodeWithSearchPath(String searchPath)
	{
		if (getSearchPath().equals(searchPath))
			return this;
		
		// Plain string prefix test: only subtrees whose path begins the target are searched,
		// depth-first in child order, and the first match wins.
		if (searchPath.startsWith(getSearchPath()))
		{
			for (int i=0; i<children.size(); i++)
			{
				CMBrowserTreeItem child = children.get(i);
				CMBrowserTreeItem childResult = child.findNodeWithSearchPath(searchPath);
				if (childResult != null)
					return childResult;
			}
			return null;
		}
		else
			return null;
	}
	
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		String indent = "";
		buildString(indent, buffer);
		return buffer.toString();
	}
	
	public void buildString(String indent, StringBuffer buffer)
	{
		buffer.append(indent).append(getSearchPath());
		if (isExpanded())
			buffer.append("[expanded]");
		buffer.append("\n");
		// Each level adds "*---", so a grandchild line starts with "*---*---" followed by its
		// search path and an [expanded] mark if set.
		indent = indent + "*---";
		for (int i=0; i<children.size(); i++)
		{
			CMBrowserTreeItem child = children.get(i);
			child.buildString(indent, buffer);
		}
	}
	
	public boolean equals(Object object)
	{
		if (object instanceof CMBrowserTreeItem)
		{
			CMBrowserTreeItem other = (CMBrowserTreeItem)object;
			// Two items with the same search path are equal even if their names or parents differ.
			return other.getSearchPath().equals(getSearchPath());
		}
		return false;
	}
	
	public void setPolicies(Policies policies)
	{
		this.policies = policies;
	}
	
	public Policies getPolicies()
	{
		return policies;
	}
}
