/*
 * Pairs a JSON document for the indexer with its size, which CMIndexBuilder totals from the
 * lengths of string field values only.
 */
package com.norbevia.cm.search.indexing;

import com.ibm.json.java.JSONObject;

public class CMIndexPayload
{
    private final JSONObject payload;
    private final long size;

    public CMIndexPayload(JSONObject payload, long size)
    {
        this.payload = payload;
        this.size = size;
    }

    public JSONObject getPayload() {
        return this.payload;
    }

    public long getSize() {
        return this.size;
    }
}
