/*
 * Feeds bytes to a JDWPConnector through a pipe and collects what it writes in a byte array. The
 * tests check framing into handshake and packets, the write path, and that bad input ends the
 * connection without a packet. AbstractQueue is tested directly for order across growth and
 * wrap-around and for a put racing a blocking take. A last test checks that
 * SocketConnectionFactory runs at most one dispatching service per port.
 */
package com.sap.rdebug.proxy;

import static com.sap.rdebug.proxy.TestSupport.next;
import static com.sap.rdebug.proxy.TestSupport.packet;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.ByteBuffer;
import java.time.Duration;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.sap.rdebug.proxy.packet.IJDWPPacket;

/** Connectors framing byte streams into packets, and the queues beneath them. */
class JDWPConnectorTest {

    /**
     * Written by the test; the connector reads it through the PipedInputStream joined to it in
     * start.
     */
    private final PipedOutputStream feed = new PipedOutputStream();
    /**
     * Collects every byte the connector writes.
     */
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();
    private JDWPConnector connector;

    private IJDWPReadQueue start() throws Exception {
        // The input end is joined to feed here, before any test writes, since writing to an
        // unconnected PipedOutputStream throws IOException.
        connector = new JDWPConnector(new PipedInputStream(feed), written, "T");
        connector.start();
        return connector.getReadQueue();
    }

    @AfterEach
    void stop() {
        if (connector != null) {
            connector.stop();
        }
    }

    @Test
    void framesAByteStreamArrivingInPiecesIntoWholePackets() throws Exception {
        IJDWPReadQueue queue = start();
        IJDWPPacket first = packet(1, 0, 1, 1);
        IJDWPPacket second = packet(2, 0x80, 0, 0, new byte[5000]);
        // 14 handshake bytes, 11 for a header-only packet, and 11 + 5000 for a reply with 5000
        // data bytes.
        byte[] stream = ByteBuffer.allocate(14 + 11 + 5011).put(TestSupport.HANDSHAKE).put(first.getBytes())
                .put(second.getBytes()).array();
        // Writing 7 bytes at a time splits the handshake, the headers and the large body across
        // many writes, which the connector must join again.
        for (int i = 0; i < stream.length; i += 7) {
            feed.write(stream, i, Math.min(7, stream.length - i));
            feed.flush();
        }
        // The handshake arrives as its own queue entry before the packets.
        assertArrayEquals(TestSupport.HANDSHAKE, next(queue).getBytes());
        assertTrue(next(queue).isIdentical(first));
        assertTrue(next(queue).isIdentical(second));

        connector.getWriteQueue().putToQueue(first);
        // Polls for up to 2000 × 10 ms = 20 s until the 11 bytes of the packet have been written.
        for (int i = 0; i < 2000 && written.size() < 11; i++) {
            Thread.sleep(10);
        }
        assertArrayEquals(first.getBytes(), written.toByteArray());

        // Closing the pipe ends the connection: the queue ends without a packet and the connector
        // reports DISCONNECTED.
        feed.close();
        assertTrue(TestSupport.endsWithoutPacket(queue));
        assertEquals(JDWPConnector.State.DISCONNECTED, connector.getState());
    }

    @Test
    void aWrongHandshakeEndsTheConnection() throws Exception {
        IJDWPReadQueue queue = start();
        // Only the last byte differs from the handshake, and the valid packet after it is never
        // delivered.
        feed.write("JDWP-Handshakx".getBytes());
        feed.write(packet(1, 0, 1, 1).getBytes());
        feed.flush();
        assertTrue(TestSupport.endsWithoutPacket(queue));
    }

    @Test
    void aLengthUnderTheHeaderSizeEndsTheConnection() throws Exception {
        IJDWPReadQueue queue = start();
        feed.write(TestSupport.HANDSHAKE);
        // A length of 10 is less than the 11-byte header, so only the handshake gets through
        // before the connection ends.
        feed.write(ByteBuffer.allocate(11).putInt(10).array());
        feed.flush();
        next(queue);
        assertTrue(TestSupport.endsWithoutPacket(queue));
    }

    @Test
    void queueKeepsOrderAcrossGrowthAndWrapAround() {
        // Starts with room for 2; after one removal, putting 3 to 9 forces growth while the head
        // has moved, and 2 to 9 must still come out in order.
        AbstractQueue queue = new AbstractQueue(2) {
        };
        queue.putToQueue(1);
        queue.putToQueue(2);
        assertEquals(1, queue.removeNonBlocking());
        for (int i = 3; i <= 9; i++) {
            queue.putToQueue(i);
        }
        assertEquals(8, queue.getSize());
        for (int i = 2; i <= 9; i++) {
            assertEquals(i, queue.removeNonBlocking());
        }
        assertTrue(queue.isEmpty());
        // An empty queue yields null, and a capacity of 0 is refused.
        assertEquals(null, queue.removeNonBlocking());
        assertThrows(IllegalArgumentException.class, () -> new AbstractQueue(0) {
        });

        // Puts an element during the first empty take, right before the blocking take would wait.
        AbstractQueue putWhileTaking = new AbstractQueue(2) {
            private boolean putOnce = true;

            @Override
            protected synchronized Object removeNonBlocking() {
                Object next = super.removeNonBlocking();
                if (next == null && putOnce) {
                    putOnce = false;
                    putToQueue("put"); // notifies before the taker waits
                }
                return next;
            }
        };
        // removeBlocking must find the element put during its empty take and return it; the 20 s
        // preemptive timeout turns a hang into a failure.
        assertEquals("put", assertTimeoutPreemptively(Duration.ofSeconds(20), () -> putWhileTaking.removeBlocking()));
    }

    @Test
    void aDispatchingServiceRunsOncePerPort() throws Exception {
        int port = TestSupport.freePort();
        SocketConnectionFactory.startDispatchingService(port);
        try {
            // A second start on the same port throws ProxyIOException, and the service is stopped
            // in finally so the port is released.
            assertThrows(ProxyIOException.class, () -> SocketConnectionFactory.startDispatchingService(port));
        } finally {
            SocketConnectionFactory.stopDispatchingService(port);
        }
        // Stopping a port that has no service running also throws ProxyIOException.
        assertThrows(ProxyIOException.class, () -> SocketConnectionFactory.stopDispatchingService(port));
    }
}
