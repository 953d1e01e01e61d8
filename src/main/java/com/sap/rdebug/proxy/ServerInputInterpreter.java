/*
 * Handles each packet the frontend debugger sends. Every packet is first shown to the
 * InfoCollector for strategy checks, then either forwarded through the IDMapper or, if it is a SAP
 * command, consumed here. Pings go to the PingHandler, and object-transfer commands carry a
 * ServerProxyConfig, LineProperties or IStrategiesConfiguration. These go to the config handler or
 * are fanned out to the registered listeners. Each listener set is guarded by its own monitor, so
 * registration and notification can come from different threads, and callbacks run while that
 * set's lock is held.
 */
package com.sap.rdebug.proxy;

import com.sap.rdebug.proxy.packet.IJDWPPacket;
import com.sap.rdebug.proxy.packet.ISAPCmd;
import com.sap.rdebug.proxy.packet.ISAPCmdPing;
import com.sap.rdebug.proxy.packet.ISapCmdObjectTransfer;
import com.sap.rdebug.proxy.packet.SAPCommandFactory;
import com.sap.rdebug.proxy.strat.ILinePropertiesListener;
import com.sap.rdebug.proxy.strat.IStrategiesConfiguration;
import com.sap.rdebug.proxy.strat.IStrategiesConfigurationListener;
import com.sap.tc.logging.Location;

import java.util.HashSet;
import java.util.Set;

/**
 * Class for processing input from server
 */
class ServerInputInterpreter {

  private static final Location TRACE =
    Location.getLocation(ServerInputInterpreter.class);


  /**
   * Non-SAP frontend packets are forwarded through this mapper's write queue.
   */
  private IDMapper requestChannel = null;
  private IJDWPReadQueue frontendReadQueue = null;
  private InfoCollector infoCollector = null;
  private PingHandler pingHandler = null;
  private IConfigHandler configHandler = null;

  /**
   * Being a HashSet, adding the same listener twice keeps one entry, and notification order is
   * unspecified.
   */
  private Set<ILinePropertiesListener> linePropsListeners =
    new HashSet<ILinePropertiesListener>();
  private Set<IStrategiesConfigurationListener> stratConfigListeners =
    new HashSet<IStrategiesConfigurationListener>();


  ServerInputInterpreter(IDMapper idMapper,
                         IJDWPReadQueue frontendReadQueue,
                         PingHandler pingHandler,
                         InfoCollector infoCollector,
                         IConfigHandler configHandler) {
    this.requestChannel = idMapper;
    this.frontendReadQueue = frontendReadQueue;
    this.infoCollector = infoCollector;
    this.pingHandler = pingHandler;
    this.configHandler = configHandler;
  }

  /**
   * Reads next packet from frontend debugger queue
   */
  void readFromFrontEndQueue() {
    // A null result means nothing was queued, so the call does nothing and can be polled
    // repeatedly.
    IJDWPPacket nextPacket = this.frontendReadQueue.removeFromQueue();
    if(nextPacket == null) return;

    if (TRACE.beDebug()) {
      StringBuffer buf = new StringBuffer("-> ");
      buf.append(nextPacket.toString());
      TRACE.debugT(buf.toString());
    }

    // Every packet is checked here, whether or not it turns out to be a SAP command.
    infoCollector.checkStrategyForDebuggerPacket(nextPacket);

    if(nextPacket.isSAPCommand()) {

      ISAPCmd sapCmd = SAPCommandFactory.createSAPCommand(nextPacket);

      if(sapCmd instanceof ISAPCmdPing) {
        ISAPCmdPing ping = (ISAPCmdPing)sapCmd;
        pingHandler.handlePingReceived(ping);

      } else if (sapCmd instanceof ISapCmdObjectTransfer) {
        Object transObj = ((ISapCmdObjectTransfer)sapCmd).getTransferedObject();
        // A transfer that carries no object is ignored.
        if (transObj != null) {
          handleTransferedObjectReceived(transObj);
        }

      } else {
        // Unknown SAP commands are logged and dropped; they are never forwarded.
        TRACE.infoT("Unrecognized SAP command: " + nextPacket);
      }
    } else {
      // Only non-SAP packets are forwarded; SAP commands are always consumed by the proxy.
      this.requestChannel.putToWriteQueue(nextPacket);
    }
  }

  /**
   * Removing a listener that was never added has no effect.
   */
  void removeLinePropertiesListener(ILinePropertiesListener listener) {
    synchronized(this.linePropsListeners) {
      this.linePropsListeners.remove(listener);
    }
  }

  void addLinePropertiesListener(ILinePropertiesListener listener) {
    synchronized(this.linePropsListeners) {
      this.linePropsListeners.add(listener);
    }
  }

  void removeStrategiesConfigurationListener(IStrategiesConfigurationListener listener) {
    synchronized(this.stratConfigListeners) {
      this.stratConfigListeners.remove(listener);
    }
  }

  void addStrategiesConfigurationListener(IStrategiesConfigurationListener listener) {
    synchronized(this.stratConfigListeners) {
      this.stratConfigListeners.add(listener);
    }
  }

  private void notifyLinePropsListeners(LineProperties props) {
    ServerProxy.TRACE.infoT(this.getClass() + ": notifying line properties: " + props);
    synchronized (this.linePropsListeners) {
      // A listener must not add or remove listeners from inside its callback, because the monitor
      // is reentrant and the fail-fast HashSet iterator would throw
      // ConcurrentModificationException.
      for (ILinePropertiesListener l : linePropsListeners) {
        l.handleLinePropertiesReceived(props);
      }
    }
  }

  private void notifyStrategiesConfiguration(IStrategiesConfiguration config) {
    ServerProxy.TRACE.infoT(this.getClass() + ": notifying strategies configuration: " + config);
    synchronized (this.stratConfigListeners) {
      for (IStrategiesConfigurationListener l : stratConfigListeners) {
        l.handleStrategiesConfigurationReceived(config);
      }
    }
  }

  /**
   * @param transObj transfered object
   */
  private void handleTransferedObjectReceived(Object transObj) {

    // The checks run in this order, so an object that is both a ServerProxyConfig and one of the
    // other types is treated only as a config.
    if (transObj instanceof ServerProxyConfig) {
      ServerProxyConfig config = (ServerProxyConfig)transObj;
      handleNewConfigSet(config);

    } else if (transObj instanceof LineProperties) {
      notifyLinePropsListeners((LineProperties)transObj);

    } else if (transObj instanceof IStrategiesConfiguration) {
      notifyStrategiesConfiguration((IStrategiesConfiguration)transObj);

    } else {
      // Objects of any other type are logged as errors and dropped.
      Trace.PROXY_CAT.errorT(TRACE, "Unknown transfered object received "
                             + transObj);
    }
  }

    /**
   * @param config new config
   */
  private void handleNewConfigSet(ServerProxyConfig config) {
    ServerProxy.TRACE.infoT(this.getClass() + ": +++ Set config to " + config.toString());
    // The handler receives the whole new config object; nothing from it is applied in this class.
    this.configHandler.initializeNewConfig(config);
  }

}
