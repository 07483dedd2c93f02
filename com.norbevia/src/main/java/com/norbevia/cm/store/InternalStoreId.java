package com.norbevia.cm.store;

/**
 * The store ID of an object held as its 128 bits. The string form is "i" followed by 32 hex digits
 * in either case (CMUUID.toStoreID writes lower case, the index crawler upper case); the first 16
 * digits are the high half. stringValue writes lower case.
 */
public class InternalStoreId
{
    private static final char PREFIX = 'i';
    private static final int LENGTH = 33;

    private final long hi_;
    private final long lo_;

    public InternalStoreId( long hi, long lo )
    {
        hi_ = hi;
        lo_ = lo;
    }

    public InternalStoreId( InternalStoreId sid )
    {
        this( sid.hi_, sid.lo_ );
    }

    /**
     * @throws IllegalArgumentException if the string is not a valid store ID
     */
    public InternalStoreId( String sid ) throws IllegalArgumentException
    {
        if ( !validate( sid ) )
        {
            throw new IllegalArgumentException( "Invalid store ID: " + sid );
        }
        // Unsigned parsing is needed because 16 hex digits can exceed Long.MAX_VALUE;
        // "ffffffffffffffff" parses to -1 instead of failing.
        hi_ = Long.parseUnsignedLong( sid.substring( 1, 17 ), 16 );
        lo_ = Long.parseUnsignedLong( sid.substring( 17 ), 16 );
    }

    /**
     * @return the store ID, or null if the string is not a valid store ID
     */
    public static InternalStoreId fromString( String sid )
    {
        return validate( sid ) ? new InternalStoreId( sid ) : null;
    }

    /**
     * True for "i" followed by exactly 32 hex digits; null and other IDs, such as CAMID based ones,
     * give false.
     */
    public static boolean validate( String sid )
    {
        if ( sid == null || sid.length() != LENGTH || sid.charAt( 0 ) != PREFIX )
        {
            return false;
        }
        for ( int i = 1; i < LENGTH; i++ )
        {
            char c = sid.charAt( i );
            if ( !( ( c >= '0' && c <= '9' ) || ( c >= 'a' && c <= 'f' ) || ( c >= 'A' && c <= 'F' ) ) )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Parsing accepts either case but this writes lower case, so a round trip keeps the value but
     * not necessarily the original string.
     */
    public String stringValue()
    {
        StringBuilder buf = new StringBuilder( LENGTH );
        buf.append( PREFIX );
        appendHex( buf, hi_ );
        appendHex( buf, lo_ );
        return buf.toString();
    }

    private static void appendHex( StringBuilder buf, long value )
    {
        String hex = Long.toHexString( value );
        // Long.toHexString drops leading zeros: 255 gives "ff", so 14 zeros go in front to keep
        // each half at 16 digits and the string at 33 characters.
        for ( int i = hex.length(); i < 16; i++ )
        {
            buf.append( '0' );
        }
        buf.append( hex );
    }

    /**
     * Any two store IDs with the same bits are equal, so a CacheStoreId equals the plain
     * InternalStoreId it was made from.
     */
    @Override
    public boolean equals( Object other )
    {
        if ( !( other instanceof InternalStoreId ) )
        {
            return false;
        }
        InternalStoreId sid = (InternalStoreId) other;
        return hi_ == sid.hi_ && lo_ == sid.lo_;
    }

    @Override
    public int hashCode()
    {
        // Both halves are folded into 32 bits, so IDs that are equal under equals hash alike.
        long bits = hi_ ^ lo_;
        return (int) ( bits ^ ( bits >>> 32 ) );
    }

    @Override
    public String toString()
    {
        return stringValue();
    }
}
