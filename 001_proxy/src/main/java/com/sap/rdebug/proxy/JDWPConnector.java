package com.sap.rdebug.proxy;

import com.sap.rdebug.proxy.packet.IJDWPPacket;
import com.sap.rdebug.proxy.packet.SAPCommandFactory;
import com.sap.tc.logging.Location;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bridges a stream pair to two packet queues. A Reader thread parses JDWP packets from inStream
 * into the read queue, and a Writer thread drains the write queue into outStream.
 */
public class JDWPConnector {

  private static final Location TRACE_T = Location.getLocation(JDWPConnector.class);

  /**
   * The JDWP header is a 4-byte length, a 4-byte id, 1 flag byte and 2 bytes of command set and
   * command or error code. A shorter length cannot describe a whole packet.
   */
  private static final int JDWP_HEADER_LENGTH = 11;


  private final Location trace;


  private InputStream  inStream    =  null;
  private OutputStream outStream = null;

  private String prefix = "";
  private final Object lock = new Object();

  private State state = State.DISCONNECTED;

  private JDWPQueue inputQueue = null;
  private JDWPQueue outputQueue = null;

  public static final class State extends AbstractEnum {

    public static final State DISCONNECTED = new State("Disconnected");

    public static final State CONNECTED = new State("Connected");

    private State(String pName) {
      super(pName);
    }
  }


  public JDWPConnector(InputStream inputStream, OutputStream outputStream, String prefix) {
    this.prefix = prefix;
    this.inStream = inputStream;
    this.outStream = outputStream;
    this.trace = Location.getLocation(TRACE_T, prefix);
    this.trace.infoT("JDWPConnector created. Prefix:" + prefix);

  }


  /**
   * Both queues exist before the threads start, so getReadQueue and getWriteQueue return non-null
   * once this call returns.
   */
  public void start() throws IOException {
    try {
      this.outputQueue = new JDWPQueue();
      this.inputQueue = new JDWPQueue();
      synchronized(state) {
        state = State.CONNECTED;
      }
      Reader reader = new Reader(outputQueue);
      Writer writer = new Writer(inputQueue);
      inputQueue.registerListener(writer);
      new Thread(reader, prefix + " : Reader").start();
      new Thread(writer, prefix + " : Writer").start();
    }  catch(Throwable t) {
      synchronized(state) {
        state = State.DISCONNECTED;
      }
      synchronized(lock) {
        lock.notify();
      }
      inputQueue.unregisterCurrentListener();
      inputQueue.invalidate();
      outputQueue.invalidate();
      if (t instanceof Error) {
        throw (Error)t;
      } else if (t instanceof RuntimeException) {
        throw (RuntimeException)t;
      } else if (t instanceof IOException) {
        throw (IOException)t;
      } else {
        throw new ProxyIOException(t.getMessage(), t);
      }

    }
  }


  /**
   * This is the queue the Reader fills from inStream. It is null before start().
   */
  public IJDWPReadQueue getReadQueue() {
    return this.outputQueue;
  }


  /**
   * This is the queue the Writer sends to outStream. It is null before start().
   */
  public IJDWPWriteQueue getWriteQueue() {
    return this.inputQueue;
  }


  /**
   * Each half closes its own stream. If the Reader's blocked read then fails with IOException, it
   * handles that as a normal stop.
   */
  public void stop() {
    stopOutputThread();
    stopInputThread();
  }


  public State getState() {
    synchronized(state) {
      return state;
    }
  }


  private void stopOutputThread() {
    synchronized(state) {
      state = State.DISCONNECTED;
    }
    // Wakes the Writer from its 200 ms wait so it sees DISCONNECTED without waiting out the
    // timeout.
    synchronized (lock) {
      lock.notify();
    }
    if(inputQueue != null) {
      inputQueue.unregisterCurrentListener();
      inputQueue.invalidate();
    }
    try {
      outStream.close();
    } catch (IOException ex) {
      trace.traceThrowableT(300,"Problem closing outStream", ex);
    }
  }


  private void stopInputThread() {
    synchronized (state) {
      state = State.DISCONNECTED;
    }

    if(outputQueue != null) {
      outputQueue.invalidate();
    }
    try {
      inStream.close();
    } catch (IOException ex) {
      Trace.PROXY_CAT.logThrowableT(400, trace,"Problem closing inStream", ex);
    }
  }


  private class Reader implements Runnable {

    private JDWPQueue outputQueue  = null;

    private InputStream readStream = new BufferedInputStream(inStream);

    private Reader(JDWPQueue outputQueue) {
      this.outputQueue = outputQueue;
    }

    public void run() {
        try {
          int readByte = -1;
          // The JDWP handshake is 14 bytes with no length prefix. It is read by count and queued
          // as one packet before framing starts.
          byte[] handshake = new byte[14];
          for (int i = 0; i < 14; i++) {
            readByte = readStream.read();
            // EOF before all 14 bytes ends the connection, so a partial handshake is never queued.
            if(readByte == -1) {
              trace.infoT("EOF received from partner during handshake");
              stopOutputThread();
              throw new IOException("Interrupted in handshake");
            } else {
              handshake[i] = (byte)readByte;
            }
          }
          this.outputQueue.putToQueue(SAPCommandFactory.createJDWPPacket(handshake));

          byte[] pLength = new byte[4];
          ByteArrayOutputStream cmdPackage = null;

          // position counts the bytes of the current packet. The first 4 bytes are the big-endian
          // length, and that length counts the whole packet including those 4 bytes.
          int position = 0;
          int pckLength = 0;
          while ((readByte = readStream.read()) != -1) {

            if(position < 4) {

              pLength[position] = (byte)readByte;
              position++;

            } else if (position == 4) {

              // Decoded when the fifth byte arrives. Example: bytes 00 00 01 00 give 256, so the
              // packet is complete when position reaches 256.
              pckLength = ((pLength[0] &0xff) << 24 )  +
                          ((pLength[1] &0xff) << 16 )  +
                          ((pLength[2] &0xff) << 8 )   +
                          (pLength[3] &0xff);

              // position is already 5 here, so rejecting lengths under 11 keeps the completion
              // check reachable. A length with the top bit set decodes negative and is rejected
              // too.
              if (pckLength < JDWP_HEADER_LENGTH) {
                trace.infoT("Invalid packet length received from partner: " + pckLength);
                stopOutputThread();
                throw new IOException("Invalid packet length: " + pckLength);
              }

              cmdPackage = new ByteArrayOutputStream();
              cmdPackage.write(pLength, 0, 4);
              cmdPackage.write(readByte);
              position++;

            }  else {

              cmdPackage.write(readByte);
              position++;

              if(position == pckLength) {

                // Resetting position starts collecting the next packet's length bytes. cmdPackage
                // is replaced once that length is decoded.
                position = 0;
                IJDWPPacket packet = SAPCommandFactory.createJDWPPacket(cmdPackage.toByteArray());
                if(trace.beDebug()) trace.debugT("Packet put to OutputQueue: " + packet);
                this.outputQueue.putToQueue(packet);
              }
            }
          }
          if(trace.beInfo()) trace.infoT("EOF received from partner");

          stopOutputThread();

        } catch (IOException ex) {
          if(trace.beInfo()) {
            trace.infoT("Input thread stopped by closing input stream");
            trace.traceThrowableT(100, "Closing stream", ex);
          }
        } finally {
          // This runs on every exit, so once the Reader ends its queue is invalid and the state is
          // DISCONNECTED.
          synchronized (state) {
            state = State.DISCONNECTED;
          }
          outputQueue.invalidate();
          try {
            if(inStream != null)   inStream.close();
          } catch (IOException ex) {
            Trace.PROXY_CAT.logThrowableT(400, trace, "Unable to close inStream", ex);
          }
        }
    }
  }


  private class Writer implements Runnable, IQueueListener {

    private JDWPQueue inputQueue = null;
    private OutputStream out = new BufferedOutputStream(outStream);


    private Writer(JDWPQueue inputQueue) {
      this.inputQueue = inputQueue;
    }


    public void run() {
      // Drains the queue completely, then waits at most 200 ms. added() and stopOutputThread() cut
      // the wait short.
      while (getState() != State.DISCONNECTED) {
        while(!inputQueue.isEmpty()) {
          IJDWPPacket message = inputQueue.removeFromQueue();
          if(trace.beDebug()) trace.debugT("Packet read from Input Queue: " + message);
          if(message == null) continue;
          try {
            sendMessage(message.getBytes());
          } catch (IOException ex) {
            trace.traceThrowableT(500, Writer.class + ": Unable to send message", ex);
            stopInputThread();
            // A failed send shuts the input side as well. The outer loop then ends because the
            // state is DISCONNECTED.
            break;
          }
        }

        synchronized(lock) {
          try {
            // The state is rechecked under the lock. If a notify came before this wait, the
            // timeout bounds the delay.
            if(getState() != State.DISCONNECTED)  {
              lock.wait(200);
            }
          } catch (InterruptedException ex) {
            trace.traceThrowableT(500, Writer.class + ": Waiting interrupted", ex);
          }
        }
      }
      inputQueue.invalidate();
    }

    private void sendMessage(byte[] message) throws IOException {
      out.write(message);
      // Each packet is flushed so it does not sit in the buffer while the partner waits for it.
      out.flush();
    }

    public void added(Object o) {
      synchronized(lock) {
        lock.notify();
      }
    }
  }


  private class JDWPQueue extends AbstractQueue implements IJDWPWriteQueue, IJDWPReadQueue {

    private boolean valid = true;


    private JDWPQueue() {
      super(20);
    }


    public boolean isValid() { return valid; }


    public void putToQueue(IJDWPPacket packet) {
      super.putToQueue(packet);
    }


    public int getSize() {
      return super.getSize();
    }


    public boolean isEmpty() {
      return super.isEmpty();
    }


    public void registerListener(IQueueListener pListener) {
      super.registerListener(pListener);
    }


    /**
     * Non-blocking, so callers must handle a null result.
     */
    public IJDWPPacket removeFromQueue() {
      return (IJDWPPacket)super.removeNonBlocking();
    }


    public void unregisterCurrentListener() {
      super.unregisterCurrentListener();
    }


    /**
     * Only ever set to false, so an invalidated queue never becomes valid again.
     */
    private void invalidate() { this.valid = false; }

  }

}
