/*
 * Bridges a byte stream pair to two packet queues for JDWP traffic. start() creates the queues and
 * launches two threads. A Reader thread parses the 14-byte handshake and then length-prefixed
 * packets from the input stream into the read queue. A Writer thread drains the write queue onto
 * the output stream, waking on queue additions or every 200 ms. Both threads share the state field
 * and the lock object, and stop() or end of input switches state to DISCONNECTED, invalidates the
 * queues and closes the streams, which ends both threads.
 */
package com.sap.rdebug.proxy;

import com.sap.rdebug.proxy.packet.IJDWPPacket;
import com.sap.rdebug.proxy.packet.SAPCommandFactory;
import com.sap.tc.logging.Location;
import com.sap.tc.logging.Severity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class JDWPConnector
{
  private static final Location TRACE_T = Location.getLocation(JDWPConnector.class);
  private final Location trace;

  private InputStream inStream = null;
  private OutputStream outStream = null;

  private String prefix = ""; //for debug output only
  /**
   * Monitor the Writer waits on; added() and the stop paths notify it so the writer rechecks the
   * queue and state without waiting out its timeout.
   */
  private final Object lock = new Object();
  
  public static final class State extends AbstractEnum {

    private State(String pName) {
      super(pName);
    }

    public static final State DISCONNECTED = new State("Disconnected");
    public static final State CONNECTED = new State("Connected");
    
  }
  /**
   * Set to CONNECTED by start() and back to DISCONNECTED by any stop path or by the Reader's exit;
   * the Writer loop runs only while it is not DISCONNECTED.
   */
  private State state = State.DISCONNECTED;

  /**
   * Named from the threads' view: inputQueue feeds the Writer and is exposed as the write queue,
   * while outputQueue is filled by the Reader and exposed as the read queue.
   */
  private JDWPQueue inputQueue = null;
  private JDWPQueue outputQueue = null;

  public JDWPConnector(InputStream inputStream, OutputStream outputStream, String prefix)
  {
    this.prefix = prefix;
    inStream = inputStream;
    outStream = outputStream;
    this.trace = Location.getLocation(TRACE_T,prefix);
    this.trace.infoT("JDWPConnector created. Prefix:"+prefix);
  }

  /**
   * Must run before getReadQueue and getWriteQueue return anything but null, because the queues
   * are only created here.
   */
  public void start() throws IOException{
    try{
      //create queues
      outputQueue = new JDWPQueue();
      inputQueue = new JDWPQueue();

      synchronized(state){
        state = State.CONNECTED;
      }

      //input thread
      Reader reader = new Reader(outputQueue);
      //output thread
      Writer writer = new Writer(inputQueue);
      // The Writer's added() notifies lock, so packets the queue reports as added are sent without
      // waiting for the 200 ms poll.
      inputQueue.registerListener(writer);

      new Thread(reader, prefix + " : Reader").start();
      new Thread(writer, prefix + " : Writer").start();
    }
    catch (Throwable t){
      synchronized (state) {
        state = State.DISCONNECTED;
      }//end of synchronized
      synchronized (lock) {
        lock.notify();
      }//end of synchronized
      inputQueue.unregisterCurrentListener();
      inputQueue.invalidate();
      outputQueue.invalidate();
      if(t instanceof Error)
        throw (Error)t;
      else
      if(t instanceof RuntimeException)
        throw (RuntimeException)t;
      else
      if(t instanceof IOException)
        throw (IOException)t;
      else
        throw new ProxyIOException(t.getMessage(),t);
    }
  }

  public IJDWPReadQueue getReadQueue(){
    return outputQueue;
  }

  public IJDWPWriteQueue getWriteQueue(){
    return inputQueue;
  }

  /**
   * The write side goes first: it disconnects, wakes the Writer and closes outStream. The read
   * side then invalidates the read queue and closes inStream, which makes the Reader's blocked
   * read fail and end its thread.
   */
  public void stop(){
    stopOutputThread();
    stopInputThread();
  }

  public State getState(){
    synchronized (state) {
      return state;
    }
  }

  private void stopOutputThread(){
    synchronized (state) {
      state = State.DISCONNECTED;
    }//end of synchronized
    synchronized (lock) {
      lock.notify();
    }//end of synchronized
    if (this.inputQueue != null) {
      this.inputQueue.unregisterCurrentListener();
      this.inputQueue.invalidate();
    }
    try{
      outStream.close();
    }
    catch(IOException ex){
      trace.traceThrowableT(Severity.INFO,"Problem closing outStream",ex);
    }
  }

  private void stopInputThread(){
    synchronized (state) {
      state = State.DISCONNECTED;
    }//end of synchronized
    if (this.outputQueue != null) {
      this.outputQueue.invalidate();
    }
    try{
      inStream.close();
    }
    catch(IOException ex){
      Trace.PROXY_CAT.logThrowableT(Severity.WARNING,trace,"Problem closing inStream",ex);
    }
  }

  //the thread to read commands  from the input stream
  //and put corresponding to them packets to the output queue
  private class Reader implements Runnable
  {
    /**
     * Standard JDWP header: 4 length bytes, 4 id bytes, 1 flags byte and 2 command or error-code
     * bytes; any declared length below this is rejected.
     */
    private static final int JDWP_HEADER_SIZE = 11;
    /**
     * Caps the first allocation so a large declared length does not allocate everything up front;
     * the buffer then doubles as bytes arrive.
     */
    private static final int INITIAL_PACKET_BUFFER_SIZE = 4096;

    private JDWPQueue outputQueue = null;
    private InputStream readStream = new BufferedInputStream(inStream);

    private Reader(JDWPQueue outputQueue)
    {
      this.outputQueue = outputQueue;
    }

    public void run()
    {
      try {
          int readByte = -1;

          //read handshake from the socket
          byte[] handshake = new byte[14];
          // Reads exactly 14 bytes; EOF before that stops the write side and leaves through the
          // IOException handler.
          for (int i=0; i<14; i++) {
            if((readByte = readStream.read())==-1){
              trace.infoT("EOF received from partner during handshake");
              stopOutputThread();
              throw new IOException("Interrupted in handshake");
            }
            else{
              handshake[i] = (byte) readByte;
            }
          }
          IJDWPPacket packet = SAPCommandFactory.createJDWPPacket(handshake);
          // The packet is built before the check and is discarded if the bytes are not a
          // handshake.
          if(!SAPCommandFactory.isHandshake(handshake)) {
            throw new ProxyIOException("The handshake received is incorrect: "+new String(handshake, "UTF-8"));
          }
          //put handshake to the OutputQueue
          outputQueue.putToQueue(packet);
          //proxy handshake is processed - now the packet data.
          byte[] packetLengthBuffer = new byte[4]; //packet size is always taken as 4 bytes
          int packetSize = 0;
          byte[] commandPacket = null;
          // Counts the bytes of the current packet, including its 4 length bytes, and is reset to
          // 0 after each complete packet.
          int commandPacketCount = 0;

          while ((readByte = readStream.read()) != -1) {
            if (commandPacketCount < 4) { //we're geting packet length
              packetLengthBuffer[commandPacketCount++] = (byte)readByte;
            }
            else if (commandPacketCount == 4) {
              // Big-endian decode, e.g. bytes 00 00 00 20 give 32, and 00 00 01 00 give 256.
              packetSize = ((packetLengthBuffer[0] & 0xFF) << 24) +
                     ((packetLengthBuffer[1] & 0xFF) << 16) +
                     ((packetLengthBuffer[2] & 0xFF) <<  8) +
                     (packetLengthBuffer[3] & 0xFF);
              if (packetSize < JDWP_HEADER_SIZE) {
                throw new ProxyIOException("Invalid packet length received: " + packetSize);
              }
              //create new buffer command packet; it grows as the data arrives
              commandPacket = new byte[Math.min(packetSize, INITIAL_PACKET_BUFFER_SIZE)];
              commandPacket[0] = packetLengthBuffer[0];
              commandPacket[1] = packetLengthBuffer[1];
              commandPacket[2] = packetLengthBuffer[2];
              commandPacket[3] = packetLengthBuffer[3];
              commandPacket[4] = (byte)readByte;
              ++commandPacketCount;
            }
            else {
              if (commandPacketCount == commandPacket.length) {
                commandPacket = grow(commandPacket, packetSize);
              }
              commandPacket[commandPacketCount] = (byte)readByte;
              // The length field counts itself, so a packet of size 32 is complete after 32 bytes,
              // counting the 4 length bytes.
              if (++commandPacketCount == packetSize) {
                commandPacketCount = 0;
                packet = SAPCommandFactory.createJDWPPacket(commandPacket);
                if(trace.beDebug()){
                  trace.debugT("Packet put to OutputQueue: "+ packet);
                }
                outputQueue.putToQueue(packet);
              }
            }
          }
        if(trace.beInfo()){
          trace.infoT("EOF received from partner");
        }
        // Orderly EOF between packets also shuts the write side; any partial packet is dropped.
        stopOutputThread();
      }
      catch (IOException ex) {
        if(trace.beInfo()){
          trace.infoT("Input thread stopped by closing input stream");
          trace.traceThrowableT(Severity.DEBUG,"Closing stream",ex);
        }
        //this exception is ok - exit just
      }
      finally {
        // Runs on every exit, so readers of the read queue see it invalidated however the thread
        // ended.
        synchronized(state){
          state = State.DISCONNECTED;
        }
        outputQueue.invalidate();
        try{
          if(inStream != null)
            inStream.close();
        }
        catch(IOException ex){
          Trace.PROXY_CAT.logThrowableT(Severity.WARNING,trace,"Unable to close inStream",ex);
        }
      }//end of try-catch-finally
    }//end of run()

    private byte[] grow(byte[] buffer, int packetSize)
    {
      // Doubling is done in long to avoid int overflow; e.g. for a 10000-byte packet the buffer
      // goes 4096, 8192, then min(10000, 16384) = 10000.
      int newLength = (int) Math.min((long) packetSize, 2L * buffer.length);
      byte[] result = new byte[newLength];
      System.arraycopy(buffer, 0, result, 0, buffer.length);
      return result;
    }
  }//end of Reader

  //thread to send to the output stream commands from the input queue
  private class Writer implements Runnable, IQueueListener
  {
    private JDWPQueue inputQueue = null;
    private OutputStream out = new BufferedOutputStream(outStream);

    private Writer(JDWPQueue inputQueue)
    {
      this.inputQueue = inputQueue;
    }

    public void run()
    {
      // Each pass drains the queue, then waits up to 200 ms or until notified before rechecking
      // the state.
      while(getState() != State.DISCONNECTED) {
        while (!inputQueue.isEmpty()) {
          IJDWPPacket message = inputQueue.removeFromQueue();
          if(trace.beDebug()){
            trace.debugT("Packet read from Input Queue: "+ message);
          }
          // removeFromQueue does not block and may return null, which is skipped.
          if(message == null){
            continue;
          }
          try {
            sendMessage(message.getBytes());
          }
          catch (IOException ex) {
            trace.traceThrowableT(Severity.ERROR, Writer.class+": Unable to send message", ex);
            stopInputThread();
            break;
          }
        } //end of while
        synchronized(lock) {
          try {
            // Rechecking under the lock skips the wait once a stop has already run; the timeout
            // covers a notify sent before the wait began.
            if (getState() != State.DISCONNECTED) {
              lock.wait(200);
            }
          }
          catch (InterruptedException ex) {
            trace.traceThrowableT(Severity.ERROR, Writer.class+": Waiting interrupted", ex);
          }
        } //end of synchronized
      } //end of while state
      inputQueue.invalidate();
    }

    private void sendMessage(byte[] message) throws IOException
    {
      out.write(message);
      // Flushes per packet so nothing waits in the buffer for later traffic.
      out.flush();
     }

    public void added(Object o)
    {
      synchronized(lock) {
        lock.notify();
      }
    }
  } //end of class Writer

  /**
   * One class serves as both read and write queue. The valid flag is only ever cleared, and
   * removal is non-blocking.
   */
  private class JDWPQueue extends AbstractQueue implements IJDWPWriteQueue,IJDWPReadQueue
  {
    private boolean valid = true;

    private JDWPQueue()
    {
      super(20);
    }

    public boolean isValid(){
      return valid;
    }

    public void putToQueue(IJDWPPacket packet){
      super.putToQueue(packet);
    }

    public int getSize(){
      return super.getSize();
    }

    public boolean isEmpty(){
      return super.isEmpty();
    }

    public void registerListener(IQueueListener pListener){
      super.registerListener(pListener);
    }

    public IJDWPPacket removeFromQueue(){
      return (IJDWPPacket)super.removeNonBlocking();
    }

    public void unregisterCurrentListener(){
      super.unregisterCurrentListener();
    }

    private void invalidate(){
      valid = false;
    }
  }
}
