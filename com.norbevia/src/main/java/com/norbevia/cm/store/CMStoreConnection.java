package com.norbevia.cm.store;

/**
  * This represents a database connection.  Implementations may have their
  * own implementation classes, but this will not be referenced outside
  * of the store public interface.
  */
public interface CMStoreConnection
{
}
