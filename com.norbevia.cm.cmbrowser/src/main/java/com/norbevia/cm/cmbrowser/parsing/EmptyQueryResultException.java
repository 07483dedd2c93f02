package com.norbevia.cm.cmbrowser.parsing;

/**
 * For query responses with empty &lt;queryResult&gt; elements, this exception
 * is thrown to indicate the query did not return any data.
 */
public class EmptyQueryResultException extends Exception 
{
	/**
	 * The search path is put into the message so the caller can tell which object came back empty.
	 */
	public EmptyQueryResultException( String searchPath ) 
	{
		super( new StringBuilder().append( "CM returned no result for searchPath: " ).append( searchPath).toString() );
	}
}
