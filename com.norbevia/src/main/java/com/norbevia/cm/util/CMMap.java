package com.norbevia.cm.util;

import java.util.HashMap;

/**
 * Keys are case-insensitive: String keys are stored and looked up in upper case.
 */
public class CMMap<V> extends HashMap<String, V>
{
    /**
	 * Serializable implementation identifier.
	 */
	private static final long serialVersionUID = -1168013433546234918L;
	
	public CMMap()
    {
    }
    
    public CMMap( int initialSize )
    {
        super( initialSize );
    }
    
    /**
     * overridden to upper case the key if it's a String
     */
    public boolean containsKey( Object key )
    {
        boolean bRet = false;
        if ( key instanceof String )
        {
            // Upper-casing uses the default locale, so results can differ under locales with
            // special case rules.
            bRet = super.containsKey( key.toString().toUpperCase() );
        }
        else
        {
            bRet = super.containsKey( key );
        }
        return bRet;
    }
    
    /**
     * overridden to upper case the key if it's a String
     */
    public V get( Object key )
    {
        V obj = null;
        if ( key instanceof String )
        {
            obj = super.get( ((String) key).toUpperCase() );
        }
        else
        {
            obj = super.get( key );
        }
        return obj;
    }
    
    /**
     * overridden to upper case the key if it's a String
     */
    public V put( String key, V value )
    {
        // A null key throws here, unlike in a plain HashMap.
        return super.put( key.toString().toUpperCase(), value );
    }
    
    /**
     * overridden to upper case the key if it's a String
     */
    public V remove( Object key )
    {
        V obj = null;
        if ( key instanceof String )
        {
            obj = super.remove( key.toString().toUpperCase() );
        }
        else
        {
            obj = super.remove( key );
        }
        return obj;
    }
}
