/*
 * Runs ArgumentHandler's main in a separate JVM and checks the lines it prints, then checks that
 * getArgumentHandler refuses malformed options.
 */
package com.sap.rdebug.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArgumentHandlerTest {

    @Test
    void mainPrintsTheArgumentsAndTracesAtTheLogLevel(@TempDir Path dir) throws Exception {
        // The child JVM's output goes to the file "out" in the temporary directory, which the
        // assertions below read back line by line.
        Process process = TestSupport.startJava(dir.resolve("out").toFile(), List.of(), ArgumentHandler.class,
                "-remotehost:h", "-remoteport:1", "-listenport:2", "-loglevel:INFO", "-opt:a=1,b", "-single:x");
        assertEquals(0, process.waitFor());
        List<String> lines = Files.readAllLines(dir.resolve("out"));
        assertEquals("remotehost = h : remoteport = 1 : listenport = 2", lines.get(0));
        // A comma-separated option value is printed as a map in which an entry without "=" maps to
        // null, so "a=1,b" becomes {a=1, b=null}.
        assertTrue(lines.get(1).contains("opt={a=1, b=null}") && lines.get(1).contains("single=x"));
        // With the log level at INFO, no DEBUG trace line may appear, yet the INFO trace for main
        // finishing must.
        assertFalse(lines.stream().anyMatch(line -> line.startsWith("ArgHandler Test: DEBUG")));
        assertTrue(lines.contains("ArgHandler Test: INFO: main: com.sap.rdebug.proxy.ArgumentHandler: Main finished"));
    }

    @Test
    void badOptionsFailWithTheirMessage() {
        // An option lacking its leading dash is refused, and the message names the offending
        // argument.
        assertTrue(assertThrows(IllegalArgumentException.class,
                () -> ArgumentHandler.getArgumentHandler(new String[] {"remotehost:h"})).getMessage().contains("remotehost:h"));
        // A port value that is not a number raises NumberFormatException.
        assertThrows(NumberFormatException.class, () -> ArgumentHandler.getArgumentHandler(new String[] {"-remoteport:x"}));
    }
}
