/*
 * Consumer side of a JDWP packet queue: remove packets, add or drop a listener, query emptiness,
 * size and validity.
 */
package com.sap.rdebug.proxy;

import com.sap.rdebug.proxy.packet.IJDWPPacket;

public interface IJDWPReadQueue {

	public IJDWPPacket removeFromQueue();

	public void registerListener(IQueueListener listener);

	public void unregisterCurrentListener();

	public boolean isEmpty();

	public int getSize();

	public boolean isValid();

}
