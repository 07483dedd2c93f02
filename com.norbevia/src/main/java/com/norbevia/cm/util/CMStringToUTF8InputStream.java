package com.norbevia.cm.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 
 * Input stream whose source for the data is a Java String.
 * 
 * Read methods of this class will return UTF-8 bytes.
 * 
 * Mark is not supported.
 * 
 */

public class CMStringToUTF8InputStream extends CMInputStreamWithSize
{

	// attribs of stream
	String data_;
	/**
	 * Computed once up front so length() and available() need no conversion.
	 */
	int dataLength_; // # of utf-8 bytes in data_;

	byte[] leftovers_; // chunk of data already converted to UTF8 byte[], but not yet returned by read()
	int leftoversOffset_; 
	
	// position stuff
	int curCharPos_; // # of chars read from data_
	int curBytePos_; // # of utf-8 bytes read from data_ meaning # of bytes returned by read()


	public CMStringToUTF8InputStream(String theString)
	{
		data_ = theString;
		// This count must agree with the bytes getBytes("UTF-8") produces, or available() drifts
		// from the real stream end.
		dataLength_ = CMStringUtils.getUTF8Length(data_);		
	}

	@Override
	public long length() 
	{
		return dataLength_;
	}
	
	@Override
	public int available() throws IOException 
	{		
		return dataLength_ - curBytePos_;
	}

	@Override
	public void close() throws IOException 
	{	
		// Close rewinds to the start instead of freeing data_, so the stream can be read again.
		curCharPos_ = 0;
		leftovers_ = null;
		curBytePos_ = 0;
		leftoversOffset_ = 0;
	}

	@Override
	public boolean markSupported() 
	{
		return false;
	}

	@Override
	public int read() throws IOException 
	{
		// EOF is driven by the byte count, not by leftover chars remaining.
		if(available() <= 0) {
			return -1;
		}
		
		// check for leftovers
		if(leftovers_ == null) {
						
			// if no leftovers, take a chunk of up to 1024 chars from the data_
			int numChars  = Math.min(data_.length() - curCharPos_, 1024);
			if(curCharPos_ + numChars < data_.length() && Character.isHighSurrogate(data_.charAt(curCharPos_ + numChars - 1))) {
				numChars++;
			}
			// convert to UTF-8
			try {
				// Surrogate pairs split at the 1024-char boundary would be encoded separately,
				// changing the byte count.
				leftovers_ = data_.substring(curCharPos_, curCharPos_ + numChars).getBytes("UTF-8");	
			} catch (UnsupportedEncodingException ex) { }
			
			// reset for offset to 0
			leftoversOffset_ = 0;
			curCharPos_ += numChars;		
		}	
		
		// Masked to 0..255 so a byte with the high bit set is not confused with -1 (EOF).
		int result = leftovers_[leftoversOffset_++] & 0xFF;
		if(leftoversOffset_ == leftovers_.length) {
			// all used up, so set to null
			leftovers_ = null;
		}
		
		curBytePos_++;
		return result;
	}

	@Override
	public int read(byte[] buffer) throws IOException 
	{
		return read(buffer, 0, buffer.length);
	}

	/**
	 * Precondition: leftovers_ is non-null. Advances curBytePos_ and clears leftovers_ once fully
	 * consumed.
	 */
	private final int readFromLeftovers(byte[] buffer, int offset, int length) {
		int sizeOfLeftoversToCopy = Math.min(leftovers_.length - leftoversOffset_, length);
		
		System.arraycopy(leftovers_, leftoversOffset_, buffer, offset, sizeOfLeftoversToCopy);
		
		curBytePos_ += sizeOfLeftoversToCopy;
		if(leftoversOffset_ + sizeOfLeftoversToCopy == leftovers_.length) {
			leftovers_ = null;
			leftoversOffset_ = 0;
		}
		else {
			leftoversOffset_ += sizeOfLeftoversToCopy;
		}			
		
		return sizeOfLeftoversToCopy;
	}
	
	
	@Override
	public int read(byte[] buffer, int offset, int length) throws IOException 
	{
		if(available() <= 0) {
			return -1;
		}
		
		int originalLength = length;
		// check for leftovers
		if(leftovers_ != null && length > 0) {
			int numBytesRead = readFromLeftovers(buffer, offset, length);
			offset += numBytesRead;
			length -= numBytesRead;		
		}
			
		// check for more chars to read
		if( length > 0 && curCharPos_ < data_.length()) {			
			
			// take as many chars from the data_ as bytes are still requested, keeping surrogate pairs whole
			int numberOfChars  = Math.min(length, data_.length() - curCharPos_);
			if(curCharPos_ + numberOfChars < data_.length() && Character.isHighSurrogate(data_.charAt(curCharPos_ + numberOfChars - 1))) {
				numberOfChars++;
			}
			// convert to UTF-8
			try {
				leftovers_ = data_.substring(curCharPos_, curCharPos_ + numberOfChars).getBytes("UTF-8");	
			} catch (UnsupportedEncodingException ex) { }
			
			curCharPos_ += numberOfChars;
			
			// reset for offset to 0
			leftoversOffset_ = 0;
			// copy data into the buffer
			length -= readFromLeftovers(buffer, offset, length);
		}
		
		// Bytes actually delivered, e.g. length 32 with 10 left over and 22 converted gives 32.
		return originalLength - length;
	}	

	public static void main(String[] args) throws IOException, UnsupportedEncodingException {
	
		String str = "\u00ff\u00fe\u00fd\u00fc\u00fb\u00fa\u00f9\u00f8\u00f7\u00f6\u00f5\u00f4\u00f3\u00f2";
		
		CMStringToUTF8InputStream test = new CMStringToUTF8InputStream(str);

		System.out.println("Length: " + test.length());
		
		byte[] buffer = new byte[32];
		
		int numChars;
		while((numChars = test.read(buffer)) > 0) {
			System.out.write(buffer, 0, numChars);
		}		
	}
}
