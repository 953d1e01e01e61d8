/*
 * Starts a debuggee JVM and a relay JVM as separate processes, attaches to the relay's listen port
 * as a debugger, and checks the replies, the timing and what the relay prints to its output file.
 * startRelay must run before attachAndSend, and attachAndSend before send, because each uses the
 * fields the one before it sets. stop tears these down after every test in the order debugger,
 * relay, debuggee. The usage tests start a relay with bad arguments on its own and read what it
 * prints.
 */
package com.sap.rdebug.proxy;

import static com.sap.rdebug.proxy.TestSupport.next;
import static com.sap.rdebug.proxy.TestSupport.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sap.rdebug.proxy.packet.IJDWPPacket;
import com.sap.rdebug.proxy.packet.SAPCommandFactory;

/** The relays and the debuggee, each started as its user starts it. */
class RelayTest {

    /**
     * JUnit gives each test a fresh folder, which holds both output files and is the working
     * folder of the child JVMs.
     */
    @TempDir
    Path dir;

    private TestSupport.Debuggee debuggee;
    private Process relay;
    private JDWPConnector debugger;

    private File output() {
        return dir.resolve("relay.out").toFile();
    }

    /** Starts the debuggee and the relay between it and a free listen port, returning that port. */
    private int startRelay(Class<?> relayClass, String... moreArgs) throws Exception {
        // Returns only once the debuggee has printed that its backend started, so the relay has
        // something to connect to.
        debuggee = new TestSupport.Debuggee(dir.resolve("debuggee.out").toFile());
        int listenPort = TestSupport.freePort();
        // The relay takes the server name, server port and listen port first, followed by any
        // relay-specific arguments such as the ping time.
        String[] args = new String[3 + moreArgs.length];
        args[0] = "localhost";
        args[1] = String.valueOf(debuggee.port);
        args[2] = String.valueOf(listenPort);
        System.arraycopy(moreArgs, 0, args, 3, moreArgs.length);
        relay = TestSupport.startJava(output(), List.of(), relayClass, args);
        return listenPort;
    }

    /** Attaches as a debugger and sends a command, returning its reply. */
    private IJDWPPacket attachAndSend(int port, IJDWPPacket command) throws Exception {
        // connect retries until the relay process listens, so no wait is needed after startRelay.
        debugger = TestSupport.connect(port, "DBG");
        debugger.getWriteQueue().putToQueue(SAPCommandFactory.createJDWPPacket(TestSupport.HANDSHAKE.clone()));
        assertTrue(SAPCommandFactory.isHandshake(next(debugger.getReadQueue()).getBytes()));
        return send(command);
    }

    private IJDWPPacket send(IJDWPPacket command) throws Exception {
        debugger.getWriteQueue().putToQueue(command);
        IJDWPPacket reply = next(debugger.getReadQueue());
        // Each reply must carry the id of its command, so a relay that mixes up replies fails
        // here.
        assertEquals(command.getId(), reply.getId());
        return reply;
    }

    private String usage(Class<?> relayClass, String... args) throws Exception {
        Process process = TestSupport.startJava(output(), List.of(), relayClass, args);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        // A non-zero exit code is required; the printed usage is then read from the shared output
        // file.
        assertTrue(process.exitValue() != 0);
        return Files.readString(output().toPath());
    }

    @AfterEach
    void stop() throws Exception {
        if (debugger != null) {
            debugger.stop();
        }
        if (relay != null) {
            // destroy does not wait, so waitFor makes sure the relay has exited before the
            // debuggee it connects to is closed.
            relay.destroy();
            relay.waitFor();
        }
        if (debuggee != null) {
            debuggee.close();
        }
    }

    @Test
    void highPingRelayDelaysEachDirectionByThePingTime() throws Exception {
        int port = startRelay(HighPingProxy.class, "200");
        long start = System.nanoTime();
        IJDWPPacket reply = attachAndSend(port, packet(1, 0, 1, 1));
        // The VirtualMachine.Version reply carries the agent's description text, which includes
        // the protocol name.
        assertTrue(new String(reply.getBytes()).contains("Java Debug Wire Protocol"));
        // With a ping time of 200 ms the command is delayed on its way to the debuggee and the
        // reply on its way back, so the round trip takes at least 400 ms.
        assertTrue(System.nanoTime() - start >= TimeUnit.MILLISECONDS.toNanos(2 * 200));
        debugger.stop();
        assertTrue(relay.waitFor(60, TimeUnit.SECONDS));
        // The relay prints each packet's bytes in decimal: length 11, id 1, flags 0, command set 1
        // and command 1.
        assertTrue(Files.readString(output().toPath()).contains("-> : 0 0 0 11 0 0 0 1 0 1 1"));
    }

    @Test
    void highPingRelayWithAPingTimeOfZeroRelays() throws Exception {
        int port = startRelay(HighPingProxy.class, "0");
        assertTrue(new String(attachAndSend(port, packet(1, 0, 1, 1)).getBytes()).contains("Java Debug Wire Protocol"));
    }

    @Test
    void highPingRelayEndsWhenTheDebuggerLeavesBeforeItsHandshake() throws Exception {
        int port = startRelay(HighPingProxy.class, "200");
        // This connection closes before sending any handshake, and the relay must still end on its
        // own.
        TestSupport.connect(port, "GONE").stop();
        assertTrue(relay.waitFor(60, TimeUnit.SECONDS));
    }

    @Test
    void queuedRelayServesOneDebuggerAfterAnother() throws Exception {
        int port = startRelay(QueuedSimpleProxy.class);
        // The relay must still accept the next debugger after this one leaves.
        TestSupport.connect(port, "GONE").stop(); // leaves before its handshake
        attachAndSend(port, packet(1, 0, 1, 1));
        debugger.stop();
        attachAndSend(port, packet(2, 0, 1, 1));
        // Packets of the second session, with id 2, appear in the printed trace, which shows the
        // relay served a debugger after the first one left.
        String printed = Files.readString(output().toPath());
        assertTrue(printed.contains("->: CMD- Id:2 Cmd:VirtualMachine.Version"));
        assertTrue(printed.contains("<-: CMD- Id:2 Rpl: ErrorCode=NONE"));
    }

    @Test
    void debuggeeRunsItsWorkerThreads() throws Exception {
        int port = startRelay(QueuedSimpleProxy.class);
        // the simulator prints its start before it starts its workers: ask until they all run
        int threads = ByteBuffer.wrap(attachAndSend(port, packet(1, 0, 1, 4)).getBytes()).getInt(11);
        // Asks again every 50 ms with a new id, up to 198 more times, until the count reaches 151.
        for (int id = 2; id < 200 && threads < 151; id++) {
            Thread.sleep(50);
            threads = ByteBuffer.wrap(send(packet(id, 0, 1, 4)).getBytes()).getInt(11);
        }
        assertTrue(threads >= 151);
    }

    @Test
    void wrongArgumentsPrintTheUsage() throws Exception {
        // Three arguments are too few for the high-ping relay, and the queued relay rejects a
        // non-numeric server port; each prints its usage line.
        assertTrue(usage(HighPingProxy.class, "localhost", "1", "2").contains("servername serverport listenport pingtime"));
        assertTrue(usage(QueuedSimpleProxy.class, "localhost", "port", "2").contains("servername serverport listenport"));
    }
}
