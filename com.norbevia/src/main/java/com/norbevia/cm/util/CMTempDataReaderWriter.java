/*
 * Copies the data of either an InputStream or a Reader into a temporary file in 32 KB chunks,
 * optionally encrypting it through the cipher session held on CMServlet. Callers go through
 * prepareForWriting, then prepareForReading, then a readChunk/writeChunk loop, then flush and
 * close. Reader text is written as UTF-8. If both sources or neither are set, the methods do no
 * work and readChunk returns 0.
 */
package com.norbevia.cm.util;

import com.norbevia.cm.server.CMServlet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;

public class CMTempDataReaderWriter
{
    InputStream dataStream_;
    Reader  reader_;
    OutputStream outputStream_;
    OutputStreamWriter outputStreamW_;
    char[] bufferChars_;
    byte[] bufferBytes_;
    CMTempDataReaderWriter(InputStream dataStream) {dataStream_ = dataStream;}
    CMTempDataReaderWriter(Reader   reader    ) {reader_     = reader;    }
    
    /**
     * Each constructor sets only one source, so exactly one of these checks holds unless the
     * constructor was given null.
     */
    boolean isInputStream() {return (dataStream_ != null) && (reader_ == null);}
    boolean isReader()      {return (dataStream_ == null) && (reader_ != null);}

    void prepareForWriting(File tmpFilename, boolean bEncrypt) throws Exception
    {
        if ( isReader() )
        {
            outputStream_ = new FileOutputStream(tmpFilename);
            // The encrypting layer wraps the file stream, so the writer created below encodes
            // characters into it and the file holds only encrypted bytes.
            if (bEncrypt)
            	outputStream_ = CMServlet.tempFileCipherSession_.createEncryptingOutputStream(outputStream_);			
            try
            {
            	outputStreamW_ = new OutputStreamWriter(outputStream_, "UTF-8");
            }
            catch (Exception ex)
            {
            	// This fallback writer uses the platform default charset instead of UTF-8.
            	outputStreamW_ = new OutputStreamWriter(outputStream_);
            }
        }
        else if ( isInputStream() )
        {
            outputStream_ = new FileOutputStream(tmpFilename);
            if (bEncrypt)
            	outputStream_ = CMServlet.tempFileCipherSession_.createEncryptingOutputStream(outputStream_);			                  
        }
    }
    
    void prepareForReading() throws Exception
    {
        if ( isReader() )
        {
            bufferChars_ = new char[32*1024];
        } 
        else if ( isInputStream() )
        {
            bufferBytes_ = new byte[32 * 1024];
        }
    }
        
    /**
     * Returns whatever the source's read returns, including -1 at end of data; stop the loop then,
     * because writeChunk with a negative count makes write throw.
     */
    int readChunk() throws Exception
    {
        // returns numRead
        int                 numRead = 0;
        if ( isReader() )
            numRead = reader_.read(bufferChars_);
        else if ( isInputStream() )
            numRead = dataStream_.read(bufferBytes_);
        return numRead;
    }
    void                    writeChunk(int numRead) throws Exception
    {
        if ( isReader() )
            outputStreamW_.write(bufferChars_, 0, numRead);
        else if ( isInputStream() )
            outputStream_.write(bufferBytes_, 0, numRead);
    }
    void                    flush() throws IOException
    {
        if ( isReader() )
            outputStreamW_.flush();
        else if ( isInputStream() )
            outputStream_.flush();
    }

    void                    close() throws IOException
    {
        if ( isReader() )
        {
        	CMStreamUtils.quietClose(reader_);
            // Closing the writer also closes outputStream_ beneath it, including any encrypting
            // layer.
            if (outputStreamW_ != null)
            	outputStreamW_.close();
        }
        else if ( isInputStream() )
        {
            if (outputStream_ != null)
            	outputStream_.close();
        }
    }
}
