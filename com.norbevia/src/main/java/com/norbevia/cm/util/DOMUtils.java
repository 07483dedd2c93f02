/*
 * Walks the direct children of a DOM node in document order, wrapping a sibling-chain iterator in
 * FilteringIterator instances that keep only elements, optionally with a given local name and
 * namespace URI. The element methods return the first such child or null.
 */
package com.norbevia.cm.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DOMUtils
{

	/**
	 * Follows the first-child and next-sibling links only, so descendants below the direct
	 * children are never visited; remove is unsupported.
	 */
	public static class NodeIterator implements Iterator<Node>
	{
		public NodeIterator(Node node)
		{
			this.node_ = node.getFirstChild();
		}

		public boolean hasNext()
		{
			return this.node_ != null;
		}

		public Node next()
		{
			if (this.node_ != null)
			{
				Node n = this.node_;
				this.node_ = n.getNextSibling();
				return n;
			}
			else
				throw new NoSuchElementException();
		}

		public void remove()
		{
			throw new UnsupportedOperationException();
		}

		private Node node_;
	}

	public static Iterator<Node> elementIterator(Node node)
	{
		Iterator<Node> it = new NodeIterator(node);
		return new FilteringIterator<Node>(it)
		{
			@Override
			public boolean matches(Object obj)
			{
				return ((Node) obj).getNodeType() == Node.ELEMENT_NODE;
			}
		};
	}

	/**
	 * Matches on local name alone, so "item" matches both an unprefixed and a prefixed item child
	 * regardless of namespace.
	 */
	public static Iterator<Node> elementIterator(Node node, String name)
	{
		Iterator<Node> it = new NodeIterator(node);
		return new FilteringIterator<Node>(it)
		{
			@Override
			public boolean matches(Object obj)
			{
				Node n = (Node) obj;
				return n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals(name);
			}
		};
	}

	/**
	 * A null namespace matches only elements that have no namespace URI; otherwise the URI must be
	 * equal.
	 */
	public static Iterator<Node> elementIterator(Node node, final String name, final String namespace)
	{
		Iterator<Node> it = new NodeIterator(node);
		return new FilteringIterator<Node>(it)
		{
			@Override
			public boolean matches(Object obj)
			{
				Node n = (Node) obj;
				if (n.getNodeType() == Node.ELEMENT_NODE && n.getLocalName().equals(name))
				{
					String ns = n.getNamespaceURI();
					if (namespace == null)
						return ns == null;
					else
						return namespace.equals(ns);
				}
				else
					return false;
			}
		};
	}

	/**
	 * Returns the first direct child element with this local name, or null when there is none;
	 * deeper elements are not searched.
	 */
	public static Element element(Node node, String name)
	{
		Iterator<Node> it = elementIterator(node, name);
		if (it.hasNext())
			return (Element) it.next();
		else
			return null;
	}

	public static Element element(Node node, String name, String namespace)
	{
		Iterator<Node> it = elementIterator(node, name, namespace);
		if (it.hasNext())
			return (Element) it.next();
		else
			return null;
	}
}
