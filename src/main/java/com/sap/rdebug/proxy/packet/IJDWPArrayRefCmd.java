package com.sap.rdebug.proxy.packet;

/**
 * Command related to a single array
 * type object.
 */
public interface IJDWPArrayRefCmd extends IJDWPPacket {
  
  /**
   * An array value read command.
   */
  public interface GetValues extends IJDWPArrayRefCmd {
    /**
     * Starting offset for the values to fetch.
     * @return the offset (count is <i>number of cells</i>)
     * from start of array.
     */
    public int getFirstIndex();
    
    /**
     * Number of values to read.
     * @return the max number of values to read
     */
    public int getLength();
  }

  
  /**
   * @return the id of the array object to read.
   */
  public long getArrayId();
}
