package com.sap.rdebug.proxy.packet;

import java.util.List;

/**
 * This command is a logical collection of commands.
 */
public interface ISAPCmdCollection extends ISAPCmd {
	
	/**
	 * A collection with no special meaning for visual representations, unlike the two types below,
	 * which state whether existing ones are removed or only updated.
	 */
	public static final byte TYPE_DEFAULT = 0;
	/**
	 * This collection adds commands suitable
	 * for a <b>new</b> visual representation, existing visual
	 * representations have to get removed.
	 */
  public static final byte TYPE_NEW_INFO_COLLECTION = 1;
  /**
   * This collection adds commands suitable
   * for a <b>changed</b> visual representation, existing visual
   * representations only have to get updated.
   */
  public static final byte TYPE_ADD_INFO_COLLECTION = 2;
  
	/**
	 * List of decoded commands contained in this command.
	 * @return the list of contained packets.
	 */
	public List getContainedPackets();
	
	/**
	 * @return one of the <code>TYPE_*</code> constants.
	 */
	public byte getType();
}
