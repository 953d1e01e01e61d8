/*
 * Relays JDWP traffic for one debugging connection between a frontend connector and a backend JVM
 * connector. The run method echoes the frontend handshake followed by an SAP handshake, and reads
 * an optional configuration object from the next packet. It then picks the backend: a fixed host
 * and port, the configured debug port checked against the allowed-port map, or a default localhost
 * port. After a backend handshake, an IDMapper wraps the backend queues and two interpreters move
 * packets in each direction in a polling loop, woken early by queue listeners through a shared
 * lock. Dispatch-only mode decides whether ids are mapped and info is collected.
 */
package com.sap.rdebug.proxy;

import com.sap.rdebug.proxy.packet.IJDWPPacket;
import com.sap.rdebug.proxy.packet.ISAPCmd;
import com.sap.rdebug.proxy.packet.ISAPCmdMessage;
import com.sap.rdebug.proxy.packet.ISAPCmdPing;
import com.sap.rdebug.proxy.packet.ISapCmdObjectTransfer;
import com.sap.rdebug.proxy.packet.SAPCommandFactory;
import com.sap.rdebug.proxy.packet.Version;
import com.sap.rdebug.proxy.strat.AbstractInfoCollectionStrategies;
import com.sap.rdebug.proxy.strat.ILinePropertiesListener;
import com.sap.rdebug.proxy.strat.IListenerProviderV1;
import com.sap.rdebug.proxy.strat.IStrategiesConfigurationListener;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/** Abstracts the backend side of a connection to a tracer.
 */
 
class ServerProxy implements Runnable {
    public final static Location TRACE = Location.getLocation(ServerProxy.class);

    /**
     * Sent to the backend as its handshake packet in run.
     */
    private static final byte[] HANDSHAKE = "JDWP-Handshake".getBytes();

    private final JDWPConnector frontendDispatcher;

    /**
     * Set here only in the host/port constructor; otherwise it stays null until run derives it
     * from the transmitted configuration.
     */
    private       JDWPConnector backendDispatcher  = null;

    
    private IDMapper idMapper;
    private InfoCollector infoCollector;

    private ServerOutputInterpreter outputInterpreter  = null;
    private ServerInputInterpreter inputInterpreter    = null;

    private PingHandler pingHandler = new SPPingHandler();

    /**
     * Monitor used by the main loop to wait for packets; QueueListener notifies it so the loop
     * does not sleep the full 10 ms when a packet arrives.
     */
    private Object lock = new Object();
    
    /**
     * The default true means no id mapping and no info collection unless a configuration or
     * setDispatchOnly turns them on.
     */
    private boolean dispatchOnly = true;
    /**
     * Milliseconds that waitForPacket waits before giving up; a value of 0 or less makes it wait
     * with no time limit.
     */
    private int waitTimeout      = 5000;
    /**
     * An empty map means every port is accepted; a value of -1 means no cluster id is known for
     * that port.
     */
    private final Map<Integer, Integer> allowedJvmPorts;  // port -> cluster id
    /**
     * -1 means no default port, so a frontend without a configuration gets no backend connection.
     */
    private int defaultPort = -1;

    /**
     * Replaced only when a non-null evaluator is passed; the null evaluator reports no debuggable
     * nodes.
     */
    private IJ2EEPropertiesEvaluator j2eePropEvaluator = new NullJ2EEPropertiesEvaluator();

    /**
     * ServerProxy
     * 
     * @param frontendDispatcher  Dispatcher to use as the front end 
     * 
     * @param jvmHost  host of the JVM to forward to
     * @param jvmPort  port of the JVM to forward to
     * 
     * @throws IOException
     */
    ServerProxy(JDWPConnector frontendDispatcher, String jvmHost, int jvmPort) throws IOException {
        this.frontendDispatcher = frontendDispatcher;
        // Static mode needs both a host and a positive port; otherwise the backend is chosen later
        // in run from the frontend's configuration.
        if (jvmHost != null && jvmPort > 0) {
            // --- this is the purely static mode
            this.backendDispatcher = SocketConnectionFactory.getClientConnector(jvmHost, jvmPort, "SPR");
        }
        this.allowedJvmPorts = new HashMap<Integer, Integer>(); // no port restriction
        this.defaultPort = -1;
    }

     /**
     * ServerProxy   
     * 
     * @param frontendDispatcher  Dispatcher to use as the front end 
     * @param backendProps        BackendProperties which allow to connect to the backend node
     * @param evaluator           Supplier of the j2ee properties
     * 
     * @throws ProxyException
     */
    ServerProxy(JDWPConnector frontendDispatcher, IBackendProperties backendProps,
                IJ2EEPropertiesEvaluator evaluator) throws ProxyException {
        this.frontendDispatcher = frontendDispatcher;
        if (evaluator != null) {
            // --- if null is given, the stateless evaluator defined in this class is used
            this.j2eePropEvaluator = evaluator;
        }
        try {
            // A missing or non-numeric value is only logged, leaving defaultPort at -1.
            this.defaultPort = Integer.parseInt(backendProps.getProperty("debugproxy.defaultPort"));
        }
        catch (NumberFormatException ex) {
            ServerProxy.TRACE.catching("J2EE cluster properties could not be evaluated", ex);
        }
        String[] portList = backendProps.getPropertyList("debugproxy.allowedPorts");
        this.allowedJvmPorts = new HashMap<Integer, Integer>();
        StringBuffer list = new StringBuffer("Allowed Ports: ");
        for (int i = 0; i < portList.length; i++) {
            list.append(i).append("=").append(portList[i]).append(" : ");
            try {
                // Ports from the properties carry no cluster id yet, so -1 is stored; an entry
                // that is not a number is logged and skipped.
                this.allowedJvmPorts.put(Integer.valueOf(portList[i]), new Integer(-1)); // no cluster id from properties
            } catch (NumberFormatException ex) {
                ServerProxy.TRACE.catching("One port cannot be parsed in property allowedPorts, String was:" + portList[i],
                                                ex);
            }
        }
        // Must follow the port parsing, because an empty map at this point is taken to mean that
        // all evaluator ports are allowed.
        this.internEvaluateJ2EEIds();
        
        try {
            // A non-numeric value keeps the 5000 ms default.
            this.waitTimeout = Integer.parseInt(backendProps.getProperty("debugproxy.waitTimeout"));
        }
        catch (NumberFormatException ex) {
            ServerProxy.TRACE.catching("No numerical value for time out in properties", ex);
        }
    }

    /** Implements Runnable
     */
    public void run() {

        // --- do the handshake with the client
        try {
            // Paired with removeLiveConnection in finally; the early returns below still pass
            // through finally, so the count stays balanced.
            this.j2eePropEvaluator.addLiveConnection();
            // --- connect to the front end dispatcher
            this.frontendDispatcher.start();

            IJDWPReadQueue frontendReadQueue = this.frontendDispatcher.getReadQueue();
            IJDWPWriteQueue frontendWriteQueue = this.frontendDispatcher.getWriteQueue();
            // Null means the frontend sent no handshake, or no packet after it, before the timeout
            // or before its queue became invalid.
            IJDWPPacket nextPacket = this.doHandshakeWithFrontend(frontendReadQueue, frontendWriteQueue);
            if (nextPacket == null) {
                return;
            }
            ServerProxyConfig config = null;
            if (nextPacket.isSAPCommand()) {
                //  --- this command can hold a ServerProxyConfig
                ISAPCmd sapCmd = SAPCommandFactory.createSAPCommand(nextPacket);
                if (sapCmd instanceof ISapCmdObjectTransfer) {
                    Object o = ((ISapCmdObjectTransfer)sapCmd).getTransferedObject();
                    if (o != null && o instanceof ServerProxyConfig) {
                      config = (ServerProxyConfig)o;
                    }
                }
                // The SAP command is handled here and is not forwarded to the backend, whether or
                // not it carried a configuration.
                nextPacket = null;
            }
            if (this.backendDispatcher == null) {
                // --- no static backend: connect according to the transmitted configuration
                this.backendDispatcher = this.evaluateBackendConnector(config);
                // No default port, a disallowed port, or a missing configuration without a default
                // all end the connection here.
                if (this.backendDispatcher == null) {
                    this.frontendDispatcher.stop();
                    return;
                }
            }
            
            // --- get the backend partner
            this.backendDispatcher.start();
            IJDWPReadQueue backendReadQueue = this.backendDispatcher.getReadQueue();
            IJDWPWriteQueue backendWriteQueue = this.backendDispatcher.getWriteQueue();
                    
            // --- handshake with backend
            backendWriteQueue.putToQueue(SAPCommandFactory.createJDWPPacket(ServerProxy.HANDSHAKE));
            // Only the arrival of the backend's reply, or the timeout, is awaited; the returned
            // packet is not forwarded.
            this.waitForPacket(backendReadQueue);

            // --- set up the collector and the interpreters
            this.idMapper = new IDMapper(backendReadQueue, backendWriteQueue);
            // Applies a dispatch-only flag that setDispatchOnly may have stored before the mapper
            // existed.
            this.idMapper.setMapIds(!this.dispatchOnly);
            
            this.infoCollector = new InfoCollector(this.idMapper);
                    
            this.outputInterpreter = new ServerOutputInterpreter(this.idMapper,
                                                                 frontendWriteQueue,
                                                                 this.infoCollector);
            this.outputInterpreter.setDoCollect(!this.dispatchOnly);
            
            IConfigHandler configHandler = new ConfigHandler();
            this.inputInterpreter = new ServerInputInterpreter(this.idMapper,
                                                               frontendReadQueue,
                                                               this.pingHandler,
                                                               this.infoCollector,
                                                               configHandler);
            this.inputInterpreter.addLinePropertiesListener(new LinePropertiesListener());
            QueueListener listener = new QueueListener();
            frontendReadQueue.registerListener(listener);
            this.idMapper.registerListener(listener);
            
            // Runs only after both interpreters and the collector exist, because ConfigHandler
            // dereferences outputInterpreter, inputInterpreter and infoCollector.
            if (config != null) {
                configHandler.initializeNewConfig(config);
                ServerProxy.TRACE.infoT("New configuration initialized: " + config);
            }
            if (nextPacket != null) {
                // --- first real packet
                this.idMapper.putToWriteQueue(nextPacket);
            }

            // The loop ends as soon as either side reports DISCONNECTED; finally then stops both
            // connectors.
            while ((this.frontendDispatcher.getState() != JDWPConnector.State.DISCONNECTED) &&
                   (this.backendDispatcher.getState() != JDWPConnector.State.DISCONNECTED)) {
                  
                // --- read from queues
                if (!frontendReadQueue.isEmpty()) {
                    this.inputInterpreter.readFromFrontEndQueue();
                }
                if (!this.idMapper.isEmpty()) {
                    this.outputInterpreter.readFromBackendQueue();
                }
                
                // Waits at most 10 ms when both sides are idle; a notify from QueueListener ends
                // the wait early.
                if (frontendReadQueue.isEmpty() && this.idMapper.isEmpty()) {
                    // --- currently no packets to handle
                    synchronized (this.lock) {
                        try {
                            this.lock.wait(10);
                        }
                        catch (InterruptedException ex) {
                            ServerProxy.TRACE.traceThrowableT(500, "Server Proxy InterruptedException while waiting for packets.", ex);
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            // The error text reaches the frontend only while it is still connected, followed by a
            // 500 ms pause before finally closes everything.
            ServerProxy.TRACE.traceThrowableT(500, "Exception in ServerProxy.run()", ex);
            this.sendMessage(ISAPCmdMessage.Severity.ERROR,
                             "Error in backend proxy: " + ex.getMessage(), 500);
        }
        finally {
            this.j2eePropEvaluator.removeLiveConnection();
            this.frontendDispatcher.stop();
            if (this.backendDispatcher != null) {
                this.backendDispatcher.stop();
            }
            if (this.idMapper != null) {
                this.idMapper.stop();
            }
        }
    }

    //  ----------- private methods -----------------------------------------------------------------

    private JDWPConnector evaluateBackendConnector(ServerProxyConfig config) throws IOException {
        // Without a configuration, the connection falls back to the default port on localhost, if
        // one is set.
        if (config == null) {
            // --- no remote proxy running, without a default port no connection is made
            Trace.PROXY_CAT.warningT(ServerProxy.TRACE, 
                                     "No configuration from frontend transmitted for connecting to appropriate node; Assuming no frontend proxy is running");
            if (this.defaultPort == -1) {
                return null;
            }
            return SocketConnectionFactory.getClientConnector("localhost", this.defaultPort, "SPR");
        }

        int debugPort = config.getDebugPort();
        // A -1 port only produces a warning here; the request still goes through the allowed-port
        // check below.
        if (debugPort == -1) {
            Trace.PROXY_CAT.warningT(ServerProxy.TRACE, "No valid port has been given for connection. Port=" + debugPort);
        }
        
        Integer debugPortInt = new Integer(debugPort);
        // For example, with allowed ports {50021, 50121} a request for 50031 is refused and
        // reported to the frontend, while with an empty map any port passes.
        if ((this.allowedJvmPorts.size() > 0) && (!this.allowedJvmPorts.containsKey(debugPortInt))) {
            TRACE.infoT("Requested port: " + debugPort + " is not allowed or not in debug mode.");
            this.sendMessage(ISAPCmdMessage.Severity.ERROR,
                             "Requested port: " + debugPort + " is not allowed or not in debug mode.", 500);
            return null;
        }
        // --- include the cluster id in the output
        int clusterId = (this.allowedJvmPorts.get(debugPortInt) != null) ? this.allowedJvmPorts.get(debugPortInt).intValue() : -1;
        int port = debugPortInt.intValue();
        
        TRACE.infoT("Connecting to cluster id: " + clusterId + " at port: " + port);
        // A cluster id of 0 or below is reported as unknown.
        if (clusterId > 0) {
          this.sendMessage(ISAPCmdMessage.Severity.INFO, 
                           "Connecting to cluster id: " + clusterId + " at port: " + port +
                           "\r\nBackend proxy version " + Version.VERSION, 200); 
        }
        else {          
          this.sendMessage(ISAPCmdMessage.Severity.INFO, 
                  "Connecting to unknown cluster id at port: " + port + 
                  "\r\nBackend proxy version " + Version.VERSION, 200);  
        }

        // Backend JVMs are always reached on localhost in this path, unlike the static host of the
        // first constructor.
        return SocketConnectionFactory.getClientConnector("localhost", port, "SPR");
    }
    
    void setDispatchOnly(boolean dispatchOnly) {
        this.dispatchOnly = dispatchOnly;
        
        // Id mapping can only be switched on here; once the mapper maps ids, a later dispatch-only
        // request leaves mapping on and only stops collection.
        if ((this.idMapper != null) && (!this.idMapper.getMapIds())) {
            this.idMapper.setMapIds(!dispatchOnly);
        }
        if (this.outputInterpreter != null) {
            this.outputInterpreter.setDoCollect(!dispatchOnly);
        }
        if (this.infoCollector != null) {
            this.infoCollector.setDoCollect(!dispatchOnly);
        }
    }

  /**
   *  Searches for handshake packet and waits for acknowledgement, dispatches first package to host.
   *  @return the first JDWP command following the handshake, null if no command was transmitted
   */
  private IJDWPPacket doHandshakeWithFrontend(IJDWPReadQueue frontendReadQueue,
                                              IJDWPWriteQueue frontendWriteQueue) {
    // The first packet from the frontend is taken as its handshake without checking its content.
    IJDWPPacket handshake = this.waitForPacket(frontendReadQueue);
    if (handshake == null) {
      return null;
    }
    if (ServerProxy.TRACE.beDebug()) {
      StringBuffer buf = new StringBuffer("-> ");
      buf.append(handshake.toString());
      ServerProxy.TRACE.debugT(buf.toString());
    }
    // The handshake is echoed back as JDWP expects, and an SAP handshake follows it.
    frontendWriteQueue.putToQueue(handshake);
    frontendWriteQueue.putToQueue(SAPCommandFactory.createSAPHandshake());
    
    IJDWPPacket packet = this.waitForPacket(frontendReadQueue);
    return packet; // could be null
  }

    /** Waits until a packet can be read from the given queue
     * 
     *  @return the next packet; null if the queue became invalid or the wait timed out
     */
    private IJDWPPacket waitForPacket(IJDWPReadQueue readQueue) {
        IJDWPPacket readPacket = null;
        boolean interrupted = false;
        InterruptTimerTask task = null;
        Timer interruptTimer = null;

        // One timer per call marks the deadline; the polling loop checks it instead of being
        // interrupted.
        if (this.waitTimeout > 0) {
            task = new InterruptTimerTask();
            interruptTimer = new java.util.Timer();
            interruptTimer.schedule(task, this.waitTimeout);
        }
          
        // Stops when a packet arrives, the queue becomes invalid, or the deadline task has run;
        // the deadline is seen on the poll after it passes.
        while (((readPacket = readQueue.removeFromQueue()) == null) &&
               (readQueue.isValid()) && (!interrupted)) {

            interrupted = (task != null) ? task.isFinished() : false;
                
            // --- poll with a short wait
            synchronized (this) {
                try {
                    // Polls every 50 ms; the InterruptedException below is swallowed so the loop
                    // keeps trying until the deadline.
                    this.wait(50);
                }
                catch (InterruptedException ex) {
                    // --- ignore, just wait for next attempt
                }
            }
        }
        if (interruptTimer != null) {
            // Cancels the timer so its background thread does not outlive the wait.
            interruptTimer.cancel();
        }
        
        return readPacket;
    }

    /** Send a SAP message to the frontend proxy
     * 
     *  @param severity of the message
     *  @param message  to send
     */
    private void sendMessage(ISAPCmdMessage.Severity severity, String message, long waitTime) {
      ISAPCmdMessage cmd = SAPCommandFactory.createSAPMessage(severity, message);
      if (ServerProxy.TRACE.beDebug()) {
        ServerProxy.TRACE.debugT("Send message to frontend: <-:" + cmd.toString());
      }
      // The message is dropped when the frontend is not connected, but the sleep below still
      // happens.
      if (this.frontendDispatcher.getState() == JDWPConnector.State.CONNECTED) {
          this.frontendDispatcher.getWriteQueue().putToQueue(cmd);
      }
      // The sleep blocks the calling thread, which in run is the forwarding thread, for the full
      // waitTime.
      if (waitTime <= 0) {
          return;
      }
      try {
          Thread.sleep(waitTime);
      }
      catch (InterruptedException ex) {
          TRACE.catching("Was not able to wait the required time of: " + waitTime, ex);
      }
    }

    /** Evaluates the valid ids from the j2ee properties
     */
    private void internEvaluateJ2EEIds() {
        // Taken before the loop, so entries added below do not change whether the map counts as
        // unrestricted.
        boolean allPortsAllowed = (this.allowedJvmPorts.size() == 0);
        Map<Integer, Integer> j2eeDebugPorts = this.j2eePropEvaluator.getDebuggableNodes();
        // The null evaluator returns null here, leaving the allowed ports unchanged.
        if (j2eeDebugPorts == null) {
            return;
        }
        for (Map.Entry<Integer, Integer> debugPort : j2eeDebugPorts.entrySet()) {
            Integer processClusterId = debugPort.getValue();
            Integer processDebugPort = debugPort.getKey();

            // For example, allowed {50021:-1} and nodes {50021:3, 50121:4} give {50021:3}; an
            // empty allowed map gives both nodes with their cluster ids.
            if (this.allowedJvmPorts.containsKey(processDebugPort) || allPortsAllowed) {
                // --- valid port, put it to the list
                this.allowedJvmPorts.put(processDebugPort, processClusterId);
            }
        }
    }
    
    public String toString() {
        StringBuffer ret = new StringBuffer("ServerProxy: ");
        ret.append("dispatchonly=").append(this.dispatchOnly).append(" ");
        return ret.toString();
    }

    /**
     * Registered on the frontend read queue and on the IDMapper, so a new packet on either side
     * wakes the main loop.
     */
    private class QueueListener implements IQueueListener {
        /** Gets called if a new packet is added in the queue
         * 
         * @param pAnObject 
         */
        public void added(Object pAnObject) {
            synchronized (ServerProxy.this.lock) {
                ServerProxy.this.lock.notify();
            }
        }
    }

    /**
     * SPPingHandler
     * 
     * Implements the abstract PingHandler. In this case at the server proxy side
     */
    private class SPPingHandler extends PingHandler {
        
        /**
         * A ping timeout is only logged; the connection is not closed here.
         */
        protected void handlePingTimeOut() {
            Trace.PROXY_CAT.errorT(ServerProxy.TRACE, "Ping timeout");
        }

        protected void sendPing(ISAPCmdPing pingCmd) {
            // Pings go to the frontend write queue, so they reach the frontend proxy rather than
            // the backend JVM.
            ServerProxy.this.frontendDispatcher.getWriteQueue().putToQueue(pingCmd);
        }

        protected void handlePingAnswerReceived(long sendTime, long duration) {
            ServerProxy.TRACE.infoT("Ping: " + duration);
        }
    }

    //------------------------------------------------------------------------------------------
    
    /**
     * ConfigHandler
     * 
     * Implementation of the IConfigHandler interface
     */
    private class ConfigHandler implements IConfigHandler {

        /**
         * Remembers the listeners from the previous strategies so that a later configuration can
         * remove them before adding new ones.
         */
        private ILinePropertiesListener         lastLinePropsListener   = null;
        private IStrategiesConfigurationListener lastStratConfigListener = null;

        /**
         * Dispatch mode and compression size are applied before the strategies; a strategies
         * failure is logged and leaves the earlier settings in place.
         */
        public void initializeNewConfig(ServerProxyConfig config) {
            this.setTraceLevel(config.getLogLevel());
            this.setDispatchOnly(config.isDispatchOnly());
            this.setMinCompressionSize(config.getMinSizeForCompression());
            try {
                // Strategies that are named but cannot be resolved at the backend produce a
                // warning and fall back to the default strategies.
                if (config.getStrategies() == null) {
                    ServerProxy.this.sendMessage(ISAPCmdMessage.Severity.WARNING,
                                                 "The strategies: " + config.getStrategiesName() + 
                                                 " have not been found at the backend. No collection will be used.", 500);
                    this.setCollectionStrategies(AbstractInfoCollectionStrategies.getDefaultStrategies());
                }
                else {
                    this.setCollectionStrategies(config.getStrategies());
                }
            }
            catch (ProxyException ex) {
                Trace.PROXY_CAT.logThrowableT(500, ServerProxy.TRACE,
                                              "The strategies cannot be set. See chained exception",
                                              ex);
            }
        }

        public void setDispatchOnly(boolean pDispatchOnly) {
            ServerProxy.this.setDispatchOnly(pDispatchOnly);
        }
        
        public void setTraceLevel(int pTraceLevel) {
        }

        public void setMinCompressionSize(int minimumCompressionSize) {
            // Requires run to have created outputInterpreter, so no configuration may be applied
            // before that.
            ServerProxy.this.outputInterpreter.setMinCompressionSize(minimumCompressionSize);
        }

        /**
         * Old listeners are removed first, so switching strategies never leaves listeners of two
         * strategy sets registered.
         */
        public void setCollectionStrategies(AbstractInfoCollectionStrategies pStrategies) throws ProxyException {
            if (this.lastLinePropsListener != null) {
               ServerProxy.this.inputInterpreter.removeLinePropertiesListener(this.lastLinePropsListener);
            }
            if (this.lastStratConfigListener != null) {
               ServerProxy.this.inputInterpreter.removeStrategiesConfigurationListener(this.lastStratConfigListener);
            }
            // Only strategies that implement the listener interface register listeners; the
            // collector below receives the strategies in every case.
            if (pStrategies instanceof IListenerProviderV1) {
                IListenerProviderV1 lProvider = (IListenerProviderV1)pStrategies;
                
                this.lastLinePropsListener = lProvider.getLinePropertiesListener();
                if (this.lastLinePropsListener != null) {
                    ServerProxy.this.inputInterpreter.addLinePropertiesListener(this.lastLinePropsListener);
                }
                this.lastStratConfigListener = lProvider.getStrategiesConfigurationListener();
                if (this.lastStratConfigListener != null) {
                    ServerProxy.this.inputInterpreter.addStrategiesConfigurationListener(this.lastStratConfigListener);
                }
            }
            
            ServerProxy.this.infoCollector.setInfoCollectionStrategies(pStrategies);
        }
    }

    /** Marks the elapse of a wait timeout
     */
    private static class InterruptTimerTask extends TimerTask {
        /**
         * Written by the timer thread and read by the polling thread; the synchronized access
         * makes the change visible across them.
         */
        private boolean finished = false;
        
        public synchronized boolean isFinished() {
            return this.finished;
        }
        
        public void run() {
            synchronized (this) {
                this.finished = true;
            }
        }
    }

    /**
     * NullJ2EEPropertiesEvaluator
     * 
     * Very simple internal implementation which delegates nothing and trace something
     */
    private static class NullJ2EEPropertiesEvaluator implements IJ2EEPropertiesEvaluator {
        /**
         * Reports no debuggable nodes, so internEvaluateJ2EEIds changes nothing.
         */
        public Map<Integer, Integer> getDebuggableNodes() {
            return null;
        }
        
        public void traceEngineData(Location trace) {
            trace.infoT("Engine data: no engine connected");
        }
        
        public void reportRunning() {
        }
        
        public void reportStopped() {
        }
        
        public void reportListenPort(int listenPort) {
        }
        
        public void addLiveConnection() {
        }
        
        public void removeLiveConnection() {
        }
    }

    private class LinePropertiesListener implements ILinePropertiesListener {
        /**
         * Passes line properties from the frontend to the output interpreter, but only once run
         * has created it.
         */
        public void handleLinePropertiesReceived(LineProperties properties) {
            if (ServerProxy.this.outputInterpreter != null) {
                ServerProxy.this.outputInterpreter.setLineProperties(properties);
            }
        }
    }
}
