package com.sap.rdebug.proxy.packet;

/**
 * Description of a JDWP-"value". Inspect the "Value" data structures
 * of the JDWP specification.
 */
public interface IJDWPValue {

  /**
   * @return the length of the value.
   */
  public int getLength();
  
  /**
   * @return the object id held by this value.
   */
  public long getObjectId();

  /**
   * @return the type of the value as it is given from the JVM.
   */
  public int getType();
}
