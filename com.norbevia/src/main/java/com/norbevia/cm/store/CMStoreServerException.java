package com.norbevia.cm.store;

/**
 * Server exceptions are unexpected errors due to non-user supplied values. That is, they are genuine bugs like
 * deadlocks or invalid ordinals or ending up with an empty string when a querystring should have been constructed.
 */
public abstract class CMStoreServerException extends CMStoreException {

  //---------------------------------------------------------------------------
  // Public Construction Method(s)
  //---------------------------------------------------------------------------

  public CMStoreServerException (Exception cause, String message) {
    // Server exceptions carry the underlying cause together with a message.
    super(cause, message);
  }

}
