package com.sap.rdebug.proxy;

import java.text.MessageFormat;

/**
 * This class helps to time test steps.
 * 
 */
public class NanoTimer {

  /**
   * Three decimals, e.g. 1500000 ns gives "1.500 msec".
   */
  private static final String FORMATTER = "{0,number,0.000} msec";

  // start time and measured difference in nanoseconds
  private long startTime = 0;

  private long difference = 0;

  /**
   * Resets the timer to state 0, and starts its.
   */
  public void start() {
    this.difference = 0;
    this.startTime = System.nanoTime();
  }

  /**
   * Stops the timer and returns the time difference.
   */
  public long stop() {
    final long stopTime = System.nanoTime();
    // A startTime of 0 means start() was never called.
    if (this.startTime == 0) {
      throw new IllegalStateException("Timer has not been started");
    }
    this.difference = stopTime - this.startTime;
    return this.difference;
  }

  /**
   * @return Returns false when this timer has been stopped
   */
  public boolean isRunning() {
    // start() clears difference and stop() sets it, so 0 means running once started.
    return this.startTime != 0 && this.difference == 0;
  }

  /**
   * @return Returns the time measured between stop() and start() calls in nanoseconds.
   * @throws IllegalStateException Will happen when start() and stop() has not been called.
   */
  public long getTime() {
    if (this.startTime == 0 || this.difference == 0) {
      throw new IllegalStateException("Timer has either not been started or not stopped");
    }
    return this.difference;
  }

  /**
   * @return Returns the time measured between stop() and start() calls in Milliseconds.
   */
  public int getMilliTime() {
    final long t = getTime();
    // Truncates: 1999999 ns gives 1 ms.
    final int milliTime = (int) (t / 1000000);
    return milliTime;
  }

  /**
   * @return Returns the time measured between stop() and start() calls in milliseconds.
   */
  public String getFormattedMilliTime() {
    double time = getTime();
    time /= 1000000;
    return MessageFormat.format(FORMATTER, new Object[] {new Double(time) });
  }

}
