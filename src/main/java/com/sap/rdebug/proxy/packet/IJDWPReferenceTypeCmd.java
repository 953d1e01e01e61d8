package com.sap.rdebug.proxy.packet;

/**
 * Command related to a single reference 
 * type object.
 */
public interface IJDWPReferenceTypeCmd extends IJDWPPacket {
  
  /**
   * Class attributes command.
   */
  public interface GetValues extends IJDWPReferenceTypeCmd {
    /**
     * @return number of field ids to follow.
     */
    public int getNoOfValues();
    
    /**
     * @return the field ids of this reference type.
     */
    public long[] getFieldIds();
  }

  
  /**
   * @return the id of the referenced type.
   */
  public long getReferenceTypeId();
}
