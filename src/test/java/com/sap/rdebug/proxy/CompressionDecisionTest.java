/*
 * Tests when CompressionStatistics recommends compression, first from size alone and then from
 * measured results. It also checks the bandwidth and ping time LineProperties derives from two
 * pings, and that NanoTimer enforces its start-stop order.
 */
package com.sap.rdebug.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.jupiter.api.Test;

/** The compression decision, the line properties it rests on, and the timer measuring compression. */
class CompressionDecisionTest {

    /** Statistics without the points that other runs in this JVM added to the application's. */
    private static CompressionStatistics newStatistics() throws Exception {
        // The constructor is not public, so it is made accessible through reflection before a new
        // instance is created.
        Constructor<CompressionStatistics> constructor = CompressionStatistics.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @Test
    void compressionIsRecommendedFromTheSizeAloneUntilPointsAreMeasured() throws Exception {
        CompressionStatistics statistics = newStatistics();
        // With no results yet, a size of 999 is refused and 1000 recommended when the second
        // argument is 1000.
        assertFalse(statistics.isCompressionRecommended(999, 1000));
        assertTrue(statistics.isCompressionRecommended(1000, 1000));

        // Both results lie on one line, with 5 ms and a compressed size of one fifth for each 1000
        // bytes, so 4000 bytes take 20 ms and shrink to 800.
        statistics.addResult(2000, 400, 10);
        statistics.addResult(5000, 1000, 25);
        // 4000 bytes: 20 ms to compress, 10 more to decompress, and 3200 bytes saved
        assertTrue(statistics.isCompressionRecommended(4000, 100000));
        assertFalse(statistics.isCompressionRecommended(4000, 1000000));
    }

    @Test
    void linePropertiesComeFromTwoPings() throws Exception {
        // These two pings give a bandwidth of 2000000 and a ping time of 1.9.
        LineProperties line = new LineProperties(2000000, 100, 12000000, 10100);
        assertEquals(2000000, line.getBandWidth(), 1e-6);
        assertEquals(1.9, line.getPingTime(), 1e-9);
        // Two pings of the same size are refused with ProxyException.
        assertThrows(ProxyException.class, () -> new LineProperties(2000000, 100, 2000000, 10100));
    }

    @Test
    void timerReportsOnlyAfterItWasStartedAndStopped() throws Exception {
        NanoTimer timer = new NanoTimer();
        // Stopping a timer that never started and reading the time while it runs both throw
        // IllegalStateException.
        assertThrows(IllegalStateException.class, timer::stop);
        timer.start();
        assertTrue(timer.isRunning());
        assertThrows(IllegalStateException.class, timer::getTime);
        Thread.sleep(2);
        timer.stop();
        assertFalse(timer.isRunning());
        // After a sleep of 2 ms between start and stop, the measured time is at least 2 ms.
        assertTrue(timer.getMilliTime() >= 2);
    }
}
