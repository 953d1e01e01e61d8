/*
 * Runs a LineSimulatingJDWPConnector and checks how long packets take to pass through it and that
 * they arrive unchanged. The first test joins it over a loopback socket pair to a plain socket
 * connector. Both sides exchange the handshake first, then a command is timed on its way out
 * through the line and a larger reply is checked on its way back. The second test feeds the line
 * from a pipe and counts the waits that its low bandwidth imposes.
 */
package com.sap.rdebug.proxy;

import static com.sap.rdebug.proxy.TestSupport.next;
import static com.sap.rdebug.proxy.TestSupport.packet;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.sap.rdebug.proxy.packet.IJDWPPacket;
import com.sap.rdebug.proxy.packet.SAPCommandFactory;

class LineSimulatingJDWPConnectorTest {

    @Test
    void packetsArriveIntactOverTheSlowerLineNoSoonerThanThePingTime() throws Exception {
        // A backlog of one is enough because only the line socket connects; accept returns the
        // peer socket, which becomes the plain connector.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket lineSocket = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
                Socket plainSocket = server.accept()) {
            // A ping time of 100 ms and a bandwidth of 100000 bytes per second, so the 5000-byte
            // reply below passes in roughly 50 ms.
            JDWPConnector line = new LineSimulatingJDWPConnector(lineSocket.getInputStream(), lineSocket.getOutputStream(),
                    "L", 100, 100000);
            JDWPConnector plain = SocketConnectionFactory.getConnector(plainSocket, "P");
            line.start();
            plain.start();
            try {
                line.getWriteQueue().putToQueue(SAPCommandFactory.createJDWPPacket(TestSupport.HANDSHAKE.clone()));
                plain.getWriteQueue().putToQueue(SAPCommandFactory.createJDWPPacket(TestSupport.HANDSHAKE.clone()));
                assertTrue(SAPCommandFactory.isHandshake(next(plain.getReadQueue()).getBytes()));
                assertTrue(SAPCommandFactory.isHandshake(next(line.getReadQueue()).getBytes()));

                IJDWPPacket command = packet(1, 0, 1, 1);
                long sent = System.nanoTime();
                line.getWriteQueue().putToQueue(command);
                assertTrue(next(plain.getReadQueue()).isIdentical(command));
                // The command went out through the line, so the plain side cannot read it before
                // the 100 ms ping time has passed.
                assertTrue(System.nanoTime() - sent >= TimeUnit.MILLISECONDS.toNanos(100));

                IJDWPPacket reply = packet(1, 0x80, 0, 0, new byte[5000]);
                plain.getWriteQueue().putToQueue(reply);
                assertTrue(next(line.getReadQueue()).isIdentical(reply));
            } finally {
                // Both connectors are stopped even when an assertion fails, before
                // try-with-resources closes the sockets.
                line.stop();
                plain.stop();
            }
        }
    }

    @Test
    void aLowBandwidthLetsOneByteThroughPerWait() throws Exception {
        PipedOutputStream feed = new PipedOutputStream();
        // 100 bytes per second: one byte, then a wait of 10 ms
        JDWPConnector line = new LineSimulatingJDWPConnector(new PipedInputStream(feed), new ByteArrayOutputStream(), "L", 1, 100);
        line.start();
        try {
            IJDWPPacket command = packet(1, 0, 1, 1);
            long sent = System.nanoTime();
            feed.write(TestSupport.HANDSHAKE);
            feed.write(command.getBytes());
            feed.flush();
            assertTrue(SAPCommandFactory.isHandshake(next(line.getReadQueue()).getBytes()));
            assertTrue(next(line.getReadQueue()).isIdentical(command));
            // The 14 handshake bytes and the 11-byte command make 25 bytes. With one byte let
            // through per 10 ms wait, 24 waits lie between the first byte and the last, so at
            // least 240 ms pass.
            assertTrue(System.nanoTime() - sent >= TimeUnit.MILLISECONDS.toNanos((14 + 11 - 1) * 10));
        } finally {
            line.stop();
        }
    }
}
