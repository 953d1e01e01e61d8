package com.sap.rdebug.proxy;

import com.sap.rdebug.proxy.packet.IJDWPPacket;
import com.sap.rdebug.proxy.packet.ISAPCmdCollection;
import com.sap.rdebug.proxy.packet.SAPCommandFactory;
import com.sap.rdebug.proxy.strat.AbstractInfoCollectionStrategies;
import com.sap.rdebug.proxy.strat.IInfoCollectionStrategy;
import com.sap.tc.logging.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class InfoCollector {
    private static final Location TRACE = Location.getLocation(InfoCollector.class);

    private IDMapper requestChannel = null;
    private AbstractInfoCollectionStrategies strategies = null;
    private volatile boolean doCollect = false;

    InfoCollector(IDMapper requestChannel) throws IOException {
        this.requestChannel = requestChannel;

    }

    /**
     * Returns null when no strategies are set, collecting is off, no strategy matches the event,
     * the strategy fails, or nothing was collected.
     */
    ISAPCmdCollection collect(IJDWPPacket event) {
        ISAPCmdCollection ret = null;
        if (strategies != null && doCollect) {
           
            long startTime = System.currentTimeMillis();
          
            IInfoCollectionStrategy strategy = strategies.getStrategy(event);
            if (strategy != null) {
                ret = collect(event, strategy);
            }
            
            if (ret != null && TRACE.beDebug()) {
                TRACE.debugT("Info Collection Cmd. Time:" + (System.currentTimeMillis() - startTime) + " cmdLength: " + ret.getBytes().length);
            }
        }

        return ret;
    }
    
    void checkStrategyForDebuggerPacket(IJDWPPacket debuggerPacket) {
        if (strategies != null && doCollect) {
            strategies.notifyDebuggerPacket(debuggerPacket);
        }
    }

    /**
     * Will collect the data and return a command with the debugger packet and all collected data.
     * @param event initial packet from debugger
     * @return a new command with inner commands and the data or null
     */
    private ISAPCmdCollection collect(IJDWPPacket event, IInfoCollectionStrategy collectionStrategy) {
        // Initalize and set output structures; the linked map keeps the packets in arrival order
        Map pairs = Collections.synchronizedMap(new LinkedHashMap(750));
        
        // set the map for the strategy to add its responses into
        requestChannel.setInfoCollectorMap(pairs);

        // Fetch the data
        try {
            // The map must be set before collect(), because replies are paired into it as the
            // strategy's requests are answered.
            collectionStrategy.collect();
        } catch (Exception e) {
            TRACE.traceThrowableT(500, "Error during info collection in collection strategy", e);
            requestChannel.setInfoCollectorMap(null);
            return null;
        }

        // "unset" the map
        requestChannel.setInfoCollectorMap(null);
        
        //
        // Write the data
        //
        List pairList = null;
        // The backend dispatch thread may still add a late reply, so filtering and copying hold
        // the map's own lock.
        synchronized (pairs) {
            collectionStrategy.filterCollectedPackets(pairs);
            if (pairs.size() == 0) {
                return null;
            }

            // Example: three collected pairs give a list of four. The debugger event comes first,
            // then one command pair per entry in arrival order.
            pairList = new ArrayList(pairs.size() + 1); // packets + result packet
            // Enter debuggerPacket as first packet
            pairList.add(event);

            // Enter all packets collected by InfoCollector
            for (Iterator i = pairs.entrySet().iterator(); i.hasNext();) {
                Map.Entry pair = (Map.Entry) i.next();
                pairList.add(SAPCommandFactory.createCommandPair((IJDWPPacket) pair.getKey(), (IJDWPPacket) pair.getValue()));
            }
        }
        
        ISAPCmdCollection cmdCollection = null;
        if (collectionStrategy.isCacheInvalidating()) {
            cmdCollection = SAPCommandFactory.createCollectionCommand(ISAPCmdCollection.TYPE_NEW_INFO_COLLECTION, pairList);
        } else {
            cmdCollection = SAPCommandFactory.createCollectionCommand(ISAPCmdCollection.TYPE_ADD_INFO_COLLECTION, pairList);
        }

        return cmdCollection ;
    }

    void setDoCollect(boolean doCollect) {
        this.doCollect = doCollect;
    }

    /**
     * Setting strategies of the same class again does nothing. A different class after the first
     * one throws. If setRequestChannel fails, the field is reset to null so a later call can try
     * again.
     */
    void setInfoCollectionStrategies(AbstractInfoCollectionStrategies strategies) throws ProxyException {
        if (this.strategies != null && (strategies.getClass().getName().equals(this.strategies.getClass().getName()))) {
            // The strategy was already set so no strategy needs to be set anew
            return;
        }
        if (this.strategies != null) {
            // Throw proxy exception because only one strategy can be set
            throw new ProxyException("The strategies can be set only once. The strategy: '" +strategies+"' will be used still");
        }
        this.strategies = strategies;
        try {
            this.strategies.setRequestChannel(requestChannel);
        } catch (IOException ex) {
            this.strategies = null;
            throw new ProxyException("The info collection strategies cannot be set, no strategy will be used", ex);
        }
    }
}
