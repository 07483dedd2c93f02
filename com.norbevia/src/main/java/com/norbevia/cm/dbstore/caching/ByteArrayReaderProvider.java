package com.norbevia.cm.dbstore.caching;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;

/**
 *	<p>
 * 	Objects of this helper class hold character data as a byte array and hand out
 * 	a fresh {@link Reader} over it on every call to {@link #getReader()}.
 *  </p>
 *  
 *  <p>
 *  A {@link Reader} passed in is consumed fully and encoded as UTF8, so later
 *  readers never touch the original {@link Reader}.
 *  </p>
 *
 *
 */
class ByteArrayReaderProvider {
    private byte[] byteArray;
    private Charset charset;
    
    public ByteArrayReaderProvider(byte[] byteArray, Charset charset) {
        this.byteArray = byteArray;
        this.charset = charset;
    }
    
    /**
     * The reader is drained fully into UTF8 bytes here, so it can be closed once this returns.
     */
    public ByteArrayReaderProvider(Reader reader) throws IOException {
        this(IOUtils.toByteArray(reader, "UTF8"));
    }
    
    protected ByteArrayReaderProvider(byte[] byteArray) {
        this(byteArray, Charset.forName("UTF8"));
    }

    /**
     * Each call gives an independent reader starting at the first byte; none of them shares a
     * position.
     */
    public Reader getReader() {
        ByteArrayInputStream bais = new ByteArrayInputStream(byteArray);
        return new InputStreamReader(bais, charset);
    }
    
}
