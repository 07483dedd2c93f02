package com.norbevia.cm.store;

/**
 * Exception for use by CA data repositories.
 */

public class CMCADataStoreException extends Exception {

  /**
   * Fixed so serialized forms stay compatible across builds.
   */
  private static final long serialVersionUID = 4161765717001735537L;

  /** Operation cannot be performed because the store has not been initialized. */
  public final static int NOT_INITIALIZED = 1;

  /** A resource request failed. */
  public final static int RESOURCE_FAILURE = 2;

  /** An unexpected situation occurred. */
  public final static int UNEXPECTED_ERROR = 3;

  /** The key provided is greater than the allowable length. */
  public final static int KEY_TOOBIG = 4;

  /** 
   * Some portion of the CA data store configuration is missing or invalid. 
   */
  public final static int MISSING_CONFIGURATION = 5;

  /** 
   * An exception was encountered locating and loading the data store class. 
   */
  public final static int CLASSLOAD_FAILURE = 6;
  
  /** 
   * An attempt was made to add a duplicate data key into the data store. 
   */
  public final static int DUPLICATE_KEY = 7;

  /** 
   * Returned from a delete or update operation indicating that no such
   * row exists in the table.
   */
  public final static int NO_ROW_FOUND = 8;
  
  /** Exception code. */
  private int code_;

  /** Inner (chained) exception. */
  private Exception root_;

  /**
   * Create a CA data store exception.
   * 
   * @param code the code identifying this exception.
   */
  public CMCADataStoreException(int code) {
    // A code without a cause leaves getException returning null.
    this(code, null);
  }

  /**
   * Create a CA data store exception.
   * 
   * @param code the code identifying this exception.
   * @param root the exception that caused this exception (may be null).
   */
  public CMCADataStoreException(int code, Exception root) {
    // Stores the code and cause in its own fields; the cause is not passed to the Throwable
    // superclass, so getCause does not report it.
    code_ = code;
    root_ = root;
  }

  /**
   * Get the exception code.
   * 
   * @return the code associated with the exception.
   */
  public final int getCode() {
    return code_;
  }

  /**
   * Get the root exception. This may be null, indicating that the CA data store
   * exception was not caused by another exception.
   * 
   * @return the exception that caused this exception.
   */
  public final Exception getException() {
    return root_;
  }

}
