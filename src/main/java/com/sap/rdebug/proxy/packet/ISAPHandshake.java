package com.sap.rdebug.proxy.packet;

import com.sap.rdebug.proxy.IVersion;

/**
 * Handshake command carrying the version of the proxy.
 */
public interface ISAPHandshake extends ISAPCmd {
  /**
   * @return the version sent by the other side.
   */
  public IVersion getVersion();
}
