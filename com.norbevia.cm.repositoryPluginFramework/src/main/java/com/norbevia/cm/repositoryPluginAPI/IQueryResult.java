package com.norbevia.cm.repositoryPluginAPI;

/** 
 * This represents the result of querying a repository.  Results are fetched through
 * {@link IQueryResultObjects} so that large result sets need not be held in memory at once.
 *
 */
public interface IQueryResult {
	/**
	 * Retrieves the collection of objects still to be fetched.
	 * @return The collection of objects as an <code>IQueryResultObjects</code> object, <code>null</code> if there are no objects 
	 * to be returned. The returned object can be scrolled through using methods exposed by its 
	 * interface. <p>For example
	 * <pre>
	 * <code>
	 * IQueryResultObjects queryresults  = null;
	 * ...
	 * while (queryresults.next() == true )
	 * {
	 *   resultValue = queryresults.getPropertyValue(propertyName);
	 *   ...
	 * }
	 * </code>
	 * </pre>
	 * This method should always be immediately followed by a call to the <code>hasMoreItems()</code> method.
	 * When the <code>hasMoreItems()</code> method returns false it indicates to the client that there
	 * no more items in the result set.
	 */
	IQueryResultObjects getObjects();

	/**
	 * Determines if the IQueryResult set has more items that can be returned or if there is any 
	 * data that remains to be sent.
	 * @return <code>true</code> if there is any more data to be sent, false if there is no more data 
	 * to be sent.
 	 */
	
	boolean hasMoreItems();
	
	/**
	 * Tells the result set that data extracted from it is no longer needed and its associated
	 * resources can now be released.
	 */
	void close();
}
