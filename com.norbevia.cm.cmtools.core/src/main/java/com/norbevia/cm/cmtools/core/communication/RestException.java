package com.norbevia.cm.cmtools.core.communication;

/**
 * Represents an unchecked communication exception in the case of issues with
 * requesting a remote resource from the Norbevia server.
 *
 */
public class RestException extends RuntimeException {
  private static final long serialVersionUID = 1L;

  /**
   * Only this package creates it. The cause holds the original exception from the sender.
   */
  RestException(Throwable source) {
    super(source);
  }
}
