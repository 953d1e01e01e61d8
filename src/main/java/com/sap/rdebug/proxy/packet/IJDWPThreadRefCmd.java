package com.sap.rdebug.proxy.packet;

/**
 * Command related to a single thread object.
 */
public interface IJDWPThreadRefCmd extends IJDWPPacket {
  /**
   * @return the thread id of the referenced thread.
   */
  public long getThreadId();
}
