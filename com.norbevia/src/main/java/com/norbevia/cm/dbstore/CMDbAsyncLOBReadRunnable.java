package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMProperty;
import com.norbevia.cm.server.AdvancedSettings;
import com.norbevia.cm.server.CMException;
import com.norbevia.cm.util.CMTempFileLRUCache;
import com.norbevia.cm.util.CMThreadPoolRunnable;
import com.norbevia.cmutils.tempcache.CMTempFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * A runnable tuned to read LOB data asynchronously into a temporary file cache.
 */
public class CMDbAsyncLOBReadRunnable implements CMThreadPoolRunnable
{
    /**
     * The row whose CMID the query is filtered on; appended to the SQL as a decimal number.
     */
    private int                 objectId_;                  // the ID of the row to retrieve this property for
    /**
     * Cache key made from the object id and property; run() looks up the temp file with it.
     */
    private Object              key_;                       // the base object for this temp file cache entry/run
    private CMTempFileLRUCache  tempFileCache_;             // the cache to place the buffered data into
    /**
     * Polled between chunks and between reads, so a stop takes effect after the current read
     * returns.
     */
    private boolean             bStopRequested_;            // set via stop() to request we shutdown
    /**
     * Held open from construction until release(), because the LOB stream stays live only while
     * its result set and connection are open.
     */
    private CMDbConnection      connection_;

    /**
     * Guarded by syncExceptionObject_ everywhere in this class; the run thread writes it and
     * getException() reads it.
     */
    public Exception exception_;

    /**
     * <p/>
     * Creates an instance tuned to read a specific Large-Object property from
     * a specific id.  This constructor also hydrates the remote Large-Object
     * stream by issuing the query.
     * </p>
     *
     * @param tempFileCache the temporary file cache to asynchronously read the property data into
     * @param objectId the id to retrieve the property for
     * @param property the Large-Object property to retrieve
     * @throws CMException if we cannot hydrate the remote data stream
     */
    public CMDbAsyncLOBReadRunnable(CMTempFileLRUCache tempFileCache, int objectId, CMProperty property)
        throws CMException
    {
        tempFileCache_ = tempFileCache;
        objectId_ = objectId;
        key_ = tempFileCache_.getNewTempFileCacheKey(objectId_, property);

        try
        {
            connection_ = CMDbStoreFactory.getConnection();

            CMDbStoreSelectDef selectDef = new CMDbStoreSelectDef(connection_, null, new CMProperty[]{property}, null);

            String selectClause = selectDef.getSelectStmt();
            // A null select clause is recorded but not thrown, so the statement is still built
            // with the text "null" and the query fails into the catch below.
            if (selectClause == null)
            {
                synchronized (syncExceptionObject_)
                {
                    exception_ = new IllegalStateException("AsynchReadData selectStmt couldn't be null");
                }
            }

            StringBuffer selectStmtWithWhereClause = new StringBuffer();
            selectStmtWithWhereClause.append(selectClause);

            String whereClause = selectDef.getWhereClause();
            // The select definition may already carry a where clause, so the id filter is joined
            // with "and" rather than opening a second "where".
            if (whereClause != null)
            {
                selectStmtWithWhereClause.append(whereClause);
                selectStmtWithWhereClause.append(" and o.CMID=");
            }
            else
            {
                selectStmtWithWhereClause.append(" where o.CMID=");
            }

            selectStmtWithWhereClause.append(String.valueOf(objectId_));

            selectStmt_ = connection_.createStatement();
            rs_ = selectStmt_.executeQuery(selectStmtWithWhereClause.toString());

            // need to get at the stream (should only be one)
            if (rs_.next())
            {
                // Column 2 holds the LOB value for the property. Only one row is expected per
                // CMID, so only the first row is read.
                Object valueObject = CMDbStorePropertySerialization.getColumnByProperty(rs_, 2, property);
                // Whether the value is a byte stream or a character reader decides which branch
                // run() copies with. If neither matches, run() finishes with an empty temp file.
                if (valueObject instanceof InputStream)
                    inputStream_ = (InputStream) valueObject;
                else if (valueObject instanceof Reader)
                    reader_ = (Reader) valueObject;
            }
        }
        catch (Exception ex)
        {
            synchronized (syncExceptionObject_)
            {
                exception_ = ex;
            }

            // The exception is stored before it is thrown, so getException() also reports a failed
            // construction. Resources opened so far are released before throwing.
            release();
            throw new CMException(ex, "cmDataReadFail");
        }
    }

    /**
     * @return the Object key to identify this task
     */
    public Object getKey()
    {
        return key_;
    }

    public void stop()
    {
        bStopRequested_ = true;
    }
    /**
     * @return our last seen <code>Exception</code> (null if none)
     */
    public Exception getException()
    {
        synchronized (syncExceptionObject_)
        {
            return exception_;
        }
    }

    /**
     * Start the asynchronous populate task.
     * Loop reading from the LOB stream into a fixed sized buffer and
     * write out to the temp file in chunks until no more data is available.
     */
    public void run()
    {
        // Running after stop() records an error but does not return; the read loop then sees the
        // stop flag and exits right away.
        if (bStopRequested_)
        {
            synchronized (syncExceptionObject_)
            {
                exception_ = new IllegalStateException("CMDbAsyncLOBReadRunnable cannot run after stop has been requested.");
            }
        }
        try
        {
            // get the cache entry
            boolean bDoneReading = false;
            CMTempFile tempfile = tempFileCache_.get(key_);

            // for each chunk, we need cachefilespace. allocate just before a write
            OutputStream outputStream = null;
            boolean bWriteLocked = false;

            try
            {
                outputStream = tempfile.getOutputStream();

                // Each pass writes at most about one chunk while holding the write lock, then
                // releases it so readers can consume what is already written.
                while (!bStopRequested_ && !bDoneReading)
                {
                    // The lock must be released every pass. If an exception ends the loop early, the
                    // finally block below releases it.
                    tempfile.getLock().acquireWrite();
                    bWriteLocked = true;

                    if (inputStream_ != null)
                    {
                        // The chunk limit is checked after each full 32 KB read, so a chunk can go
                        // past the limit by up to one buffer.
                        long chunksize = AdvancedSettings.ASYNCDATAREAD_BYTECHUNKSIZE;
                        long numTotalBytesRead = 0;
                        try
                        {
                            byte[] inputData = new byte[32768];

                            int nBytesRead = inputStream_.read(inputData);

                            while (nBytesRead > 0 && !bStopRequested_)
                            {
                                // The content size and cache space are counted before the bytes
                                // are written, so the cache frees room for them before the disk
                                // write.
                                tempfile.incrContentSize(nBytesRead);
                                numTotalBytesRead += nBytesRead;
                                tempFileCache_.freeSpaceForBytes(nBytesRead);
                                outputStream.write(inputData, 0, nBytesRead);

                                if ( numTotalBytesRead >= chunksize )
                                    break;

                                nBytesRead = inputStream_.read(inputData);
                            }
                            // Reading stops only at end of stream. Leaving the loop because the
                            // chunk limit was reached keeps the outer loop going.
                            if (nBytesRead <= 0)
                                bDoneReading = true;
                        }
                        catch (Exception e)
                        {
                            throw new CMException(e, "cmDataReadFail");
                        }
                    }
                    else if (reader_ != null)
                    {
                        OutputStreamWriter outputStreamW = null;

                        long chunksize = AdvancedSettings.ASYNCDATAREAD_CHARCHUNKSIZE;
                        long numTotalBytesRead = 0;
                        try
                        {
                            try
                            {
                                // A new writer is wrapped around the same output stream on every
                                // chunk. It is flushed in the finally block but never closed, so
                                // the underlying stream stays open.
                                outputStreamW = new OutputStreamWriter(outputStream, "UTF-8");
                            }
                            catch (Exception ex)
                            {
                                // Unlikely UTF-8 not supported. Assume default enc
                                outputStreamW = new OutputStreamWriter(outputStream);
                            }

                            char[] buffer = new char[32768];
                            int numRead = 0;
                            numRead = reader_.read(buffer);

                            while (numRead > 0 && !bStopRequested_)
                            {
                                // NB: We track where we are based on bytes (not chars).
                                //
                                // This is an approximation since we cannot know the number of
                                // encoded bytes in outputStream at this point.
                                //
                                // We track the size all the same as the unit for our chunking algo.
                                //
                                tempfile.incrContentSize(numRead);
                                numTotalBytesRead += numRead;
                                tempFileCache_.freeSpaceForBytes(numRead);
                                outputStreamW.write(buffer, 0, numRead);

                                // Chunking here counts characters, so with multi-byte UTF-8 output
                                // a chunk can hold more bytes than the limit.
                                if ( numTotalBytesRead >= chunksize )
                                    break;

                                numRead = reader_.read(buffer);
                            }
                            // Same end-of-data rule as the byte branch.
                            if (numRead <= 0)
                                bDoneReading = true;
                        }
                        catch (Exception e)
                        {
                            throw new CMException(e, "cmDataReadFail");
                        }
                        finally
                        {
                            if (outputStreamW != null)
                            {
                                try
                                {
                                    outputStreamW.flush();
                                }
                                catch (IOException ex)
                                {
                                    throw new CMException(ex, "cmDataReadFail");
                                }
                            }
                        }
                    }

                    // release the lock so readers can roll along this cache entry
                    tempfile.notifyMoreWritten();
                    tempfile.getLock().release();
                    bWriteLocked = false;
                }
            }
            finally
            {
                if (bWriteLocked)
                    tempfile.getLock().release();
                if (outputStream != null)
                    outputStream.close();
                // The file is closed and its size reported to the cache even when reading failed
                // or stopped early, so readers see a finished entry of partial length.
                tempfile.close();
                tempFileCache_.bytesWritten(tempfile);
                tempfile.release();
            }
        }
        catch (Exception ex)
        {
            // Failures are kept for getException() instead of being thrown, because run() cannot
            // throw checked exceptions.
            synchronized (syncExceptionObject_)
            {
                exception_ = ex;
            }
        }
        finally
        {
            // The LOB stream, result set, statement and connection are always released when run
            // ends.
            release();
        }
    }

    /**
     * Issue close calls to cleanup resources. Can be safely called multiple times.
     */
    public void release()
    {
        // Each field is set to null after closing, so a second call does nothing. Close errors are
        // ignored so the remaining resources still get closed.
        if (reader_ != null)
        {
            try
            {
                reader_.close();
            }
            catch (IOException e)
            {
            }
            reader_ = null;
        }
        if (inputStream_ != null)
        {
            try
            {
                inputStream_.close();
            }
            catch (IOException e)
            {
            }
            inputStream_ = null;
        }
        if (rs_ != null)
        {
            try
            {
                rs_.close();
            }
            catch (Exception e)
            {
            }
            rs_ = null;
        }
        if (selectStmt_ != null)
        {
            try
            {
                selectStmt_.close();
            }
            catch (Exception e)
            {
            }
            selectStmt_ = null;
        }
        if (connection_ != null)
        {
            CMDbStoreFactory.releaseConnection(connection_);
            connection_ = null;
        }
    }

    /**
     * A fallback in case run() or release() was never called. It returns the pooled connection
     * when the object is collected.
     */
    public void finalize() throws Throwable
    {
        release();
    }

    private Object syncExceptionObject_ = new Object();

    private Statement selectStmt_;
    private ResultSet rs_;
    private Reader reader_;
    private InputStream inputStream_;
}
