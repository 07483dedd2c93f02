package com.norbevia.cm.search.indexing;

/**
 * This class contains two properties that need to be included in the json payload sent to the indexing server.
 * The first item is the JSON of the ancestor objects.
 * The second is the ID of the virtual parent of the object being indexed. It can be null if the object
 * does not have a virtual parent.
 */
public class AncestorsJSONWithVirtualParent {
    /**
     * JSON text of the ancestors. It is written to the "ancestors" field as a string, not as a
     * nested array.
     */
    private final String json;
    /**
     * May be null when the object has no virtual parent. It is still put into the payload as
     * "virtualParent".
     */
    private final String virtualParentID;

    public AncestorsJSONWithVirtualParent(final String json, final String virtualParentId) {
        this.json = json;
        this.virtualParentID = virtualParentId;
    }

    /**
     * @return The JSON representation of the ancestors.
     */
    public String getJSON() {
        return json;
    }

    /**
     * @return The ID of virtual parent. Can be null.
     */
    public String getVirtualParentID() {
        return virtualParentID;
    }
}
