package com.sap.rdebug.proxy;

import com.sap.tc.logging.Location;

import java.util.Map;

/**
 * Callbacks to react in dependence of the property data
 * The implementor is responsible to make this methods sync because they may be called
 * from different separate threads
 */
public interface IJ2EEPropertiesEvaluator {

    /**
     * @return Map with found nodes, index is the node id, the value the jpda port for it
     */
    Map<Integer, Integer> getDebuggableNodes();

    /**
     * Prints the static profile data to the given location
     */
    void traceEngineData(Location pTrace);
    
    /**
     *  Reports that a debuggee has been started
     */
    void reportRunning();
    
    /**
     * Reports that a debuggee has been stopped
     */
    void reportStopped();
    
    /**
     * Reports the actual listen port for the proxy
     */
    void reportListenPort(int pListenPort);
    
    /**
     * Adds +1 to the count of active connections
     */
    void addLiveConnection();
    
    /**
     * Adds -1 to the count of active connections and thereby remove this connection
     */
    void removeLiveConnection();

    
}
