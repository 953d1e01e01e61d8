package com.sap.rdebug.proxy.packet;

/**
 * JDWP packet
 */
public interface IJDWPPacket {

  /**
   * Returns the id of the packet.
   *
   * @return the id of the packet
   */
  public int getId();

  /**
   * Sets the packet id.
   *
   * @param id the packet id
   */
  public void setId(int id);

  /**
   * Returns the packet flag byte.
   *
   * @return the packet flag byte
   */
  public byte getFlag();

  /**
   * Returns the command set byte of the packet.
   *
   * @return the command set byte of the packet
   */
  public byte getCommandSet();

  /**
   * Returns the command number of the packet (ONLY!) .
   *
   * @return the command number of the packet
   */
  public byte getCommandNumber();

  /**
   * Returns the command set byte and command number as one int of the packet.
   *
   * @return the command set byte and command number as one int of the packet
   */
  public int getCommand();

  /**
   * Returns the size of the packet.
   *
   * @return the size of the packet
   */
  public int getSize();

  /**
   * Returns <code>true</code>, if this is a reply packet.
   *
   * @return <code>true</code>, if this is a reply packet
   */
  public boolean isReplyPacket();

  /**
   * Returns <code>true</code>, if this is a SAPCommand packet.
   *
   * @return <code>true</code>, if this is a SAPCommand packet
   */
  public boolean isSAPCommand();

  /**
   * Returns the data of the packet as byte array.
   *
   * @return the data of the packet as byte array
   */
  public byte[] getBytes();

  /**
  * Returns a <code>String</code> object representing this Packet's value.
  *
  * @return a string representation of this object.
  */
  public String toString();

  /**
   * Returns whether two packets are identical
   * @param packet
   *          a packet to be compared to this packet
   *
   * @return <code>true</code>, if the packets are the identical
   */
  public boolean isIdentical(IJDWPPacket packet);

	/**
	 * Inspect {@link #isIdentical(IJDWPPacket)}.
	 */
	public boolean equals(Object obj);

}
