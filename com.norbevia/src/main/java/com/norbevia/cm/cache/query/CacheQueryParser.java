/*
 * Cursor over a query path string for one path step: the helpers peek at, compare and consume
 * characters from offset, and parsePredicate hands the parser itself and its step to
 * QueryPathPredicate.
 */
package com.norbevia.cm.cache.query;

public class CacheQueryParser {
	QueryPathStep step;
	String s;
	int offset;
	
	CacheQueryParser(QueryPathStep step, String s)
	{
		this(step,s,0);
	}
	
	CacheQueryParser(QueryPathStep step, String s,int offset)
	{
		this.step=step;
		this.s=s;
		this.offset=offset;
	}

	char charAt()
	{
		// Callers must check hasNext first; at the end of the string String.charAt throws, whereas
		// charEquals returns false.
		return s.charAt(offset);
	}
	
	boolean charEquals(char equalsChar)
	{
		boolean equals;
		if (offset < s.length())
			equals = s.charAt(offset) == equalsChar;
		else
			equals = false;
		return equals;
	}

	boolean hasNext()
	{
		return offset < s.length();
	}
	
	void next() {
		++offset;
	}
	void next(int increment) {
		offset += increment;
	}
	int getOffset()
	{
		return offset;
	}
	
	public String substring(int length) {
		return s.substring(offset, offset+length);
	}

	boolean matches(String substr)
	{
		return s.regionMatches(offset, substr, 0, substr.length()); 
	}

	int parseInt()
	{
		int subIdx1 = offset;
		while (hasNext() && charAt() >= '0' && charAt() <= '9')
			next();
		// With no digits the result is 0 and offset stays put; e.g. "12/a" from offset 0 returns
		// 12 and leaves offset at the '/'. A digit run too large for an int makes Integer.parseInt
		// throw NumberFormatException.
		int ret = 0;
		if (offset > subIdx1)
		{
			String substr = s.substring(subIdx1, offset);
			ret =Integer.parseInt(substr);
		}
		return ret;
	}

	QueryPathPredicate parsePredicate() 
	{
		QueryPathPredicate preds = null;
		// At the end of input charEquals is false, so a predicate is still attempted there.
		if (!charEquals('/')) 
		{
			preds = new QueryPathPredicate(this, step);
			if( !preds.isValid() )
				preds = null;
		}
		return preds;
	}

	String parseLiteral(int length)
	{
		String subString = s.substring(offset, offset+length);
		this.next(subString.length());
		return subString;
	}

	public String toString()
	{
		return s.substring(offset);
	}
}
