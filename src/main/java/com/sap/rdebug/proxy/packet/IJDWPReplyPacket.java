package com.sap.rdebug.proxy.packet;

/**
 * Basic JDWP reply packet, returned from the virtual machine.
 */
public interface IJDWPReplyPacket extends IJDWPPacket {

  /**
   * @return the JDWP error code: <code>0</code>
   * indicates successful execution of command, everything else refers
   * to an error situation.
   */
  public int getErrorCode();
  
  /**
   * @return a text representation of the error code.
   */
  public String getErrorText();
}
