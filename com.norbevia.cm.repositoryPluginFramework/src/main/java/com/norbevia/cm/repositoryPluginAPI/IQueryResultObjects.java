package com.norbevia.cm.repositoryPluginAPI;

/**
 * This interface defines the collection of objects that can be scrolled through and checked for properties and data. 
 * This interface <b>must</b> be used with the {@link IQueryResult} type as returned by value from performing
 * a query on a repository.
 *
 *
 */
public interface IQueryResultObjects {
	/**
	 * Scrolls to the next object in the set of items held by this query result set.
	 * @return <code>true</code> move to the next object was able to be performed or <code>false</code>
	 * otherwise.  If <code>false</code> is returned, the implementation of 
	 * {@link IQueryResult#hasMoreItems() hasMoreItems()} should also return
	 * <code>false</code>.
	 * 
	 * This method should always be called before any property call.
	 */
	boolean next();
	
	/**
	 * After scrolling to a new position in the object, this method can be used to query 
	 * any properties of the object. 
	 * @param propertyName is the unique property name of the property to be interrogated
	 * @return The <code>Object</code> value of the named property or <code>null</code> if the hosting
	 * object is not an instance of PropertyHolder.
	 */
	Object getPropertyValue(String propertyName);
	
	/**
	 * Resets to initial position in the list of objects.
	 */
	void reset();
	
	/**
	 * @return
	 *   The number of items held by this result set.
	 */
	int size();
}
