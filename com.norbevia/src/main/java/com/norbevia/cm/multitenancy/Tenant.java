package com.norbevia.cm.multitenancy;

/**
 * A tenant's text ID and the number the store uses for it.
 */
public class Tenant {
    private final String stringId;
    private final int intId;

    /**
     * Both IDs are fixed at construction; nothing here checks that they belong together.
     */
    public Tenant(String stringId, int intId) {
        this.stringId = stringId;
        this.intId = intId;
    }

    public String getStringId() {
        return stringId;
    }

    public int getIntId() {
        return intId;
    }
}
