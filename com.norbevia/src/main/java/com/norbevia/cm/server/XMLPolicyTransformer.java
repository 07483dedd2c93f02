package com.norbevia.cm.server;

import com.norbevia.cm.store.CMStore;
import com.norbevia.cm.store.CMStoreQueryResults;
import com.norbevia.cm.store.path.CMStoreXPath;

import org.xml.sax.SAXException;

public class XMLPolicyTransformer extends XMLTransformer 
{ 
	/**
	 * Matched against the innermost open elements, so any chain ending in
	 * securityObject/searchPath/value qualifies.
	 */
	private static final String[] isSearchPath = 
		new String[] {"securityObject", "searchPath", "value"};
	/**
	 * The enclosing item element is removed from output when its search path does not resolve.
	 */
	private static final String[] itemPath =
		new String[] {"item", "securityObject", "searchPath", "value"};

	public void endElement(String namespaceURI, String localName,
							String qname) 
		throws SAXException 
	{
		if( localName.equals("value") && testCurrentPath(isSearchPath) )
		{
			// replace the current StringBuffer with 
			// passport id version of item.
			String value = getCurrentValue();
			String translated = translatePath(value);
			if( translated != null )
			{
				// only replace the value if the path was actually translated
				if( translated != value )
					setCurrentValue(translated);			
			}
			else
				this.disableOutput(itemPath);
				
		}

		super.endElement(namespaceURI, localName, qname);
	}
	
	public static String translatePath(String path)
	{
		if( path == null)
			return null;
		
		int iIndex = 0;
		// because store paths always contain an identifier 
		// and an identifier always contains the substring "::"
		// check the current search path for this element.
		if((iIndex = path.indexOf("::", 6)) > 0)
		{
			char c = path.charAt(iIndex+2);
			if( c >= '0' && c <= '9' )
			{
				// dereference this & get the id.
				CMStoreQueryResults  qr =  null;
				try
				{
					CMStore store = CMExecutionContext.get().getStore();
					// Only the first result's search path is used.
					qr = store.executeQuery(
							new CMStoreXPath(path),
							null,
							null,
							CMStore.OP_QUERY,
							CMStore.PERM_ADMINQUERY,
							null);
					if( qr.next() )
					{
						path = qr.getSearchPath();
					}
					else
					{
						// the store path did not resolve - we want
						// to ignore this security object so return null
						return null;
					}
				}
				catch(CMException e)
				{
					// After a caught exception, the untranslated path is returned, so the element
					// is kept as it was.
					System.out.println(e);
				}
				catch(Exception ex)
				{
					System.out.println(ex);
					ex.printStackTrace();
				}
				finally
				{
					if( qr != null )
						qr.release();
				}
			}
		}
		return path;
	}
}
