package com.sap.rdebug.proxy.packet;

/**
 * A ping used to check the connection.
 */
public interface ISAPCmdPing extends ISAPCmd {

	/**
	 * @return <code>true</code> in case this ping is an answer.
	 */
	public boolean isAnswer();
}
