/*
 * Rewrites JDWP packet ids so that two sources can share one backend connection without id
 * clashes, and routes the backend's replies back by the rewritten id. One source is callers of
 * putToWriteQueue; the other is an info collector reached through a pair of piped streams.
 * Outgoing packets from both draw ids from one counter and are recorded new to old. Replies from
 * readQueue are looked up, given their old id back, and either queued in this object for
 * removeFromQueue or written to the collector's connector. Backend packets that are not replies
 * are always queued here. Two queue listeners drive the work: one on the backend read queue and
 * one on the collector's read queue, registered by the handshake thread.
 */
package com.sap.rdebug.proxy;

import com.sap.rdebug.proxy.packet.IJDWPPacket;
import com.sap.rdebug.proxy.strat.IInfoCollectionRequestChannel;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class IDMapper extends AbstractQueue implements IInfoCollectionRequestChannel {
    private static final Location TRACE = Location.getLocation(IDMapper.class);

    /**
     * Maps backend id to the caller's original id for packets sent through putToWriteQueue; an
     * entry is removed when its reply arrives.
     */
    private Map pendingIDs = Collections.synchronizedMap(new HashMap(500));
    /**
     * Maps backend id to the collector's original id for collector requests.
     */
    private Map pendingCollectorIds = Collections.synchronizedMap(new HashMap(500));
    /**
     * Maps backend id to the collector's request packet, so its reply can be paired with it in
     * infoCollectorMap. The maps are synchronized because listener threads and callers use them at
     * the same time.
     */
    private Map pendingRequests = Collections.synchronizedMap(new HashMap(500));

    private IJDWPReadQueue readQueue = null;
    private IJDWPWriteQueue writeQueue = null;

    /**
     * Shared by both sources through getNextId, so a caller id and a collector id never map to the
     * same backend id while the counter has not wrapped.
     */
    private int nextId = 50;

    private JDWPConnector infoCollectorConnector = null;
    private PipedInputStream infoCollectorInputStream = null;

    private PipedOutputStream infoCollectorOutputStream = null;
    private Object idLock = new Object();

    // both infoCollectorMap and pendingRequests will be accessed synchronously
    private Map infoCollectorMap = null;

    private boolean mapIds = true;

    /**
     * volatile so the handshake thread's sleep loop sees a true set by stop or setInfoCollectorMap
     * on another thread.
     */
    private volatile boolean handshakeThreadDeath         = false;
    
    /**
     * Ctor will start the id mapper
     * @param writeQueue to write the data to the main server
     */
    IDMapper(IJDWPReadQueue readQueue, IJDWPWriteQueue writeQueue) throws IOException {
        super(50);
        
        this.readQueue = readQueue;
        this.writeQueue = writeQueue;

        // setup Local Connector 2 InfoCollector
        this.infoCollectorOutputStream = new PipedOutputStream();
        // Bytes the collector writes to infoCollectorOutputStream reach the connector's input pipe
        // and come out as packets on its read queue. Packets the connector writes arrive on
        // infoCollectorInputStream, where the collector reads its replies.
        this.infoCollectorInputStream = new PipedInputStream();

        this.infoCollectorConnector = new JDWPConnector(new PipedInputStream(this.infoCollectorOutputStream), 
                                                        new PipedOutputStream(this.infoCollectorInputStream),
                                                        "InfoCollector");

        this.infoCollectorConnector.start();
        new HandleInfoCollectorHandshake().start();


        this.readQueue.registerListener(new BackendQueueListener());
    }

    /**
     * Example: a packet with id 7 while nextId is 50 goes out as 50, and pendingIDs holds 50 to 7;
     * dispatchBackendPackets turns the reply numbered 50 back into 7. With mapIds false the packet
     * keeps its id and no entry is made. This method shares the object's monitor with setMapIds,
     * so the flag cannot change in the middle of a mapping.
     */
    synchronized void putToWriteQueue(IJDWPPacket packet) {
        if (mapIds) {
            Integer oldId = new Integer(packet.getId());
            Integer newId = getNextId();

            packet.setId(newId);
            if (TRACE.beDebug()) {
                TRACE.debugT("Packet mapped to: " + packet.toString());
            }

            pendingIDs.put(newId, oldId);
        }
        writeQueue.putToQueue(packet);
    }

    IJDWPPacket removeFromQueue() {
        return (IJDWPPacket) super.removeNonBlocking();
    }

    /**
     * Called on every addition to the backend queue and loops until the queue is empty, so one
     * call may handle packets whose own notifications come later. A null from a queue that another
     * call has just emptied is skipped.
     */
    private void dispatchBackendPackets() {
        while (!readQueue.isEmpty()) {
            IJDWPPacket nextPacket = readQueue.removeFromQueue();

            if (nextPacket == null) {
                continue;
            }

            Integer newId = nextPacket.getId();
            Integer oldId = null;

            if (!nextPacket.isReplyPacket()) {
                putToQueue(nextPacket);
                continue;
            } else {
                // dispatch to callers buffer
                if ((oldId = (Integer) pendingIDs.remove(newId)) != null) {
                    nextPacket.setId(oldId.intValue());
                    if (TRACE.beDebug()) {
                        TRACE.debugT("Packet mapped from for standard queue: " + nextPacket.toString());
                    }

                    putToQueue(nextPacket);
                    continue;
                }

                // dispatch to collector
                if ((oldId = (Integer) pendingCollectorIds.remove(newId)) != null) {
                    // The request also gets its old id back, so the pair stored in
                    // infoCollectorMap carries the collector's own ids. For example, collector id
                    // 1 sent as 51 returns as 51, both packets are set to 1, and the reply goes to
                    // the collector. With no map set, the reply is still forwarded but not
                    // recorded.
                    nextPacket.setId(oldId.intValue());

                    IJDWPPacket requestPacket = (IJDWPPacket) pendingRequests.remove(newId);
                    if (requestPacket != null) {
                        requestPacket.setId(oldId.intValue());

                        // sync addition
                        if (infoCollectorMap != null) {
                            infoCollectorMap.put(requestPacket, nextPacket);
                        }
                    }

                    if (TRACE.beDebug()) {
                        TRACE.debugT("Packet mapped from for InfoCollector: " + nextPacket.toString());
                    }

                    infoCollectorConnector.getWriteQueue().putToQueue(nextPacket);
                    continue;
                }
                if (TRACE.beDebug()) {
                    TRACE.debugT("Packet not mapped from for standard queue: " + nextPacket.toString());
                }

                // A reply whose id is in neither map, such as one for a packet sent while mapIds
                // was false, reaches the queue unchanged.
                putToQueue(nextPacket);
            }
        }
    }

    /**
     * Clearing pendingRequests means a collector request whose reply is still outstanding is not
     * paired into the new map, though pendingCollectorIds still routes the reply to the collector.
     * Every call, including one with null, also ends the handshake thread's idle loop.
     */
    void setInfoCollectorMap(Map collectorMap) {
        this.infoCollectorMap = collectorMap;
        this.pendingRequests.clear();
        
        this.handshakeThreadDeath = true;
    }

    /**
     * Runs on each addition to the collector's read queue. Each request is recorded in both
     * collector maps before it is written, so a fast reply already finds its entries.
     */
    private void sendInfoCollectorPackets() { 
        IJDWPReadQueue collReadQueue = infoCollectorConnector.getReadQueue();

        while (!collReadQueue.isEmpty()) {
            IJDWPPacket nextPacket = collReadQueue.removeFromQueue();

            if (nextPacket == null) {
                continue;
            }

            Integer oldId = nextPacket.getId();
            Integer newId = getNextId();

            nextPacket.setId(newId.intValue());
            if (TRACE.beDebug()) {
                TRACE.debugT("Packet from InfoCollector mapped to: " + nextPacket.toString());
            }

            pendingCollectorIds.put(newId, oldId);
            pendingRequests.put(newId, nextPacket);

            writeQueue.putToQueue(nextPacket);
        }
    }

    public InputStream getInfoCollectorInputStream() {
        return infoCollectorInputStream;
    }

    public OutputStream getInfoCollectorOutputStream() {
        return infoCollectorOutputStream;
    }

    // sync access to nextID
    private Integer getNextId() {
        synchronized (idLock) {
            return new Integer(nextId++);
        }
    }

    /**
     * Each close is caught on its own, so a failure on the first stream does not skip the second.
     */
    public void stop() {
        try {
            infoCollectorInputStream.close();
        } catch (IOException e) {
            Trace.PROXY_CAT.logThrowableT(400, TRACE, "Unable to close infoCollectorInputStream.", e);
        }

        try {
            infoCollectorOutputStream.close();
        } catch (IOException e1) {
            Trace.PROXY_CAT.logThrowableT(400, TRACE, "Unable to close infoCollectorOutputStream.", e1);
        }

        this.handshakeThreadDeath = true;
    }

    synchronized void setMapIds(boolean mapIds) {
        this.mapIds = mapIds;
    }

    synchronized boolean getMapIds() {
        return mapIds;
    }

    // inner classes

    private class BackendQueueListener implements IQueueListener {
        public void added(Object pAnObject) {
            dispatchBackendPackets();
        }
    }

    private class InfoCollectorQueueListener implements IQueueListener {
        public void added(Object pAnObject) {
            sendInfoCollectorPackets();
        }
    }

    /**
     * Daemon thread, so it does not keep the JVM alive. It polls the collector's read queue every
     * 100 ms for the first packet, the JDWP handshake, and answers by echoing it back as JDWP
     * expects. It then idles in one-second steps until handshakeThreadDeath is set.
     */
    private class HandleInfoCollectorHandshake extends Thread {
        private HandleInfoCollectorHandshake() {
            super("InfoCollectorHandshake");
            setDaemon(true);
        }

        public void run() {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
                TRACE.traceThrowableT(500, "InterruptedException while waiting in run().", ex);
            }
            
            IJDWPPacket handshake = null;

            // wait until packet is ready to read
            while ((handshake = infoCollectorConnector.getReadQueue().removeFromQueue()) == null) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    TRACE.traceThrowableT(500, "InterruptedException while waiting in run().", ex);
                }
            }

            TRACE.debugT("Handshake received for Infocollectorhandshake: " + handshake);

            // The listener is registered only after the handshake was taken, so the handshake
            // itself is never given a new id or sent to the backend, and before it is echoed, so
            // the collector's first request, sent on the echo, is not missed.
            infoCollectorConnector.getReadQueue().registerListener(new InfoCollectorQueueListener());

            infoCollectorConnector.getWriteQueue().putToQueue(handshake);

            TRACE.debugT("Handshake sent for Infocollectorhandshake");
            while (!handshakeThreadDeath) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    TRACE.traceThrowableT(500, "InterruptedException while waiting in run().", ex);
                }
            }
        }
    }

}
