/*
 * Runs Trace's main method in its own JVM, whose working folder is the temporary folder, and
 * expects it to exit with 0 and leave test/Test.log there holding its category and location
 * entries.
 */
package com.sap.rdebug.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TraceTest {

    @Test
    void writesTheCategoryAndTheLocationLineToTestLog(@TempDir Path dir) throws Exception {
        Process process = TestSupport.startJava(dir.resolve("out").toFile(), List.of(), Trace.class);
        assertEquals(0, process.waitFor());
        String log = Files.readString(dir.resolve("test/Test.log"));
        assertTrue(log.contains("com.sap.rdebug.proxy.Trace") && log.contains("CategoryTest"));
        assertTrue(log.contains("LocationTest"));
    }
}
