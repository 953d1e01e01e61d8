package com.sap.rdebug.proxy.packet;

/**
 * A reply containing values from the virtual
 * machine.
 */
public interface IJDWPGetValuesReply extends IJDWPReplyPacket {
  
  /**
   * @return the number of values sent with 
   * this reply.
   */
  public int getNoOfValues();

  /**
   * @return the values of that variables/fields as requested.
   */
  public IJDWPValue[] getValues();
  
}
