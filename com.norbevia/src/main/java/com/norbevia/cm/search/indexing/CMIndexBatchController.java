/*
 * Gathers index payloads into one JSON array, keeps a running size total, and reports when that
 * total reaches the limit given at construction. Callers add with addToBatchAndIsBatchFull and
 * read the array with getNextBatch. They must call clear before starting the next batch, because
 * getNextBatch returns the live array and clear empties that same object.
 */
package com.norbevia.cm.search.indexing;

import com.ibm.json.java.JSONArray;

public class CMIndexBatchController
{
    private static final TraceLogger logger = new TraceLogger();

    private JSONArray batch = new JSONArray();
    /**
     * Sum of CMIndexPayload.getSize, which CMIndexBuilder counts as characters of string values,
     * not encoded bytes.
     */
    private long batchSizeByte = 0;
    private final long maxBatchSizeByte;

    public CMIndexBatchController(long maxBatchSizeBytes)
    {
        maxBatchSizeByte = maxBatchSizeBytes;
        logDebug("CMIndexBatchController created with Max Batch Size: ", maxBatchSizeByte, "(Bytes)");
    }

    public JSONArray getNextBatch()
    {
        return this.batch;
    }

    public boolean addToBatchAndIsBatchFull(CMIndexPayload payload)
    {
        boolean isBatchFull = false;
        batch.add(payload.getPayload());
        batchSizeByte += payload.getSize();
        // The payload is added before the check, so a batch can pass the limit: with a limit of
        // 100 and a total of 90, adding 30 gives 120 and reports full.
        if (batchSizeByte >= maxBatchSizeByte)
        {
            logDebug("CM Indexing Batch Size: ", batchSizeByte, "(bytes) exceeded the limit of the Max Size: ", maxBatchSizeByte, "(bytes).");
            isBatchFull = true;
        }
        return isBatchFull;

    }

    public void clear()
    {
        // Empties the very array getNextBatch returned, so a caller still holding it sees it
        // emptied.
        this.batch.clear();
        this.batchSizeByte = 0;
    }

    public int size()
    {
        return batch.size();
    }

    private void logDebug(Object... params)
    {
        // The message is only concatenated when debug is enabled.
        if (logger.isDebugEnabled())
        {
            StringBuilder b = new StringBuilder();
            for (Object param: params)
            {
                b.append(param);
            }
            logger.debug(b.toString());
        }
    }
}
