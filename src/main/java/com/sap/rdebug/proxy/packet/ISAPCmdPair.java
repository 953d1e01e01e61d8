package com.sap.rdebug.proxy.packet;

/**
 * A command holding a <i>request/reply</i> pair.
 */
public interface ISAPCmdPair extends ISAPCmd {
	/**
	 * The request command of the <i>request/reply</i> pair.
	 * @return the request.
	 */
	public IJDWPPacket getRequest();

	/**
	 * The reply command of the <i>request/reply</i> pair, inspect
	 * {@link #getRequest()} as well.
	 * @return the reply.
	 */
	public IJDWPPacket getReply();
}
