package com.norbevia.cm.multipart;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Class that handles conversion of Quoted Printable encoded data into the original data
 */
public class QuotedPrintableEncoder
{
	public static byte[] decode(byte[] data, int off, int len)
	{
		int i;
		int obufcount = 0;
		// Output is never longer than the input, so len bytes would be enough and len*3 only
		// over-allocates.
		byte[] obuf = new byte[len*3];

		for( i=off; i<off+len; i++ )
		{
			byte ch = data[i];
			// "=XY" decodes as hex XY; a non-hex pair makes parseInt throw NumberFormatException.
			if( ch == '=' )
			{
				// We need two bytes after the equals sign. Make sure
				// we stay in the field. But, maybe '=' is used without
				// following hex digits or with a newline. If this is the
				// case it is not an error and we should just carry on.
				i++;
				if( i < off+len )
				{
					// Bytes are cast to char directly, so a negative byte becomes a char with no
					// hex meaning and the parse fails.
					char ch2 = (char)data[i];
					if( ch2 != '\r'  &&  ch2 != '\n' ){
						StringBuffer strint = new StringBuffer( 3 );
						strint.append( ch2 );
						i++;
						// A '=' with one character after it at the very end is dropped with no
						// output.
						if( i < off+len ){
							strint.append( (char)data[i] );
							obuf[obufcount++] = (byte)Integer.parseInt( strint.toString(),16 );
						}
					}else if( ch2 == '\r'  &&  i+1 < off+len  &&  data[i+1] == '\n' )
						i++; // was Lf
				}
			}else
				obuf[obufcount++] = ch;
		}

		// Arrays are equal in length only when len is 0; any other input is copied to its exact
		// size.
		if( obufcount == obuf.length )
			return obuf;

		byte[] ret = new byte[obufcount];
		System.arraycopy( obuf, 0, ret, 0, obufcount );
		return ret;
	}

	public static byte[] decode( String data )
	{
		int i;
		int len = data.length();
		int obufcount = 0;
		byte[] obuf = new byte[len*3];

		for( i=0; i<len; i++ )
		{
			char ch = data.charAt( i );
			if( ch == '=' )
			{
				// We need two bytes after the equals sign. Make sure
				// we stay in the field. But, maybe '=' is used without
				// following hex digits or with a newline. If this is the
				// case it is not an error and we should just carry on.
				if( ++i < len ){
					char ch2 = data.charAt( i );
					if( ch2 != '\r'  &&  ch2 != '\n' ){
						StringBuffer strint = new StringBuffer( 3 );
						strint.append( ch2 );
						if( ++i < len ){
							strint.append( data.charAt( i ) );
							obuf[obufcount++] = (byte)Integer.parseInt( strint.toString(),16 );
						}
					}else if( ch2 == '\r'  &&  i+1 < len  &&  data.charAt( i+1 ) == '\n' )
						i++; // was Lf
				}
			}else
				obuf[obufcount++] = (byte)ch;
		}

		if( obufcount == obuf.length )
			return obuf;

		byte[] ret = new byte[obufcount];
		System.arraycopy( obuf, 0, ret, 0, obufcount );
		return ret;
	}

	/**
	 * Same rules as the array form, but bytes go straight to the stream with no output buffer.
	 */
	public static void decode( byte[] data, int off, int len, OutputStream ostream )
		throws java.io.IOException
	{
		int i;

		for( i=off; i<off+len; i++ )
		{
			byte ch = data[i];
			if( ch == '=' )
			{
				// We need two bytes after the equals sign. Make sure
				// we stay in the field. But, maybe '=' is used without
				// following hex digits or with a newline. If this is the
				// case it is not an error and we should just carry on.
				i++;
				if( i < off+len )
				{
					char ch2 = (char)data[i];
					if( ch2 != '\r'  &&  ch2 != '\n' ){
						StringBuffer strint = new StringBuffer( 3 );
						strint.append( ch2 );
						i++;
						if( i < off+len ){
							strint.append( (char)data[i] );
							ostream.write( Integer.parseInt( strint.toString(),16 ) );
						}
					}else if( ch2 == '\r'  &&  i+1 < off+len  &&  data[i+1] == '\n' )
						i++; // was Lf
				}
			}else
				ostream.write( ch );
		}
	}

	public static void decode( String data, OutputStream ostream )
		throws java.io.IOException
	{
		int i;
		int len = data.length();

		for( i=0; i<len; i++ )
		{
			char ch = data.charAt( i );
			if( ch == '=' )
			{
				// We need two bytes after the equals sign. Make sure
				// we stay in the field. But, maybe '=' is used without
				// following hex digits or with a newline. If this is the
				// case it is not an error and we should just carry on.
				if( ++i < len ){
					char ch2 = data.charAt( i );
					if( ch2 != '\r'  &&  ch2 != '\n' ){
						StringBuffer strint = new StringBuffer( 3 );
						strint.append( ch2 );
						if( ++i < len ){
							strint.append( data.charAt( i ) );
							ostream.write( Integer.parseInt( strint.toString(),16 ) );
						}
					}else if( ch2 == '\r'  &&  i+1 < len  &&  data.charAt( i+1 ) == '\n' )
						i++; // was Lf
				}
			}else
				ostream.write( (byte)ch );
		}
	}

}
