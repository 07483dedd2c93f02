/*
 * Holds the index action, object class and properties carried as the payload of a queue item; the
 * action is fixed at construction while class and properties are set afterward.
 */
package com.norbevia.cm.queues;

/**
 * This represents the values of a row in the notifications table.
 */
public class CMIndexQueueData {
    private final String operation;
    private String objectClass;
    private String objectProperties;

    public CMIndexQueueData(String operation) {
        this.operation = operation;
    }

    public String getOperation() {
        return operation;
    }

    public void setObjectClass(String objectClass) {
        this.objectClass = objectClass;
    }

    public String getObjectClass() {
        return objectClass;
    }

    public void setProperties(String objectProperties) {
        this.objectProperties = objectProperties;
    }

    public String getProperties() {
        return objectProperties;
    }
}
