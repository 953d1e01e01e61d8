/*
 * Relays JDWP packets between a connection accepted on a local port and an outgoing connection to
 * a given host and port, holding packets back so the link appears to have a high ping. main parses
 * the four arguments and calls run on its own thread. run connects both sides and passes the first
 * packet each way straight through as the handshake. It then starts two WaitingDispatcher threads,
 * one per direction, each woken by a QueueListener that notifies its lock when a packet arrives.
 * The main thread polls until either side disconnects, then stops both connectors and both
 * dispatchers.
 */
package com.sap.rdebug.proxy;

import com.sap.rdebug.proxy.packet.IJDWPPacket;
import com.sap.tc.logging.Location;

import java.io.IOException;

public class HighPingProxy implements Runnable {
    private static Location trace = Location.getLocation(HighPingProxy.class);

    private int listenPort = 0;
    private String serverName = null;
    private int serverPort = 0;
    private int pingTime = 0;
    private boolean verbose = true;

    public static void main(String[] args) {
        // Exactly four arguments are required; sayUsage ends the process with status -1, so
        // nothing below runs on a wrong count.
        if (args.length != 4) {
            sayUsage();
        }

        String serverName = args[0];
        int clientPort = 0;
        int serverPort = 0;
        int pingTime = 0;

        try {
            // The argument order is server name, server port, listen port, ping time. A
            // non-numeric value prints its stack trace and exits through sayUsage.
            serverPort = Integer.parseInt(args[1]);
            clientPort = Integer.parseInt(args[2]);
            pingTime = Integer.parseInt(args[3]);
        } catch (Exception ex) {
            ex.printStackTrace();
            sayUsage();
            return;
        }

        HighPingProxy proxy = new HighPingProxy(clientPort, serverName, serverPort, pingTime, true);
        proxy.run();
    }

    private static void sayUsage() {
        System.out.println("Usage:");
        System.out.println("servername serverport listenport pingtime");
        System.exit(-1);
    }

    /**
     * Prints two lines per packet: each byte as an unsigned decimal, so 0xFF prints 255 rather
     * than -1, then the bytes decoded as text in the platform default charset. Locking
     * System.class keeps one packet's two lines together against printMessage calls from the other
     * dispatcher thread.
     */
    private void printMessage(String prefix, byte[] message) {
        if (verbose == false) {
            return;
        }
        StringBuffer byteString = new StringBuffer(prefix + " : ");
        StringBuffer messageString = new StringBuffer(prefix + " : ");

        messageString.append(new String(message));

        for (int i = 0; i < message.length; i++) {
            byteString.append(message[i] & 0x00FF);
            byteString.append(" ");
        }

        synchronized (System.class) {
            System.out.println(byteString.toString());
            System.out.println(messageString.toString());
        }

    }

    public HighPingProxy(int listenPort, String serverName, int serverPort, int pingTime, boolean verbose) {
        this.listenPort = listenPort;
        this.serverName = serverName;
        this.serverPort = serverPort;
        this.pingTime = pingTime;
        this.verbose = verbose;
    }

    public void run() {
        IConnectionDispatcher connectionDispatcher = null;

        try {
            // An IOException here or in the connect below exits the process through sayUsage, so
            // the connectors used afterwards are never null.
            connectionDispatcher = SocketConnectionFactory.startDispatchingService(listenPort);
        } catch (IOException ex2) {
            ex2.printStackTrace();
            sayUsage();
        }

        JDWPConnector serverProxy = null;
        JDWPConnector clientProxy = null;

        try {
            // serverProxy wraps the connection accepted on the listen port, and clientProxy wraps
            // the outgoing one to serverName and serverPort.
            serverProxy = connectionDispatcher.getNextServerConnector("HPPL");
            clientProxy = SocketConnectionFactory.getClientConnector(serverName, serverPort, "HPPR");

            serverProxy.start();
            clientProxy.start();
        } catch (IOException ex) {
            ex.printStackTrace();
            sayUsage();
        }

        Object leftLock = new Object();
        IQueueListener leftListener = new QueueListener(leftLock);
        Object rightLock = new Object();
        IQueueListener rightListener = new QueueListener(rightLock);

        IJDWPReadQueue serverReadQueue = serverProxy.getReadQueue();
        IJDWPWriteQueue serverWriteQueue = serverProxy.getWriteQueue();
        IJDWPReadQueue clientReadQueue = clientProxy.getReadQueue();
        IJDWPWriteQueue clientWriteQueue = clientProxy.getWriteQueue();

        // Each listener notifies its lock when a packet lands in that read queue, which wakes the
        // dispatcher waiting on it. rightLock serves the accepted side and leftLock the outgoing
        // side.
        serverReadQueue.registerListener(rightListener);
        clientReadQueue.registerListener(leftListener);

        IJDWPPacket handshake = null;

        // client handshake; the waits end when a side disconnects, and so does the relay below
        while ((handshake = serverReadQueue.removeFromQueue()) == null
                && serverReadQueue.isValid() && clientReadQueue.isValid()) {
            // nop
        }

        // The handshake is forwarded before any dispatcher exists, so no ping time is added to it.
        // A null here means a side became invalid before sending, and then nothing is forwarded.
        if (handshake != null) {
            printMessage("->", handshake.getBytes());

            clientWriteQueue.putToQueue(handshake);
        }

        // server handshake
        handshake = null;

        // The answering handshake from the outgoing side is relayed the same way, so both
        // handshake packets cross before any delayed traffic.
        while ((handshake = clientReadQueue.removeFromQueue()) == null
                && serverReadQueue.isValid() && clientReadQueue.isValid()) {
            // nop
        }

        if (handshake != null) {
            printMessage("<-", handshake.getBytes());

            serverWriteQueue.putToQueue(handshake);
        }

        // clientDispatcher carries packets from the outgoing side to the accepted side and waits
        // on leftLock. serverDispatcher carries the other direction and waits on rightLock.
        // Because both use pingTime, a request and its reply are each held back.
        WaitingDispatcher clientDispatcher = new WaitingDispatcher(clientReadQueue, serverWriteQueue, leftLock, pingTime, "<-");
        WaitingDispatcher serverDispatcher = new WaitingDispatcher(serverReadQueue, clientWriteQueue, rightLock, pingTime, "->");

        new Thread(clientDispatcher, "<-").start();
        new Thread(serverDispatcher, "->").start();

        // The timed wait on the class object serves as a 200 ms pause between state checks. When
        // either side reports DISCONNECTED, the loop ends and the other side is stopped below.
        while (serverProxy.getState() != JDWPConnector.State.DISCONNECTED && clientProxy.getState() != JDWPConnector.State.DISCONNECTED) {
            synchronized (HighPingProxy.class) {
                try {
                    HighPingProxy.class.wait(200);
                } catch (InterruptedException ex1) {
                    ex1.printStackTrace();
                }
            }
        }

        if (serverProxy.getState() != JDWPConnector.State.DISCONNECTED) {
            serverProxy.stop();
        }

        if (clientProxy.getState() != JDWPConnector.State.DISCONNECTED) {
            clientProxy.stop();
        }

        // stop cuts short each dispatcher's lock wait, but the thread still finishes its current
        // waitLock wait of up to pingTime before it sees the halt flag. The 500 ms wait below
        // gives the threads time to do so before run returns.
        clientDispatcher.stop();
        serverDispatcher.stop();
        synchronized (this) {
            try {
                wait(500);
            } catch (InterruptedException ex1) {
                ex1.printStackTrace();
            }
        }
    }

    /**
     * Moves packets one way, from readQueue to writeQueue. Traced with pingTime 300: a packet that
     * arrives during the lock wait wakes it, is counted by getSize and is sent after the 300 ms
     * waitLock wait, about 300 ms late. One that arrives after the count finds no waiter for its
     * notify, so it waits a full lock timeout and a waitLock timeout, about 600 ms.
     */
    private class WaitingDispatcher implements Runnable {
        private IJDWPReadQueue readQueue = null;
        private IJDWPWriteQueue writeQueue = null;
        private Object lock = null;
        private Object waitLock = new Object();
        private int pingTime = 0;
        private String prefix;
        private boolean halt = false;

        private WaitingDispatcher(IJDWPReadQueue readQueue, IJDWPWriteQueue writeQueue, Object lock, int pingTime, String prefix) {
            this.readQueue = readQueue;
            this.writeQueue = writeQueue;
            this.lock = lock;
            this.pingTime = Math.max(pingTime, 1); // a wait of 0 ms would never end
            this.prefix = prefix;
        }

        /**
         * One cycle forwards the packets that were queued before its last waitLock wait, waits on
         * lock until a packet arrives or pingTime passes, then waits a full pingTime more.
         * waitLock is never notified, so every packet waits at least pingTime.
         */
        public void run() {
            int waited = 0;
            while (!getHalt()) {
                for (; waited > 0; waited--) {
                    IJDWPPacket packet = readQueue.removeFromQueue();

                    HighPingProxy.this.printMessage(prefix, packet.getBytes());
                    writeQueue.putToQueue(packet);

                }

                synchronized (lock) {
                    try {
                        lock.wait(pingTime);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }

                // Only the count is taken: exactly this many packets are removed next cycle, and
                // packets arriving later stay queued for a later cycle.
                waited = readQueue.getSize();
                synchronized (waitLock) {
                    try {
                        waitLock.wait(pingTime);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }

        }

        /**
         * synchronized together with getHalt so the run thread sees the new flag; notifying lock
         * ends a pending lock wait early.
         */
        private synchronized void stop() {
            halt = true;
            synchronized (lock) {
                lock.notify();
            }
        }

        private synchronized boolean getHalt() {
            return halt;
        }
    }

    /**
     * Ignores the added object and only wakes a waiter. A notify with no thread waiting on lock is
     * lost, and the timed waits in WaitingDispatcher bound the resulting delay.
     */
    private static class QueueListener implements IQueueListener {
        private Object lock = null;

        private QueueListener(Object lock) {
            this.lock = lock;
        }

        public void added(Object pAnObject) {
            synchronized (lock) {
                lock.notify();
            }
        }
    }

}
