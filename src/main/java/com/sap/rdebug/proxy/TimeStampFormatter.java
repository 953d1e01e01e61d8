package com.sap.rdebug.proxy;

import com.sap.tc.logging.LogRecord;
import com.sap.tc.logging.TraceFormatter;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

/**
 * Inserts the time elapsed since creation of this formatter into the formatted record.
 * <table>
 *   <thead>
 *     <tr><th>Time value</th><th>Format</th><th>Description</th></tr>
 *   </thead>
 *   <tbody>
 *     <tr><td>timer instance</td><td>%D</td><td>Time relative to the timer, inspect {@link TraceTimer#getFormattedElapsedTime()}</td></tr>
 *   </tbody>
 * </table>
 */
public class TimeStampFormatter extends TraceFormatter {


  /**
   * Pattern for timer insertion.
   */
  public static final String TIMER_PLACE_HOLDER = "%D";

  /**
   * Default format for printing:
   * <pre>
   * %24d [%t] %-40l [%D] %s: %m
   * </pre>
   * See {@link TraceFormatter#TraceFormatter(String)}
   */
  public static final String DEFAULT_FORMAT = "%24d [%t] %-40l [%D] %s: %m";

  /**
   * The internal timer.
   */
  private TraceTimer timer = null;

  /**
   * Default constructor.
   */
  public TimeStampFormatter() {
    this(DEFAULT_FORMAT);
  }

  /**
   * Creates a new instance of this class.
   * 
   * @param traceFormat the format for printing, see 
   * {@link TraceFormatter#TraceFormatter(String)}
   */
  public TimeStampFormatter(String traceFormat) {
    // A null time format makes the timer use its built-in minutes:seconds.millis layout.
    this(traceFormat, null);
  }

  /**
   * Creates a new instance of the class.
   * 
   * @param traceFormat the format for printing, see 
   * {@link TraceFormatter#TraceFormatter(String)}
   * @param timeFormat used to format the time string, see 
   * {@link TraceTimer#TraceTimer(String)}.
   */
  public TimeStampFormatter(String traceFormat, String timeFormat) {
    super(traceFormat);
    // The timer starts here, so every %D value is the time elapsed since this formatter was
    // constructed.
    timer = new TraceTimer(timeFormat);
    
  }

  /**
   * Formats the record and replaces the timer placeholder with the elapsed time.
   */
  @Override
  public synchronized String format(LogRecord logRec) {
    // Uses the record's own time when it has one and falls back to the current time, so a record
    // formatted late still shows when it was logged.
    StringBuffer timeStamp = new StringBuffer("Time[");
    Date logRecordTime = logRec.getTime();
    if (logRecordTime != null)
      timeStamp.append(this.timer.getFormattedElapsedTime(logRecordTime.getTime()));
    else
      timeStamp.append(this.timer.getFormattedElapsedTime());
    timeStamp.append("]");
    // The placeholder is searched for in the base formatter's output, and only its first
    // occurrence is replaced.
    StringBuffer logMessage = new StringBuffer(super.format(logRec));
    int placeHolderIndex = logMessage.indexOf(TIMER_PLACE_HOLDER);
    if (placeHolderIndex >= 0)
      logMessage.replace(placeHolderIndex, placeHolderIndex + TIMER_PLACE_HOLDER.length(), timeStamp.toString());
      
    return logMessage.toString();
  }

  /**
   * An internal timer for trace purposes.
   */
  public static class TraceTimer {

    /**
     * Zero-padding patterns: 5 becomes "05" and "005".
     */
    private final NumberFormat twoDigitFormat = new DecimalFormat("00");
    private final NumberFormat threeDigitFormat = new DecimalFormat("000");

    /**
     * The creation time of this timer.
     */
    private long startTime =  System.currentTimeMillis();
    
    /**
     * Internal time representation instance
     */
    private DecimalFormat timeFormat = null;

    /**
     * Creates a timer with creation time of calling this
     * constructor
     */
    public TraceTimer() {
    }

    /**
     * Creates a timer with creation time set to the point in
     * time when the constructor is called. The format is applied
     * to the elapsed seconds. Inspect 
     * {@link DecimalFormat#DecimalFormat(String)} for details
     * about the format.
     * @param format pattern for String representation of the timer
     * instance (might be <code>null</code>).
     */
    public TraceTimer(String format) {
      if (format != null)
        this.timeFormat = new DecimalFormat(format);
    }
    
    /**
     * Resets the creation time of this timer. Time is computed
     * relative to this point in time.
     */
    public void reset() {
      // Moves the reference point, so all elapsed times computed afterwards start from here.
      this.startTime =  System.currentTimeMillis();
    }
    
    /**
     * Gives the formatted elapsed time between 
     * the creation time (or last reset) and now.
     * @return the formatted elapsed time.
     */
    public String getFormattedElapsedTime() {
      return getFormattedElapsedTime(System.currentTimeMillis());
    }

    /**
     * Gives the formatted elapsed time between 
     * the creation time (or last reset) and the argument.
     * @param absoluteTime some time in milliseconds: inspect 
     * {@link System#currentTimeMillis()}
     * @return the formatted elapsed time.
     * @see #getFormattedElapsedTime()
     */
    public String getFormattedElapsedTime(long absoluteTime) {
      long elapsedTime = absoluteTime - this.startTime;
      if (this.timeFormat != null)
        return this.timeFormat.format(elapsedTime / 1000.0);

      // No Format
      StringBuffer ret = new StringBuffer();
      // Splits the milliseconds into hours, minutes, seconds and millis; e.g. 3,723,456 ms gives
      // h=1, m=2, s=3, ms=456 and "1:02:03.456".
      long secs = elapsedTime / 1000l;
      int mins = (int) secs/ 60;
      int hours = mins / 60;
      mins = mins - (hours * 60);
      secs -= ((hours * 60) + mins) * 60;
      int milliSecs = (int) (elapsedTime - ((((hours * 60) + mins) * 60 + secs) * 1000));
      // Hours appear only when non-zero; e.g. 65,010 ms gives "01:05.010".
      if (hours > 0)
        ret.append(hours).append(":");
      ret.append(twoDigitFormat.format(mins)).append(":");
      ret.append(twoDigitFormat.format(secs)).append(".");
      ret.append(threeDigitFormat.format(milliSecs));

      return ret.toString();
    }
    
    /**
     * Gives the elapsed time in milliseconds between 
     * the creation time (or last reset) and now.
     * @return the elapsed time in milliseconds.
     */
    public long getElapsedTime() {
      return System.currentTimeMillis() - this.startTime;
    }
    
    /**
     * See {@link #getFormattedElapsedTime()}.
     */
    @Override
    public String toString() {
      return getFormattedElapsedTime();
    }
  }
}
