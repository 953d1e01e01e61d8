package com.sap.rdebug.proxy.packet;

import java.io.Serializable;

/**
 * A command which transfers a serializable object.
 * @see SAPCommandFactory
 */
public interface ISapCmdObjectTransfer extends ISAPCmd {
  
  /**
   * @return the transferred object.
   */
  public Serializable getTransferedObject();
}
