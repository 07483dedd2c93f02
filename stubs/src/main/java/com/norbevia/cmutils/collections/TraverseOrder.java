/*
 * Stand-in for the maker's utility library (com.norbevia.cmutils.collections): the orders in
 * which a tree given by a TreeNavigator can be walked. A node the filter rejects is skipped
 * together with its subtree; a null filter accepts every node. Each iterator works out the next
 * node when it returns one, so the caller may delete the node it was given in post-order, and
 * in level order children are read only when their level is reached.
 */
package com.norbevia.cmutils.collections;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.NoSuchElementException;

public enum TraverseOrder
{
	/**
	 * Parent first, then its subtrees from the first child on.
	 */
	preorder
	{
		<T> T first(Walk<T> walk)
		{
			return walk.accepted(walk.nav.getRoot());
		}

		<T> T after(Walk<T> walk, T node)
		{
			T child = walk.firstAccepted(walk.nav.getChild(node));
			if (child != null)
				return child;
			for (T current = node; current != null && current != walk.root; current = walk.nav.getParent(current))
			{
				T sibling = walk.firstAccepted(walk.nav.getSibling(current));
				if (sibling != null)
					return sibling;
			}
			return null;
		}
	},

	/**
	 * Subtrees from the first child on, then their parent; the root comes last.
	 */
	postorder
	{
		<T> T first(Walk<T> walk)
		{
			T root = walk.accepted(walk.nav.getRoot());
			return root == null ? null : walk.deepestFirst(root);
		}

		<T> T after(Walk<T> walk, T node)
		{
			if (node == walk.root)
				return null;
			T sibling = walk.firstAccepted(walk.nav.getSibling(node));
			return sibling != null ? walk.deepestFirst(sibling) : walk.nav.getParent(node);
		}
	},

	/**
	 * Breadth first: the root, then its children, then their children, and so on.
	 */
	levelorder
	{
		<T> T first(Walk<T> walk)
		{
			return walk.accepted(walk.nav.getRoot());
		}

		<T> T after(Walk<T> walk, T node)
		{
			walk.parents.add(node);
			while (walk.level.isEmpty() && !walk.parents.isEmpty())
			{
				T parent = walk.parents.poll();
				for (T child = walk.firstAccepted(walk.nav.getChild(parent)); child != null;
						child = walk.firstAccepted(walk.nav.getSibling(child)))
				{
					walk.level.add(child);
				}
			}
			return walk.level.poll();
		}
	};

	abstract <T> T first(Walk<T> walk);

	/**
	 * The node that follows the given one (levelorder reads children lazily, see Walk).
	 */
	abstract <T> T after(Walk<T> walk, T node);

	public <T> Iterable<T> createIterator(TreeNavigator<T> navigator)
	{
		return createIterator(navigator, null);
	}

	public <T> Iterable<T> createIterator(final TreeNavigator<T> navigator, final Filter<T> filter)
	{
		return new Iterable<T>()
		{
			public Iterator<T> iterator()
			{
				return new Walk<T>(TraverseOrder.this, navigator, filter);
			}
		};
	}

	static class Walk<T> implements Iterator<T>
	{
		final TraverseOrder order;
		final TreeNavigator<T> nav;
		final Filter<T> filter;
		final T root;
		// levelorder: nodes returned whose children are still to be read, and the nodes of the
		// level being returned
		final ArrayDeque<T> parents = new ArrayDeque<T>();
		final ArrayDeque<T> level = new ArrayDeque<T>();
		private T next;
		private T pending;

		Walk(TraverseOrder order, TreeNavigator<T> nav, Filter<T> filter)
		{
			this.order = order;
			this.nav = nav;
			this.filter = filter;
			this.root = nav.getRoot();
			this.next = order.first(this);
		}

		public boolean hasNext()
		{
			if (next == null && pending != null)
			{
				// levelorder asks for the following node only now, after the caller had the last one
				next = order.after(this, pending);
				pending = null;
			}
			return next != null;
		}

		public T next()
		{
			if (!hasNext())
				throw new NoSuchElementException();
			T result = next;
			if (order == levelorder)
			{
				pending = result;
				next = null;
			}
			else
			{
				next = order.after(this, result);
			}
			return result;
		}

		T accepted(T node)
		{
			return node != null && (filter == null || filter.accept(node)) ? node : null;
		}

		/**
		 * The node or its first following sibling that the filter accepts.
		 */
		T firstAccepted(T node)
		{
			while (node != null && accepted(node) == null)
				node = nav.getSibling(node);
			return node;
		}

		/**
		 * Follows accepted first children down from the node to the first node of its post-order.
		 */
		T deepestFirst(T node)
		{
			for (T child = firstAccepted(nav.getChild(node)); child != null; child = firstAccepted(nav.getChild(node)))
				node = child;
			return node;
		}
	}
}
