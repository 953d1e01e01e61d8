/*
 * Tests small helpers one at a time: the LRU cache, the version object and its serialized form,
 * the time stamp log formatter, the double reply blocker and the ping handler. ListQueue records
 * what the blocker forwards so the forwarded count can be checked. The ping handler is subclassed
 * to capture sent pings, answers and timeouts in lists and a latch instead of sending them over a
 * connection.
 */
package com.sap.rdebug.proxy;

import static com.sap.rdebug.proxy.TestSupport.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.sap.rdebug.proxy.packet.IJDWPPacket;
import com.sap.rdebug.proxy.packet.ISAPCmdPing;
import com.sap.rdebug.proxy.packet.SAPCommandFactory;
import com.sap.rdebug.proxy.packet.Version;
import com.sap.tc.logging.ConsoleLog;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

class UtilitiesTest {

    /** A write queue keeping what is put into it. */
    private static class ListQueue extends ArrayList<IJDWPPacket> implements IJDWPWriteQueue {
        /**
         * Keeps every forwarded packet in arrival order, so the list size counts what was passed
         * on.
         */
        @Override
        public void putToQueue(IJDWPPacket packet) {
            add(packet);
        }

        @Override
        public boolean isValid() {
            return true;
        }
    }

    @Test
    void lruCacheEvictsTheLeastRecentlyUsedEntry() {
        LRUCache<String, Integer> cache = new LRUCache<String, Integer>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        // Reading a makes it the most recently used entry, so putting c past the capacity of two
        // evicts b instead.
        cache.get("a");
        cache.put("c", 3);
        // The key order runs from least to most recently used.
        assertEquals(List.of("a", "c"), new ArrayList<String>(cache.keySet()));
    }

    @Test
    void versionsAreOrderedComparedAndSerialized() throws Exception {
        IVersion version = Version.VERSION;
        assertEquals("7.10.0.3", version.toString());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(version);
        IVersion read = (IVersion) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(version, read);
        assertEquals(version.hashCode(), read.hashCode());
        assertEquals(0, version.compareTo(read));
        assertTrue(version.equalsRelease(read));
        assertFalse(version.equalsRelease(null));
        assertFalse(version.equals("7.10.0.3"));

        // the stream ends with the four ints of the version and an end-of-block byte: make it 7.10.0.2
        byte[] older = bytes.toByteArray();
        older[older.length - 2] = 2;
        IVersion previous = (IVersion) new ObjectInputStream(new ByteArrayInputStream(older)).readObject();
        assertEquals("7.10.0.2", previous.toString());
        assertTrue(previous.compareTo(version) < 0 && version.compareTo(previous) > 0);
        assertFalse(previous.equals(version));
        // The two versions differ only in their fourth number: they count as the same release,
        // while equals tells them apart.
        assertTrue(previous.equalsRelease(version));
    }

    @Test
    void timeStampFormatterFillsTheElapsedTime() {
        PrintStream console = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Location location = Location.getLocation("com.sap.rdebug.proxy.UtilitiesTest.stamp");
        location.setEffectiveSeverity(Severity.INFO);
        try {
            // ConsoleLog writes to System.out, so the stream is swapped to capture the line;
            // autoflush makes the bytes visible at once.
            System.setOut(new PrintStream(printed, true));
            // With this pattern the line reads as the severity, then Time[mm:ss.SSS], then the
            // location name and the message, as the regular expression below expects.
            location.addLog(new ConsoleLog(new TimeStampFormatter("%s %D %l: %m")));
            location.infoT("stamped");
            // The location's effective severity is INFO, so this debug entry must not appear.
            location.debugT("not written");
        } finally {
            // Removing the log and restoring System.out in finally keeps later tests from writing
            // into this buffer.
            location.removeLogs();
            System.setOut(console);
        }
        assertTrue(printed.toString().trim().matches(
                "INFO Time\\[\\d\\d:\\d\\d\\.\\d{3}\\] com\\.sap\\.rdebug\\.proxy\\.UtilitiesTest\\.stamp: stamped"), printed.toString());
    }

    @Test
    void doubleReplyBlockerDropsASecondReplyOnlyWhileFiltering() {
        ListQueue queue = new ListQueue();
        DoubleReplyPacketBlocker blocker = new DoubleReplyPacketBlocker(queue);
        IJDWPPacket reply = packet(5, 0x80, 0, 0);
        // Before start, both copies of the same reply pass through, which makes two packets.
        blocker.putToWriteQueue(reply, true);
        blocker.putToWriteQueue(reply, true);
        blocker.start();
        // After start, the first reply still passes but the identical second one is dropped, while
        // the command with the same id passes: four packets in all.
        blocker.putToWriteQueue(reply, true);
        blocker.putToWriteQueue(reply, true);
        blocker.putToWriteQueue(packet(5, 0, 1, 1), true);
        assertEquals(4, queue.size());
        blocker.stop();
        // After stop the repeated reply passes again, which makes five.
        blocker.putToWriteQueue(reply, true);
        assertEquals(5, queue.size());
    }

    @Test
    void pingHandlerMatchesThePongAndCallsItsTimeout() throws Exception {
        List<ISAPCmdPing> sent = new ArrayList<ISAPCmdPing>();
        List<Long> answered = new ArrayList<Long>();
        CountDownLatch timedOut = new CountDownLatch(1);
        PingHandler handler = new PingHandler() {
            @Override
            protected void handlePingTimeOut() {
                timedOut.countDown();
            }

            @Override
            protected void sendPing(ISAPCmdPing ping) {
                sent.add(ping);
            }

            @Override
            protected void handlePingAnswerReceived(long sendTime, long duration) {
                answered.add(duration);
            }
        };
        // The argument is how long to wait for the answer: 60000 keeps the first ping from timing
        // out during the test, while 10 below times out.
        handler.doPing(60000);
        ISAPCmdPing ping = sent.get(0);
        // A reply with a different id is ignored.
        handler.handlePingReceived(SAPCommandFactory.createPingReply(ping.getId() + 1, 0));
        assertTrue(answered.isEmpty());
        handler.handlePingReceived(SAPCommandFactory.createPingReply(ping.getId(), 0));
        assertEquals(1, answered.size());

        // An incoming ping that is not an answer makes the handler send a reply through sendPing.
        handler.handlePingReceived(SAPCommandFactory.createPingCommand(0));
        assertTrue(sent.get(1).isAnswer());

        handler.doPing(10);
        // handlePingTimeOut releases the latch, possibly from another thread, so the test waits up
        // to 10 s for it.
        assertTrue(timedOut.await(10, TimeUnit.SECONDS));
    }
}
