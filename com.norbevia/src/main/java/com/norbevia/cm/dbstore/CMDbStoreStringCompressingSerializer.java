/*
 * Turns a String, or the full XML content of a CMDbStoreArrayXMLValue, into a GZIP-compressed byte
 * array of its UTF-8 encoding. CMInputStreamWithSize input passes through untouched, and any other
 * type throws. deserialize returns its input as is, so no decompression happens in this class.
 */
package com.norbevia.cm.dbstore;

import com.norbevia.cm.dbstore.properties.CMDbStoreArrayXMLValue;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMInputStreamWithSize;
import com.norbevia.cm.util.CMStreamUtils;
import com.norbevia.cm.util.CMStringToUTF8InputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * CMDbStoreStringCompressingSerializer serializes strings and XML array content
 * as GZIP-compressed UTF-8 bytes.
 */
class CMDbStoreStringCompressingSerializer implements
        CMDbStoreDataSerializer {

    public Object serialize(Object input) throws CMException {
        if (input == null) {
            return null;
        } else if(input.getClass() == String.class 
                || input.getClass() == CMDbStoreArrayXMLValue.class) {
	        String value = null;
	        if(input.getClass() == String.class) 
	            value = input.toString();
	        else if (input.getClass() == CMDbStoreArrayXMLValue.class) 
	        	value = ((CMDbStoreArrayXMLValue) input).getAllXMLContent();
	        // Empty content is stored as null rather than as a compressed empty stream.
	        if(value.length()==0){
	            return null;
	        }

	        // Compress the data with GZIP.
	        ByteArrayOutputStream baos = new ByteArrayOutputStream();
	        try
	        {
	            // The GZIP stream uses a 32768-byte buffer.
	            OutputStream os = new GZIPOutputStream(baos, 32768);
	            CMStreamUtils.copyStream(new CMStringToUTF8InputStream(value), os);
	            // Closing writes the GZIP trailer; without it the bytes read below would be an
	            // incomplete stream.
	            os.close();
	        }
	        catch (IOException ignore) { }
	        
	        byte[] result = baos.toByteArray();
	        
	        return result;
        } else if(input instanceof CMInputStreamWithSize) {
            return input;
        } else {
            // some unsupported data
            throw new IllegalStateException("CMDbStoreStringCompressingSerializer.serialize, data is unsupported type: "
                    + input.getClass().getName() );
        }
    }

    
	public Object deserialize(Object input) {
		// data is returned unchanged
		return input;    
	}

	public boolean lobIsNull(Object input) {
	    // Only an empty String counts as null here. An empty XML value is not checked, even though
	    // serialize returns null for it.
	    return input == null || 
	    (input.getClass() == String.class && input.toString().length() == 0);
	}
	 
}
