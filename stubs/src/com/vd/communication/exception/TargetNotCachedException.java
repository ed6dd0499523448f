/* Stand-in for the server's communication library (not the real one). */
package com.vd.communication.exception;

/** The server holds no content for the target: it must be sent again. */
public class TargetNotCachedException extends VirtualDeveloperException {

  private static final long serialVersionUID = 1L;

  public TargetNotCachedException(String message) {
    super(message);
  }
}
