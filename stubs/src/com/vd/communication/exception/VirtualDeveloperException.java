/* Stand-in for the server's communication library (not the real one). */
package com.vd.communication.exception;

/** An error the server reports. */
public class VirtualDeveloperException extends Exception {

  private static final long serialVersionUID = 1L;

  public VirtualDeveloperException(String message) {
    super(message);
  }

  public VirtualDeveloperException(String message, Throwable cause) {
    super(message, cause);
  }
}
