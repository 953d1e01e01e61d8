package com.sap.rdebug.proxy;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * Creates socket-based JDWP connectors and keeps at most one dispatcher per port; all public entry
 * points synchronize on the class.
 */
public class SocketConnectionFactory {
  
  /**
   * Helper class has only static methods.
   */
  private SocketConnectionFactory() {
  }

  /**
   * Opens a socket to the given remote host and port and creates a connector on it.
   * @param pHost Remote host to connect to
   * @param pPort Remote Port to connect to
   * @param idPrefix
   * @return JDWPConnector for the opened socket
   * @throws IOException when problems occur
   */
  public static synchronized JDWPConnector getClientConnector(String pHost, int pPort, String idPrefix) throws IOException {
    // The Socket constructor connects or throws; the state check is an extra guard.
    final Socket socket = new Socket(pHost, pPort);
    if ( (!socket.isConnected()) || socket.isInputShutdown() || socket.isOutputShutdown() || socket.isClosed()) {
      throw new IOException("Connector:" + idPrefix + " socket has not been connected successfully");
    }
    // A plain JDWPConnector, without line simulation.
    JDWPConnector ret = getConnector(socket, idPrefix);
    return ret;
  }

  // Local dispatcher services on this node
  static private Map dispatcherServices = new HashMap();
  
  /**
   * Opens a server socket on the given port and registers a dispatcher for it. It needs to be
   * stopped to be reused later on.
   * @param pPort the port to listen to.
   * @throws IOException
   */
  public static synchronized IConnectionDispatcher startDispatchingService(int pPort) throws IOException {
    IConnectionDispatcher ret = null;
    Integer pNum = new Integer(pPort);

    // dispatcherServices maps port to dispatcher. A port stays taken until
    // stopDispatchingService() is called for it.
    ConnectionDispatcher exitingDispatcher = (ConnectionDispatcher) dispatcherServices.get(pNum);
    
    if (exitingDispatcher != null) {
      throw new ProxyIOException("Service already started on port " + pPort);
    }
    
    // The ServerSocket binds in the constructor; if binding fails, nothing is put in the map.
    ret = new ConnectionDispatcher(pPort); 
    dispatcherServices.put(pNum, ret);

    return ret;
  }

  /**
   * Stops the dispatching service on a given port by closing its server socket.
   */
  public static synchronized void stopDispatchingService(int pPort) throws IOException {
    Integer pNum = new Integer(pPort);
    ConnectionDispatcher portDispatcher = (ConnectionDispatcher) dispatcherServices.get(pNum);
    if (portDispatcher != null) {
      // Closing the server socket makes a thread blocked in accept() fail with an IOException.
      // Removing the entry frees the port for a later start.
      portDispatcher.dispose();
      dispatcherServices.remove(pNum);
    } else {
      throw new ProxyIOException("Stop dispatching not possible. A service at port: " + pPort + " has not been started by this class.");
    }
  }

  /**
   * Creates a connector on the streams of an established socket connection.
   * 
   * @param pSocket corresponding connection to the socket which has been opened.
   * @return connector working on the socket streams
   * @throws IOException
   */
  static JDWPConnector getConnector(Socket pSocket, String prefix) throws IOException {
    return new JDWPConnector(pSocket.getInputStream(), pSocket.getOutputStream(), prefix);
  }
  /**
   * Dispatches incoming connections on a server socket.
   */
  private static class ConnectionDispatcher implements IConnectionDispatcher {

    /**
     * Volatile because dispose() is not synchronized and may run while another thread waits in
     * accept().
     */
    private volatile ServerSocket serverSocket;

    private ConnectionDispatcher(int pPort) throws IOException {
      this.serverSocket = new ServerSocket(pPort);
    }

    private void dispose() throws IOException {
      if (this.serverSocket != null) {
        this.serverSocket.close();
      }
      this.serverSocket = null;
    }
    
    /**
     * The method waits until this server port receives a new client connection
     * and creates a connector for it.
     * @throws IOException when things go wrong.
     */
    public synchronized JDWPConnector getNextServerConnector(String idPrefix) throws IOException {
      ServerSocket listening = this.serverSocket;
      if (listening == null) {
        throw new ProxyIOException("Listening service has not been started yet");
      }
      // Blocks until a client connects or the server socket is closed.
      Socket socket = listening.accept();
      return SocketConnectionFactory.getConnector(socket, idPrefix);
    }
  }
}
