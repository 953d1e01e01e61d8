package com.sap.rdebug.proxy.packet;

/**
 * Command related to a single referenced object.
 */
public interface IJDWPObjectRefCmd extends IJDWPPacket {
  
  /**
   * Reads field values from this object.
   */
  public interface GetValues extends IJDWPObjectRefCmd {
    /**
     * @return the number of fields to read.
     */
    public int getNoOfValues();
    
    /**
     * @return the ids of all fields to read. Inspect
     * {@link #getNoOfValues()}.
     */
    public long[] getFieldIds();
  }
  
  /**
   * @return the id of the referenced object.
   */
  public long getObjectId();
}
