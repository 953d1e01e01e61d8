package com.sap.rdebug.proxy;

import java.io.IOException;

/**
 * IOException used for proxy connection and protocol failures, such as invalid packet lengths, and
 * to wrap non-IO failures.
 */
public class ProxyIOException extends IOException {

  private static final long serialVersionUID = -16241778665603412L;

  /**
   * Constructs a <code>ProxyIOException</code> with no detail message.
   */
  public ProxyIOException() {
    super();
  }

  /**
   * Constructs a <code>ProxyIOException</code> with the specified detail message.
   * 
   * @param message
   *                the message
   */
  public ProxyIOException(String message) {
    super(message);
  }

  /**
   * Constructs a <code>ProxyIOException</code> with the specified cause and no detail message.
   * 
   * @param t
   *                the cause
   */
  public ProxyIOException(Throwable t) {
    // initCause() can be called only once; it succeeds here because this() leaves the cause unset.
    this();
    this.initCause(t);
  }

  /**
   * Constructs a <code>ProxyIOException</code> with the specified detail message and cause.
   * 
   * @param message
   *                the detail message
   * @param t
   *                the cause
   */
  public ProxyIOException(String message, Throwable t) {
    this(message);
    this.initCause(t);
  }
}
