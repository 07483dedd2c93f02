package com.norbevia.cm.store;

/**
 * This exception is thrown when an unexpected error occurs due to user request. That is, they are genuine
 * bugs like deadlocks or when a querystring should have been constructed.
 */
public class CMStoreUnexpected extends CMStoreException {

  /**
   * Fixed so serialized instances stay compatible.
   */
  private static final long serialVersionUID = -5500857529155372878L;

  //---------------------------------------------------------------------------
  // Public Construction Method(s)
  //---------------------------------------------------------------------------

  public CMStoreUnexpected() {
  }

  /**
   * Wraps the underlying cause with a message; the no-argument form carries neither.
   */
  public CMStoreUnexpected(Exception cause, String message) {
    super(cause, message);
  }

}
