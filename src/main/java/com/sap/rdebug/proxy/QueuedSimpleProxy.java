/*
 * Runs a command-line relay between JDWP frontends and a backend server, one connection pair at a
 * time. The arguments give the backend host, the backend port and the port on which frontends
 * connect. For each accepted frontend connector, it opens a client connector to the backend and
 * starts both. It forwards the handshake frontend-first, then moves packets between the two
 * connectors' read and write queues until either side disconnects. A lock shared with a listener
 * on both read queues lets the relay loop sleep while idle, and after a disconnect it stops the
 * remaining side, pauses and waits for the next frontend.
 */
package com.sap.rdebug.proxy;

import com.sap.rdebug.proxy.packet.IJDWPPacket;

public class QueuedSimpleProxy {

  public QueuedSimpleProxy() {
  }

  public static void main(String[] args) {

    // Any argument count other than three prints usage and exits the process, so the array reads
    // below never run short.
    if(args.length != 3) {
      sayUsage();
    }

    String serverName = args[0];
    int beServingPort = 0;
    int backendPort   = 0;

    IConnectionDispatcher connectionDispatcher = null;
    try {
      backendPort = Integer.parseInt(args[1]);
      beServingPort = Integer.parseInt(args[2]);

      // A bad port number or a failed dispatcher start prints the trace and exits through
      // sayUsage, so the loop below runs only if nothing here threw.
      connectionDispatcher = SocketConnectionFactory.startDispatchingService(beServingPort);
    } catch (Exception ex) {
      ex.printStackTrace();
      sayUsage();
    }

    JDWPConnector serverProxy = null;
    JDWPConnector clientProxy = null;

    // Each pass serves one frontend connection from accept to disconnect; the outer loop never
    // ends on its own.
    while(true) {
      try {
        // A failure to accept or to reach the backend exits the whole process, not just this
        // connection.
        serverProxy = connectionDispatcher.getNextServerConnector("QSPL");
        clientProxy = SocketConnectionFactory.getClientConnector(serverName, backendPort, "QSPR");
        serverProxy.start();
        clientProxy.start();
      } catch (Exception ex) {
        ex.printStackTrace();
        sayUsage();
      }
      // A new lock is made for each connection; the listener notifies it whenever either read
      // queue gets a packet, which wakes the idle wait below early.
      final Object lock = new Object();
      IQueueListener listener = new IQueueListener() {
        public void added(Object pO) {
          synchronized(lock) { lock.notify(); }
        }
      };

      IJDWPReadQueue serverReadQueue = serverProxy.getReadQueue();
      IJDWPWriteQueue serverWriteQueue = serverProxy.getWriteQueue();
      IJDWPReadQueue clientReadQueue = clientProxy.getReadQueue();
      IJDWPWriteQueue clientWriteQueue = clientProxy.getWriteQueue();

      // One listener on both queues means a packet from either side wakes the relay loop.
      serverReadQueue.registerListener(listener);
      clientReadQueue.registerListener(listener);

      // The handshake is the first packet each Reader queues. The frontend's is forwarded first
      // and the backend's reply only after it, following the JDWP order. Both loops spin without
      // waiting, until a side disconnects; the loop below then ends the connection.
      IJDWPPacket handshake = null;
      while((handshake = serverReadQueue.removeFromQueue()) == null
            && serverReadQueue.isValid() && clientReadQueue.isValid()) { }
      if(handshake != null) {
        printMessage("->", handshake.getBytes());
        clientWriteQueue.putToQueue(handshake);
      }

      handshake = null;
      while((handshake = clientReadQueue.removeFromQueue()) == null
            && serverReadQueue.isValid() && clientReadQueue.isValid()) { }
      if(handshake != null) {
        printMessage("<-", handshake.getBytes());
        serverWriteQueue.putToQueue(handshake);
      }

      while(true) {

        // Disconnect is checked before forwarding, so packets still queued when a side drops are
        // not forwarded.
        if(serverProxy.getState() == JDWPConnector.State.DISCONNECTED ||
           clientProxy.getState() == JDWPConnector.State.DISCONNECTED) {
          break;
        }

        // At most one packet per direction moves on each pass, alternating frontend-to-backend and
        // backend-to-frontend so neither side is starved.
        if(!serverReadQueue.isEmpty()) {
          IJDWPPacket message = serverReadQueue.removeFromQueue();
          System.out.println("->: " + message.toString());
          clientWriteQueue.putToQueue(message);
        }

        if(!clientReadQueue.isEmpty()) {
          IJDWPPacket message = clientReadQueue.removeFromQueue();
          if(message != null) {
            System.out.println("<-: " + message.toString());
            serverWriteQueue.putToQueue(message);
          }
        }

        // Waits only when both queues are empty; the 200 ms timeout bounds the wait if a notify
        // came before the wait began or a side disconnected without queuing a packet.
        if(serverReadQueue.isEmpty() && clientReadQueue.isEmpty()) {
          synchronized(lock) {
            try {
              lock.wait(200);
            } catch (InterruptedException ex1) {
              ex1.printStackTrace();
            }

          }
        }
      }

      // Only a side that is still connected is stopped.
      if(serverProxy.getState() != JDWPConnector.State.DISCONNECTED) serverProxy.stop();
      if(clientProxy.getState() != JDWPConnector.State.DISCONNECTED) clientProxy.stop();

      synchronized(QueuedSimpleProxy.class) {
        try {
          // The class monitor serves only as a timed pause of up to 500 ms before the next
          // frontend is accepted.
          QueuedSimpleProxy.class.wait(500);
        } catch (InterruptedException ex1) {
          ex1.printStackTrace();
        }
      }
    }

  }

  /**
   * Prints the expected arguments in order (backend host, backend port, listening port) and ends
   * the process with status -1.
   */
  private static void sayUsage() {
    System.out.println("Usage:");
    System.out.println("servername serverport listenport");
    System.exit(-1);
  }


 /**
  * Prints a packet twice, first as unsigned decimal byte values and then decoded as text in the
  * platform charset; the 0xff mask turns byte -1 into 255.
  */
 private static void printMessage(String prefix, byte[] message) {
    StringBuffer byteString = new StringBuffer(prefix + " : ");
    StringBuffer messageString = new StringBuffer(prefix + " : ");

    messageString.append(new String(message));

    for(int i=0;i<message.length;i++) {
      byteString.append(message[i]&0xff);
      byteString.append(" ");
    }

    // Holding the System class monitor keeps both lines of one packet together against other
    // threads that print under the same lock.
    synchronized(System.class) {
      System.out.println(byteString.toString());
      System.out.println(messageString.toString());
    }
  }

}
