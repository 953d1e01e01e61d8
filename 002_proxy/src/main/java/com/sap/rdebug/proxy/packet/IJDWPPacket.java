package com.sap.rdebug.proxy.packet;

/**
 * A packet as specified by JDWP protocol.
 */
public interface IJDWPPacket {

	/**
	 * The packet id, inspect
     * {@link #isIdentical(IJDWPPacket)}.
	 */
	public int getId();
	
  /**
   * Sets the packet id, inspect
   * {@link #isIdentical(IJDWPPacket)}.
   */
  public void setId(int id);
  
  /**
   * The flag of the packet, which marks reply packets.
   */
  public byte getFlag();
  
	/**
	 * The command set id for a <i>command</i>.
	 */
	public byte getCommandSet();
  
  /**
   * The command number of a <i>command</i> for its command set.
   */
  public byte getCommandNumber();
  
  /**
   * The command, which is computed from {@link #getCommandSet()} and {@link #getCommandNumber()}.
   */
  public int getCommand();
  
  /**
   * @return the size of the packet in bytes.
   */
  public int getSize();
  
  public byte[] getBytes();
  
  /**
   * @return true in case this is a reply packet
   */
  public boolean isReplyPacket();
    
  /**
   * @return true in case this is an <b>SAP</b> specific command
   */
  public boolean isSAPCommand();
  
  
  /**
   * Declared here as part of the packet contract; Object already provides an implementation.
   */
  public String toString();
  
	/**
	 * Returns <code>true</code> in case the given and <b>this</b> have equal return values for <b>all</b> of
	 * the following methods:
	 * <ul>
	 *   <li>{@link #getBytes()}</li>
	 * </ul>
	 * @param packet the packet to match
	 * @return <code>true</code> in case both packets have the same content for the defined fields.
	 */
	public boolean isIdentical(IJDWPPacket packet);
	
	
	/**
	 * Inspect {@link #isIdentical(IJDWPPacket)}.
	 */
	public boolean equals(Object obj);
  

}
