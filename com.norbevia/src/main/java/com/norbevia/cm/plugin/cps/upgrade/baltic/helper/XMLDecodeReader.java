package com.norbevia.cm.plugin.cps.upgrade.baltic.helper;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Reader that turns the five predefined XML entities back into their characters; anything else is
 * passed through unchanged.
 */
public class XMLDecodeReader extends java.io.FilterReader {
	
	private static final String[] KEY = {"&amp;", "&gt;", "&lt;", "&apos;", "&quot;"};
	private static final int[] VALUE = {'&', '>', '<', '\'', '\"'};

    // The length of the longest key to decode.
	private static final int LONGEST_KEY = 6;
	
	public XMLDecodeReader(java.io.Reader rdr) {
    	super( rdr );
    	
    }
    
    private StringBuffer buffer = new StringBuffer();
    
    private int bufferOffset = -1;
    
	/**
     * The return value is the character that has been read, with the known XML entities decoded.
	 */
    public int read()
        throws java.io.IOException {
    	
    	// Replays characters buffered by an unmatched entity attempt before reading more input.
    	if ( bufferOffset != -1 ) {
    		int c = buffer.charAt( bufferOffset );
    	
    		bufferOffset++;
    	
    		if ( bufferOffset == buffer.length() ) {
    			buffer.setLength( 0 );
		    	
    			bufferOffset = -1;
    		}
    		
    		return c;
    	}
    	
    	int c = in.read();
    	
        // Start of a possibly encoded &...;
    	if ( c == '&' ) {
    		
            // Buffers from the '&' until a known entity matches, the stream ends, or six
            // characters are held.
            do {
        	    buffer.append( (char) c );
        	
        	    bufferOffset++;
	    	
        	    if ( c == ';' ) {
                    // Work out whatever's in the buffer should be substituted or not.
        		    String match = buffer.toString();
	            		
        		    for( int i = 0; i < KEY.length ; i++ ) {
        			    if ( match.equals( KEY[ i ] ) ) {
        				    buffer.setLength( 0 );
        		    			
        				    bufferOffset = -1;
        		    			
        				    return VALUE[ i ];
        			    }
	            			
        		    }
        	    }
	    	
           	    // A second '&' inside the buffer is not treated as a new entity start, so "&&amp;"
           	    // is replayed undecoded.
           	    c = in.read();
	    		
            } while ( c != -1 && ( buffer.length() < LONGEST_KEY ) );
	    	
            // Keep the character read past a full buffer so it is not lost.
            if ( c != -1 ) {
                buffer.append( (char) c );
            }
	    	
            // Replay the undecoded buffer from its start.
            bufferOffset = 0;
	    	
            // We have to be prepared to handle possibly a & char by itself... unlikely but possible.
    		return read();
    		
    	} else {
            // No & char encountered - just return the c value.
    		return c;
    	}
    }
    
    /**
     * Once end of stream has been seen, every later call returns -1 without reading.
     */
    private boolean endOfStream = false;
    
    /**
     * The return value is a count of the number of chars read or -1 to indicate
     * end of stream.
     */
    public int read( char[] cbuf,
    		         int off,
    		         int len )
        throws java.io.IOException {
    	
    	if ( endOfStream ) return -1;
    	
    	int i = off;
    	
    	int numRead = 0;
    	
    	// Returns 0 rather than -1 when end of stream is hit on the first character; -1 comes on
    	// the next call.
    	while (i < off + len) {
    		
    		int temp = read();
    		
    		if ( temp == -1 ) {
    			endOfStream = true;
    			
    			break;
    		}
    		
    		cbuf[ i ] = (char) temp;
    		
    		numRead++;
    		
    		i++;
    	}
    	
        return numRead;
        
    }
    
    /**
     * Allocates a buffer of n chars, so very large n fails; values above int range are truncated
     * by the cast.
     */
    public long skip( long n )
        throws java.io.IOException {
    	
        char[] c = new char[ (int) n ];
        
        return read( c );
        
    }
    
}
