package com.norbevia.cm.dbstore;

import com.norbevia.cm.properties.CMProperty;

// CMAcquiredPropertySubscriber is not intended to be used to instantiate objects.  Use a subclass
// which inherits from CMAcquiredPropertySubscriber which implements acquiredValuePublished(CMDbStoreAcquiredValue acquiredValue) 
// and contains the appropriate settings.
// 
// Part of the acquired property pattern:
//
// @see CMDbStoreAcquiredPropertiesHandler
// @see CMDbStoreAcquiredValue

public abstract class CMAcquiredPropertySubscriber extends CMPropertyHandler
{

   /**
    * Abstract base; a subclass supplies acquiredValuePublished and its own settings.
    */
   public CMAcquiredPropertySubscriber(final int objectID,
                                       final CMDbStore store,
                                       final CMDbStoreAcquiredPropertiesHandler acquiredPropHandler,
                                       final CMProperty prop)
   {
      super(objectID, store, acquiredPropHandler, prop);
   }

   public abstract void acquiredValuePublished(final CMDbStoreAcquiredValue acquiredValue);

   /**
    * Registers this subscriber for prop_ so that acquiredValuePublished is called when a value is
    * published.
    */
   protected void subscribe()
   {
      acquiredPropHandler_.subscribeToAcquiredValue(prop_, this);
   }
}
