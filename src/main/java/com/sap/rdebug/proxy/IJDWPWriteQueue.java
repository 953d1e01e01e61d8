/*
 * Producer side of a JDWP packet queue: put packets, check validity.
 */
package com.sap.rdebug.proxy;

import com.sap.rdebug.proxy.packet.IJDWPPacket;

public interface IJDWPWriteQueue {

	public void putToQueue(IJDWPPacket anObject);

	public boolean isValid();

}
