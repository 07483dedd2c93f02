/*
 * Holds one database setting as a name and a display value, and maps the name to an input type
 * string.
 */
package com.norbevia.cm.server;

public class DatabaseConfigInfo
{

    public String name_          = null;
    public String value_         = null;

    public DatabaseConfigInfo( String name )
    {
        this( name, null );
    }

    public DatabaseConfigInfo( String name, String value )
    {
        this.name_      = name;
        // Null or empty values become "?", so value_ is never null or empty.
        if( value == null || value.length() < 1)
            value       = new String("?");
        this.value_     = value;
    }

    public String getStrType()
    {
        // The database type constant maps to "hidden", "password" to "textnoecho" and any other
        // name to "text"; name_ must not be null.
        if( name_.equals( CMConfiguration.getDatabaseTypeConstant() ) )
            return "hidden";
        else if( name_.equals( "password" ) )
            return "textnoecho";
        else
            return "text";
    }
}
