package com.sap.rdebug.proxy;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.sap.rdebug.proxy.packet.IJDWPPacket;
import com.sap.rdebug.proxy.packet.SAPCommandFactory;
import com.sap.rdebug.proxy.test.BackendSimulator;

/** Ports, packets, child JVMs and connections for the tests. */
public final class TestSupport {

    public static final byte[] HANDSHAKE = "JDWP-Handshake".getBytes();

    private TestSupport() {
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A JDWP packet with the given header fields and data. */
    public static IJDWPPacket packet(int id, int flag, int commandSet, int command, byte... data) {
        ByteBuffer buffer = ByteBuffer.allocate(11 + data.length);
        buffer.putInt(11 + data.length).putInt(id).put((byte) flag).put((byte) commandSet).put((byte) command).put(data);
        return SAPCommandFactory.createJDWPPacket(buffer.array());
    }

    /** Starts a JVM running the class with the arguments in the folder of the file its output goes to. */
    static Process startJava(File output, List<String> jvmOptions, Class<?> main, String... args) throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        command.addAll(jvmOptions);
        command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), main.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).directory(output.getParentFile()).redirectErrorStream(true).redirectOutput(output)
                .start();
    }

    /** Connects to the port on this machine, waiting until something listens there. */
    static JDWPConnector connect(int port, String prefix) throws Exception {
        for (int attempt = 0;; attempt++) {
            try {
                JDWPConnector connector = SocketConnectionFactory.getClientConnector("localhost", port, prefix);
                connector.start();
                return connector;
            } catch (IOException ex) {
                if (attempt == 200) {
                    throw ex;
                }
                Thread.sleep(50);
            }
        }
    }

    /** The next packet of the queue, failing when none comes within 20 seconds. */
    static IJDWPPacket next(IJDWPReadQueue queue) throws InterruptedException {
        IJDWPPacket packet = null;
        for (int i = 0; i < 2000 && packet == null; i++) {
            packet = queue.removeFromQueue();
            if (packet == null) {
                Thread.sleep(10);
            }
        }
        assertNotNull(packet, "no packet within 20 s");
        return packet;
    }

    /** Waits until the queue holds nothing more and is invalid, the connection being ended. */
    static boolean endsWithoutPacket(IJDWPReadQueue queue) throws InterruptedException {
        for (int i = 0; i < 2000 && queue.isValid(); i++) {
            Thread.sleep(10);
        }
        return !queue.isValid() && queue.isEmpty();
    }

    /** The debuggee: test.BackendSimulator with a JDWP agent listening on a free port. */
    static final class Debuggee implements AutoCloseable {
        final int port;
        private final Process process;

        Debuggee(File output) throws Exception {
            port = freePort();
            process = startJava(output, List.of("-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=" + port),
                    BackendSimulator.class);
            for (int i = 0; i < 2000; i++) {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(new java.io.FileInputStream(output)))) {
                    if (in.lines().anyMatch(line -> line.contains("Backend started"))) {
                        return;
                    }
                }
                Thread.sleep(10);
            }
            close();
            throw new IllegalStateException("debuggee did not start");
        }

        @Override
        public void close() throws InterruptedException {
            process.destroy();
            process.waitFor();
        }
    }
}
