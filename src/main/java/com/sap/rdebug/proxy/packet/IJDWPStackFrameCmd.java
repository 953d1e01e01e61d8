package com.sap.rdebug.proxy.packet;

/**
 * A command for data of one single stack frame.
 */
public interface IJDWPStackFrameCmd extends IJDWPPacket {
  
   /**
    * The thread id where this stack frame is defined.
    * @return the id of the thread having defined the frame.
    */
   public long getThreadId();
   
   /**
    * The frame id which identifies the frame to use.
    * @return the id of the frame.
    */
   public long getFrameId();
}
