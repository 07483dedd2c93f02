/*
 * Streams one stored data item as a multipart response attachment, either whole or as a byte
 * range, and optionally gzip-compressed. The constructor records the requested start and length
 * and clamps the inherited start and end byte positions to the data size. getSize and getCID
 * derive the reported length and a content ID from those same values. write takes one of two
 * paths: it gets a sized stream from prepareInputStreamForWriteEntire, or it skips to the start
 * and copies up to the length. Either way the header is written only once the final size is known,
 * so compressed output is first buffered in a temporary stream.
 */
package com.norbevia.cm.multipart;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.norbevia.cm.properties.DataPropertyHelper;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMInputStreamWithSize;
import com.norbevia.cm.util.CMTempOutputStream;
import com.norbevia.cm.util.CMStreamUtils;
import com.norbevia.perfMonitor.PerfMeasure;
import com.norbevia.perfMonitor.PerfMonitor;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.zip.GZIPOutputStream;

public class ResponseFileAttachment extends ResponseAttachment
{
    /**
     * Requested offset into the data. write and getSize only apply it when it is above zero, so
     * zero or a negative value means the beginning.
     */
    private long mStartPosition;
    /**
     * Requested byte count, where zero or less means to the end of the data. The whole-data path
     * of write overwrites it with the full size.
     */
    private long mLengthToWrite;
    /**
     * First part of the content ID. The constructor replaces it with the helper's file hash code
     * when the given value is below 1.
     */
    private int sequenceNum_;
    /**
     * write clears this when the content type is not compressable, so afterwards it reflects what
     * is actually sent.
     */
    private boolean mDataReturnedAsCompressed;
    private String mModificationTime_;
    /**
     * Cached content ID, built on the first getCID call that finds it null or empty.
     */
    private String cid;
    private DataPropertyHelper helper;
    /**
     * Temporary gzip buffer created on the whole-data path. It is kept here so the finally block
     * of write can delete it.
     */
    private CMTempOutputStream mEntireTempOutputStream;

    private static String guid_ = "Norbevia.ContentManager";

    private static final PerfMeasure PERF_RESPONSEFILEATT_SIZE = PerfMonitor.getMeasure(
                "com.norbevia.cm.multipart.ResponseFileAttachment.attSize",
                "The number of response file attachments and their size",
                6);

    /**
     * Stores the request and derives the inherited byte range. A null modification time becomes
     * the current time in milliseconds, and a decrypted size of zero falls back to the length of
     * the helper's temporary file.
     */
    public ResponseFileAttachment(DataPropertyHelper helper, String modificationTime, int sequenceNum,
                                  long decryptedSize, long startPosition, long lengthToWrite,
                                  boolean dataCompressed, boolean bWriteEntire)
    {
        this.helper = helper;
        mStartPosition = startPosition;
        mLengthToWrite = lengthToWrite;
        mWriteEntire = bWriteEntire;
        mDataReturnedAsCompressed = dataCompressed;
        fullContentLength = decryptedSize;

        if (modificationTime == null)
        {
            modificationTime = String.valueOf(System.currentTimeMillis());
        }
        mModificationTime_ = modificationTime;
        if (sequenceNum < 1)
        {
            sequenceNum = helper.getFileHashCode();
        }
        sequenceNum_ = sequenceNum;

        if (decryptedSize == 0)
        {
            sizeBytes_ = helper.getTempFile().getFile().length();
        }
        else
        {
            sizeBytes_ = decryptedSize;
        }
        startByte_ = mStartPosition;
        // Clamps the start into the data: with a size of 100, a start of 150 becomes 99 and a
        // negative start becomes 0.
        if (startByte_ < 0)
        {
            startByte_ = 0;
        }
        else if (startByte_ >= sizeBytes_)
        {
            startByte_ = sizeBytes_ - 1;
        }

        // The end is inclusive, so start 10 with length 20 gives 29. A non-positive length, or an
        // end past the data, uses the last byte instead: start 90 with length 20 on 100 bytes ends
        // at 99.
        endByte_ = mStartPosition + lengthToWrite - 1;
        if (lengthToWrite <= 0 || endByte_ >= sizeBytes_)
        {
            endByte_ = sizeBytes_ - 1;
        }
    }

    public String getCID()
    {
        // Joins the sequence number, object ID, start, length and modification time with dots,
        // then adds ".@" and guid_. The result is built once and reused.
        if (cid == null || cid.length() <= 0)
        {
            StringBuffer s = new StringBuffer();
            s.append(String.valueOf(sequenceNum_));
            s.append('.').append(helper.getObjectID());
            s.append('.').append(String.valueOf(mStartPosition));
            s.append('.').append(String.valueOf(mLengthToWrite));
            s.append('.').append(mModificationTime_);
            s.append('.').append('@').append(guid_);
            cid = s.toString();
        }
        return cid;
    }

    public long getSize()
    {
        long len = sizeBytes_;
        // For uncompressed range output, the size first drops by the start offset and is then
        // capped at the requested length: size 100, start 30, length 50 gives 70, then 50. Gzipped
        // output reports sizeBytes_ unchanged.
        if (!isGZipped() && !mWriteEntire && mStartPosition > 0)
        {
            len = Math.max(0, len - mStartPosition);
        }
        if (!isGZipped() && mLengthToWrite > 0 && mLengthToWrite < len)
        {
            len = mLengthToWrite;
        }
        return len;
    }

    public void release()
    {
        helper.release();
    }

    public void write(OutputStream origOutputStream)
        throws FileNotFoundException, IOException, CAMCryptoException, CMException
    {
        // Compression is dropped for content types that ContentTypes does not mark compressable.
        // The gzipped flag is cleared to match before any header is written.
        if (mDataReturnedAsCompressed)
        {
            ContentTypes.Type type = ContentTypes.getType(getContentType());
            if (!type.compressable())
            {
                mDataReturnedAsCompressed = false;
                this.setIsGZipped(false);
            }
        }
        // Header text goes through this UTF-8 writer, while body bytes are written to the raw
        // output stream.
        PrintWriter outPrint = new PrintWriter(new OutputStreamWriter(origOutputStream, "UTF-8"));

        CMInputStreamWithSize iss = null;
        OutputStream gzipOutputStream = null;
        OutputStream outputStream = origOutputStream;
        CMTempOutputStream tempOutputStream = null;

        int nBytesRead;
        byte[] buf = new byte[8192];
        long lWritten = 0;
        InputStream is = null;
        try
        {
            if (mWriteEntire)
            {
                // The size must be known before the header, so it is taken from the prepared
                // stream. mLengthToWrite is set to it for the garbage collection check below. This
                // path copies the full stream and does not apply the start position.
                CMInputStreamWithSize isWithSize = prepareInputStreamForWriteEntire();
                sizeBytes_ = isWithSize.length();
                is = isWithSize;
                mLengthToWrite = sizeBytes_;
                writeHeader(outPrint);
                while ((nBytesRead = is.read(buf)) > 0)
                {
                    outputStream.write(buf, 0, nBytesRead);
                    lWritten += nBytesRead;
                }
            }
            else
            {
                is = getBaseInputStream(true);

                // With compression, bytes go through gzip into a temporary stream and the header
                // waits until the compressed size is known. Otherwise the header is written now
                // and data streams out directly.
                if (mDataReturnedAsCompressed)
                {
                    tempOutputStream = new CMTempOutputStream();
                    gzipOutputStream = new GZIPOutputStream(tempOutputStream);
                    outputStream = gzipOutputStream;
                }
                else
                {
                    writeHeader(outPrint);
                }
                long numTotalBytesRead = 0;
                boolean bNotDone = true;

                // skip may skip fewer bytes than asked, so the loop reads single bytes until the
                // start is reached or read returns -1 at the end of the stream.
                if (mStartPosition > 0)
                {
                    long skipped = is.skip(mStartPosition);
                    for (int c = 0; c >= 0 && skipped < mStartPosition; c = is.read(), skipped++)
                        ;
                }
                nBytesRead = is.read(buf);
                while (bNotDone && nBytesRead > 0)
                {
                    // Cuts the last chunk to the requested length. With length 10000 and 8192
                    // bytes already written, the next 8192-byte read is cut to 1808 and the loop
                    // ends.
                    if (mLengthToWrite > 0 && (numTotalBytesRead + nBytesRead) > mLengthToWrite)
                    {
                        nBytesRead = (int)(mLengthToWrite - numTotalBytesRead);
                        bNotDone = false;
                    }
                    outputStream.write(buf, 0, nBytesRead);
                    lWritten += nBytesRead;
                    numTotalBytesRead += nBytesRead;
                    if (bNotDone)
                    {
                        nBytesRead = is.read(buf);
                    }
                }
                // The compressed size is only known once the gzip stream is closed,
                // so the header is written afterwards
                if (mDataReturnedAsCompressed)
                {
                    // Closing the gzip stream finishes the compressed data in the temporary
                    // buffer. Its length then becomes sizeBytes_ for the header, and lWritten
                    // restarts so the counter records the compressed bytes sent.
                    gzipOutputStream.close();
                    outputStream = origOutputStream;

                    iss = tempOutputStream.getInputStream();
                    sizeBytes_ = iss.length();
                    writeHeader(outPrint);
                    lWritten = 0;
                    while ((nBytesRead = iss.read(buf)) > 0)
                    {
                        outputStream.write(buf, 0, nBytesRead);
                        lWritten += nBytesRead;
                    }
                }
            }
            // A negative threshold turns off the forced garbage collection. Otherwise it runs
            // after any write whose length reaches the threshold.
            if (AdvancedSettings.SYSTEMGCATTACHMENTSIZEBYTES >= 0
                && mLengthToWrite >= AdvancedSettings.SYSTEMGCATTACHMENTSIZEBYTES)
            {
                System.gc();
            }
        }
        finally
        {
            // Runs on success or failure: it closes every stream, deletes both temporaries while
            // ignoring IOException from the deletes, and adds the bytes written to the performance
            // counter.
            CMStreamUtils.quietClose(is);
            CMStreamUtils.quietClose(iss);
            CMStreamUtils.quietClose(gzipOutputStream);
            try
            {
                if (tempOutputStream != null)
                {
                    tempOutputStream.delete();
                }
                if (mEntireTempOutputStream != null)
                {
                    CMTempOutputStream entireTemp = mEntireTempOutputStream;
                    // The field is cleared before the delete, so a later write does not try to
                    // delete the same temporary again.
                    mEntireTempOutputStream = null;
                    entireTemp.delete();
                }
            }
            catch (IOException e)
            {
            }
            PERF_RESPONSEFILEATT_SIZE.incr(lWritten);
        }
    }

    /**
     * Gets the base inputstream from the data property helper
     */

    private InputStream getBaseInputStream(boolean returnDataDecompressed) throws CAMCryptoException, IOException
    {
        return helper.getInputStream(returnDataDecompressed);
    }

    /**
     * Wraps the helper's data in a CMInputStreamWithSize, compressing it if needed
     *
     * @param baseSize
     *            the predetermined data size.
     * @param buf
     *            a buffer to use to write.
     */
    private CMInputStreamWithSize prepareCompressDecompressStreamForWriteEntire(long baseSize, byte[] buf)
        throws IOException, CAMCryptoException
    {
        // Asks the helper for decompressed data, unless compressed output is wanted, in which case
        // decompression is not requested.
        InputStream baseInputStream = getBaseInputStream(!mDataReturnedAsCompressed);

        InputStream is = baseInputStream;
        long sizeBytes = baseSize;

        // If writing compressed data, need to compress the uncompressed raw
        // data (+ check if data is already compressed)
        if (mDataReturnedAsCompressed)
        {
            // Stored data that is not already compressed is gzipped into a temporary stream
            // recorded in mEntireTempOutputStream, which write later deletes. The size sent
            // becomes the compressed size.
            if (!helper.internalDataIsCompressed())
            {
                int nBytesRead;
                CMTempOutputStream tempOutputStream = new CMTempOutputStream();
                mEntireTempOutputStream = tempOutputStream;
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(tempOutputStream);
                try
                {
                    while ((nBytesRead = baseInputStream.read(buf)) > 0)
                    {
                        gzipOutputStream.write(buf, 0, nBytesRead);
                    }
                    gzipOutputStream.close();
                }
                finally
                {
                    CMStreamUtils.quietClose(baseInputStream);
                }

                sizeBytes = tempOutputStream.getSize();
                is = tempOutputStream.getInputStream();
            }
            else
            {
                // If data is already compressed, just get the size directly from the data store.
                sizeBytes = helper.getDataSize();
                // A negative size from the data store falls back to the length of the temporary
                // file.
                if (sizeBytes < 0)
                {
                    sizeBytes = helper.getTempFile().getFile().length();
                }
            }
        }

        // Without compression the size is the baseSize passed in, which
        // prepareInputStreamForWriteEntire takes from sizeBytes_.
        return new CMInputStreamWithSize(is, sizeBytes);
    }

    public CMInputStreamWithSize prepareInputStreamForWriteEntire()
        throws FileNotFoundException, CAMCryptoException, IOException
    {
        byte[] buf = new byte[8192];
        return prepareCompressDecompressStreamForWriteEntire(sizeBytes_, buf);
    }
}
