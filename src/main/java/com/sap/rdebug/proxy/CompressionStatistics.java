package com.sap.rdebug.proxy;

import com.sap.tc.logging.Location;

import java.text.MessageFormat;

/**
 * Keeps the latest measurement per size bucket and interpolates compression time from them; one
 * shared instance serves the application.
 */
public class CompressionStatistics {

    /** Used to intrumint the code */
    private static final Location TRACE = Location.getLocation(CompressionStatistics.class);
    
    /**
     * Decompression is counted as half the compression time, so the penalty is time * 1.5.
     */
    private static final double DECOMPRESSION_PERCENTAGE = 0.5;
    
    private static final CompressionStatistics APPLICATION_STATISTICS = new CompressionStatistics();
        
    // Interpolation points
    private InterpolationPoint p_1000= null;
    private InterpolationPoint p_2500= null;
    private InterpolationPoint p_5000= null;
    private InterpolationPoint p_10000= null;
    private InterpolationPoint p_25000= null;
    private InterpolationPoint p_50000= null;
    private InterpolationPoint p_100000= null;
    
    public static CompressionStatistics getApplicationStatistics() {
        return APPLICATION_STATISTICS;
    }
    
    private CompressionStatistics() {
        // Nothing to do atm
    }

    /**
     * Returns the estimated time penalty for compression in milli seconds
     * and the estimated compression rate for the given size.
     * @param size Message size in byte to (de)compress
     * @return Estimated data point, or null if not enough data is available.
     */
    private InterpolationPoint getCompressionPenalty(int size) {
        // p1 is normally the nearest point at or below size and p2 the nearest point above it.
        InterpolationPoint p1, p2;
        p1= p2= null;
        
        p1= nextSmallerPoint(size);
        
        if (p1 == null) {
            // No data point for smaller size, take next larger compression
            p1= nextLargerPoint(size);
            if (p1 == null) return null;
            p2= nextLargerPoint(p1.size + 1);
        } else {
            p2= nextLargerPoint(size + 1);
            // Above every point: extrapolate from the two largest points at or below size.
            if (p2 == null) {
                // No range, take the next smaller one as well
                p2= nextSmallerPoint(p1.size - 1);
            }   
        }
            
        if (p1 != null && p2 != null) {
            int estTime= calculatePenalty(p1, p2, size);
            // The rate comes from p2 alone and is not interpolated.
            double estCompRate= p2.compressionRate;
            
            return new InterpolationPoint(size, estCompRate, estTime);
        } else {
            // No data available
            return null;
        }
    }
        
    /**
     * Method to determine if compression is recommended. The method uses
     * stored points for interpolation and time estimation.
     * 
     * @param size Message size in bytes to (de)compress
     * @param bandWidth The predicted bandwidth
     * @return TRUE if compression is recommended, in all other cases FALSE
     */
    public boolean isCompressionRecommended(int size, double bandWidth) {
        // With bandWidth in bytes per second the gain is in milliseconds. Example: 10000 bytes at
        // rate 0.4 and 100000 bytes/s saves 60 ms; a 20 ms penalty costs 30 ms, leaving a gain of
        // 30.
        InterpolationPoint estData= getCompressionPenalty(size);
        // Without a usable pair of points the decision falls back to the 1000-byte threshold.
        if (estData == null) {
            // No data available
            // Default: recommended for sizes >= 1000 byte
            return size >= 1000; 
        } else {
            // Compare time: send uncompressed vs. send compressed data
            
            // Transfer time saved by the compression rate
            double timeGain= ((1d - estData.compressionRate) * size * 1000) / bandWidth;
            
            // Subtract calculated time penalty
            timeGain -= estData.time * (1 + DECOMPRESSION_PERCENTAGE);

            // timeGain > 0: Compression is beneficial
            if (TRACE.beDebug()) {
                TRACE.debugT("Compression recommendation data: " + estData
                        + "; time gain: "
                        + MessageFormat.format("{0,number,0.00} msec", new Object[] { Double.valueOf(timeGain)}));
            }

            return (timeGain > 0);
        } 
    }
        
    /**
     * Measures compression time and samples the compression rate.
     * A single value statistic is interpolated and compression time will be set.
     * 
     * @param size original size
     * @param compressedSize final size
     * @param time milliseconds used
     */
    public void addResult(int size, int compressedSize, int time) {
        // The ratio is computed before the range check; a zero size yields NaN or Infinity rather
        // than an exception and is then discarded.
        double cRate= ((double) compressedSize) / size;
        
        // Interpolation points at size 1, 2.5, 5 * 10^3 .. 10^5
        if (size < 1000 || size > 175000) return;
        
        // Bucket bounds lie midway between nominal sizes, e.g. 1750 between 1000 and 2500; each
        // result replaces the bucket's previous one.
        if (size < 1750)
            this.p_1000= new InterpolationPoint(size, cRate, time);
        else if (size < 3750)
            this.p_2500= new InterpolationPoint(size, cRate, time);
        else if (size < 7500)
            this.p_5000= new InterpolationPoint(size, cRate, time);
        else if (size < 17500)
            this.p_10000= new InterpolationPoint(size, cRate, time);
        else if (size < 37500)
            this.p_25000= new InterpolationPoint(size, cRate, time);
        else if (size < 75000)
            this.p_50000= new InterpolationPoint(size, cRate, time);
        else
            this.p_100000= new InterpolationPoint(size, cRate, time);
    }
    
    /**
     * Return next larger stored InterpolationPoint data.
     * @param size Compared size in bytes.
     * @see InterpolationPoint
     */
    private InterpolationPoint nextLargerPoint(int size) {
        // Buckets are scanned in ascending order, so this returns the smallest stored point whose
        // size is at least the given size.
        if (p_1000 != null && size < p_1000.size + 1)
            return p_1000;
        else if (p_2500 != null && size < p_2500.size + 1)
            return p_2500;
        else if (p_5000 != null && size < p_5000.size + 1)
            return p_5000;
        else if (p_10000 != null && size < p_10000.size + 1)
            return p_10000;
        else if (p_25000 != null && size < p_25000.size + 1)
            return p_25000;
        else if (p_50000 != null && size < p_50000.size + 1)
            return p_50000;
        else if (p_100000 != null && size < p_100000.size + 1)
            return p_100000;
        
        return null;
    }
    
    /**
     * Return next smaller stored InterpolationPoint data.
     * @param size compared message size in bytes
     * @see InterpolationPoint
     */
    private InterpolationPoint nextSmallerPoint(int size) {
        // Scans in descending order and returns the largest stored point whose size does not
        // exceed the given size.
        if (p_100000 != null && size >= p_100000.size)
            return p_100000;
        else if (p_50000 != null && size >= p_50000.size)
            return p_50000;
        else if (p_25000 != null && size >= p_25000.size)
            return p_25000;
        else if (p_10000 != null && size >= p_10000.size)
            return p_10000;
        else if (p_5000 != null && size >= p_5000.size)
            return p_5000;
        else if (p_2500 != null && size >= p_2500.size)
            return p_2500;
        else if (p_1000 != null && size >= p_1000.size)
            return p_1000;
        
        return null;
    }
    
    /** Linear interpolation between two points */
    private int calculatePenalty(InterpolationPoint p1, InterpolationPoint p2, int size) {
        // Callers always pass points of different sizes, so the denominator is never zero.
        double m= (p2.time - p1.time) / ((double) (p2.size - p1.size));
        // Example: (2000 bytes, 10 ms) and (5000 bytes, 25 ms) give m = 0.005 and b = 0, so 4000
        // bytes estimates 20 ms.
        double b= p1.time - m * p1.size;
        
        TRACE.debugT("Penalty parameters: m= " + m + " msec/byte; b= " + b + " msec; " + p1 + "; " + p2);
        
        // Compression time estimation
        int result= (int) (m * size + b);
        
        return result;
    }
    
    /** Prepares the statistic data to a standard representation */
    public String toString() {
        StringBuilder ret= new StringBuilder();
        
        ret.append("Compression statistics with interpolation points: ");
        ret.append("P1=").append(p_1000).append("; ");
        ret.append("P2=").append(p_2500).append("; ");
        ret.append("P3=").append(p_5000).append("; ");
        ret.append("P4=").append(p_10000).append("; ");
        ret.append("P5=").append(p_25000).append("; ");
        ret.append("P6=").append(p_50000).append("; ");
        ret.append("P7=").append(p_100000);
        
        return ret.toString();
    }
    
    /**
     * Immutable sample holding size in bytes, time in milliseconds, and rate as compressed size
     * over original size.
     */
    private static class InterpolationPoint {
        private final int size;
        private final int time;
        private final double compressionRate;
        
        private InterpolationPoint(int size, double compressionRate, int time) {
            this.size= size;
            this.time= time;
            this.compressionRate = compressionRate; 
        }
        
        public String toString() {
            StringBuilder ret= new StringBuilder();
            ret.append("size: ").append(this.size).append(" byte; ");
            ret.append("time: ").append(this.time).append(" msec; ");
            ret.append("compression rate: ").append(MessageFormat.format("{0,number,0.00}", new Object[] {Double.valueOf(this.compressionRate * 100)})).append(" %");
            
            return ret.toString(); 
        }
    }
    
}
