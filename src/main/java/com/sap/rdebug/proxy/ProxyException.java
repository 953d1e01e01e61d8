package com.sap.rdebug.proxy;

/**
 * Checked exception for proxy setup and configuration failures, such as invalid start arguments,
 * strategies that cannot be set, or invalid ping data.
 */
public class ProxyException extends Exception {

  private static final long serialVersionUID = 3319526406651318453L;

  /**
   * Constructs a <code>ProxyException</code> with the specified detail message.
   * 
   * @param message
   *                the message
   */
  public ProxyException(String message) {
    super(message);
  }

  /**
   * Constructs a <code>ProxyException</code> with the specified detail message and cause.
   * 
   * @param message
   *                the detail message
   * @param t
   *                the cause
   */
  public ProxyException(String message, Throwable t) {
    super(message, t);
  }
}
