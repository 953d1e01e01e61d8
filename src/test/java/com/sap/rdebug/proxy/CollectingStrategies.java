/*
 * Strategies, named in a configuration and loaded by the backend, that act only on the reply with
 * id TRIGGER_ID. For that reply they return a strategy that sends an IDSizes command (set 1,
 * command 7) over the request channel and reads its reply. setRequestChannel first exchanges the
 * JDWP handshake over that channel. Every strategy uses the stored channel, so the channel must be
 * set before collect runs.
 */
package com.sap.rdebug.proxy;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.sap.rdebug.proxy.packet.IJDWPPacket;
import com.sap.rdebug.proxy.strat.AbstractInfoCollectionStrategies;
import com.sap.rdebug.proxy.strat.AbstractInfoCollectionStrategy;
import com.sap.rdebug.proxy.strat.IInfoCollectionRequestChannel;
import com.sap.rdebug.proxy.strat.IInfoCollectionStrategy;

/**
 * Strategies that, for the reply with id {@link #TRIGGER_ID}, collect the VM's id sizes through the
 * request channel.
 */
public class CollectingStrategies extends AbstractInfoCollectionStrategies {

    static final int TRIGGER_ID = 77;

    /**
     * Set once by setRequestChannel and then used by every IdSizesStrategy.
     */
    private IInfoCollectionRequestChannel channel;

    @Override
    public IInfoCollectionStrategy getStrategy(IJDWPPacket request) {
        // Only a reply packet with id 77 gets a strategy; for any other packet null is returned,
        // and such packets pass without collection.
        return request.isReplyPacket() && request.getId() == TRIGGER_ID ? new IdSizesStrategy() : null;
    }

    @Override
    public void notifyDebuggerPacket(IJDWPPacket debuggerPacket) {
    }

    @Override
    public void setRequestChannel(IInfoCollectionRequestChannel requestChannel) throws IOException {
        channel = requestChannel;
        channel.getInfoCollectorOutputStream().write(TestSupport.HANDSHAKE);
        channel.getInfoCollectorOutputStream().flush();
        // Blocks until all 14 bytes of the handshake answer are read and discards them, so the
        // next read starts at a packet.
        new DataInputStream(channel.getInfoCollectorInputStream()).readFully(new byte[TestSupport.HANDSHAKE.length]);
    }

    private class IdSizesStrategy extends AbstractInfoCollectionStrategy {

        IdSizesStrategy() {
            super(10);
        }

        @Override
        public void collect() throws IOException {
            OutputStream out = channel.getInfoCollectorOutputStream();
            out.write(TestSupport.packet(1, 0, 1, 7).getBytes());
            out.flush();
            DataInputStream in = new DataInputStream(channel.getInfoCollectorInputStream());
            // The first int is the packet length, which counts its own 4 bytes; readFully consumes
            // the rest, for the IDSizes reply 31 − 4 = 27 bytes.
            in.readFully(new byte[in.readInt() - 4]);
        }
    }
}
