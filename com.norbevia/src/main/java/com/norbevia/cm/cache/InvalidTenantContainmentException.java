/*
 * A CacheException kind that carries a location and a message and adds no state of its own.
 */
package com.norbevia.cm.cache;

public class InvalidTenantContainmentException extends CacheException {

    public InvalidTenantContainmentException(String location, String msg) {
        super(location, msg);
    }
}
