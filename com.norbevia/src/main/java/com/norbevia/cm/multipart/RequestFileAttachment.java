/*
 * Stores one multipart part in a temporary file while decoding it. The constructor records the
 * headers and picks a boundary-aware part reader. Load then streams the body through Base64,
 * quoted-printable or plain copying, gzipping it when the type allows and the data did not arrive
 * gzipped. Gzip arrivals are read back to verify them and count their uncompressed size, which
 * becomes size and is checked against the configured maximum. On failure the temp file is deleted,
 * or moved to cm_errors when diagnostics are on and decompression failed. Whenever
 * handledFileOutputStream_ is null, the file accessors report no file.
 */
package com.norbevia.cm.multipart;

import java.io.BufferedInputStream;
import java.util.zip.GZIPInputStream;

public class RequestFileAttachment
    extends RequestAttachment
{
    /**
     * Creates an attachment with nothing stored: handledFileOutputStream_ stays null, so isFile is
     * false and the name, path and stream getters return null.
     */
    public RequestFileAttachment(String name)
    {
        super(name);
    }

    /**
     * Get the name of the attachment file
     */
    public String getFileName()
    {
        // doesTempFileExist also checks getFile, so a temp stream that reports no file yields null
        // here.
        if (doesTempFileExist())
        {
            java.io.File file = handledFileOutputStream_.getFile();

            return file.getName();
        }

        return null;

    }

    public long getCompressedSize()
    {
        // Returns what the temp stream's getSize reports, or 0 once the stream is gone, as after a
        // failed load or DeleteTheFileIfExists.
        if (handledFileOutputStream_ != null)
        {
            return handledFileOutputStream_.getSize();
        }
        else
        {
            return 0;
        }
    }

    /**
     * Returns true if the attachment is backed by a file
     */
    public boolean isFile()
    {
        // Delegates to the temp stream, so an attachment with a stream can still report false if
        // that stream is not file-backed.
        if (handledFileOutputStream_ != null)
        {
            return handledFileOutputStream_.isFile();
        } else
        {
            return false;
        }
    }

    protected boolean doesTempFileExist()
    {
        return handledFileOutputStream_ != null && handledFileOutputStream_.getFile()!=null;
    }

    /**
     * Get the absolute path and file name
     */
    public String getFilePath()
    {
        if (doesTempFileExist())
        {
            java.io.File file = handledFileOutputStream_.getFile();

            return file.getAbsolutePath();
        }

        return null;
    }

    RequestFileAttachment(
            String name,
            java.io.InputStream in,
            String boundary,
            String contentType,
            String contentEncoding,
            String contentTransferEncoding
            )
            throws com.norbevia.cm.server.CMException, java.io.IOException
        {
            super(name);

            // These setters must run before Load, which reads type, the transfer encoding and
            // m_arrivedCompressed. setContentType can throw CMException before any data is read.
            setContentType(contentType);
            setContentEncoding(contentEncoding);
            setContentTransferEncoding(contentTransferEncoding);

            // A gzip content encoding marks the data as already compressed, so Load stores it
            // without compressing again and later verifies it by decompressing.
            if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip"))
            {
                m_arrivedCompressed = compressed = true;
            }

            java.io.FilterInputStream partInput = null;

			// The reader is picked only by whether the source supports mark, and either one ends
			// the body at the boundary.
			if (in.markSupported())
			{
				partInput = new BufferedPartInputStream(in, boundary);
			}
			else
			{
				partInput = new PartInputStream(in, boundary);
			}

			size = Load(partInput);

            // The limit applies to the size returned by Load, which is the uncompressed size for
            // gzip data, and is checked only after the file is written; the file is deleted
            // before this throws.
            if (size > com.norbevia.cm.server.AdvancedSettings.MULTIPARTREQUESTMAXLENGTH)
            {
                DeleteTheFileIfExists();
                throw new com.norbevia.cm.server.CMException("cmIOContentTooLong", new com.norbevia.cm.server.CMException.Parm("length", String.valueOf(size)), new com.norbevia.cm.server.CMException.Parm("maxSize", String.valueOf(com.norbevia.cm.server.AdvancedSettings.MULTIPARTREQUESTMAXLENGTH)));
            }

            // Only attachments that passed the length check are added to the performance measure.
            PERF_REQUESTFILEATT_SIZE.incr(size);
        }

        /**
         * Returns the logical size: the counted uncompressed length for gzip arrivals, otherwise
         * what the chosen writer returned. handledFileOutputStream_ keeps the stored file only if
         * the whole try block completes.
         */
        private long Load(java.io.InputStream partInput)
            throws com.norbevia.cm.server.CMException, java.io.IOException
        {
            java.io.OutputStream fileOut = null;
            long written = 0;
            // deleteTempFile stays true until the last step of the try, so any exception makes the
            // finally block discard the file. shouldPreserveTempFile overrides that for bad gzip
            // data when diagnostics are on.
            boolean deleteTempFile = true;
            boolean shouldPreserveTempFile = false;

            try
            {
                handledFileOutputStream_ = getTempOutputStream();

                fileOut = handledFileOutputStream_;

                // Compression happens here only when the type allows it and the data is not
                // already gzip, and compressed then tells readers the file must be gunzipped. For
                // example, a compressable type sent without gzip encoding is stored gzipped, while
                // the same type sent with gzip encoding is stored unchanged.
                if ((!m_arrivedCompressed) && type.compressable())
                {
                    fileOut = new java.util.zip.GZIPOutputStream(handledFileOutputStream_);
                    compressed = true;
                }

                // Decode according to the transfer encoding
                if (contentTransferEncoding != null && contentTransferEncoding.equalsIgnoreCase("Base64"))
                {
                    written = write64EncodedData(partInput, fileOut);
                }
                else if (contentTransferEncoding != null && contentTransferEncoding.equalsIgnoreCase("quoted-printable"))
                {
                    written = writeQuotedPrintableData(partInput, fileOut);
                }
                else
                {
                    written = write(partInput, fileOut);
                }

                // Closing here finishes the gzip wrapper when there is one, so the file is
                // complete before it is read back below.
                fileOut.close();

                // The stored gzip data is read back in full. If it cannot be decompressed,
                // CMException is thrown; otherwise written becomes the uncompressed byte count,
                // replacing the writer's result.
                if (m_arrivedCompressed)
                {
                    java.io.InputStream testStream = null;
                    byte[] buf = new byte[8192];

                     try
                     {
                         int bytesRead;
                         testStream = getTempInputStream();

                         // The decompressed bytes are only counted and never kept; the 32 KB
                         // buffer feeds the gzip reader.
                         testStream = new GZIPInputStream(new BufferedInputStream(testStream, 32768));

                         bytesRead = testStream.read(buf);
                         written = 0;

                         while (bytesRead > 0)
                         {
                             written += bytesRead;
                             bytesRead = testStream.read(buf);
                         }

                     }
                     catch (Exception ex)
                     {
                         /*
                          * The data was supposed to arrive compressed but could not be decompressed.
                          */
                         shouldPreserveTempFile = com.norbevia.cm.server.AdvancedSettings.MIME_DIAGNOSTICS_ENABLED;
                         // The flag is set before throwing so that the outer finally block moves
                         // the file instead of deleting it.
                         throw new com.norbevia.cm.server.CMException(ex, "cmBadCompressedData");
                     }
                     finally
                     {
                         // This releases the read-back stream on both success and failure, before
                         // the outer finally runs.
                         if (testStream != null)
                         {
                             testStream.close();
                         }
                     }
                }

                // Reached only when decoding, closing and any gzip check have all succeeded.
                deleteTempFile = false;
            }

            finally
            {
                // close the file
                if (fileOut != null)
                {
                    // On success fileOut was already closed at the end of the try; this close
                    // matters when an exception left it open.
                    fileOut.close();
                }
                try
                {
                    // IOExceptions from cleanup are logged, not thrown, so the exception from the
                    // try block is the one that propagates.
                    if (handledFileOutputStream_ != null)
                    {
                        // Both branches null handledFileOutputStream_, so after a failed load the
                        // attachment reports no file and getTempInputStream returns null.
                        if ( shouldPreserveTempFile )
                        {
                            // The stream is closed and then moved; the reference is cleared only
                            // afterwards because moveTempFileToPreservedFolder still reads it.
                            handledFileOutputStream_.close();

                            // Keep the temp file in the "cm_errors" folder for diagnostics.
                            moveTempFileToPreservedFolder();
                            handledFileOutputStream_ = null;
                        }
                        else if (deleteTempFile)
                        {
                            handledFileOutputStream_.delete();
                            handledFileOutputStream_ = null;
                        }
                    }
                }
                catch(java.io.IOException  ioExec)
                {
                    com.norbevia.cm.indications.CMIndications.logException(ioExec);
                }
            }

            return written;
        }

        /**
         * Moves the temp file into a cm_errors directory beside it, keeping its name, so
         * <dir>/<name> ends up as <dir>/cm_errors/<name>. mkdir creates only that last directory
         * level.
         */
        private void moveTempFileToPreservedFolder()
        {
            if ( doesTempFileExist() )
            {
                java.io.File tempFile = handledFileOutputStream_.getFile();
                String preservedTempFolderName = tempFile.getParent() + java.io.File.separator + PRESERVED_TEMP_FILE_DIR_NAME;
                java.io.File preservedTempFolder = new java.io.File( preservedTempFolderName );

                if ( !preservedTempFolder.exists() )
                {
                    preservedTempFolder.mkdir();
                }
                java.io.File renamedFile = new java.io.File( preservedTempFolder, tempFile.getName() );

                handledFileOutputStream_.moveTempFile( renamedFile );
            }
        }
        /**
         * Load calls this once per load, and a subclass can override it to supply a different temp
         * stream.
         */
        protected com.norbevia.cm.util.CMTempOutputStream getTempOutputStream()
        {
            return new com.norbevia.cm.util.CMTempOutputStream();
        }

        /**
         * Load wraps this stream in GZIPInputStream to check gzip arrivals, so callers get the
         * bytes in their stored form; isCompressed tells them whether to gunzip.
         */
        public java.io.InputStream getTempInputStream()
            throws com.norbevia.accman.jcam.crypto.CAMCryptoException, java.io.IOException
        {
            if (handledFileOutputStream_ != null)
            {
                return handledFileOutputStream_.getInputStream();
            }
            else
            {
                return null;
            }
        }

        /**
         * Delete failures are ignored, and the reference is cleared regardless, so later calls
         * report no file.
         */
        public void DeleteTheFileIfExists()
        {
            try
            {
                if (handledFileOutputStream_ != null)
                {
                    handledFileOutputStream_.delete();
                }
            }
            catch (java.io.IOException ioe)
            {
            }
            handledFileOutputStream_ = null;
        }

        public void flush()
        {
            // Flush errors are ignored, and nothing happens when no file is stored.
            try
            {
                if (handledFileOutputStream_ != null)
                {
                    handledFileOutputStream_.flush();
                }
            }
            catch (java.io.IOException ioe)
            {
            }
        }

        public void ensureFileNameExists()
        {
            // Delegates to the temp stream when one exists; IOExceptions are ignored.
            try
            {
                if (handledFileOutputStream_ != null)
                {
                    handledFileOutputStream_.ensureFileNameExists();
                }
            }
            catch (java.io.IOException ioe)
            {
            }
        }

        /**
         * Copies the part to out and returns the count adjusted by dealWithCompressed: the gzip
         * trailer's size for gzip arrivals, otherwise the bytes copied. last4Bytes tracks the
         * final four bytes across reads for that trailer.
         */
        long write(java.io.InputStream partInput, java.io.OutputStream out)
            throws java.io.IOException
        {
            if (contentType.equals("application/x-macbinary"))
            {
                throw new IllegalStateException("The content type application/x-macbinary is not supported by ContentManager");
            }

           long size = 0;

           int bytesRead = 0;
           byte[] buf = new byte[8192];
           byte[] last4Bytes = new byte[4];
           boolean bRead4Bytes = false;
           try
           {
               // The loop stops on any result below 1, not only on -1.
               while ((bytesRead = partInput.read(buf)) > 0)
               {
                   out.write(buf, 0, bytesRead);
                   size += bytesRead;

                   // copyLast4Bytes receives bRead4Bytes as it stood before this read, so a first
                   // read of fewer than four bytes is not merged into the window.
                   copyLast4Bytes(buf, bytesRead, last4Bytes, bRead4Bytes);
                   if ( bRead4Bytes == false && bytesRead >= 4 )
                   {
                       bRead4Bytes = true;
                   }
               }
           }
           catch (java.io.IOException ex)
           {
               // partInput is closed before rethrowing, and a failure in that close is dropped, so
               // the caller gets the read error.
               try
               {
                   partInput.close();
               }
               catch (java.io.IOException ioExcept)
               {
                   /* be quiet */
               }
               throw ex;
           }

           // When no single read returned four or more bytes, the result is 0 rather than the
           // copied count; for example, one read of 3 bytes gives 0.
           if (bRead4Bytes == false)
           {
               size = 0;
           }
           else
           {
               // For gzip arrivals, Load later replaces this value with the uncompressed size it
               // counts.
               size = dealWithCompressed(size, last4Bytes);
           }

           return size;
       }

        long write64EncodedData(java.io.InputStream partInput, java.io.OutputStream out)
            throws java.io.IOException
        {

            // Gzip data is only decoded here and stays compressed in the file, as isCompressed
            // says; Load's read-back then checks it and counts its uncompressed size.
            long size = 0;

            // The decoder carries the groups split between reads over and skips the line breaks.
            // It reads byte by byte, so a buffer feeds it through the part stream's bulk read,
            // which stops at the boundary.
            java.io.InputStream decoded = java.util.Base64.getMimeDecoder().wrap(new BufferedInputStream(partInput));
            byte[] buf = new byte[8192];
            int read;
            // size counts the decoded bytes, before any gzip wrapping that Load added to out.
            while ((read = decoded.read(buf)) != -1)
            {
                out.write(buf, 0, read);
                size += read;
            }

            return size;
        }

         /**
          * Passes each chunk read to QuotedPrintableEncoder.decode, while size and last4Bytes are
          * taken from the raw bytes read rather than the decoded output.
          */
         long writeQuotedPrintableData(java.io.InputStream partInput, java.io.OutputStream out)
            throws java.io.IOException
         {
             long size = 0;
             byte[] buf = new byte[8192];
             byte[] last4Bytes = new byte[4];
             boolean bRead4Bytes = false;
             int read;
             while ((read = partInput.read(buf)) != -1)
             {
                 QuotedPrintableEncoder.decode(buf, 0, read, out);
                 size += read;

                 copyLast4Bytes(buf, read, last4Bytes, bRead4Bytes);
                 if ( bRead4Bytes == false && read >= 4 )
                 {
                     bRead4Bytes = true;
                 }
             }
             // Unlike write, the count is kept even when no read reached four bytes.
             size = dealWithCompressed(size, last4Bytes);

             return size;
         }

         /**
          * Returns size unchanged unless the data arrived gzipped; in that case it returns the
          * trailer value held in buf.
          */
         long dealWithCompressed(long size, byte[] buf)
         {
            if (m_arrivedCompressed)
            {
                // The last four bytes of a gzip stream hold the uncompressed size (little-endian).
              long s = 0;
              if ((buf.length >= 4))
              {
                  // For example, trailer bytes 0x10 0x27 0x00 0x00 give 0x10 + (0x27 << 8) =
                  // 10000. The masks stop negative bytes from sign-extending.
                  s = ((long)(buf[0] & 0xFF) + ((long)(buf[1] & 0xFF) << 8) + ((long)(buf[2] & 0xFF) << 16) + ((long)(buf[3] & 0xFF) << 24));
              }
              return s;
            }

            return size;
         }

         /**
          * Keeps last4Bytes equal to the final four bytes of everything read so far.
          */
         private void copyLast4Bytes(byte[] buf, int bufSize, byte last4Bytes[], boolean bHasLastBytes)
         {
             // Does nothing when the window is shorter than four bytes or bufSize exceeds the
             // buffer.
             if ((last4Bytes.length < 4) || (buf.length < bufSize))
             {
                 return;
             }

             // A read of four or more bytes replaces the window with its own last four bytes.
             if (bufSize >= 4)
             {
                 System.arraycopy(buf, bufSize-4, last4Bytes, 0, 4);
             }
             else if (bHasLastBytes)
             {
                 // For a shorter read, the old bytes shift left and the new ones fill the end:
                 // window [a,b,c,d] plus read [x,y] gives [c,d,x,y]. Without an earlier full
                 // window, nothing is copied.
                 for (int last4BytesIndex =0; last4BytesIndex < 4-bufSize; last4BytesIndex++)
                 {
                     last4Bytes[last4BytesIndex] = last4Bytes[last4BytesIndex + bufSize];
                 }
                 System.arraycopy(buf, 0, last4Bytes, 4-bufSize, bufSize);
             }

         }

        /**
         * Name of the folder created beside the temp file to hold preserved failing uploads.
         */
        public static final String PRESERVED_TEMP_FILE_DIR_NAME = "cm_errors";


        private com.norbevia.cm.util.CMTempOutputStream handledFileOutputStream_;
        /**
         * Set in the constructor from a gzip content encoding, and read by Load, write and
         * dealWithCompressed.
         */
        private boolean m_arrivedCompressed;


        private final static com.norbevia.perfMonitor.PerfMeasure PERF_REQUESTFILEATT_SIZE = com.norbevia.perfMonitor.PerfMonitor.getMeasure("com.norbevia.cm.multipart.RequestFileAttachment.attSize","The number of request file attachments and their size",6);
}
