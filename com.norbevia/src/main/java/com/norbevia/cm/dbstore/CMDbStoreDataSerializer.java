package com.norbevia.cm.dbstore;

import com.norbevia.cm.server.CMException;

// Interface for serialization and deserialization of CM object data to/from
// the CMDB store. It allows more specific implementations to know about the
// format of the data independently or differently than the generic handlers,
// while still allowing generic properties of the data to be operated on from
// within a base dbstore class
public interface CMDbStoreDataSerializer {
  // Serialize the data from an object into the format that will eventually be
  // stored in the data store.
  public Object serialize(Object object) throws CMException;

  // Convert the object stored in the data store back to the Strongly-typed object
  // representation.
  public Object deserialize(Object value);

  // Returns whether the passed value is null in from storage (i.e. on the lob itself)
  public boolean lobIsNull(Object value);
}
