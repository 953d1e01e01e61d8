/*
 * Relays JDWP packets between a pair of streams while throttling traffic to imitate a slow network
 * line. start() creates two queues and launches two threads. The Reader parses the handshake and
 * then length-prefixed packets from the input stream into the read queue. The Writer drains the
 * write queue, waits pingTime before each packet and writes it in bandwidth-sized chunks. Both
 * threads share the state field and the lock monitor, and every stop path sets DISCONNECTED,
 * invalidates queues and closes a stream so the loops end.
 */
package com.sap.rdebug.proxy;

import com.sap.rdebug.proxy.packet.IJDWPPacket;
import com.sap.rdebug.proxy.packet.SAPCommandFactory;
import com.sap.tc.logging.Location;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class LineSimulatingJDWPConnector extends JDWPConnector {

  private static final Location TRACE_T = Location.getLocation(LineSimulatingJDWPConnector.class);

  /**
   * A child location of TRACE_T named by the prefix, so each connector's log output carries its
   * own prefix.
   */
  private final Location trace;

  private InputStream inStream = null;

  private OutputStream outStream = null;

  private String      prefix    = "";

  /**
   * Monitor the Writer waits on between queue drains; added(), stopOutputThread and the failure
   * path in start() notify it so the Writer wakes at once instead of after its 200 ms timeout.
   */
  private final Object lock = new Object();

  /**
   * Read by the Writer loop and callers, written by every stop path; the Writer keeps running
   * while it is not DISCONNECTED.
   */
  private State state = State.DISCONNECTED;

  /**
   * Packets handed in through getWriteQueue, drained by the Writer; null until start().
   */
  private JDWPQueue inputQueue = null;

  /**
   * Packets parsed by the Reader, exposed through getReadQueue; null until start().
   */
  private JDWPQueue outputQueue = null;

  private final int pingTime;
  private final int bandWidth;

  /**
   * Creates a connector that simulates a slow line with the given delay per packet and bandwidth.
   * 
   * @param inputStream
   * @param outputStream
   * @param prefix
   * @param pingTime delay in milliseconds before each packet is sent
   * @param bandWidth simulated bandwidth in bytes per second
   */
  public LineSimulatingJDWPConnector(InputStream inputStream, OutputStream outputStream, String prefix, int pingTime, int bandWidth) {
    super(inputStream, outputStream, prefix);
    this.prefix = prefix;
    this.inStream = inputStream;
    this.outStream = outputStream;
    this.pingTime = pingTime;
    this.bandWidth = bandWidth;
    trace = Location.getLocation(TRACE_T, prefix);
    trace.infoT("JDWPConnector created. Prefix:" + prefix);
  }

  @Override
  public void start() throws IOException {
    try {

      // Initialize internal queues
      outputQueue = new JDWPQueue();
      // Both queues must exist before the threads start, because Reader and Writer capture them in
      // their constructors.
      inputQueue = new JDWPQueue();

      synchronized (state) {
        state = State.CONNECTED;
      }

      // *** Start a reading and writing thread
      Reader reader = new Reader(outputQueue);
      Writer writer = new Writer(inputQueue);
      // With the writer registered, each put on the write queue calls added(), which notifies lock
      // and wakes the Writer.
      inputQueue.registerListener(writer);
      new Thread(reader, prefix + " : Reader").start();
      new Thread(writer, prefix + " : Writer").start();

    } catch (Throwable t) {
      // Rolls back to DISCONNECTED, wakes a Writer that may already wait, and invalidates both
      // queues; Errors, RuntimeExceptions and IOExceptions are rethrown as they are, anything else
      // is wrapped so the throws clause holds.
      synchronized (state) {
        state = State.DISCONNECTED;
      }
      synchronized (lock) {
        lock.notify();
      }
      inputQueue.unregisterCurrentListener();
      inputQueue.invalidate();
      outputQueue.invalidate();
      if (t instanceof Error) {
        throw (Error) t;
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      }
      if (t instanceof IOException) {
        throw (IOException) t;
      }
      throw new ProxyIOException(t.getMessage(), t);
    }
  }

  @Override
  public IJDWPReadQueue getReadQueue() {
    // The Reader fills this queue from the input stream, so it is the one consumers read from.
    return outputQueue;
  }

  @Override
  public IJDWPWriteQueue getWriteQueue() {
    return inputQueue;
  }

  @Override
  public void stop() {
    stopOutputThread();
    stopInputThread();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public State getState() {
    synchronized (this.state) {
      return this.state;
    }
  }

  /*
   * Marks the connector as disconnected, wakes up the Writer thread, invalidates the input queue and
   * closes the output stream.
   */
  private void stopOutputThread() {
    synchronized (state) {
      state = State.DISCONNECTED;
    }
    synchronized (lock) {
      lock.notify();
    }
    // Null check covers stop() being called before start() created the queues.
    if (inputQueue != null) {
      inputQueue.unregisterCurrentListener();
      inputQueue.invalidate();
    }

    try {
      // Closing the stream makes a write the Writer is blocked in fail with an IOException.
      this.outStream.close();
    } catch (IOException ex) {
      trace.traceThrowableT(300, "Problem closing outStream", ex);
    }

  }

  /**
   * Marks the connector disconnected, invalidates the read queue and closes inStream; closing
   * unblocks the Reader's pending read, which then ends through its IOException handler.
   */
  private void stopInputThread() {
    synchronized (state) {
      state = State.DISCONNECTED;
    }
    if (outputQueue != null) outputQueue.invalidate();

    try {
     this.inStream.close();
    } catch (IOException ex) {
      Trace.PROXY_CAT.logThrowableT(400, trace, "Problem closing inStream", ex);
    }
  }

  /**
   * Simulating a slower connection.
   */
  private class InputStreamSlower extends FilterInputStream {

    private int packetSize = 1;   
    private int waitTime   = 1; // 1 Millisecond

    private int bytesRead = 0;
    
    private InputStreamSlower(InputStream in) {
      super(in);
      // Sleeps 1 ms per packetSize bytes; e.g. bandWidth 50000 gives 50 bytes per ms, while
      // bandWidth 500 gives packetSize 0, raised to 1 byte with a wait of 1000 / 500 = 2 ms.
      packetSize = bandWidth / 1000;
      waitTime = 1;
      if (packetSize < 1) {
        packetSize = 1;
        waitTime = 1000 / bandWidth;
      }
      trace.infoT("Packet size: " + packetSize + "; wait time: " + waitTime);
    }

    /*
     * Reads a byte and sleeps for waitTime milliseconds after each packetSize bytes to simulate a
     * slower connection.
     */
    @Override
    public int read() throws IOException {
      // The sleep comes before the byte that follows each full packet, so the first packetSize
      // bytes pass without delay.
      if (bytesRead >= packetSize) {
        try {
          Thread.sleep(waitTime);
        } catch (InterruptedException ex) {
          trace.catching(ex);
        }
        bytesRead = 0;
      }

      bytesRead++;

      return super.read();
    }
  }

  private class Reader implements Runnable {

    private JDWPQueue outputQueue = null;

    private Reader(JDWPQueue outputQueue) {
      this.outputQueue = outputQueue;
    }

    public void run() {

      try {

        // Buffering sits below the throttle, so underlying reads are batched while delays still
        // apply per byte.
        InputStream bStream = new BufferedInputStream(inStream);
        
        InputStream readStream = new InputStreamSlower(bStream);

        int readByte = -1;

        // *** Receive handshake
        byte[] handshake = new byte[14];
        // A JDWP connection opens with a fixed 14-byte handshake, which is forwarded as its own
        // packet before normal parsing starts.
        for (int i = 0; i < 14; i++) {
          readByte = readStream.read();
          if (readByte == -1) {
            // EOF
            trace.infoT("EOF received from partner during handshake");
            stopOutputThread();
            throw new IOException("Interrupted in handshake");
          } else {
            handshake[i] = (byte) readByte;
          }
        }
        // put handshake to internal queue
        outputQueue.putToQueue(SAPCommandFactory.createJDWPPacket(handshake));

        // *** Receive commands/notifications
        byte[] length = new byte[4];
        byte[] cmdPackage = null;
        int count = 0;
        int dataLength = 0;
        // count is the position within the current packet: bytes 0 to 3 collect the big-endian
        // length, the fifth byte triggers validation and allocation, later bytes fill the packet
        // body.
        while ((readByte = readStream.read()) != -1) {
          if (count < 4) {
            length[count] = (byte) readByte;
            count++;
          } else if (count == 4) {
        	// Length information of JDWP packet complete -> get expected total packet size (big endian)
        	dataLength = ((length[0] & 0xff)<<24) + ((length[1] & 0xff)<<16) + ((length[2] & 0xff) << 8) 
        	+ (length[3] & 0xff);
            if (dataLength < SAPCommandFactory.HEADER_LENGTH) {
              // A JDWP packet always contains at least its 11 byte header
              stopOutputThread();
              throw new ProxyIOException("Invalid JDWP packet length: " + dataLength);
            }
            // The first allocation is capped at 4096 bytes and grows by doubling; e.g. dataLength
            // 10000 gives 4096, then 8192, then min(10000, 16384) = 10000.
            cmdPackage = new byte[Math.min(dataLength, 4096)];
            cmdPackage[0] = length[0];
            cmdPackage[1] = length[1];
            cmdPackage[2] = length[2];
            cmdPackage[3] = length[3];
            cmdPackage[4] = (byte) readByte;
            count++;
          } else {
            if (count == cmdPackage.length) {
              // Doubling in long avoids int overflow, and the min keeps the final array exactly
              // dataLength long.
              cmdPackage = Arrays.copyOf(cmdPackage, (int) Math.min((long) dataLength, 2L * cmdPackage.length));
            }
            cmdPackage[count] = (byte) readByte;
            count++;
            // A full packet is queued and count reset to 0, so the next byte starts a new length
            // prefix.
            if (count == dataLength) {
              count = 0;

              // put received IJDWPPacket Object to queue
              IJDWPPacket packet = SAPCommandFactory.createJDWPPacket(cmdPackage);
              if (trace.beDebug()) {
                trace.debugT("Packet put to OutputQueue: " + packet);
              }
              outputQueue.putToQueue(packet);
            }

          }
        }

        // EOF received
        if (trace.beInfo()) {
          trace.infoT("EOF received from partner");
        }
        // End of input stops the output side as well, so the Writer loop ends.
        stopOutputThread();

      } catch (IOException ex) {
        // Normal case
        if (trace.beInfo()) {
          trace.infoT("Input thread stopped by closing input stream");
          trace.traceThrowableT(100, "Closing stream", ex);
        }
      } finally {
        // Runs on every exit path, including an invalid length, since ProxyIOException is an
        // IOException caught above.
        synchronized (state) {
          state = State.DISCONNECTED;
        }
        outputQueue.invalidate();
        try {
          if (inStream != null) inStream.close();
        } catch (IOException ex) {
          Trace.PROXY_CAT.logThrowableT(400, trace, "Unable to close inStream", ex);
        }
      }
    }
  }

  private class Writer implements Runnable, IQueueListener {

    private JDWPQueue inputQueue = null;

    /**
     * Chunk writes land in this buffer and reach outStream when the buffer fills or at the flush
     * after each whole packet.
     */
    private OutputStream out = new BufferedOutputStream(outStream);

    private Writer(JDWPQueue inputQueue) {
      this.inputQueue = inputQueue;
    }

    public void run() {
      while (getState() != State.DISCONNECTED) {

        // Read all elements from the Queue
        while (!inputQueue.isEmpty()) {

          IJDWPPacket message = inputQueue.removeFromQueue();

          try {
            // The pingTime delay is taken before each removed entry, including null ones.
            Thread.sleep(pingTime);
          } catch (InterruptedException ex) {
            trace.catching(ex);
          }

          if (trace.beDebug()) trace.debugT("Packet read from Input Queue: " + message);
          if (message == null) {
            continue;
          }

          try {
            sendMessage(message.getBytes());
          } catch (IOException ex) {
            trace.traceThrowableT(500, Writer.class + ": Unable to send message", ex);
            // After a write failure the input side is stopped; stopInputThread sets DISCONNECTED,
            // so the outer loop ends too.
            stopInputThread();
            break;
          }

        }

        // *** Now wait until there are new elements in the Queue
        synchronized (lock) {
          try {
			// Checking state while holding lock means a stop that sets DISCONNECTED and then
			// notifies is either seen here or wakes the wait; the 200 ms timeout bounds the delay
			// for new packets.
			if (getState() != State.DISCONNECTED) {
              lock.wait(200);
			}
          } catch (InterruptedException ex) {
            trace.traceThrowableT(500, Writer.class + ": Waiting interrupted", ex);
          }
        }
      }

      // If the streams are gone, everything has to be stopped.
      inputQueue.invalidate();
    }

    private void sendMessage(byte[] message) throws IOException {
      // Same chunking rule as InputStreamSlower; e.g. bandWidth 2000 writes 2 bytes per 1 ms
      // sleep.
      int packetSize = bandWidth / 1000;
      int waitTime = 1;
      if (packetSize < 1) {
        packetSize = 1;
        waitTime = 1000 / bandWidth;
      }

      int len = packetSize;

      for (int i = 0; i < message.length; i += packetSize) {
        // Shortens the last chunk; e.g. an 11-byte message with packetSize 4 is written as 4, 4
        // and 3 bytes.
        if (i + len > message.length) {
          len = message.length - i;
        }
        try {
          Thread.sleep(waitTime);
        } catch (InterruptedException ex) {
          trace.catching(ex);
        }

        out.write(message, i, len);
      }

      out.flush();
    }

    /**
     * Called for each packet put on the write queue; the notify wakes the Writer from its timed
     * wait.
     */
    public void added(Object anObject) {
      synchronized (lock) {
        lock.notify();
      }
    }

  }

  /**
   * Queue for IJDWPPacket objects.
   */
  private class JDWPQueue extends AbstractQueue implements IJDWPWriteQueue, IJDWPReadQueue {

    /**
     * Cleared by invalidate() on stop or failure and reported through isValid().
     */
    private boolean valid = true;

    private JDWPQueue() {
      super(20);
    }

    public boolean isValid() {
      return this.valid;
    }

    public void putToQueue(IJDWPPacket packet) {
      super.putToQueue(packet);
    }

    @Override
    public int getSize() {
      return super.getSize();
    }

    @Override
    public boolean isEmpty() {
      return super.isEmpty();
    }

    @Override
    public void registerListener(IQueueListener pListener) {
      super.registerListener(pListener);
    }

    public IJDWPPacket removeFromQueue() {
      // The cast holds because putToQueue only accepts IJDWPPacket values.
      return (IJDWPPacket) super.removeNonBlocking();
    }

    @Override
    public void unregisterCurrentListener() {
      super.unregisterCurrentListener();
    }

    /**
     * Makes this queue invalid.
     */
    private void invalidate() {
      this.valid = false;
    }
  }

}
