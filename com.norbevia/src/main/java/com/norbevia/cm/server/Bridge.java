package com.norbevia.cm.server;

/**
 * This interface provides a common API for the Bridge Factory.
 *
 * The bridge represents a channel between content manager and different versions
 * of content stores.
 */
public interface Bridge
{
    /**
     * Returns content store current version.
     * @return Current version of the content store.
     */
    public String getCurrentVersion();

    /**
     * Method used to route a CM protocol message synchronously.
     *
     * @param msg CM message stream
     * @param requestor_id Soap action of the request usually identifying the sender
     *          of the request
     * @param passport The passport
     *
     * @return The byte array response for the CM protocol message.
     */
    public abstract byte[] bridgeMessage(byte[] msg, String requestor_id,
                                         String passport);
}
