package com.sap.rdebug.proxy.packet;

/**
 * Base interface for JDWP events.
 */
public interface IJDWPEvent {
  
  /**
   * The event kind as defined for a single event, that is in
   * a <b>composite</b> event the kind of a <b>single</b> event
   * is returned.
   * @return the kind of the event
   */
  public int getEventKind();
  
  /**
   * @return id of the event request
   * responsible for this event.
   */
  public long getRequestId();
  
  
  /**
   * An event which happened in a thread context.
   */
  public interface InThread extends IJDWPEvent {
    public long getThreadID();
  }

  /**
   * A class unload event.
   */
  public interface ClassUnload extends IJDWPEvent {
    /**
     * The signature of the unloaded class.
     * @return the signature of the unloaded class
     */
    public String signature();
  }
  
}
