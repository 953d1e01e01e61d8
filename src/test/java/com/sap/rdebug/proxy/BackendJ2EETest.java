/*
 * Tests the backend proxy, started through BackendJ2EE.main on a thread or, for start-up failures,
 * as a separate JVM, with the test playing the frontend proxy over a JDWPConnector. Each test
 * writes a settings file with a fresh listen port and a single default and allowed debug port. It
 * then connects and checks the JDWP handshake followed by the SAP handshake. After that it
 * exchanges JDWP packets and SAP commands, relayed where needed to a TestSupport.Debuggee. The
 * fields hold the running pieces so that stop can end them after every test.
 */
package com.sap.rdebug.proxy;

import static com.sap.rdebug.proxy.TestSupport.next;
import static com.sap.rdebug.proxy.TestSupport.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sap.rdebug.proxy.packet.IJDWPPacket;
import com.sap.rdebug.proxy.packet.ISAPCmdCollection;
import com.sap.rdebug.proxy.packet.ISAPCmdMessage;
import com.sap.rdebug.proxy.packet.ISAPCmdPair;
import com.sap.rdebug.proxy.packet.ISAPCmdPing;
import com.sap.rdebug.proxy.packet.ISAPCompressedCommand;
import com.sap.rdebug.proxy.packet.ISAPHandshake;
import com.sap.rdebug.proxy.packet.SAPCommandFactory;
import com.sap.rdebug.proxy.packet.Version;

/** The backend proxy started by its main, with a test playing the frontend proxy. */
class BackendJ2EETest {

    /**
     * Each test gets its own directory for the settings, the logging configuration and any process
     * output.
     */
    @TempDir
    Path dir;

    /**
     * The port connectPeer connects to; the test of a bare ServerProxy sets it to its own server
     * socket's port instead of the backend's.
     */
    private int listenPort;
    /**
     * Left null when no backend was started, and set to null once the shutdown test has ended it,
     * so that stop skips shutting it down.
     */
    private Thread backend;
    /**
     * The test's end of the connection, acting as the frontend proxy.
     */
    private JDWPConnector peer;
    private TestSupport.Debuggee debuggee;

    /** Starts the backend with settings relaying to the port and allowing only that port. */
    private void startBackend(int jvmPort) throws Exception {
        listenPort = TestSupport.freePort();
        // The settings name the listen port and make jvmPort both the default and the only allowed
        // debug port, so a configuration asking for any other port is refused.
        Path settings = Files.writeString(dir.resolve("backend.properties"), "debugproxy.listenport=" + listenPort
                + "\ndebugproxy.defaultPort=" + jvmPort + "\ndebugproxy.allowedPorts=" + jvmPort + "\ndebugproxy.waitTimeout=5000\n");
        // Logging is limited to errors on the console.
        Path logging = Files.writeString(dir.resolve("logging.properties"), "severity=ERROR\nlogs=console\n");
        // main runs on its own thread because it keeps running until BackendJ2EE.shutdown is
        // called; stop and the shutdown test join this thread afterwards.
        backend = new Thread(() -> BackendJ2EE.main(new String[] {
            "-kernelProperties", settings.toString(), "-logConfig", logging.toString()}), "backend");
        backend.start();
    }

    /** Connects as the frontend proxy and checks the handshake: JDWP's, then the SAP one. */
    private void connectPeer() throws Exception {
        // A copy of the shared handshake bytes is queued, so the packet does not share the array
        // of TestSupport.HANDSHAKE.
        peer = TestSupport.connect(listenPort, "FE");
        peer.getWriteQueue().putToQueue(SAPCommandFactory.createJDWPPacket(TestSupport.HANDSHAKE.clone()));
        // The backend answers with the plain JDWP handshake first, then with a SAP handshake
        // command whose version must equal Version.VERSION.
        assertTrue(SAPCommandFactory.isHandshake(next(peer.getReadQueue()).getBytes()));
        ISAPHandshake handshake = (ISAPHandshake) SAPCommandFactory.createSAPCommand(next(peer.getReadQueue()));
        assertEquals(Version.VERSION, handshake.getVersion());
    }

    private void startWithDebuggee() throws Exception {
        // The debuggee is started first because its port becomes the backend's default and allowed
        // port.
        debuggee = new TestSupport.Debuggee(dir.resolve("debuggee.out").toFile());
        startBackend(debuggee.port);
        connectPeer();
    }

    private void send(IJDWPPacket packet) {
        peer.getWriteQueue().putToQueue(packet);
    }

    private void sendConfig(ServerProxyConfig config) {
        send(SAPCommandFactory.createObjectTransferCommand(config));
    }

    private ISAPCmdMessage nextMessage() throws InterruptedException {
        // Fails the test unless the next packet read decodes to an ISAPCmdMessage.
        return assertInstanceOf(ISAPCmdMessage.class, SAPCommandFactory.createSAPCommand(next(peer.getReadQueue())));
    }

    private IJDWPPacket reply(int id) throws InterruptedException {
        // Requires the next packet to be the reply to the command sent with the given id.
        IJDWPPacket reply = next(peer.getReadQueue());
        assertTrue(reply.isReplyPacket());
        assertEquals(id, reply.getId());
        return reply;
    }

    private ServerProxyConfig config(int port) {
        // A configuration that names the given debug port and has dispatch-only turned off.
        ServerProxyConfig config = new ServerProxyConfig();
        config.setDebugPort(port);
        config.setDispatchOnly(false);
        return config;
    }

    /**
     * Ends the connection first, then shuts the backend down and waits up to 10 s for its thread,
     * and closes the debuggee last.
     */
    @AfterEach
    void stop() throws Exception {
        if (peer != null) {
            peer.stop();
        }
        if (backend != null) {
            BackendJ2EE.shutdown();
            backend.join(10000);
        }
        if (debuggee != null) {
            debuggee.close();
        }
    }

    @Test
    void handshakeIsAnsweredWithTheSapHandshake() throws Exception {
        // No debuggee is needed, since only the handshakes are exchanged.
        startBackend(TestSupport.freePort());
        connectPeer();
    }

    @Test
    void withoutConfigurationCommandsGoToTheDefaultPort() throws Exception {
        startWithDebuggee();
        // Command set 1, command 1 is JDWP's VirtualMachine Version command; a reply whose text
        // names the Java Debug Wire Protocol shows the packet reached the debuggee on the default
        // port without any configuration.
        send(packet(9, 0, 1, 1));
        IJDWPPacket reply = reply(9);
        assertTrue(new String(reply.getBytes()).contains("Java Debug Wire Protocol"));
    }

    @Test
    void portOutsideTheAllowedPortsGetsAnErrorAndNoConnection() throws Exception {
        startBackend(TestSupport.freePort());
        connectPeer();
        int port = TestSupport.freePort();
        // The configuration names a free port that is not the one allowed port in the settings.
        sendConfig(config(port));
        ISAPCmdMessage message = nextMessage();
        assertEquals(ISAPCmdMessage.Severity.ERROR, message.getSeverity());
        assertTrue(message.getMessage().contains("Requested port: " + port + " is not allowed"));
        // After the error message, the connection ends without any further packet.
        assertTrue(TestSupport.endsWithoutPacket(peer.getReadQueue()));
    }

    @Test
    void configurationMapsIdsCompressesAnswersPingsAndTakesLineProperties() throws Exception {
        startWithDebuggee();
        ServerProxyConfig config = config(debuggee.port);
        // The compression threshold of 50 bytes is what makes the later AllThreads reply come back
        // compressed.
        config.setMinSizeForCompression(50);
        sendConfig(config);
        ISAPCmdMessage info = nextMessage();
        assertEquals(ISAPCmdMessage.Severity.INFO, info.getSeverity());
        // A configuration is acknowledged with an INFO message naming the backend version,
        // followed by a WARNING that this test does not inspect.
        assertTrue(info.getMessage().contains("Backend proxy version " + Version.VERSION));
        assertEquals(ISAPCmdMessage.Severity.WARNING, nextMessage().getSeverity());

        send(packet(5, 0, 1, 7));
        // Command 1/7 is IDSizes, whose reply is the 11-byte header plus five 4-byte sizes: 11 +
        // 20 = 31 bytes.
        assertEquals(31, reply(5).getSize());

        // Command 1/4 is AllThreads, whose reply comes back wrapped in a compressed SAP command.
        send(packet(6, 0, 1, 4));
        ISAPCompressedCommand compressed = assertInstanceOf(ISAPCompressedCommand.class,
                SAPCommandFactory.createSAPCommand(next(peer.getReadQueue())));
        IJDWPPacket threads = compressed.decompress();
        assertEquals(6, threads.getId());
        // The AllThreads reply is the 11-byte header, a 4-byte thread count read at offset 11, and
        // 8 bytes per thread id; with 3 threads that is 15 + 24 = 39 bytes.
        assertEquals(15 + 8 * ByteBuffer.wrap(threads.getBytes()).getInt(11), threads.getSize());

        ISAPCmdPing ping = SAPCommandFactory.createPingCommand(0);
        send(ping);
        // The ping is answered by a ping marked as an answer that carries the same id.
        ISAPCmdPing pong = assertInstanceOf(ISAPCmdPing.class, SAPCommandFactory.createSAPCommand(next(peer.getReadQueue())));
        assertTrue(pong.isAnswer());
        assertEquals(ping.getId(), pong.getId());

        // Line properties are sent as an object transfer; the following IDSizes request must still
        // get its 31-byte reply.
        send(SAPCommandFactory.createObjectTransferCommand(new LineProperties(1000000, 100, 3000000, 10100)));
        send(packet(8, 0, 1, 7));
        assertEquals(31, reply(8).getSize());
    }

    @Test
    void strategiesNamedInTheConfigurationCollect() throws Exception {
        startWithDebuggee();
        ServerProxyConfig config = config(debuggee.port);
        // The strategies class is named by its class name and loaded by the backend.
        config.setStrategies(CollectingStrategies.class.getName());
        sendConfig(config);
        assertEquals(ISAPCmdMessage.Severity.INFO, nextMessage().getSeverity());

        // The debuggee's reply to this command carries id 77, which is the reply
        // CollectingStrategies.getStrategy answers with a strategy.
        send(packet(CollectingStrategies.TRIGGER_ID, 0, 1, 1));
        ISAPCmdCollection collection = assertInstanceOf(ISAPCmdCollection.class,
                SAPCommandFactory.createSAPCommand(next(peer.getReadQueue())));
        List<?> contained = collection.getContainedPackets();
        // The collection holds the triggering reply followed by a request-reply pair for the
        // IDSizes command (0x107, set 1 command 7) that the strategy sent, whose reply is the
        // usual 31 bytes.
        assertEquals(2, contained.size());
        assertEquals(CollectingStrategies.TRIGGER_ID, ((IJDWPPacket) contained.get(0)).getId());
        ISAPCmdPair pair = (ISAPCmdPair) contained.get(1);
        assertEquals(0x107, pair.getRequest().getCommand());
        assertEquals(31, pair.getReply().getSize());
    }

    @Test
    void unknownStrategiesGetAWarningAndTheDefaultStrategies() throws Exception {
        startWithDebuggee();
        ServerProxyConfig config = config(debuggee.port);
        // A class name that cannot be loaded.
        config.setStrategies("no.such.Strategies");
        sendConfig(config);
        assertEquals(ISAPCmdMessage.Severity.INFO, nextMessage().getSeverity());
        ISAPCmdMessage warning = nextMessage();
        assertEquals(ISAPCmdMessage.Severity.WARNING, warning.getSeverity());
        // The warning names the unknown class, and the triggering reply then comes back as a plain
        // JDWP packet, with no collection.
        assertTrue(warning.getMessage().contains("no.such.Strategies"));
        send(packet(CollectingStrategies.TRIGGER_ID, 0, 1, 1));
        assertFalse(reply(CollectingStrategies.TRIGGER_ID).isSAPCommand());
    }

    @Test
    void aProxyWithoutJvmAddressRelaysToThePortTheConfigurationNames() throws Exception {
        debuggee = new TestSupport.Debuggee(dir.resolve("debuggee.out").toFile());
        // Port 0 lets the system pick a free port for the server socket, which then stands in for
        // the backend's listener.
        try (ServerSocket frontend = new ServerSocket(0)) {
            listenPort = frontend.getLocalPort();
            Thread proxy = new Thread(() -> {
                try {
                    // A ServerProxy built directly over the accepted socket, with no JVM address,
                    // takes its debug port from the configuration only.
                    new ServerProxy(SocketConnectionFactory.getConnector(frontend.accept(), "SPL"), null, 0).run();
                } catch (IOException ex) {
                    throw new UncheckedIOException(ex);
                }
            });
            proxy.start();
            connectPeer();
            sendConfig(config(debuggee.port));
            assertEquals(ISAPCmdMessage.Severity.INFO, nextMessage().getSeverity());
            assertEquals(ISAPCmdMessage.Severity.WARNING, nextMessage().getSeverity());
            send(packet(5, 0, 1, 1));
            assertTrue(new String(reply(5).getBytes()).contains("Java Debug Wire Protocol"));
            // Stopping the peer ends the connection, which lets run return so that join completes.
            peer.stop();
            proxy.join();
        }
    }

    @Test
    void shutdownEndsTheListeningLoopAndFreesThePort() throws Exception {
        startBackend(TestSupport.freePort());
        connectPeer();
        // a listen port edited while running is read on the next connection; the loop stays on its port
        Path settings = dir.resolve("backend.properties");
        Files.writeString(settings, Files.readString(settings).replace("listenport=" + listenPort,
                "listenport=" + TestSupport.freePort()));
        peer.stop();
        connectPeer();
        BackendJ2EE.shutdown();
        backend.join(10000);
        assertFalse(backend.isAlive());
        // Binding the old listen port again must succeed, which shows the shutdown released it.
        new ServerSocket(listenPort).close();
        // Cleared so that stop does not shut the backend down a second time.
        backend = null;
    }

    @Test
    void brokenLoggingFileFallsBackToDefaultFileAndConsoleLogging() throws Exception {
        File settings = Files.writeString(dir.resolve("backend.properties"),
                "debugproxy.listenport=" + TestSupport.freePort() + "\n").toFile();
        // A logging file whose setting cannot be applied makes the backend report an error and
        // fall back to its default logging.
        File logging = Files.writeString(dir.resolve("logging.properties"), "level=LOUD\n").toFile();
        Process process = TestSupport.startJava(dir.resolve("out").toFile(), List.of(), BackendJ2EE.class,
                "-kernelProperties", settings.toString(), "-logConfig", logging.toString());
        try {
            // The default file log is written under "log" in the temporary directory.
            Path log = dir.resolve("log/backendproxy0.log");
            // Polls the default log for the dispatching start, waiting at most 2000 × 10 ms = 20
            // s.
            for (int i = 0; i < 2000 && !(Files.exists(log) && Files.readString(log).contains("Start dispatching")); i++) {
                Thread.sleep(10);
            }
            assertTrue(Files.readString(log).contains("Start dispatching"));
            assertTrue(Files.readString(dir.resolve("out")).contains(
                    "#ERROR#main#com.sap.rdebug.proxy.BackendPropertyFactory#Could not configure logging"));
        } finally {
            // The backend keeps dispatching until it is stopped, so the process is destroyed and
            // reaped in every case.
            process.destroy();
            process.waitFor();
        }
    }

    @Test
    void missingSettingsFileEndsTheStartWithExitCode2() throws Exception {
        File logging = Files.writeString(dir.resolve("logging.properties"), "severity=ERROR\n").toFile();
        Process process = TestSupport.startJava(dir.resolve("out").toFile(), List.of(), BackendJ2EE.class,
                "-kernelProperties", dir.resolve("missing.properties").toString(), "-logConfig", logging.toString());
        // A missing settings file makes the process end by itself within 60 s, with exit code 2
        // and a message about the kernel properties.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        assertEquals(2, process.exitValue());
        assertTrue(Files.readString(dir.resolve("out")).contains("The kernel properties"));
    }
}
