/*
 * Exercises the lookup of strategies by class name, including loading a strategies class from a
 * jar named in a backend properties file. It then tests how PendingStrategies hands out waiting
 * strategies and how CompoundStrategy filters collected command and reply pairs. Waiting stands in
 * for a real collection strategy: it matches one command and records its name when collect runs,
 * so the order and number of collections can be checked. The lookup test resets the static
 * retriever first, because setStrategiesRetriever changes state shared by every caller.
 */
package com.sap.rdebug.proxy;

import static com.sap.rdebug.proxy.TestSupport.packet;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sap.rdebug.proxy.packet.IJDWPPacket;
import com.sap.rdebug.proxy.strat.AbstractInfoCollectionStrategies;
import com.sap.rdebug.proxy.strat.AbstractInfoCollectionStrategy;
import com.sap.rdebug.proxy.strat.CompoundStrategy;
import com.sap.rdebug.proxy.strat.IInfoCollectionStrategy;
import com.sap.rdebug.proxy.strat.PendingStrategies;

/** Finding strategies by name, pending and compound strategies, and the filtering of collected pairs. */
class StrategiesTest {

    /** A strategy waiting for packets of one command, recording its collection in a list. */
    private static class Waiting extends AbstractInfoCollectionStrategy {
        /**
         * Compared with IJDWPPacket.getCommand. As the pending test shows, 0x101 matches a packet
         * with command set 1 and command 1.
         */
        private final int command;
        private final List<String> collected;
        private final String name;

        Waiting(int command, List<String> collected, String name) {
            super(1);
            this.command = command;
            this.collected = collected;
            this.name = name;
        }

        @Override
        public boolean collectForDebuggeePacket(IJDWPPacket packet) {
            return packet.getCommand() == command;
        }

        @Override
        public void collect() {
            collected.add(name);
        }
    }

    @Test
    void strategiesAreFoundByClassName() {
        // The retriever is static and another test may have replaced it; resetting it to the
        // default makes the lookups below independent of test order.
        AbstractInfoCollectionStrategies.setStrategiesRetriever(AbstractInfoCollectionStrategies.getDefaultStrategiesRetriever());
        assertInstanceOf(CollectingStrategies.class, AbstractInfoCollectionStrategies.getStrategies(CollectingStrategies.class.getName()));
        // Unknown names, the empty string and null all give null rather than an exception.
        assertNull(AbstractInfoCollectionStrategies.getStrategies("no.such.Strategies"));
        assertNull(AbstractInfoCollectionStrategies.getStrategies(""));
        assertNull(AbstractInfoCollectionStrategies.getStrategies(null));
        // The default strategies have no strategy for a VirtualMachine.Version command.
        assertNull(AbstractInfoCollectionStrategies.getDefaultStrategies().getStrategy(packet(1, 0, 1, 1)));
    }

    @Test
    void strategyRetrieverFindsAStrategiesClassInAJarOfTheSettings(@TempDir Path dir) throws Exception {
        // The class lives in the default package and only extends CollectingStrategies, so it is
        // looked up by its simple name.
        Path source = Files.writeString(dir.resolve("JarStrategies.java"), "public class JarStrategies extends "
                + CollectingStrategies.class.getName() + " {}");
        // The system compiler returns 0 on success; the test class path lets the source resolve
        // CollectingStrategies.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-cp", System.getProperty("java.class.path"), "-d", dir.toString(), source.toString()));
        Path jar = dir.resolve("strategies.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new JarEntry("JarStrategies.class"));
            out.write(Files.readAllBytes(dir.resolve("JarStrategies.class")));
        }
        // The jar list names a jar that does not exist before the real one, separated by a comma
        // and a space, so the retriever must get past the missing entry and the space to reach the
        // class.
        Path settings = Files.writeString(dir.resolve("backend.properties"),
                "debugproxy.strategies.jars=" + dir.resolve("missing.jar") + ", " + jar + "\n");
        StrategyRetriever retriever = new StrategyRetriever(BackendPropertyFactory.getKernelProperties(settings.toFile()));

        // The default retriever does not see the jar, so the class can be reached only through the
        // settings.
        assertNull(AbstractInfoCollectionStrategies.getDefaultStrategiesRetriever().findStrategies("JarStrategies"));
        AbstractInfoCollectionStrategies found = retriever.findStrategies("JarStrategies");
        assertEquals("JarStrategies", found.getClass().getName());
        // A second lookup of the same name still succeeds.
        assertNotNull(retriever.findStrategies("JarStrategies"));
        assertNull(retriever.findStrategies("NoStrategies"));
    }

    @Test
    void pendingStrategiesAreReturnedOnceAndSeveralCombined() throws Exception {
        List<String> collected = new ArrayList<String>();
        Waiting first = new Waiting(0x101, collected, "first");
        Waiting other = new Waiting(0x102, collected, "other");
        // Three strategies wait for command 0x101 and one waits for 0x102.
        PendingStrategies pending = new PendingStrategies(2);
        pending.addStrategy(first);
        pending.addStrategy(other);
        pending.addStrategy(new Waiting(0x101, collected, "second"));
        pending.addStrategy(new Waiting(0x101, collected, "third"));

        // All three strategies waiting for set 1, command 1 match this packet and come back
        // wrapped in one CompoundStrategy. Collecting it runs them in the order they were added.
        IInfoCollectionStrategy combined = pending.checkPacketForStrategy(packet(1, 0, 1, 1));
        assertInstanceOf(CompoundStrategy.class, combined).collect();
        assertEquals(List.of("first", "second", "third"), collected);
        // The matched strategies were removed when they were returned, so a second packet of the
        // same command finds none.
        assertNull(pending.checkPacketForStrategy(packet(2, 0, 1, 1)));
        // A single match is returned as the strategy itself, not wrapped.
        assertSame(other, pending.checkPacketForStrategy(packet(3, 0, 1, 2)));
        // A compound strategy cannot be built from null.
        assertThrows(IllegalArgumentException.class, () -> new CompoundStrategy(null));
    }

    @Test
    void filteringRemovesNonCacheableCommandsAndInvalidatingErrors() {
        Map<IJDWPPacket, IJDWPPacket> pairs = new LinkedHashMap<IJDWPPacket, IJDWPPacket>();
        IJDWPPacket version = packet(1, 0, 1, 1);
        // Method command set 6, command 2. Its pair below carries error 101, ABSENT_INFORMATION,
        // and is kept.
        IJDWPPacket absentInformation = packet(2, 0, 6, 2);
        pairs.put(version, packet(1, 0x80, 0, 0));
        // ThreadReference commands 6 and 12 are removed by the filtering.
        pairs.put(packet(2, 0, 11, 6), packet(2, 0x80, 0, 0));
        pairs.put(packet(3, 0, 11, 12), packet(3, 0x80, 0, 0));
        // ThreadReference command 1, whose reply carries error 10, INVALID_THREAD, is dropped as
        // well.
        pairs.put(packet(4, 0, 11, 1), packet(4, 0x80, 0, 10));
        pairs.put(absentInformation, packet(5, 0x80, 0, 101));
        CompoundStrategy strategy = new CompoundStrategy(AbstractInfoCollectionStrategy.getDefaultStrategy());
        strategy.filterCollectedPackets(pairs);
        // Of the five pairs only the Version pair and the absent-information pair remain, in the
        // insertion order the LinkedHashMap keeps.
        assertEquals(List.of(version, absentInformation), new ArrayList<IJDWPPacket>(pairs.keySet()));
        // After this filtering has dropped pairs, the strategy reports the cache as invalidated.
        assertTrue(strategy.isCacheInvalidating());
    }
}
