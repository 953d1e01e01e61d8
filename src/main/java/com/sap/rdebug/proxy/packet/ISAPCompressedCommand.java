package com.sap.rdebug.proxy.packet;

/**
 * A compressed command.
 */
public interface ISAPCompressedCommand extends ISAPCmd {
	/**
	 * @return the command restored from the compressed buffer 
	 * handled by this class.
	 */
	public IJDWPPacket decompress();
}
