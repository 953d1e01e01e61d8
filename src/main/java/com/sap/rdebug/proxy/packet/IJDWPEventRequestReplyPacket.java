package com.sap.rdebug.proxy.packet;

/**
 * A reply packet which knows the event request it
 * answers for.
 */
public interface IJDWPEventRequestReplyPacket extends IJDWPReplyPacket {

  /**
   * @return the related event request id.
   */
  public int getEventRequestId();
  
}
